/*
 * Turns distances into screen rows and scales, using viewDistance and horizonHeight, which must be
 * set before buildProjection and buildScales. rowAt, scaleFor and project work together to place
 * riders and dust, and rayLength bounds the ground rays.
 */
package dormerix.gameplay;

/**
 * @brief Class <CODE>Track</CODE> is the screen projection of the track.
 * 
 * Row r counts from the bottom of the road; the ground at distance D lies on
 * row horizonHeight * D / (viewDistance + D), at scale viewDistance / (viewDistance + D).
 */
final class Track {

	int screenWidth;
	int screenHeight;
	/** Rows from the bottom of the road to the horizon */
	int horizonHeight;
	/** Distance of the screen plane from the eye, in world units */
	int viewDistance;
	/** Count of road rows */
	int roadRows;
	/** Scale of the road, 4096 is 1 */
	long roadScale;
	/** Scale of each road row, 4096 is 1 */
	int[] rowScales;
	/** Road image band of each row */
	int[] rowBands;
	/** Length of the ray of a screen row, enough for the farthest row */
	long rayLength;

	/** The camera's contact */
	private Contact contact;

	/** Sets the length of the rays. */
	void buildProjection() {
		// The int product is widened to long before the shift, so the shift can't overflow.
		rayLength = ((long) viewDistance * horizonHeight) << 12;
	}

	/** Sets the scale of each road row. */
	void buildScales() {
		rowScales = new int[roadRows];
		for (int r = 0; r < roadRows; r++) {
			// The scale falls linearly from 4096 at row 0 to 0 at the horizon. For example,
			// horizonHeight 100 gives 2048 at row 50.
			rowScales[r] = 4096 * (horizonHeight - r) / horizonHeight;
		}
	}

	/** Returns the road row of a distance, kept within 0..roadRows - 1. */
	int rowAt(final long distance) {
		// viewDistance is shifted to match the distance's scale. For example, horizon 100,
		// viewDistance 100 and distance 100<<12 give row 50.
		final long row = horizonHeight * distance / (((long) viewDistance << 12) + distance);
		return (int) Math.max(0L, Math.min(row, roadRows - 1));
	}

	/** Returns the scale at a distance, 4096 is 1. */
	long scaleFor(final long distance) {
		// The shift by 24 leaves a result where 4096 is 1. At a distance equal to viewDistance the
		// scale is 2048.
		return ((long) viewDistance << 24) / (((long) viewDistance << 12) + distance);
	}

	/**
	 * Returns the screen offset from the centre of a lateral position at a
	 * distance: pixels shifted by 12 at road scale 4096, 150 being half of the
	 * road's 300 pixels.
	 */
	long project(final long lateral, final long distance) {
		return lateral * 150L * scaleFor(distance) / 4096L;
	}

	void setContact(final Contact contact) {
		this.contact = contact;
	}

	Contact getContact() {
		return contact;
	}
}
