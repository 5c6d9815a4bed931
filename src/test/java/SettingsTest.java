/*
 * Checks the saved settings. A first start writes the default {6, 1, 0}, and a stored record is
 * read at start: {6, 0, 2} gives music off and level 2. A record starting with 5 is replaced by
 * the default, giving music on and level 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void settingsAreReadAtStartAndResetWhenUnusable() throws Exception {
		Phone.start(false);
		assertArrayEquals(new byte[] { 6, 1, 0 }, Phone.settings());
		restartWith(new byte[] { 6, 0, 2 });
		assertFalse(MenuScreen.musicOn);
		assertEquals(2, MenuScreen.level);
		restartWith(new byte[] { 5, 0, 2 });
		assertTrue(MenuScreen.musicOn);
		assertEquals(0, MenuScreen.level);
		assertArrayEquals(new byte[] { 6, 1, 0 }, Phone.settings());
	}

	/** Stores the record and runs the game's start again from the language screen. */
	private static void restartWith(byte[] record) throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", false);
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		// Runs initGame from the test thread while the loop keeps going, then waits for the
		// language screen again.
		MenuScreen.initGame();
		Phone.skipTo(23);
	}
}
