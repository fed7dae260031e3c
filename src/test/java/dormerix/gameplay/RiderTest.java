/*
 * Drives the player's steering and two riders placed side by side through engine updates, checking
 * the turn steps and the tilt and speed a bump gives.
 */
package dormerix.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiderTest {

	@Test
	public void playerLeansWhileSteeringAndStraightensStepByStep() throws Exception {
		final RaceEngine engine = Phone.screen(0, 8).engine;
		final Rider player = engine.getLeader();
		engine.frameTime = 100L;
		player.leftSteer = 1;
		engine.update();
		// Holding left steer gives turn 2 on the first update, then turn 1 after six more 100 ms
		// frames.
		assertEquals(2, player.turn);
		for (int i = 0; i < 6; i++) {
			engine.update();
		}
		assertEquals(1, player.turn);
		player.leftSteer = 0;
		engine.update();
		// After release, turn returns one step per update, first 2 and then 3.
		assertEquals(2, player.turn);
		engine.update();
		assertEquals(3, player.turn);
	}

	@Test
	public void bumpTiltsBothAndSlowsTheOneBehind() throws Exception {
		final RaceEngine engine = Phone.screen(0, 8).engine;
		final Rider behind = engine.getLeader();
		final Rider ahead = engine.getRider(2);
		behind.setup(1024000L, 0L, 1843200L, 327680L);
		// The rider ahead starts 8192, two units, further along and 200 to the side, close enough
		// for the first update to bump them.
		ahead.setup(1024000L + 8192L, 200L, 1843200L, 327680L);
		engine.frameTime = 100L;
		engine.update();
		assertEquals(-1, behind.getTilt());
		assertEquals(1, ahead.getTilt());
		assertTrue(behind.getSpeed() <= ahead.getSpeed());
	}
}
