/*
 * Builds the race in its constructor and then drives it. A separate thread calls run, which stores
 * the frame time on the engine and forces a synchronous paint. paint hands the Graphics to
 * Renderer and advances the race by one frame. Key events set the leader's steer flags, which
 * Rider.update reads. Exit or either soft key stops the race, ends the loop and destroys the
 * MIDlet.
 */
package dormerix.gameplay;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import dormerix.app.Game;
import dormerix.graphics.Renderer;

/**
 * @brief Class <CODE>RaceScreen</CODE> is the full screen race view: it loads the race,
 * runs it a frame at a time, steers the player with LEFT and RIGHT and ends the game on Exit.
 */
public final class RaceScreen extends Canvas implements Runnable, CommandListener {

	/** The race on this screen */
	final RaceEngine engine;

	/** The frame loop runs while this is set */
	boolean running = true;

	/**
	 * Key codes of the soft keys, which a full screen canvas gets instead of
	 * showing its commands on many phones and on MicroEmulator
	 */
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	/** Ends the game */
	final Command exit = new Command("Exit", Command.EXIT, 1);

	/** The MIDlet that Exit ends */
	private final MIDlet midlet;

	/**
	 * Loads a stage with its riders and starts the race.
	 * 
	 * @param stage
	 *            0..14
	 * @param riders
	 *            1, 2 or 8
	 */
	public RaceScreen(final MIDlet midlet, final int stage, final int riders) {
		this.midlet = midlet;
		addCommand(exit);
		setCommandListener(this);
		setFullScreenMode(true);
		// The height is read after setFullScreenMode, so it is the height of the full screen.
		Game.screenHeight = getHeight();
		engine = new RaceEngine();
		// The engine is published before setup and loading, because Sky and Rider reach it through
		// GameGlobals.engine.
		GameGlobals.engine = engine;
		engine.setupTrack(getWidth(), getHeight(), 100, 100, 100, 4096L, 0);
		// Three stages share a track file, so stages 0..14 map to tracks 0..4. The tutorial always
		// uses track 10.
		final int track = GameGlobals.tutorial == 1 ? 10 : stage / 3;
		engine.loadStage(new DataInputStream(getClass().getResourceAsStream("/tracks/" + track + ".bin")), stage);
		engine.initRiders(riders);
		engine.start();
	}

	/** Frame loop: a frame is painted and the race updated with the time since the last one. */
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			final long now = System.currentTimeMillis();
			// The first frame gets a time near 0. frameTime must be written before repaint,
			// because the update in paint reads it.
			engine.frameTime = now - last;
			last = now;
			repaint();
			// serviceRepaints blocks until paint has run, so a frame's update finishes before the
			// next frameTime is written.
			serviceRepaints();
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(final Graphics g) {
		Renderer.graphics = g;
		// All of a frame's race work runs inside paint, and Renderer.graphics is valid only during
		// this call.
		engine.update();
	}

	/** Exit stops the race and ends the game. */
	public void commandAction(final Command command, final Displayable displayable) {
		if (command == exit) {
			engine.stop(0);
			// Clearing running lets the loop in run end after its current sleep.
			running = false;
			midlet.notifyDestroyed();
		}
	}

	protected void keyPressed(final int keyCode) {
		// Both soft keys act as Exit, because a full screen canvas may not show the command.
		if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
			commandAction(exit, this);
		} else {
			steer(keyCode, 1);
		}
	}

	protected void keyReleased(final int keyCode) {
		// Releasing a key sets its steer flag back to 0. A press sets it to 1, so holding a key
		// keeps the flag at 1 with no repeat handling.
		steer(keyCode, 0);
	}

	/** Sets the leader's steer of a LEFT or RIGHT key. */
	private void steer(final int keyCode, final int value) {
		final int action = getGameAction(keyCode);
		if (action == LEFT) {
			engine.getLeader().leftSteer = value;
		} else if (action == RIGHT) {
			engine.getLeader().rightSteer = value;
		}
	}
}
