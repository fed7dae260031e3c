/*
 * Starts the race when the phone launches the MIDlet. startApp reads the JAD attributes into the
 * shared statics of GameGlobals and Profile, builds the race screen for the chosen stage and rider
 * count, shows it and runs its frame loop on a new thread. A later startApp, after a pause, finds
 * the screen already set and returns, so the race is not built twice.
 */
package dormerix.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import dormerix.gameplay.GameGlobals;
import dormerix.gameplay.RaceScreen;
import dormerix.online.Profile;
import dormerix.system.Language;

/**
 * @brief Class <CODE>Game</CODE> is the MIDlet that the phone starts: it sets the race up from
 * the JAD's attributes, shows the race screen and starts its frame loop.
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
		GameGlobals.raceMode = Integer.parseInt(attribute("Race-Mode", "0"));
		GameGlobals.tutorial = Integer.parseInt(attribute("Race-Tutorial", "0"));
		Profile.playerName = attribute("Player-Name", "Player");
		// This must come after the globals are set, because the RaceScreen constructor reads
		// GameGlobals.tutorial to pick the track file and loads the stage at once. A non-numeric
		// attribute makes Integer.parseInt throw NumberFormatException.
		screen = new RaceScreen(this, Integer.parseInt(attribute("Race-Stage", "0")),
				Integer.parseInt(attribute("Race-Riders", "8")));
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}

	/** Returns an attribute of the JAD, or its default when absent. */
	private String attribute(final String name, final String absent) {
		final String value = getAppProperty(name);
		return value == null ? absent : value.trim();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}
}
