/*
 * Checks race screens built through Phone: the booted game is racing, and riders get their names
 * and sides in one- and two-rider races. It also checks which track and sky a stage loads, the
 * tutorial track, the multiplayer name, and that the exit key stops every rider. Tests that set
 * GameGlobals fields restore them in finally, so later tests see the defaults.
 */
package dormerix.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import dormerix.online.Profile;

public class RaceScreenTest {

	@Test
	public void startedRaceRuns() throws Exception {
		final RaceEngine engine = Phone.start();
		// Positions are in 4096ths of a unit, so these are 250 and 400 units.
		assertTrue(engine.getLeader().getPosition() > 1024000L);
		assertTrue(engine.getRider(7).getPosition() > 1638400L);
		// the camera follows 25 units behind the leader
		assertEquals(102400L, engine.getLeader().getDistance());
		assertTrue(engine.visiblePoints > 10);
	}

	@Test
	public void oneAndTwoRiderRacesNameAndPlaceTheirRiders() throws Exception {
		final RaceEngine alone = Phone.screen(0, 1).engine;
		alone.update();
		assertEquals(1, alone.riderCount);
		assertEquals("Player", alone.getLeader().name);
		// A lone rider is centred. With two riders they sit at ±2457, mirrored.
		assertEquals(0L, alone.getLeader().getTarget().side);

		final RaceEngine pair = Phone.screen(0, 2).engine;
		pair.update();
		assertEquals(2, pair.riderCount);
		assertEquals("Bruno", pair.getRider(1).name);
		assertEquals(2457L, pair.getLeader().getTarget().side);
		assertEquals(-2457L, pair.getRider(1).getTarget().side);
	}

	@Test
	public void stageLoadsItsTrackAndSkyAndTheNextStageKeepsThem() throws Exception {
		final RaceEngine engine = Phone.screen(3, 8).engine;
		// Stage 3 loads track 1 with sky theme 2.
		assertEquals(1, PhysicsWorld.loadedTrack);
		assertEquals(2, engine.sky.theme);
		final PhysicsWorld world = engine.getWorld();
		engine.loadStage(new DataInputStream(getClass().getResourceAsStream("/tracks/1.bin")), 4);
		// Loading stage 4 from the same track keeps the same PhysicsWorld instance.
		assertSame(world, engine.getWorld());
	}

	@Test
	public void tutorialLoadsTrack10() throws Exception {
		GameGlobals.tutorial = 1;
		try {
			Phone.screen(0, 1);
			assertEquals(10, PhysicsWorld.loadedTrack);
		} finally {
			GameGlobals.tutorial = 0;
		}
	}

	@Test
	public void multiplayerNamesThePlayerFromProfile() throws Exception {
		GameGlobals.raceMode = 2;
		Profile.playerName = "Zed";
		try {
			assertEquals("Zed", Phone.screen(0, 2).engine.getLeader().name);
		} finally {
			GameGlobals.raceMode = 0;
		}
	}

	@Test
	public void exitStopsEveryRider() throws Exception {
		final RaceScreen screen = Phone.screen(0, 8);
		screen.engine.frameTime = 500L;
		screen.engine.update();
		screen.keyPressed(-7); // a soft key: the full screen canvas gets it instead of the Exit command
		assertEquals(0, screen.engine.getState());
		for (int i = 0; i < 8; i++) {
			// After exit every rider, not only the player, is in state 0 with zero speed.
			assertEquals(0, screen.engine.getRider(i).getState());
			assertEquals(0L, screen.engine.getRider(i).getSpeed());
		}
	}
}
