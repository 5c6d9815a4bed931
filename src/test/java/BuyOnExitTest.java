/*
 * With Buy-On-Exit set, confirming exit leads to state 10 instead of closing, and Fire there ends
 * the game with exitFlag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyOnExitTest {

	/** Goes from the language screen to the buy prompt on exit. */
	static void toBuyPrompt() throws Exception {
		Phone.start(true);
		// With buyOnExit the language screen's Exit does nothing.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(23, MenuScreen.state);
		Phone.press(Phone.FIRE);
		Phone.choose(5);
		// Up moves the exit prompt from its default item 1 to item 0, which confirms.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(10, MenuScreen.state);
	}

	@Test
	public void selectOpensTheBuyUrl() throws Exception {
		toBuyPrompt();
		Phone.press(Phone.FIRE);
		Phone.gameEnds();
		assertTrue(cod3le.exitFlag);
	}
}
