/*
 * Holds one point of the centre line. Its place and lap position are set when the track is loaded,
 * and its camera-relative view is rewritten by PhysicsWorld.advance every frame.
 */
package dormerix.gameplay;

/**
 * @brief Class <CODE>Contact</CODE> is a point of the track's centre line.
 */
final class Contact {

	/** The next point; the last one leads back to the first */
	Contact next;
	/** Place in world units and altitude in screen rows, shifted by 12 */
	long x;
	long y;
	long z;
	/** Distance from the track's start along the line */
	long position;

	/** Seen from the camera: distance ahead, lateral in half road widths, elevation */
	long distance;
	long lateral;
	long elevation;
}
