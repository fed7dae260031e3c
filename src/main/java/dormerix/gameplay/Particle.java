/*
 * Carries what one road row needs to be drawn, from its distance ahead, through the screen place
 * of the road's centre, to the image line to draw.
 */
package dormerix.gameplay;

/**
 * @brief Class <CODE>Particle</CODE> is one visible road row of a frame.
 */
final class Particle {

	/** Distance of the row ahead of the camera */
	long distance;
	/** Perspective row of that distance */
	int row;
	/** Screen position of the road's centre */
	int x;
	int y;
	/** Line of the road image drawn on this row */
	long stripe;

	/**
	 * @param engine
	 *            not used
	 */
	Particle(final RaceEngine engine) {
	}
}
