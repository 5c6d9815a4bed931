/*
 * With Buy-On-Exit set, Back on the buy prompt still ends the game but leaves exitFlag clear.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BuyOnExitBackTest {

	@Test
	public void backEndsWithoutBuying() throws Exception {
		BuyOnExitTest.toBuyPrompt();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.gameEnds();
		assertFalse(cod3le.exitFlag);
	}
}
