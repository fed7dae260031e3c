/*
 * A record shared between PhysicsWorld and the drawing code. Its position, side, altitude and size
 * are set when it is loaded or by Rider.update. Its distance, lateral and elevation are rewritten
 * by PhysicsWorld.place in each frame that it lies in reach.
 */
package dormerix.gameplay;

import dormerix.graphics.Sprite;

/**
 * @brief Class <CODE>Target</CODE> is what the world places and the race engine draws:
 * a track sprite or a rider.
 */
final class Target {

	/** Seen from the camera: distance ahead, lateral in half road widths, elevation */
	long distance;
	long lateral;
	long elevation;
	/** Altitude of the track under it */
	long altitude;
	/** Size in pixels at scale 1, shifted by 12 */
	long width;
	long height;
	/** Not drawn while above 0 */
	int hidden;
	/** 0 a track sprite, i + 1 the rider i */
	int riderIndex;
	/** Image of a track sprite */
	Sprite sprite;
	/** Transform of a track sprite's image */
	int transform;
	/** Distance from the track's start */
	long position;
	/** Offset from the centre line, 4096 is the road's edge */
	long side;
}
