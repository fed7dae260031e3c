package dormerix.gameplay;

/**
 * @brief Class <CODE>RaceResult</CODE> is what <CODE>PhysicsWorld.sample</CODE> finds on the track.
 */
final class RaceResult {

	/** Altitude of the track there, in screen rows shifted by 12 */
	long altitude;
}
