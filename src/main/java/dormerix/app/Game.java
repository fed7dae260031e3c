package dormerix.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import dormerix.gameplay.RaceScreen;
import dormerix.system.Language;

/**
 * @brief Class <CODE>Game</CODE> is the MIDlet that the phone starts: it shows the race screen
 * and starts its frame loop.
 */
public final class Game extends MIDlet {

	/** Height of the screen */
	public static int screenHeight;

	/** Texts of the game */
	public static Language texts;

	/** The race screen, once started */
	private RaceScreen screen;

	protected void startApp() {
		if (screen != null) {
			return; // resumed
		}
		texts = new Language();
		screen = new RaceScreen();
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}
}
