/*
 * Loads the centre line's ring and the track sprites from a stream. On each frame, advance
 * measures every contact and every in-reach target from the camera. load must run first, since
 * locate walks from firstContact. advance must run before intersect, findContact and place in a
 * frame, because they read the distance, lateral and elevation it writes. maxDistance is set from
 * outside and limits which targets enter entities.
 */
package dormerix.gameplay;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import dormerix.graphics.Sprite;
import dormerix.graphics.SpriteLoader;

/**
 * @brief Class <CODE>PhysicsWorld</CODE> is the physical model of the track.
 * 
 * The centre line is a closed ring of contacts; track sprites stand beside
 * it. Each frame the world places the ring, the sprites and the riders as the
 * camera sees them, and finds where the ray of a screen row meets the ground.
 * Distances are in world units, lateral positions in half road widths and
 * elevations in screen rows, all shifted by 12.
 */
final class PhysicsWorld {

	/** World units that make half of the road's width */
	static final long ROAD_HALF_WIDTH = 40L;

	/** Number of the loaded track, -1 if none */
	static int loadedTrack = -1;

	Vector3 origin = new Vector3();
	/** Contact at the track's start */
	Contact firstContact;
	int bumpMode;
	int flags;
	/** Entities are placed up to this distance ahead of the camera */
	long maxDistance;
	/** Length of one lap */
	long trackLength;
	/** Targets in reach of the camera, placed by advance */
	Vector entities = new Vector();

	/** Camera position of the last advance */
	long camera;
	/** Track sprites */
	private Target[] sprites = new Target[0];
	/** The camera's point on the centre line, its altitude in z */
	private Vector3 cameraPoint = new Vector3();
	private Vector3 samplePoint = new Vector3();
	private Vector3 scratch = new Vector3();

	/**
	 * Reads the track: byte track number; short N, N times int x, y, z in whole
	 * units; short M, M track sprites of int position in whole units, int side,
	 * byte kind and byte transform.
	 */
	void load(final DataInputStream stream) throws IOException {
		loadedTrack = stream.readByte();
		Contact last = null;
		// The stream must hold at least one contact, since last is dereferenced after the loop. A
		// single contact forms a ring with itself.
		for (int i = stream.readShort(); i > 0; i--) {
			final Contact contact = new Contact();
			// The int is widened to long before the shift by 12, so the shift cannot overflow.
			contact.x = (long) stream.readInt() << 12;
			contact.y = (long) stream.readInt() << 12;
			contact.z = (long) stream.readInt() << 12;
			if (last == null) {
				firstContact = contact;
			} else {
				last.next = contact;
				// Positions add up ground-plane step lengths, so the first contact sits at 0 and
				// positions rise along the ring.
				contact.position = last.position + stepLength(last, contact);
			}
			last = contact;
		}
		// This closes the ring. The step from the last contact back to the first counts toward
		// trackLength but not toward any position, which is why locate measures the last step to
		// trackLength.
		last.next = firstContact;
		trackLength = last.position + stepLength(last, firstContact);

		final RaceResult result = new RaceResult();
		sprites = new Target[stream.readShort()];
		for (int i = 0; i < sprites.length; i++) {
			final Target sprite = new Target();
			sprite.position = (long) stream.readInt() << 12;
			sprite.side = stream.readInt();
			// An image that can't be read gives a null sprite. The Target is still kept, with
			// width and height left at 0.
			sprite.sprite = SpriteLoader.load("/gameplay/sprite" + stream.readByte() + ".png",
					Sprite.spriteFrameCount, 0, null, null);
			sprite.transform = stream.readByte();
			if (sprite.sprite != null) {
				sprite.width = (long) sprite.sprite.width << 12;
				sprite.height = (long) sprite.sprite.height << 12;
			}
			// Altitude is sampled once here because track sprites don't move. sample walks the
			// ring, so the contacts must already be read and closed.
			sample(sprite.position, 0L, null, result, scratch);
			sprite.altitude = result.altitude;
			sprites[i] = sprite;
		}
	}

	/** Drops the contacts and entities. */
	void release() {
		firstContact = null;
		sprites = new Target[0];
		entities.removeAllElements();
	}

	/** Length of the step between two contacts on the ground plane. */
	private static long stepLength(final Contact from, final Contact to) {
		final long dx = to.x - from.x;
		final long dy = to.y - from.y;
		// Each square is divided by 4096 to bring it back to shift 12 before sqrt, which also
		// keeps the sum within long range. For example, dx = 3<<12 and dy = 4<<12 give 25·4096,
		// and sqrt returns 5<<12.
		return MathUtil.sqrt(dx * dx / 4096L + dy * dy / 4096L);
	}

	/**
	 * Finds the step that holds a position; the last step runs to trackLength.
	 * Sets point to the centre line's point there, its altitude in z, and
	 * direction to the step's unit direction.
	 * 
	 * @return the contact that starts the step
	 */
	private Contact locate(final long position, final Vector3 point, final Vector3 direction) {
		Contact from = firstContact;
		// This is a linear walk from the start on every call. It stops at the last contact whose
		// position is at most the requested one, so the position is expected to lie within
		// 0..trackLength.
		while (from.next != firstContact && from.next.position <= position) {
			from = from.next;
		}
		final Contact to = from.next;
		// The last step ends at the first contact, whose position is 0, so its length is measured
		// to trackLength instead.
		final long length = (to == firstContact ? trackLength : to.position) - from.position;
		final long along = position - from.position;
		// x, y and altitude are interpolated linearly. For example, along equal to half of length
		// gives the step's midpoint.
		point.x = from.x + (to.x - from.x) * along / length;
		point.y = from.y + (to.y - from.y) * along / length;
		point.z = from.z + (to.z - from.z) * along / length;
		// Dividing the step vector, shifted by 12, by its ground length gives a unit vector about
		// 4096 long. direction.z is left unchanged.
		direction.x = ((to.x - from.x) << 12) / length;
		direction.y = ((to.y - from.y) << 12) / length;
		return from;
	}

	/**
	 * Samples the track at a position: result.altitude is its altitude and
	 * direction the unit direction of its step.
	 * 
	 * @param lateral
	 *            not used
	 * @param hint
	 *            not used
	 */
	void sample(final long position, final long lateral, final Contact hint, final RaceResult result,
			final Vector3 direction) {
		locate(position, samplePoint, direction);
		result.altitude = samplePoint.z;
	}

	/** Returns a distance along the track wrapped into half a lap either way. */
	long wrap(final long distance) {
		// Java's % keeps the sign, so wrapped lies between -trackLength and trackLength. The
		// checks fold it into -trackLength/2 up to trackLength/2 (exclusive). For example, with
		// trackLength 1000, 700 gives -300 and -700 gives 300.
		final long wrapped = distance % trackLength;
		if (wrapped >= trackLength / 2L) {
			return wrapped - trackLength;
		}
		return wrapped < -trackLength / 2L ? wrapped + trackLength : wrapped;
	}

	/**
	 * Moves the camera: places every contact of the ring as seen from it, and
	 * the track sprites and targets that lie ahead within maxDistance into
	 * entities.
	 * 
	 * @param camera
	 *            camera position along the track
	 * @param speed
	 *            not used
	 * @param hint
	 *            not used
	 * @param rayLength
	 *            not used
	 * @param heading
	 *            set to the camera's unit direction
	 * @return the camera's contact
	 */
	Contact advance(final long camera, final long speed, final Contact hint, final long rayLength,
			final Vector3 heading, final Target[] targets, final int count) {
		this.camera = camera;
		final Contact own = locate(camera, cameraPoint, heading);
		Contact contact = own;
		// The walk starts at the camera's own contact and goes once round the ring.
		do {
			contact.distance = contact.position - camera;
			// Contacts that come earlier in the lap are moved a lap ahead, so distances rise from
			// own all the way round. own stays at or below 0, because the camera sits at or past
			// it. The single drop back to own is what intersect and findContact treat as the end
			// of the ring.
			if (contact.distance < 0L && contact != own) {
				contact.distance += trackLength;
			}
			// This is the 2D cross product of the heading with the offset from the camera's point,
			// divided by ROAD_HALF_WIDTH. For example, with heading (4096, 0), a contact 80 units
			// along +y gives 2<<12, two half widths.
			contact.lateral = (heading.x * (contact.y - cameraPoint.y) - heading.y * (contact.x - cameraPoint.x))
					/ 4096L / ROAD_HALF_WIDTH;
			// Elevation is measured from the camera's interpolated altitude, not from own's
			// altitude.
			contact.elevation = contact.z - cameraPoint.z;
			contact = contact.next;
		} while (contact != own);

		// entities is rebuilt on every call, with the track sprites added before the given
		// targets.
		entities.removeAllElements();
		for (int i = 0; i < sprites.length; i++) {
			place(sprites[i], own);
		}
		for (int i = 0; i < count; i++) {
			place(targets[i], own);
		}
		return own;
	}

	/** Places a target as the camera sees it, and adds it to entities when ahead within reach. */
	private void place(final Target target, final Contact own) {
		// wrap takes the nearer way round the lap, so a target half a lap or more ahead counts as
		// behind and is left out.
		target.distance = wrap(target.position - camera);
		// findContact returns null past the last rising contact of this frame, so such a target is
		// not placed even within maxDistance. When a step is found, it writes the centre line's
		// lateral into scratch.x.
		if (target.distance >= 0L && target.distance <= maxDistance
				&& findContact(target.distance, own, scratch) != null) {
			// The centre line's lateral there is added to the target's own side. Both use 4096 per
			// half road width.
			target.lateral = scratch.x + target.side;
			// The altitude stored on the target is used: sampled at load for sprites and on each
			// update for riders.
			target.elevation = target.altitude - cameraPoint.z;
			entities.addElement(target);
		}
	}

	/**
	 * Returns the forward distance where the ray of a screen row first reaches
	 * the ground, or -4096 when it doesn't before f1. The ray goes from height
	 * h0 at distance f0 to h1 at f1, heights in rows above the camera's
	 * ground; the ground is linear between two contacts.
	 * 
	 * @param contact
	 *            the contact to walk from
	 */
	long intersect(final long h0, final long f0, final long h1, final long f1, final Contact contact) {
		long start = f0;
		// Walks forward step by step from contact. Each step is clipped to the range from start to
		// the smaller of to.distance and f1.
		for (Contact from = contact;; from = from.next) {
			final Contact to = from.next;
			// A distance that doesn't rise means the walk has come back round to the camera's
			// contact, where advance's rising order ends.
			if (to.distance <= from.distance) {
				return -4096L; // the ring wrapped
			}
			// start only moves forward. Steps that begin before f0 are searched from f0 on.
			if (start < from.distance) {
				start = from.distance;
			}
			final long end = Math.min(to.distance, f1);
			// The range is empty when the step ends before f0. Then only the check against f1
			// decides whether to go on.
			if (end >= start) {
				final long startGap = clearance(h0, f0, h1, f1, from, start);
				// A clearance at or below 0 at the start means the ray is already on or under the
				// ground there.
				if (startGap <= 0L) {
					return start;
				}
				final long endGap = clearance(h0, f0, h1, f1, from, end);
				if (endGap <= 0L) {
					// Finds where clearance crosses zero by linear interpolation between the ends.
					// For example, start 100, end 200 and gaps 30 and -10 give 100 + 100·30/40 =
					// 175.
					return start + (end - start) * startGap / (startGap - endGap);
				}
				start = end;
			}
			// Reaching f1 without a hit ends the search. -4096 is -1 shifted by 12.
			if (end == f1) {
				return -4096L;
			}
		}
	}

	/** Height of the ray over the ground of the step from contact at distance f. */
	private static long clearance(final long h0, final long f0, final long h1, final long f1,
			final Contact from, final long f) {
		final Contact to = from.next;
		// The ray's height at f is interpolated between (f0, h0) and (f1, h1), and the ground's
		// elevation is interpolated along the step and subtracted. f1 must differ from f0. The
		// step's length is positive because intersect checks the distance rise first.
		return h0 + (h1 - h0) * (f - f0) / (f1 - f0) - from.elevation
				- (to.elevation - from.elevation) * (f - from.distance) / (to.distance - from.distance);
	}

	/**
	 * Walks on from contact to the step that holds distance and sets out.x to
	 * the centre line's lateral there.
	 * 
	 * @return the contact that starts the step, or null when distance lies
	 *         past one lap
	 */
	static Contact findContact(final long distance, final Contact contact, final Vector3 out) {
		Contact from = contact;
		// Stops at the step whose end lies past distance. A distance before contact leaves from at
		// contact, and the lateral is then extrapolated.
		while (from.next.distance <= distance) {
			// A distance that doesn't rise means the walk wrapped past the last contact of this
			// frame's ring.
			if (from.next.distance <= from.distance) {
				return null;
			}
			from = from.next;
		}
		final Contact to = from.next;
		// Lateral is interpolated linearly. For example, laterals 0 and 4096 at distances 0 and
		// 1000 give 2048 at 500.
		out.x = from.lateral + (to.lateral - from.lateral) * (distance - from.distance)
				/ (to.distance - from.distance);
		return from;
	}
}
