/*
 * Without Buy-On-Exit, Exit on the language screen goes straight to state 20, and the game ends
 * with exitFlag clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageExitTest {

	@Test
	public void exitShowsTheClosingSplashThenEnds() throws Exception {
		Phone.start(false);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(20, MenuScreen.state);
		Phone.gameEnds();
		assertFalse(cod3le.exitFlag);
	}
}
