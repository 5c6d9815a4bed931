/*
 * Exit asks yes or no, with no as the default. Fire on no, or Back, returns to the menu on item 5;
 * Up then Fire reaches state 20 and ends the game without setting exitFlag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksYesOrNo() throws Exception {
		Phone.start(false);
		Phone.press(Phone.FIRE);
		Phone.choose(5);
		assertEquals(6, MenuScreen.state);
		assertEquals(1, MenuScreen.selection);
		Phone.press(Phone.FIRE);
		assertEquals(1, MenuScreen.state);
		assertEquals(5, MenuScreen.selection);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, MenuScreen.state);
		assertEquals(5, MenuScreen.selection);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(20, MenuScreen.state);
		Phone.gameEnds();
		assertFalse(cod3le.exitFlag);
	}
}
