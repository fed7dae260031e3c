/*
 * Provides the fixed point square root that PhysicsWorld uses for step lengths.
 */
package dormerix.gameplay;

/**
 * @brief Class <CODE>MathUtil</CODE> holds fixed point helpers, values shifted by 12.
 */
final class MathUtil {

	/**
	 * Returns the square root of a value shifted by 12, shifted by 12: the
	 * integer square root of value << 12. 0 for values not above 0.
	 */
	static long sqrt(final long value) {
		// The input is x·4096, so taking the root of value << 12 yields sqrt(x)·4096. For example,
		// 16384 (4) gives 8192 (2).
		long rest = value << 12;
		long root = 0L;
		long bit = 1L << 62;
		while (bit > rest) {
			bit >>= 2;
		}
		while (bit != 0L) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}
}
