/*
 * Starts the game in MicroEmulator's headless runner and drives it from the test thread. Key
 * events go straight to the canvas, and each step waits on GameCanvas.frameCount, so the loop has
 * acted before a test checks the state. Every wait fails after 15 s.
 */
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the MIDlet from the JAD's properties as the emulator does, and works its keys. */
class Phone {

	/**
	 * Device key codes; keyBits matches the soft keys directly and the others through
	 * getGameAction.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int TWO = Canvas.KEY_NUM2, FIVE = Canvas.KEY_NUM5, EIGHT = Canvas.KEY_NUM8;

	/** Starts the game and waits, skipping the splash screens' 3 s, for the language screen. */
	static void start(boolean buyOnExit) throws Exception {
		String jad = "target/cod3le.jad";
		if (buyOnExit) {
			jad = "target/buy-on-exit.jad";
			// Writes a copy of the built JAD with Buy-On-Exit turned on, leaving the original
			// unchanged.
			String text = new String(Files.readAllBytes(Paths.get("target/cod3le.jad")), "UTF-8");
			Files.write(Paths.get(jad), text.replace("Buy-On-Exit: false", "Buy-On-Exit: true")
					.getBytes("UTF-8"));
		}
		Headless.main(new String[] { "--propertiesjad", jad, "--appclassloader", "system", "cod3le" });
		skipTo(23);
	}

	/** Waits for state, passing the timed screens before it at once, then for the frame that set it to end. */
	static void skipTo(int state) {
		waitFor(() -> {
			MenuScreen.stateStartTime = 0;
			return MenuScreen.state == state;
		});
		frames(1);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void frames(int count) {
		int end = GameCanvas.frameCount + count;
		// Also ends when the loop has stopped, so waiting after the game has ended doesn't time
		// out.
		waitFor(() -> GameCanvas.frameCount >= end || !GameCanvas.running);
	}

	/** Holds the key for two frames, then lets it go. */
	static void press(int key) {
		// Two frames down make sure at least one whole frame sees the press; two frames up let the
		// release take effect before the next key.
		cod3le.engine.keyPressed(key);
		frames(2);
		cod3le.engine.keyReleased(key);
		frames(2);
	}

	static void moveTo(int item) {
		// At most six presses, one per main menu item, since Down wraps.
		for (int presses = 0; MenuScreen.selection != item; ++presses) {
			assertTrue("no item " + item, presses < 6);
			press(DOWN);
		}
	}

	static void choose(int item) {
		moveTo(item);
		press(FIRE);
	}

	static byte[] settings() throws Exception {
		// Record 1 of the store "save" holds the settings.
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	static void gameEnds() {
		waitFor(() -> !GameCanvas.running);
	}
}
