/*
 * Drives one RaceEngine directly to check the race-state steps and the height returned for the
 * surface.
 */
package dormerix.gameplay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceEngineTest {

	@Test
	public void leaderThatRodeTheLapsFinishesTheRace() throws Exception {
		final RaceEngine engine = Phone.screen(0, 8).engine;
		final long lap = engine.getWorld().trackLength;
		engine.getLeader().setup(1024000L, 2457L, lap, lap);
		// A frame time of 1000 ms makes each update advance a whole second.
		engine.frameTime = 1000L;
		engine.update();
		// The first update moves the race to state 1. Then Settings.laps more updates move it to
		// state 2.
		assertEquals(1, engine.getState());
		for (int i = 0; i < Settings.laps; i++) {
			engine.update();
		}
		assertEquals(2, engine.getState());
	}

	@Test
	public void surfaceHeightIsTheScaleAtTheDrawDistanceOrNoneBeyondTheRows() {
		final RaceEngine engine = new RaceEngine();
		// draw distance 900 lies on row 90 of 100, at scale 10 / 100
		engine.setupTrack(176, 220, 100, 100, 100, 4096L, 0);
		// A scale of 10 / 100 applied to 4096 is 409.6, which truncates to 409.
		assertEquals(409L, engine.getSurfaceHeight());
		engine.setupTrack(176, 220, 80, 100, 100, 4096L, 0);
		assertEquals(-4096L, engine.getSurfaceHeight());
	}
}
