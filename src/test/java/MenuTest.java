/*
 * Drives the main menu through Phone on one running game shared by all tests, so each test must
 * end on the menu, which the After method checks. It covers moving and wrapping, the saved music
 * toggle, paging the help, the about screen, and the font's wrapping of a real text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
public class MenuTest {

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.start(false);
		Phone.press(Phone.FIRE);
	}

	@After
	public void backOnTheMainMenu() {
		assertEquals(1, MenuScreen.state);
	}

	@Test
	public void menuMovesOneRowAPressAndWraps() {
		Phone.moveTo(0);
		assertArrayEquals(new int[] { 1, 79, 73, 74, 88, 2 }, MenuScreen.menuItems);
		// Eight moves down like Down, and Two moves up like Up. From 0, Up wraps to the last item,
		// 5, and Down from 5 wraps back to 0.
		Phone.press(Phone.EIGHT);
		assertEquals(1, MenuScreen.selection);
		Phone.press(Phone.TWO);
		Phone.press(Phone.UP);
		assertEquals(5, MenuScreen.selection);
		Phone.press(Phone.DOWN);
		assertEquals(0, MenuScreen.selection);
	}

	@Test
	public void musicTogglesAndIsSaved() throws Exception {
		Phone.choose(1);
		assertEquals(4, MenuScreen.state);
		Phone.press(Phone.FIRE);
		assertFalse(MenuScreen.musicOn);
		assertEquals(81, MenuScreen.menuItems[0]);
		// The saved record holds 6, then music as 1 or 0, then the unlocked level.
		assertArrayEquals(new byte[] { 6, 0, 0 }, Phone.settings());
		Phone.press(Phone.FIVE);
		assertTrue(MenuScreen.musicOn);
		assertArrayEquals(new byte[] { 6, 1, 0 }, Phone.settings());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, MenuScreen.selection);
	}

	@Test
	public void helpPagesWithUpAndDown() {
		Phone.choose(2);
		assertEquals(2, MenuScreen.state);
		Phone.press(Phone.DOWN);
		// One Down reaches the last page, and a second Down stays there.
		int lastPage = MenuScreen.scrollPos;
		assertTrue(lastPage > 0);
		Phone.press(Phone.DOWN);
		assertEquals(lastPage, MenuScreen.scrollPos);
		Phone.press(Phone.UP);
		assertEquals(0, MenuScreen.scrollPos);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, MenuScreen.selection);
	}

	@Test
	public void aboutReturnsByItselfOrWithBack() {
		Phone.choose(3);
		assertEquals(5, MenuScreen.state);
		// About closes by itself after its time and returns to its own menu item.
		Phone.skipTo(1);
		assertEquals(3, MenuScreen.selection);
		Phone.press(Phone.FIRE);
		assertEquals(5, MenuScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, MenuScreen.selection);
	}

	@Test
	public void wrappedLinesFitTheWidthAndBreakAtEachNewline() {
		SpriteFont font = MenuScreen.fonts[0];
		// Text 71 with added breaks, including an empty line between two newlines. encode gives
		// one byte per character, so break positions in the bytes match positions in source.
		String source = GameCanvas.getText(71) + "\nA\n\nB";
		byte[] text = font.encode(source);
		int count = font.wrapText(text, 100);
		List<String> lines = new ArrayList<String>();
		for (int i = 0, start = 0; i <= text.length; ++i) {
			if (i == text.length || text[i] == -1) {
				String line = source.substring(start, i);
				// Each wrapped line, wrapped again at the same width, stays a single line.
				assertEquals(line, 1, font.wrapText(font.encode(line), 100));
				lines.add(line);
				start = i + 1;
			}
		}
		assertEquals(lines.size(), count);
		assertTrue(count > 5);
		assertEquals(Arrays.asList("A", "", "B"), lines.subList(count - 3, count));
	}
}
