package dormerix.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceScreenTest {

	@Test
	public void startedRaceRuns() throws Exception {
		final RaceEngine engine = Phone.start();
		assertTrue(engine.getLeader().getPosition() > 1024000L);
		assertTrue(engine.getRider(7).getPosition() > 1638400L);
		// the camera follows 25 units behind the leader
		assertEquals(102400L, engine.getLeader().getDistance());
		assertTrue(engine.visiblePoints > 10);
	}
}
