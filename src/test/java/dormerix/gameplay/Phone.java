/*
 * Boots the game once in headless MicroEmulator with an in-memory record store, then waits until
 * its race screen's engine has run for 1000 ms. It then clears the screen's running flag and
 * caches that engine. screen() always calls start() first, so the game exists, then builds a fresh
 * RaceScreen with a forced track reload and points Renderer.graphics at an off-screen 176×220
 * image.
 */
package dormerix.gameplay;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import dormerix.graphics.Renderer;

/** Starts the game in MicroEmulator as the phone does, once for all tests. */
final class Phone {

	/** The started game's race, its frame loop stopped after about a second */
	private static RaceEngine started;

	/**
	 * Starts the game once, lets its race run about a second, then stops its
	 * frame loop so that tests can drive engines of their own.
	 */
	static synchronized RaceEngine start() throws Exception {
		if (started == null) {
			PhysicsWorld.loadedTrack = -1; // as on a phone that starts the game afresh
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "dormerix.app.Game" });
			final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
			// Polls at most 500 times at 20 ms, about 10 seconds, before going on. The cast
			// assumes the current displayable is a RaceScreen.
			for (int i = 0; i < 500 && (display.getCurrent() == null
					|| ((RaceScreen) display.getCurrent()).engine.elapsedTime < 1000L); i++) {
				Thread.sleep(20L);
			}
			final RaceScreen screen = (RaceScreen) display.getCurrent();
			screen.running = false;
			Thread.sleep(200L);
			started = screen.engine;
		}
		return started;
	}

	/** A new race screen on a stage with its riders, its track loaded afresh, drawn on an image. */
	static RaceScreen screen(final int stage, final int riders) throws Exception {
		start();
		// Resetting loadedTrack makes the new screen load its stage's track rather than keep the
		// world left by the started game or an earlier test.
		PhysicsWorld.loadedTrack = -1;
		final RaceScreen screen = new RaceScreen(MIDletBridge.getCurrentMIDlet(), stage, riders);
		Renderer.graphics = Image.createImage(176, 220).getGraphics();
		return screen;
	}
}
