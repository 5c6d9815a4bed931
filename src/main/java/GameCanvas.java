/*
 * Runs the game on one thread. loop paces frames of at least 50 ms. Each frame goes to MenuScreen
 * while menuMode is 1 or the game is paused, and to playFrame otherwise. The frame is drawn into a
 * 240×300 off-screen image, which paint then copies to the display. Key events arrive on the UI
 * thread and are folded into keyState and keyPresses under the class lock; isKeyPressed takes
 * those presses on the loop thread. The constructor loads the tables from game.dat and fsmall.dat
 * and the first language's texts; init creates the sound players.
 */
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas {

	// Frames last at least this many milliseconds.
	private static final int FRAME_TIME = 50;

	/**
	 * Shorts read by readTable from game.dat. drawSprite reads four of them for each sprite frame.
	 */
	public static short[] gameData;
	public static short[] fontData;

	// Bits of the keys held now, and of the presses that isKeyPressed has not yet taken:
	// Up or 2 0x2004, Down or 8 0x8100, Fire or 5 0x1020, left soft key 0x200000,
	// right soft key 0x80000.
	static int keyState;
	private static int keyPresses;

	/**
	 * Start time of the current frame. playFrame measures the mission's time left against it, and
	 * loop sleeps until 50 ms after it.
	 */
	static long frameTime;
	/**
	 * Counts every frame. Phone waits on it to step the game frame by frame.
	 */
	static int frameCount;
	// Set when loading starts; the mission's clock.
	static long timerStart;
	static int currentLevel;
	// 1 while MenuScreen runs the screen, 0 while a mission plays.
	static int menuMode = 1;
	static boolean paused;
	/**
	 * Volatile because destroyApp clears it on another thread than the one running loop.
	 */
	static volatile boolean running = true;

	private static String[] texts;

	/**
	 * All drawing goes into this image through MenuScreen.graphics; paint only copies it.
	 */
	private final Image screen = Image.createImage(240, 300);
	private final Player[] music = new Player[1];
	private final Player[] sounds = new Player[1];
	private Player playing;

	GameCanvas() {
		setFullScreenMode(true);
		MenuScreen.graphics = screen.getGraphics();
		gameData = readTable("/game.dat");
		fontData = readTable("/fsmall.dat");
		// The publisher screen shows a text before a language is chosen.
		setLanguage(0);
	}

	/**
	 * The table is a big-endian short count followed by that many shorts: bytes 00 02 00 05 FF FF
	 * give {5, -1}. Any failure, including a missing resource, prints a message and returns null.
	 */
	private static short[] readTable(String name) {
		try {
			DataInputStream in = new DataInputStream(GameCanvas.class
					.getResourceAsStream(name));
			short[] table = new short[in.readShort()];
			for (int i = 0; i < table.length; ++i) {
				table[i] = in.readShort();
			}
			in.close();
			return table;
		} catch (Exception e) {
			System.out.println("Failed to load " + name);
			return null;
		}
	}

	// Reads the texts of language i, lines of "id=text", in the order of the language screen.
	static void setLanguage(int language) {
		// Holds 93 slots, ids 0 to 92. An id outside that range throws and ends reading, but the
		// texts read so far are kept. A fresh array on each call means a text absent from the new
		// language reads as null.
		texts = new String[93];
		try {
			Reader in = new InputStreamReader(GameCanvas.class
					.getResourceAsStream("/lang" + language + ".txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			// Collects characters until '\n', then splits the line at its first '=', so the text
			// itself may contain '='.
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c != '\n') {
					line.append((char) c);
				} else {
					String text = line.toString();
					int split = text.indexOf('=');
					texts[Integer.parseInt(text.substring(0, split))] = text
							.substring(split + 1);
					line.setLength(0);
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Failed to load language " + language);
		}
	}

	static String getText(int id) {
		return texts[id];
	}

	void loop() {
		MenuScreen.initGame();
		while (running) {
			frameTime = System.currentTimeMillis();
			++frameCount;
			if (menuMode == 1 || paused) {
				MenuScreen.updateState();
			} else {
				playFrame();
			}
			// serviceRepaints makes the copy to the display finish before the next frame draws
			// into the image.
			repaint();
			serviceRepaints();
			// A frame that took 20 ms sleeps 30; one that took 70 ms still sleeps 1.
			long wait = frameTime + FRAME_TIME - System.currentTimeMillis();
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		// Reached once running is cleared; music and sounds stop before run ends the MIDlet.
		stopAll();
	}

	protected void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		synchronized (GameCanvas.class) {
			keyState |= bits;
			keyPresses |= bits;
		}
	}

	protected void keyReleased(int keyCode) {
		int bits = keyBits(keyCode);
		synchronized (GameCanvas.class) {
			keyState &= ~bits;
		}
	}

	/**
	 * Each key sets two bits, and isKeyPressed clears only the bits asked for, so Up taken through
	 * 0x2000 leaves 0x4 pending. Digit and soft keys are matched first. Other codes go through
	 * getGameAction; if it throws, the key gives 0.
	 */
	private int keyBits(int keyCode) {
		switch (keyCode) {
		case -6:
			return 0x200000;
		case -7:
			return 0x80000;
		case KEY_NUM2:
			return 0x2004;
		case KEY_NUM5:
			return 0x1020;
		case KEY_NUM8:
			return 0x8100;
		}
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 0x2004;
			case DOWN:
				return 0x8100;
			case FIRE:
				return 0x1020;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// True once for each press of a key in mask since it was last asked.
	static synchronized boolean isKeyPressed(int mask) {
		if ((keyPresses & mask) == 0) {
			return false;
		}
		// Clears every bit of mask: mask 0x280000 takes a waiting press of either soft key.
		keyPresses &= ~mask;
		return true;
	}

	/**
	 * Drops held keys and pending presses, so a press made before a screen change is not acted on
	 * after it.
	 */
	static synchronized void clearKeys() {
		keyState = 0;
		keyPresses = 0;
	}

	/**
	 * Draws a part of images[image]: gameData[sprite] to [sprite + 3] hold its x, y, width and
	 * height there. frame steps on to the next sprites of the table, mirror flips it, and anchor -1
	 * places x at its middle and y at its top.
	 */
	static void drawSprite(int sprite, int x, int y, int frame, int image,
			boolean mirror, int anchor) {
		// Each frame takes four shorts, so sprite 40 with frame 2 reads gameData[48] to [51].
		sprite += frame << 2;
		MenuScreen.graphics.drawRegion(MenuScreen.images[image],
				gameData[sprite], gameData[sprite + 1], gameData[sprite + 2],
				gameData[sprite + 3], mirror ? Sprite.TRANS_MIRROR
						: Sprite.TRANS_NONE, x, y,
				anchor == -1 ? Graphics.HCENTER | Graphics.TOP : anchor);
	}

	// Sound: a player that can't be made or started is passed over.

	void init() {
		for (int i = 0; i < music.length; ++i) {
			music[i] = createPlayer("/music" + i + ".wav");
		}
		for (int i = 0; i < sounds.length; ++i) {
			sounds[i] = createPlayer("/sound" + i + ".wav");
		}
	}

	/**
	 * Realized at once, so a later start does not wait for loading; returns null on any failure.
	 */
	private Player createPlayer(String name) {
		try {
			Player player = Manager.createPlayer(getClass()
					.getResourceAsStream(name), "audio/x-wav");
			player.realize();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stops and rewinds first, so a sound already playing starts again from its beginning; loops 1
	 * plays it once. A null player throws inside the try and is ignored.
	 */
	private static void start(Player player, int loops) {
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	private static void stop(Player player) {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Only one track plays at a time, because the previous one is stopped first. track must index
	 * music, since that lookup is outside any try.
	 */
	void playMusic(int track, int loops) {
		stopMusic();
		playing = music[track];
		start(playing, loops);
	}

	void stopMusic() {
		stop(playing);
		playing = null;
	}

	void stopAll() {
		stopMusic();
		for (int i = 0; i < sounds.length; ++i) {
			stop(sounds[i]);
		}
	}

	void playSound(int id) {
		start(sounds[id], 1);
	}

	/*
	 * Stand-in mission: the game's own missions (maps, enemies, weapons) are not here. Mission
	 * currentLevel is a number of enemies, growing with the mission, to down with Fire or 5
	 * before its time, counted from timerStart, runs out; a soft key pauses.
	 */

	private static long timeAllowed;
	private static int enemiesLeft;

	static void loadLevel() {
		// Time grows 5 s a mission: mission 0 gets 20000 ms, mission 4 gets 40000 ms.
		timeAllowed = 20000 + 5000 * currentLevel;
	}

	static void initLevel() {
		// Enemies grow by two a mission: mission 0 has 4, mission 4 has 12.
		enemiesLeft = 4 + 2 * currentLevel;
	}

	static void startLevel() {
		// Presses made before the mission are cleared, so they neither down an enemy nor pause at
		// once.
		menuMode = 0;
		paused = false;
		clearKeys();
	}

	private static void playFrame() {
		// 0x280000 holds both soft key bits, so either key pauses, and the rest of the frame is
		// skipped.
		if (isKeyPressed(0x280000)) {
			paused = true;
			MenuScreen.showPauseMenu(0);
			return;
		}
		// At most one enemy is downed per frame, since the press is taken once.
		if (isKeyPressed(0x1020)) {
			--enemiesLeft;
			MenuScreen.playSound(0);
		}
		// With timerStart 1000, timeAllowed 20000 and frameTime 15000, 6000 ms are left.
		long timeLeft = timerStart + timeAllowed - frameTime;
		if (enemiesLeft == 0) {
			// Winning mission 4 shows the credits. Any other win moves currentLevel on, and raises
			// and saves the unlocked level only when currentLevel passes it, so replaying mission
			// 0 with level 4 keeps 4.
			if (currentLevel == 4) {
				MenuScreen.showCredits();
			} else {
				if (++currentLevel > MenuScreen.level) {
					MenuScreen.level = (byte) currentLevel;
					MenuScreen.saveSettings();
				}
				MenuScreen.showNextMissionPrompt();
			}
		} else if (timeLeft <= 0) {
			// Mission failed: its one line is text 84.
			menuMode = 1;
			MenuScreen.state = 14;
			MenuScreen.menuItems = new int[] { 84 };
			MenuScreen.selection = 0;
			clearKeys();
		} else {
			Graphics g = MenuScreen.graphics;
			g.drawImage(MenuScreen.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			// Enemies stand five to a row, 48 px apart from x 24, in rows 60 px apart from y 40;
			// enemy 7 is at (120, 100).
			for (int i = 0; i < enemiesLeft; ++i) {
				g.drawImage(MenuScreen.images[2], 24 + i % 5 * 48,
						40 + i / 5 * 60, Graphics.TOP | Graphics.HCENTER);
			}
			SpriteFont font = MenuScreen.fonts[0];
			// The title is text 66 plus the mission index, the same ids as the mission list. The
			// enemy count goes bottom left and the seconds bottom right: 12345 ms shows 12.
			font.drawString(g, getText(66 + currentLevel), 120, 2,
					Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, String.valueOf(enemiesLeft), 2, 298,
					Graphics.BOTTOM | Graphics.LEFT);
			font.drawString(g, String.valueOf(timeLeft / 1000), 238, 298,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
