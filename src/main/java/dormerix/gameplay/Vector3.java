/*
 * Holds shift-12 coordinates that PhysicsWorld uses as points and directions, and turns a
 * direction into a heading angle.
 */
package dormerix.gameplay;

/**
 * @brief Class <CODE>Vector3</CODE> is a point or a direction, shifted by 12.
 */
final class Vector3 {

	long x;
	long y;
	long z;

	/**
	 * Returns the heading of (x, y) in degrees shifted by 12, -180..180
	 * (737280 is 180 << 12). CLDC has no atan2: atan(t) for t in 0..1 is taken
	 * as 45t + 16t(1 - t) degrees, within 0.3 of a degree.
	 */
	static long heading(final Vector3 v) {
		final long ax = Math.abs(v.x);
		final long ay = Math.abs(v.y);
		if (ax == 0L && ay == 0L) {
			return 0L;
		}
		// t is the smaller side over the larger, in 0..4096, so the estimate works within 0..45
		// degrees. For example, (4096, 4096) gives t = 4096 and 45<<12.
		final long t = (Math.min(ax, ay) << 12) / Math.max(ax, ay);
		long angle = 45L * t + 16L * t * (4096L - t) / 4096L;
		if (ay > ax) {
			// 368640 is 90 shifted by 12. This reflects the octant result when y is the larger
			// side.
			angle = 368640L - angle;
		}
		if (v.x < 0L) {
			angle = 737280L - angle;
		}
		return v.y < 0L ? -angle : angle;
	}
}
