/*
 * Main menu item 4 opens state 9. Back returns to that item, and the left soft key on state 9 ends
 * the game with exitFlag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest {

	@Test
	public void buyFromTheMenuOpensTheBuyUrl() throws Exception {
		Phone.start(false);
		Phone.press(Phone.FIRE);
		Phone.choose(4);
		assertEquals(9, MenuScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, MenuScreen.state);
		assertEquals(4, MenuScreen.selection);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.gameEnds();
		assertTrue(cod3le.exitFlag);
	}
}
