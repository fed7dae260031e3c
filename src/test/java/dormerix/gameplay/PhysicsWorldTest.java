/*
 * Builds a small track in memory, a 16000-unit square, and checks how PhysicsWorld casts ground
 * rays and finds points along the road. Distances are fixed point with 12 fraction bits, so 4096
 * is one unit and the 64 tolerances are 1/64 unit.
 */
package dormerix.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PhysicsWorldTest {

	/**
	 * Loads a square loop of 4000-unit sides with a point every 500 units,
	 * flat but for one point, and puts the camera at its start.
	 */
	private static PhysicsWorld square(final int hillPoint, final int hillHeight) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// i / 8 picks a side and i % 8 the step along it, so i = 10 lies on the side from (4000,
		// 0) to (4000, 4000), two eighths along, at (4000, 1000).
		final int[][] corners = { { 0, 0 }, { 4000, 0 }, { 4000, 4000 }, { 0, 4000 }, { 0, 0 } };
		out.writeByte(0);
		out.writeShort(32);
		for (int i = 0; i < 32; i++) {
			final int[] from = corners[i / 8];
			final int[] to = corners[i / 8 + 1];
			out.writeInt(from[0] + (to[0] - from[0]) * (i % 8) / 8);
			out.writeInt(from[1] + (to[1] - from[1]) * (i % 8) / 8);
			// A hillPoint of -1 matches no point, which gives all-flat ground.
			out.writeInt(i == hillPoint ? hillHeight : 0);
		}
		out.writeShort(0);
		final PhysicsWorld world = new PhysicsWorld();
		world.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Advancing by zero time with no targets only places the camera, and meet and findContact
		// start from world.firstContact.
		world.advance(0L, 0L, null, 0L, new Vector3(), new Target[0], 0);
		return world;
	}

	/** Where the ray of row i (of 100 to the horizon, view distance 100) meets the ground. */
	private static long meet(final PhysicsWorld world, final int i) {
		// from height i at the screen plane down by (100 - i) rows per 100 units, over 20000 units
		return world.intersect((long) i << 12, 0L, (long) (i - (100 - i) * 200) << 12, 20000L << 12,
				world.firstContact);
	}

	@Test
	public void flatGroundMeetsEachRowAtThePerspectiveDistance() throws Exception {
		final PhysicsWorld world = square(-1, 0);
		// Four sides of 4000 units give a lap of 16000.
		assertEquals(16000L << 12, world.trackLength);
		assertEquals(0L, meet(world, 0));
		// Row i drops (100 - i) per 100 units from height i, so it meets flat ground at 100 * i /
		// (100 - i). Row 50 gives 100 and row 90 gives 900.
		assertEquals((100L * 50 / 50) << 12, meet(world, 50), 64L);
		assertEquals((100L * 90 / 10) << 12, meet(world, 90), 64L);
	}

	@Test
	public void hillHidesTheGroundBehindIt() throws Exception {
		// 100 rows high at 1000 units; flat ground would meet row 95 at 1900 units
		final PhysicsWorld world = square(2, 100);
		// Point 2 is (1000, 0) at height 100 and point 1 is (500, 0) at height 0. At 780 units the
		// ground is 100 * 280 / 500 = 56 high, and the ray is 95 - 5 * 7.8 = 56 high.
		assertEquals(780L << 12, meet(world, 95), 64L);
	}

	@Test
	public void findContactHoldsTheDistanceWithinOneLapOnly() throws Exception {
		final PhysicsWorld world = square(-1, 0);
		final Vector3 out = new Vector3();
		assertNotNull(PhysicsWorld.findContact(6000L << 12, world.firstContact, out));
		// 6000 units ahead, round the first corner, lies 2000 units across the camera's heading
		assertEquals((2000L << 12) / PhysicsWorld.ROAD_HALF_WIDTH, out.x, 64L);
		// Just one unit past a full lap, the distance is refused.
		assertNull(PhysicsWorld.findContact(world.trackLength + 4096L, world.firstContact, out));
	}
}
