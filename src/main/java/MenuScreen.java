/*
 * Runs the game's front-end screens as a state machine on a 240 by 300 canvas. updateState is
 * called once per frame. It switches on state, reads the keys reported by GameCanvas, draws
 * through drawFrame with the shared graphics and fonts, and moves between screens through the show
 * methods. Those call setScreen, which sets the state, the soft key labels and the start time used
 * by the timers. initGame starts a chain of splash, intro, logo and language screens, each held
 * about 3 s, before the main menu appears. The loading state loads one level image per frame and
 * then hands off to GameCanvas, and a small record store keeps the music flag and level.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen {

	/**
	 * Drawn in order on the language screen; its index also picks the soft key labels, so all
	 * three arrays must stay the same length and order.
	 */
	private static String[] languageNames = new String[] { "English",
			"Français", "Deutsch", "Italiano", "Español", "\u010cesky" };

	private static String[] softLeftLabels = new String[] { "Select", "Sélect.",
			"Ausw.", "Selez.", "Selec.", "Vybrat" };

	private static String[] softRightLabels = new String[] { "Exit", "Quitt.",
			"Verl.", "Uscire", "Salir", "Konec" };

	/**
	 * Set by showMainMenu; the last menu item, id 2, always sits at this index.
	 */
	private static int lastIndex; // currently must be 4 or 5

	/**
	 * Highest level index offered by level select, which lists level + 1 entries; persisted as
	 * byte 2 of the settings record.
	 */
	static byte level;

	/**
	 * Height of the body between the top and bottom bars, 300 - 2 * (rowHeight + 5); drawFrame
	 * fills exactly this height.
	 */
	private static int viewHeight;
	/**
	 * Height of the marker sprite, read from gameData; used to centre the marker on a row and to
	 * size the help thumb's travel.
	 */
	private static int scrollThumb;
	/**
	 * Most menu rows that fit at once, capped at 5 by computeLayout.
	 */
	private static int visibleCount;
	private static int markerX;
	private static int textX;
	private static int textWidth;
	/**
	 * Lines of help text that fit in viewHeight; the page step for help scrolling.
	 */
	private static int pageSize;
	/**
	 * Set by setScreen to the wall clock; the timed states compare GameCanvas.frameTime against
	 * it.
	 */
	static long stateStartTime;
	/**
	 * Pixel offset of the scrolling version text; showVersion starts it negative and case 5 raises
	 * it.
	 */
	private static int scrollOffset;

	/**
	 * Gates both music and playSound, and is persisted as byte 1 of the settings record.
	 */
	static boolean musicOn;

	// Index of the next image to load on the loading screen
	private static short loadStep;

	/**
	 * Slot i of images holds IMAGE_NAMES[i - 1], so loadImage(6) loads the sixth name.
	 */
	private static final String[] IMAGE_NAMES = { "rifle", "soldiers_grey",
			"tank", "weapon_icons", "missile", "exp", "mg42", "fe", "handson",
			"actlogo", "buymore", "codlogo" };

	// Slot 0 holds the level tile set
	private static final int imageCount = IMAGE_NAMES.length + 2;

	/**
	 * Shared image slots; the splash, intro, logo and buy screens null their slot right after
	 * drawing, so the next loadImage reloads it.
	 */
	public static Image[] images = new Image[imageCount];

	/**
	 * Image slots loaded by loading steps 1 to 7, one per frame; step 0 loads the tile set into
	 * slot 0.
	 */
	private static final short[] loadOrder = new short[] { 2, 1, 3, 4, 5, 6, 7 };

	private static final String[] fontPaths = new String[] { "/fsmall" };
	public static SpriteFont[] fonts = new SpriteFont[fontPaths.length];

	/**
	 * Current screen code that updateState switches on.
	 */
	static int state;
	/**
	 * Index into menuItems of the highlighted row; drawMenuList wraps it at both ends.
	 */
	static int selection;

	public static int rowHeight;
	public static Graphics graphics;
	/**
	 * Text ids of the current menu rows, or null for screens without a list; setScreen clears it,
	 * so callers assign it afterwards.
	 */
	static int[] menuItems;
	/**
	 * Text ids for the soft key labels; -1 hides a label.
	 */
	private static int leftLabelId;
	private static int rightLabelId;
	/**
	 * Line count of the wrapped text from loadText, used by the help and version screens.
	 */
	public static int itemCount;
	public static int scrollPos;
	/**
	 * Starts far in the past so the first banner draw finds more than 2000 ms elapsed and clears
	 * the screen.
	 */
	static long lastFrameTime = -1000000L;

	/**
	 * Banner height used to place the loading text; keeps 80 if a banner never loaded.
	 */
	static int imageHeight = 80;

	/**
	 * Chooses whether the splash timer ends the program or continues to the intro.
	 */
	private static boolean exitRequested;

	/**
	 * Loads image slot 8 and the stored settings before the first splash, so musicOn and level are
	 * valid from the start.
	 */
	public static void initGame() {
		loadImage(8);
		loadSettings();
		showSplash(false);
	}

	/**
	 * Needs rowHeight, so it runs only after the font is set up in state 20. Example with
	 * rowHeight 12: viewHeight 266, pageSize (266 - 6) / 12 = 21, and the loop counts rows of 12
	 * plus a 4-pixel gap until it reaches the cap of 5.
	 */
	private static void computeLayout() {

		// Compute multiple variables based
		// on the character height
		viewHeight = 300 - ((rowHeight + 4 + 1) << 1);
		int margin = GameCanvas.gameData[1977];
		scrollThumb = GameCanvas.gameData[1978];
		visibleCount = 0;
		textX = margin + 8;
		markerX = textX >> 1;
		textWidth = 240 - textX - 2;
		pageSize = (viewHeight - 6) / rowHeight;

		GameCanvas.menuMode = 1;

		// Each pass takes one row height, counts the row if it still ends below y 1, then takes
		// the 4-pixel gap.
		for (int y = viewHeight; y > 1 && visibleCount < 5; y -= 4) {
			y -= rowHeight;
			if (y > 1) {
				++visibleCount;
			}
		}
	}

	private static void showSplash(boolean exiting) {

		exitRequested = exiting;

		loadImage(9);
		setScreen(20, -1, -1);
		resetClip();

		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 300);

		graphics.drawImage(images[9], 120, 150, Graphics.VCENTER | Graphics.HCENTER);
		// Dropping the slot frees the image once drawn; the screen is not redrawn, so it stays
		// visible.
		images[9] = null;

		if (exiting) {
			graphics.setColor(0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			try {
				Image image = Image.createImage("/cprhom.png");
				graphics.drawImage(image, 120, 1, Graphics.TOP
						| Graphics.HCENTER);
			} catch (Exception e) {
				graphics.drawString("\u00a9 2006 Sample Studio", 120, 0,
						Graphics.TOP | Graphics.HCENTER);
			}
			graphics.drawString("www.publisher.example", 120, 300,
					Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			cod3le.engine.init();
		}
	}

	/**
	 * Reached from the splash only after fonts[0] exists, which this method needs for its text.
	 */
	private static void showIntro() {

		loadImage(10);

		setScreen(21, -1, -1);
		resetClip();
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 240, 300);

		graphics.drawImage(images[10], 120, 75, Graphics.VCENTER | Graphics.HCENTER);
		images[10] = null;

		fonts[0].drawTextResource(graphics, 91, 120, 225, 240,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void showLogoScreen() {

		loadImage(12);

		setScreen(22, -1, -1);
		resetClip();
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 240, 300);

		graphics.drawImage(images[12], 120, 150, Graphics.VCENTER | Graphics.HCENTER);
		images[12] = null;

	}

	/**
	 * The extra item 88 is inserted at index 4 only when cod3le.urlFound, which pushes the quit
	 * item to index 5. lastIndex records where it ended up for updateState and the quit
	 * confirmation.
	 */
	private static void showMainMenu(int lastSelection, boolean playMusic) {
		setScreen(1, 7, -1);
		if (cod3le.urlFound) {
			menuItems = new int[6];
			menuItems[4] = 88;
			lastIndex = 5;
		} else {
			menuItems = new int[5];
			lastIndex = 4;
		}

		menuItems[0] = 1;
		menuItems[1] = 79;
		menuItems[2] = 73;
		menuItems[3] = 74;
		menuItems[lastIndex] = 2;
		// Must follow setScreen, which zeroes selection.
		selection = lastSelection;
		GameCanvas.menuMode = 1;
		if (musicOn && playMusic) {
			cod3le.engine.playMusic(0, -1);
		}
	}

	// Quit confirmation with two choices

	private static void showQuitConfirm() {
		// Defaults to index 1 so an accidental confirm picks the second choice.
		setScreen(6, 7, 6);
		menuItems = new int[] { 82, 83 };
		selection = 1;
	}

	/**
	 * Screen 9 is reached from the menu and also draws wrapped text 89 over the image; any other
	 * value uses state 10 with a different right label. It draws once here because states 9 and 10
	 * never redraw.
	 */
	private static void showBuyPrompt(int screen) {
		loadImage(11);
		resetClip();

		graphics.setColor(0x6d6c6e);
		graphics.fillRect(0, 0, 240, 300);
		graphics.drawImage(images[11], 120, 162, Graphics.VCENTER | Graphics.HCENTER);
		images[11] = null;
		if (screen == 9) {
			// setScreen runs after the drawing but before drawSoftKeys, so the labels drawn are
			// the new ones.
			setScreen(9, 88, 6);
		} else {
			setScreen(10, 88, 2);
		}

		if (screen == 9) {
			byte[] text = fonts[0].encode(GameCanvas.getText(89));
			fonts[0].wrapText(text, 240);
			fonts[0].drawText(graphics, text, 120, 1, 240, 300, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
		drawSoftKeys();
	}

	private static void showHelp() {
		// menuItems is null so drawFrame draws no list, and the text is wrapped to textWidth so
		// itemCount becomes its line count.
		setScreen(2, -1, 6);
		menuItems = null;
		scrollPos = 0;
		loadText(GameCanvas.getText(71),
				textWidth);
	}

	private static void showLevelSelect(int lastSelection) {
		setScreen(3, 7, 6);
		menuItems = new int[level + 1];
		for (int i = 0; i <= level; ++i) {
			// Level i shows text 66 + i, the same id the loading screen uses for the current
			// level.
			menuItems[i] = 66 + i;
		}
		selection = lastSelection;
	}

	private static void showMusicMenu() {
		setScreen(4, 7, 6);
		menuItems = new int[1];
		if (musicOn) {
			menuItems[0] = 80;
		} else {
			menuItems[0] = 81;
		}
		selection = 0;
	}

	/**
	 * Clears the screen after a pause of more than 2000 ms. Only in phase 1, the frame after the
	 * tile set loads, does it draw the banner "/levint<level+1>.png" inside a 3-pixel border. It
	 * returns a y that centres the text below the banner. Example with imageHeight 80: (300 - 86)
	 * >> 1 = 107, plus 86 gives 193.
	 */
	private static int drawLevelBanner(int phase, Graphics graphics) {
		graphics.setClip(0, 0, 240,
				300);
		final int TOP_INSET = 3;
		if (System.currentTimeMillis() - lastFrameTime > 2000) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 300);
		}

		// The loading state later waits until 1.5 s after this time.
		lastFrameTime = System.currentTimeMillis();

		if (phase == 1) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 300);
			try {
				Image banner = Image.createImage("/levint" + (GameCanvas.currentLevel + 1)
						+ ".png");

				// Centres the banner horizontally; the border rectangle extends 3 pixels on each
				// side of it.
				int x = (240 - banner.getWidth()) >> 1;
				imageHeight = banner.getHeight();

				graphics.setColor(0x50, 0x40, 0x00);

				final int BORDER = 3;
				graphics.fillRect(x - BORDER, TOP_INSET, banner.getWidth()
						+ 2 * BORDER, banner.getHeight() + 2 * BORDER);
				graphics.setColor(0x80, 0x60, 0x00);
				graphics.drawRect(x - BORDER + 1, TOP_INSET + 1, banner
						.getWidth()
						+ 2 * BORDER - 2, banner.getHeight() + 2 * BORDER - 2);
				graphics.drawImage(banner, x, TOP_INSET + BORDER,
						Graphics.TOP | Graphics.LEFT);
			} catch (Exception ex) {
			}
		}
		int messageHeight = 300 - imageHeight - TOP_INSET - TOP_INSET;
		int y = messageHeight >> 1;
		return y + imageHeight + TOP_INSET + TOP_INSET;
	}

	public static void updateState() {

		resetClip();
		switch (state) {
		// Initial menu
		case 1:
			// Selections 0 to 3 are fixed items. Index 4 is the quit item when lastIndex is 4, and
			// item 88, the buy prompt, when lastIndex is 5.
			if (GameCanvas.isKeyPressed(2101280)) {
				// Play Game, Level Select, or Delete Saved Game
				if (selection == 0) {
					if (level > 0) {
						showLevelSelect(0);
					} else {
						startLoading();
					}
				} else if (selection == 1) {
					showMusicMenu();
				} else if (selection == 2) {
					showHelp();
				} else if (selection == 3) {
					showVersion();
				} else if (selection == 4) {
					if (lastIndex == selection) {
						showQuitConfirm();
					} else {
						showBuyPrompt(9);
					}
				} else if (selection == 5) {
					showQuitConfirm();
				}
			} else {
				drawFrame(0);
			}

			break;

		// Help text
		case 2:
			// Back to the previous menu
			if (GameCanvas.isKeyPressed(524288)) {
				if (GameCanvas.menuMode == 1) {
					// Help sits at index 2 in both the main and pause menus, so the return
					// restores the same highlight.
					showMainMenu(2, false);
				} else {
					showPauseMenu(2);
				}
			} else {

				// Draw the help text
				boolean upArrow = scrollPos > 0;
				// Both flags are computed before this frame's key, so the arrows lag one frame
				// behind a scroll.
				boolean downArrow = (scrollPos + pageSize) < itemCount;

				if (GameCanvas.isKeyPressed(8196) && upArrow) {
					scrollPos -= pageSize;
					if (scrollPos < 0) {
						scrollPos = 0;
					}
				} else if (GameCanvas.isKeyPressed(33024) && downArrow) {
					scrollPos += pageSize;
					if ((scrollPos + pageSize) >= itemCount) {
						// Clamps to the last full page. Example: 30 lines with pageSize 21 means
						// paging down from 0 lands on 9.
						scrollPos = itemCount - pageSize;
					}
				}

				drawFrame(73);

				// Update scroll bar and text
				int sh = pageSize * rowHeight;
				int scrollY = (300 - sh) >> 1;
				drawScrollBar(scrollY, sh, upArrow, downArrow);

				int divisor = itemCount - pageSize + 1;
				if (divisor > 0) {
					// 16.16 fixed point spreads the thumb's travel over the positions 0 to
					// itemCount - pageSize. Example: 244 pixels of travel, divisor 10 and
					// scrollPos 9 give 219. The divisor check keeps short text from dividing by
					// zero or going negative.
					int thumbY = ((sh - scrollThumb) << 16) / divisor * scrollPos >> 16;
					GameCanvas.drawSprite(1975,
							markerX, scrollY + thumbY, 0, 0x8, false,
							-1);
				}

				graphics.setClip(0, scrollY, 240, sh);
				fonts[0].drawText(graphics, textData, textX, scrollY,
						textWidth, sh, rowHeight * scrollPos,
						Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 3: // Level select
			if (GameCanvas.isKeyPressed(2101280)) {
				// Go to loading screen for current mission
				GameCanvas.currentLevel = selection;

				startLoading();
			} else if (GameCanvas.isKeyPressed(524288)) {
				showMainMenu(0, false);
			} else {
				drawFrame(76);
			}
			break;

		case 4: // Music on/off
			if (GameCanvas.isKeyPressed(2101280)) {
				// Toggle music and redraw
				musicOn = !musicOn;
				if (musicOn) {
					menuItems[0] = 80;
					cod3le.engine.playMusic(0, -1);
				} else {
					menuItems[0] = 81;
					cod3le.engine.stopMusic();
				}
				saveSettings();
			} else if (GameCanvas.isKeyPressed(524288)) {
				showMainMenu(1, false);
			} else {
				drawFrame(79);
			}

			break;

		case 5: { // Version number and credits
			// Back key selected
			if (GameCanvas.isKeyPressed(524288)) {
				showMainMenu(3, false);
				break;
			}

			// Text shorter than the body is centred and held 3 s. Longer text waits 2 s, then
			// scrolls 2 pixels per frame, rests on its last line for one row height, and then
			// returns to menu index 3.
			int textHeight = itemCount * rowHeight;
			int textMargin;
			if (textHeight < viewHeight) {
				// If text is less than a screen tall, center the text and
				// return to the menu after three seconds
				if (GameCanvas.frameTime
						- stateStartTime > 3000) {
					showMainMenu(3, false);
					break;
				}
				textMargin = (viewHeight - textHeight) >> 1;
			} else {
				// Text is more than one screen tall. Scroll the text and
				// return to the menu once the last line has scrolled past.
				if (GameCanvas.frameTime
						- stateStartTime > 2000) {
					scrollOffset += 2;
				}

				int maxScroll = textHeight - viewHeight;
				if (scrollOffset > (maxScroll + rowHeight)) {
					// Return to the menu after last line is scrolled all the
					// way on
					showMainMenu(3, false);
					break;
				} else if (scrollOffset > maxScroll) {
					// Continue to display last line
					textMargin = -maxScroll;
				} else {
					// Scroll the text smoothly
					textMargin = -scrollOffset;
				}
			}
			drawFrame(74);
			// Top of the body: the title bar is rowHeight + 4 pixels tall, followed by a 1-pixel
			// line.
			int y = rowHeight + 4 + 1;
			graphics.setClip(0, y, 240, viewHeight);
			graphics.setColor(0xffffff);
			fonts[0].drawText(graphics, textData, 120, y,
					240, viewHeight, y - textMargin,
					Graphics.HCENTER | Graphics.TOP);

			break;
		}

		// Quit confirmation
		case 6:
			if (GameCanvas.isKeyPressed(2101280)) {
				// menuMode 1 means the prompt came from the main menu; otherwise it came from the
				// pause menu, where confirming returns to the main menu with music.
				if (GameCanvas.menuMode == 1) {
					if (selection == 0) {
						// With cod3le.buyOnExit set, quitting shows the timed buy screen instead
						// of the exit splash.
						if (cod3le.buyOnExit) {
							showBuyPrompt(10);
						} else {
							showSplash(true);
						}
					} else {
						showMainMenu(lastIndex, false);
					}
				} else {
					if (selection == 0) {
						showMainMenu(0, true);
					} else {
						showPauseMenu(3);
					}
				}
			} else if (GameCanvas.isKeyPressed(524288)) {
				if (GameCanvas.menuMode == 1) {
					showMainMenu(lastIndex, false);
				} else {
					showPauseMenu(3);
				}
			} else {

				drawFrame(5);
			}
			break;

		case 7: // Two-choice prompt after a level
			if (GameCanvas.isKeyPressed(2101280)) {
				if (selection == 0) {
					startLoading();
				} else {
					showMainMenu(0, true);
				}
			} else {
				drawFrame(86);
			}
			break;

		case 9: // Buy prompt from the menu
			if (GameCanvas.isKeyPressed(2101280)) {
				// Confirming here and in state 10 sets cod3le.exitFlag before stopping the loop.
				cod3le.exitFlag = true;
				GameCanvas.running = false;
			} else if (GameCanvas.isKeyPressed(524288)) {
				showMainMenu(4, false);
			}
			break;

		case 10: // Buy prompt on exit
			if (GameCanvas.isKeyPressed(2101280)) {
				cod3le.exitFlag = true;
				GameCanvas.running = false;
			} else if (GameCanvas.isKeyPressed(524288)
					|| (GameCanvas.frameTime - stateStartTime) > 3000) {
				GameCanvas.running = false;
			}
			break;

		case 11: // Credits
			// Wait 5 seconds and return to menu
			if (GameCanvas.frameTime - stateStartTime > 5000) {
				showMainMenu(0, true);
			} else {
				drawFrame(-1);

				resetClip();

				drawText(GameCanvas.getText(90),
						120, (300 - rowHeight) >> 1, Graphics.HCENTER | Graphics.TOP);

			}
			break;

		case 12: // Loading screen

			// Dropped every loading frame to free the menu image while level images load.
			menuBackground = null;

			// loadStep 0 loads the tile set and steps 1 to 7 load loadOrder. A step only advances
			// when its load succeeds, so a failing image is retried each frame. Once loadStep
			// reaches 8 the level is started.
			if (loadStep <= loadOrder.length) {
				boolean loaded = false;
				if (loadStep == 0) {

					if (images[0] == null) {
						try {
							// Level index 3 uses the second tile set; all others use the first.
							if (GameCanvas.currentLevel == 3) {
								images[0] = Image.createImage("/tileset_02.png");
							} else {
								images[0] = Image.createImage("/tileset_01.png");
							}
							loaded = true;
						} catch (Exception e) {
							System.out.println("tile load failed");
						}
					} else {
						loaded = true;
					}
				} else {

					int image = loadOrder[loadStep - 1];
					loaded = loadImage(image);
					if (!loaded) {
						System.out
								.println(" Load image " + image + " failed");
					}
				}

				if (loaded) {
					++loadStep;

					// Draw level banner
					int y = drawLevelBanner(loadStep, graphics);

					// Draw loading message
					resetClip();

					fonts[0].drawString(graphics, GameCanvas
							.getText(66
									+ GameCanvas.currentLevel), 120, y,
							Graphics.HCENTER | Graphics.BOTTOM);
					y += 2;

					// Draw progress bar
					int w = 224 / loadOrder.length;
					int barWidth = w * loadStep;
					if (barWidth > 224 || loadStep == loadOrder.length) {
						barWidth = 224;
					}

					graphics.setColor(255, 255, 255);
					graphics.drawRect(7, y, 225, 8);
					graphics.setColor(0xcccccc);
					graphics.fillRect(8, y + 1, barWidth, 7);
				}
			} else {
				// The three GameCanvas calls run in this order on the frame after the last image
				// loads.
				GameCanvas.loadLevel();
				GameCanvas.initLevel();
				GameCanvas.startLevel();
				
				// Keep the loading screen up until 1.5 seconds after the last frame
				do {
					try {
						Thread.sleep(100);
					} catch (Exception exc) {
					}
				} while (System.currentTimeMillis() - lastFrameTime < 1500);
			}
			break;

		case 13: // In-game pause menu
			if (GameCanvas.isKeyPressed(2101280)) {
				switch (selection) {
				case 0:
					/* Resume game */
					GameCanvas.paused = false;
					break;
				case 1:
					/* Music On/Off */
					musicOn = !musicOn;
					// Index 1 is the music entry of the menu built by showPauseMenu.
					menuItems[1] = musicOn ? 80 : 81;
					saveSettings();
					break;
				case 2:
					/* Show Help Screen */
					showHelp();
					break;
				case 3:
					/* Quit confirmation */
					showQuitConfirm();
					break;
				}
			} else {
				// Redraw menu
				drawFrame(3);
			}
			break;

		case 14:
			if (GameCanvas.isKeyPressed(2101280)) {
				showMainMenu(0, true);
			} else {
				drawFrame(3);
			}
			break;

		case 20: // Splash screen; loads the font first
			// The first frame of the splash builds the fonts and computes the layout. The 3 s
			// timer is only checked on later frames, so text screens never run without a font.
			if (fonts[0] == null) {

				for (int i = 0; i < fontPaths.length; i++) {
					fonts[i] = new SpriteFont(
							fontPaths[i]);
					fonts[i].setup(GameCanvas.fontData, 0);
				}

				rowHeight = fonts[0].getLineHeight();
				computeLayout();
			} else {

				if ((GameCanvas.frameTime
						- stateStartTime) > 3000) {
					if (exitRequested) {
						GameCanvas.running = false;
					} else {
						showIntro();
					}
				}
			}

			break;

		case 21: // Publisher screen

			if ((GameCanvas.frameTime - stateStartTime) > 3000) {
				showLogoScreen();
			}
			break;

		case 22: // Game logo
			if ((GameCanvas.frameTime - stateStartTime) > 3000) {
				showLanguageSelect();
			}
			break;

		// Language selection
		case 23: {
			// With cod3le.buyOnExit set, no right label is drawn and the back key is ignored.
			boolean cancelAllowed = true;
			if (cod3le.buyOnExit) {
				cancelAllowed = false;
			}

			graphics.setColor(0x0);
			graphics.setClip(0, 0, 240, 300);
			graphics.fillRect(0, 0, 240, 300);

			graphics.setColor(0xffffff);

			String left = softLeftLabels[languageIndex];
			String right = softRightLabels[languageIndex];
			if (cancelAllowed == false) {
				right = "";
			}
			graphics.drawString(left, 1, 299, Graphics.BOTTOM
					| Graphics.LEFT);

			graphics.drawString(right, 239, 299, Graphics.BOTTOM
					| Graphics.RIGHT);

			// 0xa104 is exactly 33024 | 8196, the two keys that move through the list. Holding
			// both gives 0xa104, which moves nothing.
			int key = GameCanvas.keyState & 0xa104;

			if (key == 0) {
				// A move needs a frame with neither key down first, so holding a key moves one
				// step.
				keyReady = true;
			}

			if ((key > 0) && keyReady) {
				if (key == 33024) {
					languageIndex++;
				}
				if (key == 8196) {
					languageIndex--;
				}
				keyReady = false;
			}

			// Wraps in both directions: -1 becomes 5 and 6 becomes 0.
			if (languageIndex < 0) {
				languageIndex = softLeftLabels.length - 1;
			}
			if (languageIndex >= softLeftLabels.length) {
				languageIndex = 0;
			}

			// Spaces the names evenly; with six names the step is 300 / 9 = 33, so the rows start
			// at y 33, 66 and so on.
			int y = 300 / (languageNames.length + 3);
			int inc = y;

			for (int i = 0; i < languageNames.length; i++) {
				if (i == languageIndex) {
					graphics.setColor(0xffffff);
				} else {
					graphics.setColor(0x00008000);
				}

				graphics.drawString(languageNames[i], 120, y,
						Graphics.TOP | Graphics.HCENTER);
				y += inc;
			}

			// 0x281020 is 2101280 | 524288. If the 524288 bit is set, back takes precedence: it
			// goes to the exit splash when allowed and otherwise does nothing. Any other bit in
			// the mask applies the language and opens the main menu.
			if ((GameCanvas.keyState & 0x281020) > 0) {
				if ((GameCanvas.keyState & 0x80000) > 0) {
					if (cancelAllowed) {
						showSplash(true);
						return;
					}
				} else {
					GameCanvas.setLanguage(languageIndex);
					showMainMenu(0, true);
				}
			}

		}
			break;

		}

		resetClip();

	}

	private static void showVersion() {
		setScreen(5, -1, 6);
		loadText(GameCanvas.getText(87)
				+ " " + cod3le.version + "\n\n"
				+ GameCanvas.getText(92), 238);
		// Starts at -(2 * rowHeight + 4), for example -28 when rowHeight is 12, so at 2 per frame
		// the offset reaches 0 after 14 frames of scrolling.
		scrollOffset = -(rowHeight + 4 + rowHeight);
	}

	/**
	 * Handles the up and down keys, then draws up to rc rows with the selection kept near the
	 * middle. Example: 6 items, rc 5 and selection 4 give row 2, which is clamped to 1 so that
	 * rows 1 to 5 are shown.
	 */
	private static void drawMenuList() {
		int count = menuItems.length;
		int rc = visibleCount;
		if (rc > count) {
			rc = count;
		}

		// Increment/decrement selection and draw menu
		if (GameCanvas.isKeyPressed(33024)) {
			if (++selection == count) {
				selection = 0;
			}
		} else if (GameCanvas.isKeyPressed(8196)) {
			if (selection == 0) {
				selection = count - 1;
			} else {
				--selection;
			}
		}

		resetClip();
		// Make selected menu item appear in middle of list unless the first or
		// last item of the menu is selected
		int row = selection - (rc >> 1);
		if (row < 0) {
			row = 0;
		} else if (row + rc > count) {
			row = count - rc;
		}
		// Draw the scroll bar
		int sh = (rc * (rowHeight + 4)) - 4;
		int y = (300 - sh) >> 1;
		drawScrollBar(y, sh, row > 0, (row + rc) < count);
		// Draw the menu list
		for (int i = 0; i < rc && row < count; ++row, ++i) {
			if (row == selection) {
				drawText(GameCanvas.getText(menuItems[row]), textX, y,
						Graphics.TOP | Graphics.LEFT);
				// Selection marker
				GameCanvas.drawSprite(1975, markerX, y + (rowHeight >> 1)
						- (scrollThumb >> 1), 0, 8, false, -1);
				resetClip();
			} else {
				drawText(GameCanvas.getText(menuItems[row]), textX, y,
						Graphics.TOP | Graphics.LEFT);
			}
			y += rowHeight;
			y += 4;
		}
	}

	/**
	 * Draws a 1-pixel track at markerX, with up and down arrows that are 3, 5 and 7 pixels wide
	 * and shown only when that direction has more content.
	 */
	private static void drawScrollBar(int scrollY, int sh, boolean canUp,
			boolean canDown) {

		resetClip();
		graphics.setColor(0xb0, 0xa4, 0xa1);
		graphics.fillRect(markerX, scrollY, 1, sh);
		// Arrows blink with the frame counter
		if ((GameCanvas.frameCount & 4) != 0) {
			for (int i = 1; i < 4; ++i) {
				int change = (i << 1) + 1;
				if (canUp) {
					graphics.fillRect(markerX - i, scrollY + i, change, 1);
				}
				if (canDown) {
					graphics.fillRect(markerX - i, scrollY + sh - 1 - i,
							change, 1);
				}
			}
		}
	}

	// Switches to the given screen state and soft key labels
	private static void setScreen(int code, int softLeft, int softRight) {

		// Every show method relies on this reset. menuItems must be assigned after this call, or
		// it is lost. The key clear stops the press that opened a screen from acting on it too.
		menuItems = null;
		System.gc();

		state = code;
		selection = 0;
		// Reset the user input
		GameCanvas.clearKeys();
		leftLabelId = softLeft;
		rightLabelId = softRight;
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Also restarts GameCanvas.timerStart and forces a collection before the level loads.
	 */
	private static void resetScreen() {
		menuItems = null;
		GameCanvas.timerStart = System.currentTimeMillis();

		GameCanvas.clearKeys();
		System.gc();
	}

	private static void drawText(String text, int x, int y, int anchor) {
		fonts[0]
				.drawString(graphics, text, x, y, anchor);
	}

	/**
	 * Nulls the tile set so that step 0 reloads it and chooses the right set for
	 * GameCanvas.currentLevel.
	 */
	public static void startLoading() {
		cod3le.engine.stopAll();
		images[0] = null;
		setScreen(12, -1, -1);
		resetScreen();
		loadStep = 0;
		GameCanvas.menuMode = 1;
	}

	/**
	 * Skips setScreen, so the soft key ids and menuItems are left as they were; state 23 draws its
	 * own labels.
	 */
	private static void showLanguageSelect() {
		state = 23; // language selection state
		selection = 0;
		GameCanvas.clearKeys();
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Stores the encoded text in textData and the wrapped line count in itemCount, which the help
	 * and version screens scroll through.
	 */
	public static void loadText(String textData, int width) {
		MenuScreen.textData = fonts[0]
				.encode(textData);
		itemCount = fonts[0].wrapText(MenuScreen.textData,
				width);
	}

	protected static byte[] textData;
	static Image menuBackground = null;
	static int languageIndex = 0;
	/**
	 * Edge flag for the language list; see the key handling in state 23.
	 */
	static boolean keyReady = true;

	/**
	 * Returns true when the slot is already filled or loads now, and false when creation throws.
	 * Callers retry on false.
	 */
	private static boolean loadImage(int image) {
		if (images[image] == null) {
			try {
				images[image] = Image.createImage("/" + IMAGE_NAMES[image - 1]
						+ ".png");
			} catch (Exception exc) {
				System.out.println("Failed to load " + IMAGE_NAMES[image - 1]
						+ ".png");
				return false;
			}

			// Make the opaque pixels of the explosion image partly transparent
			if (image == 6) {
				int w = images[image].getWidth();
				int h = images[image].getHeight();
				int[] rgb = new int[w * h];
				images[image].getRGB(rgb, 0, w, 0, 0, w, h);
				for (int i = 0; i < rgb.length; ++i) {
					// A negative int has the top alpha bit set, so 0xFFrrggbb becomes 0x5Frrggbb
					// with alpha 95. Pixels with lower alpha are kept as they are.
					if (rgb[i] < 0) {
						rgb[i] &= 0xffffff;
						rgb[i] += (95 << 24);
					}
				}
				images[image] = Image.createRGBImage(rgb, w, h, true);
			}
		}
		return true;
	}

	/**
	 * On the main menu, slots 0 to 3 are freed. No background is drawn in game, when the tile set
	 * is present, or while loading. Otherwise "/menubg.png" is loaded once and cached; if it fails
	 * nothing is drawn, and drawFrame fills the body colour instead.
	 */
	private static void drawBackground(Graphics graphics) {
		if (state == 1) {
			images[0] = null;
			images[2] = null;
			images[1] = null;
			images[3] = null;
		}

		if (images[0] != null) {
			menuBackground = null;
			return;
		}

		if (state == 12) {
			menuBackground = null;
			return;
		}

		try {
			if (menuBackground == null) {
				menuBackground = Image.createImage("/menubg.png");
			}
		} catch (Exception exc) {
			return;
		}
		graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws, from top to bottom, a black title bar rowHeight + 4 tall, a white line, the body, a
	 * white line and a black soft key bar. It then draws the title unless labelId is -1, the soft
	 * keys, and the list if menuItems is set.
	 */
	private static void drawFrame(int labelId) {
		resetClip();
		drawBackground(graphics);

		int h = rowHeight + 4;
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 240, h);

		graphics.setColor(0xffffff);
		graphics.fillRect(0, h, 240, 1);
		++h;

		graphics.setColor(0x4a402d);
		// Equals viewHeight from computeLayout, so both use the same body area.
		int frameHeight = (300 - h)
				- (rowHeight + 4 + 1);
		if (menuBackground == null) {
			graphics.fillRect(0, h, 240,
					frameHeight);
		}

		h += frameHeight;
		graphics.setColor(0xffffff);
		graphics.fillRect(0, h, 240, 1);
		++h;

		graphics.setColor(0x00);
		graphics.fillRect(0, h, 240, 300 - h);

		if (labelId != -1) {
			drawTitle(GameCanvas.getText(labelId));
		}
		drawSoftKeys();
		if (menuItems != null) {
			drawMenuList();
		}
	}

	/**
	 * Draws the soft key labels of the current screen.
	 */
	private static void drawSoftKeys() {

		if (leftLabelId != -1) {
			fonts[0].drawString(graphics, GameCanvas
					.getText(leftLabelId), 1, 298, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		if (rightLabelId != -1) {
			fonts[0].drawString(graphics, GameCanvas
					.getText(rightLabelId), 239, 298, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}

	private static void drawTitle(String title) {
		resetClip();
		fonts[0].drawString(graphics, title, 120,
				2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Reads record 1 of store "save": byte 0 must be the tag 6, byte 1 is the music flag and byte
	 * 2 the level. An empty store leaves bytes null, so the index throws, and like a missing store
	 * or a wrong tag this falls back to resetSettings.
	 */
	private static void loadSettings() {
		RecordStore store = null;
		byte[] bytes = null;
		try {
			store = RecordStore.openRecordStore("save", false);
			if (store != null) {
				if (store.getNumRecords() > 0) {
					bytes = store.getRecord(1);
				}
				store.closeRecordStore();
				if (bytes[0] != 6) {

					resetSettings();
				} else {

					musicOn = bytes[1] == 1;
					level = bytes[2];
				}
			} else {
				resetSettings();
			}
		} catch (RecordStoreNotFoundException rs) {
			resetSettings();
		} catch (Exception exc2) {

			resetSettings();
		}
	}

	/**
	 * Defaults are level 0 and music on, written at once so the next load finds a valid record.
	 */
	private static void resetSettings() {
		level = 0;
		musicOn = true;
		saveSettings();
	}

	public static void saveSettings() {

		byte[] settings = new byte[3];
		settings[0] = 6;
		settings[1] = (byte) (musicOn ? 1 : 0);
		settings[2] = level;
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			// Deleting and recreating the store when it already holds a record keeps a single
			// record, which loadSettings reads as id 1. Any failure is ignored.
			if (store.getNumRecords() == 0) {
				store.addRecord(settings, 0, settings.length);
			} else {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("save");
				store = RecordStore.openRecordStore("save", true);
				store.addRecord(settings, 0, settings.length);
			}
			store.closeRecordStore();
		} catch (Exception exc) {
		}
	}

	static void resetClip() {
		graphics.setClip(0, 0, 240, 300);
	}

	static void showNextMissionPrompt() {
		GameCanvas.menuMode = 1;
		setScreen(7, 7, -1);
		// Choice 0 starts loading and choice 1 returns to the main menu (state 7).
		menuItems = new int[] { 85, 77 };
	}

	static void showCredits() {
		GameCanvas.menuMode = 1;
		setScreen(11, -1, -1);
	}

	static void showPauseMenu(int option) {

		setScreen(13, 7, -1);
		// Index 1 is the music entry that state 13 toggles; index 2 is help and index 3 is quit.
		menuItems = new int[] { 78, 80, 73,
				77 };
		if (!musicOn) {
			menuItems[1] = 81;
		}
		// Lets callers return to the row they left, such as 2 from help or 3 from the quit prompt.
		selection = option;
	}

	// Plays the given sound if sound is enabled
	static void playSound(int soundId) {
		if (musicOn) {
			cod3le.engine.playSound(soundId);
		}
	}
}
