/*
 * Plays missions in name order on one running game, each test starting where the previous one
 * stopped. In turn it covers the first mission, unlocking and saving the next, the pause menu, the
 * mission list and a failed mission, the credits after mission 4, and a replay that keeps the
 * highest level. win presses Five once per enemy, 4 + 2 × mission, matching initLevel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stand-in missions and the screens around them, played in order from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.start(false);
		Phone.press(Phone.FIRE);
	}

	private static void playing(int mission) {
		// Waits until playFrame runs the frames, that is menuMode 0.
		Phone.waitFor(() -> GameCanvas.menuMode == 0);
		assertEquals(mission, GameCanvas.currentLevel);
	}

	private static void win(int mission) {
		for (int enemies = 4 + 2 * mission; enemies > 0; --enemies) {
			Phone.press(Phone.FIVE);
		}
	}

	private static int pixel(int image) {
		int[] rgb = new int[1];
		// Reads the top-left pixel of an image as ARGB.
		MenuScreen.images[image].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void a_playLoadsTheFirstMissionAtOnce() {
		Phone.choose(0);
		assertEquals(12, MenuScreen.state);
		playing(0);
		// The tile set, the seven game images and fe.png.
		for (int i = 0; i <= 8; ++i) {
			assertNotNull(MenuScreen.images[i]);
		}
		// Compares the tile set's first pixel, and the alpha of image 6's first pixel, with fixed
		// values.
		assertEquals(0xff3a5a2a, pixel(0));
		assertEquals(95, pixel(6) >>> 24);
	}

	@Test
	public void b_winningUnlocksTheNextMission() throws Exception {
		win(0);
		// State 7 follows a win; the level and the saved record's last byte both become 1.
		assertEquals(7, MenuScreen.state);
		assertEquals(1, MenuScreen.level);
		assertArrayEquals(new byte[] { 6, 1, 1 }, Phone.settings());
		Phone.press(Phone.FIRE);
		playing(1);
	}

	@Test
	public void c_pauseMenu() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameCanvas.paused);
		// The left soft key pauses into state 13, whose item 1 toggles music as the main menu
		// does.
		assertEquals(13, MenuScreen.state);
		Phone.choose(1);
		assertFalse(MenuScreen.musicOn);
		assertEquals(81, MenuScreen.menuItems[1]);
		assertArrayEquals(new byte[] { 6, 0, 1 }, Phone.settings());
		Phone.press(Phone.FIRE);
		assertTrue(MenuScreen.musicOn);
		Phone.choose(2);
		assertEquals(2, MenuScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(13, MenuScreen.state);
		assertEquals(2, MenuScreen.selection);
		Phone.choose(3);
		// Fire on the exit prompt's default no returns to the pause menu on item 3.
		assertEquals(6, MenuScreen.state);
		Phone.press(Phone.FIRE);
		assertEquals(3, MenuScreen.selection);
		Phone.choose(0);
		assertFalse(GameCanvas.paused);
		// Pausing again with the right soft key and confirming exit ends only the mission and
		// returns to the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(3);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(1, MenuScreen.state);
		assertEquals(1, GameCanvas.menuMode);
	}

	@Test
	public void d_missionListAndTimeRunningOut() {
		Phone.choose(0);
		// With level 1, the list shows two missions, ids 66 and 67.
		assertArrayEquals(new int[] { 66, 67 }, MenuScreen.menuItems);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, MenuScreen.state);
		// Setting level directly unlocks missions 0 to 4 without playing them.
		MenuScreen.level = 4;
		Phone.choose(0);
		Phone.choose(3);
		playing(3);
		// Mission index 3 has a tile set of its own.
		assertEquals(0xff6a5a3a, pixel(0));
		// timerStart 0 puts the mission's start far in the past, so the next frame fails it.
		GameCanvas.timerStart = 0;
		Phone.skipTo(14);
		assertArrayEquals(new int[] { 84 }, MenuScreen.menuItems);
		Phone.press(Phone.FIRE);
		assertEquals(1, MenuScreen.state);
	}

	@Test
	public void e_lastMissionShowsTheCredits() {
		Phone.choose(0);
		Phone.choose(4);
		playing(4);
		win(4);
		// Downing 12 enemies in mission 4 leads to the credits, state 11, which pass by themselves
		// back to the menu.
		assertEquals(11, MenuScreen.state);
		Phone.skipTo(1);
	}

	@Test
	public void f_winningAnEarlierMissionKeepsTheHighestUnlocked() {
		Phone.choose(0);
		Phone.choose(0);
		playing(0);
		win(0);
		assertEquals(7, MenuScreen.state);
		// The level stays 4, because reaching mission 1 does not pass it.
		assertEquals(4, MenuScreen.level);
		Phone.choose(1);
		assertEquals(1, MenuScreen.state);
	}
}
