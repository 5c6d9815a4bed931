/*
 * Starts the game once. It reads the JAD properties into statics for the menus, shows a GameCanvas
 * and runs its loop on a thread of its own. When the loop ends because running was cleared, run
 * opens the buy URL if exitFlag is set, then tells the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cod3le extends MIDlet implements Runnable {

	static GameCanvas engine;

	// JAD property Buy-URL: the buy menu item and both buy prompts open it.
	static boolean urlFound;
	private static String buyUrl;

	// JAD property Buy-On-Exit: true sends exit through the buy prompt.
	static boolean buyOnExit;

	static String version;

	// Set before the game loop stops: the buy URL is opened on the way out.
	static boolean exitFlag;

	protected void startApp() {
		// startApp can run again after a pause; this guard keeps to one canvas and one loop
		// thread.
		if (engine == null) {
			buyUrl = getAppProperty("Buy-URL");
			urlFound = buyUrl != null;
			buyOnExit = "true".equals(getAppProperty("Buy-On-Exit"));
			version = getAppProperty("MIDlet-Version");
			engine = new GameCanvas();
			Display.getDisplay(this).setCurrent(engine);
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}

	public void run() {
		engine.loop();
		if (exitFlag) {
			try {
				platformRequest(buyUrl);
			} catch (Exception e) {
			}
		}
		notifyDestroyed();
	}
}
