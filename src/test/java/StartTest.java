/*
 * Runs in name order: the splashes end on the language screen. Then Eight and Down step forward
 * and Two and Up step back over six languages, wrapping, and Five picks one and loads its texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_splashesLeadToTheLanguageScreen() throws Exception {
		Phone.start(false);
		assertEquals(23, MenuScreen.state);
	}

	@Test
	public void b_languageStepsOneNameAPressAndWraps() {
		Phone.press(Phone.EIGHT);
		assertEquals(1, MenuScreen.languageIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.TWO);
		assertEquals(5, MenuScreen.languageIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, MenuScreen.languageIndex);
		Phone.press(Phone.FIVE);
		assertEquals(1, MenuScreen.state);
		// Language 1's file gives text 1 this value.
		assertEquals("Jouer", GameCanvas.getText(1));
		assertFalse(cod3le.exitFlag);
	}
}
