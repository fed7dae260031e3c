package dormerix.gameplay;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import dormerix.app.Game;
import dormerix.graphics.Renderer;

/**
 * @brief Class <CODE>RaceScreen</CODE> is the full screen race view: it loads the race,
 * runs it a frame at a time and steers the player with LEFT and RIGHT.
 */
public final class RaceScreen extends Canvas implements Runnable {

	/** The race on this screen */
	final RaceEngine engine;

	/** The frame loop runs while this is set */
	boolean running = true;

	/** Loads stage 0 with 8 riders and starts the race. */
	public RaceScreen() {
		setFullScreenMode(true);
		Game.screenHeight = getHeight();
		engine = new RaceEngine();
		GameGlobals.engine = engine;
		engine.setupTrack(getWidth(), getHeight(), 100, 100, 100, 4096L, 0);
		final int stage = 0;
		final int track = GameGlobals.tutorial == 1 ? 10 : stage / 3;
		engine.loadStage(new DataInputStream(getClass().getResourceAsStream("/tracks/" + track + ".bin")), stage);
		engine.initRiders(8);
		engine.start();
	}

	/** Frame loop: a frame is painted and the race updated with the time since the last one. */
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			final long now = System.currentTimeMillis();
			engine.frameTime = now - last;
			last = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(final Graphics g) {
		Renderer.graphics = g;
		engine.update();
	}

	protected void keyPressed(final int keyCode) {
		steer(keyCode, 1);
	}

	protected void keyReleased(final int keyCode) {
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
