/*
 * Moves one rider along the lap each frame. update ramps speed toward maxSpeed while riding, or
 * down to 0 otherwise. It then advances and wraps the position, counts distance toward finishing,
 * applies the player's steering, resolves bumps with the opponents and stores the result in the
 * rider's Target for the world to place. It reads the world and the frame time from
 * GameGlobals.engine, so the engine must be set and a track loaded before the first update. setup
 * and setOpponents come before startRace.
 */
package dormerix.gameplay;

import javax.microedition.lcdui.Graphics;

import dormerix.graphics.Renderer;
import dormerix.graphics.Sprite;
import dormerix.graphics.SpriteLoader;

/**
 * @brief Class <CODE>Rider</CODE> is one rider of the race: the player, steered by the keys,
 * or the computer.
 * 
 * Positions are along the track and sides from the centre line, 4096 being
 * the road's edge; speeds are in units per second.
 */
public final class Rider {

	/** Riders closer than this along the track can bump */
	private static final long RIDER_LENGTH = 32768L;
	/** Riders closer than this sideways bump */
	private static final long RIDER_WIDTH = 1024L;
	/** Sideways speed of the player while a key is held */
	private static final long STEER_SPEED = 4096L;
	/** Milliseconds a bumped rider tilts */
	private static final long TILT_TIME = 500L;

	/** Art by lean: 0 the hardest lean, 3 straight */
	Sprite[] animations = new Sprite[4];
	/** Direction of the track under the rider */
	Vector3 direction = new Vector3();
	/** Lean frame drawn last, negative to the right */
	int turn;
	/** Milliseconds the steer keys are held */
	long leftSteerTime;
	long rightSteerTime;
	/** 1 while a steer key is held */
	int leftSteer;
	int rightSteer;
	String name;

	private final Target target = new Target();
	private final RaceResult ground = new RaceResult();
	private int state;
	private int control;
	private int tilt;
	private long tiltTime;
	private long position;
	private long side;
	private long speed;
	private long maxSpeed;
	private long acceleration;
	/** Ridden since the start */
	private long ridden;
	private int opponentCount;
	private Rider[] opponents;

	/**
	 * @param id
	 *            picks the art
	 */
	Rider(final int id) {
		for (int k = 0; k < 4; k++) {
			animations[k] = SpriteLoader.load("/gameplay/rider" + id + "_" + k + ".png",
					Sprite.riderFrameCount, 0, null, null);
		}
		// All four rider images must load, since animations[3] is dereferenced here. The size
		// comes from the straight frame.
		target.width = (long) animations[3].image.getWidth() << 12;
		target.height = (long) animations[3].image.getHeight() << 12;
	}

	/** Drops the art. */
	void release() {
		for (int k = 0; k < 4; k++) {
			animations[k] = null;
		}
	}

	/** Sets the start position in the lap, side, top speed and acceleration. */
	void setup(final long distance, final long side, final long maxSpeed, final long acceleration) {
		position = distance;
		this.side = side;
		this.maxSpeed = maxSpeed;
		this.acceleration = acceleration;
	}

	void setIndex(final int index) {
		// The index is shifted by one so that 0 in riderIndex stays free for track sprites.
		target.riderIndex = index + 1;
	}

	void setName(final String name) {
		this.name = name;
	}

	/** 1: the player; else the computer. */
	void setControl(final int control) {
		this.control = control;
	}

	/** Sets the riders that this one can bump into. */
	void setOpponents(final int count, final Rider[] riders) {
		opponentCount = count;
		opponents = riders;
	}

	/** Returns 0 before the start and after stop, 1 riding, 2 finished. */
	int getState() {
		return state;
	}

	void startRace() {
		state = 1;
		ridden = 0L;
	}

	/**
	 * @param mode
	 *            not used
	 */
	void stop(final int mode) {
		state = 0;
		speed = 0L;
	}

	long getPosition() {
		return position;
	}

	long getSpeed() {
		return speed;
	}

	Target getTarget() {
		return target;
	}

	/** Returns the distance ahead of the camera. */
	long getDistance() {
		return target.distance;
	}

	int getLeftSteer() {
		return leftSteer;
	}

	int getRightSteer() {
		return rightSteer;
	}

	/** Returns the side a bump pushed the rider to, or 0. */
	int getTilt() {
		return tilt;
	}

	void resetSteer() {
		leftSteerTime = 0L;
		rightSteerTime = 0L;
	}

	/** Moves the rider by one frame and places its target. */
	void update() {
		final PhysicsWorld world = GameGlobals.engine.getWorld();
		final long dt = GameGlobals.engine.frameTime;
		if (state == 1) {
			// Speed changes by acceleration per second, scaled by the frame time. For example,
			// acceleration 4096 over a 20 ms frame adds 81 after integer division.
			speed = Math.min(speed + acceleration * dt / 1000L, maxSpeed);
		} else {
			speed = Math.max(speed - acceleration * dt / 1000L, 0L);
		}
		final long step = speed * dt / 1000L;
		// The modulo keeps the position within 0..trackLength for locate. It stays non-negative
		// because speed never drops below 0.
		position = (position + step) % world.trackLength;
		if (state == 1) {
			// ridden is never wrapped, so it holds the total distance. The rider finishes at
			// Settings.laps times the lap length, which means Settings must be loaded first.
			ridden += step;
			if (ridden >= Settings.laps * world.trackLength) {
				state = 2;
			}
		}

		// Only the player steers. A computer rider's side changes only through bumps.
		if (control == 1) {
			if (leftSteer > 0) {
				leftSteerTime += dt;
				// Holding both keys cancels the movement, but both held times still grow.
				side -= STEER_SPEED * dt / 1000L;
			}
			if (rightSteer > 0) {
				rightSteerTime += dt;
				side += STEER_SPEED * dt / 1000L;
			}
		}
		// The tilt clears once its 500 ms have run out across frames.
		if (tiltTime > 0L) {
			tiltTime -= dt;
			if (tiltTime <= 0L) {
				tilt = 0;
			}
		}
		// The opponent list may include this rider, which is skipped. Each pair is checked in both
		// riders' updates, so one contact can be resolved twice in a frame.
		for (int i = 0; i < opponentCount; i++) {
			if (opponents[i] != this) {
				bump(opponents[i], world);
			}
		}
		// The clamp runs after the bumps, so pushes can't carry a rider past the road's edges at
		// ±4096.
		side = Math.max(-4096L, Math.min(side, 4096L));

		world.sample(position, side, null, ground, direction);
		target.altitude = ground.altitude;
		target.position = position;
		target.side = side;
		// The distance is measured from world.camera, the camera position of the latest advance.
		target.distance = world.wrap(position - world.camera);
	}

	/**
	 * Where the other rider is within a rider's length and their sides overlap,
	 * the one behind drops to the other's speed, both are pushed apart sideways
	 * and each tilts to the side it is pushed to.
	 */
	private void bump(final Rider other, final PhysicsWorld world) {
		// The gap is wrapped, so riders on either side of the start line are compared the near way
		// round.
		final long gap = world.wrap(other.position - position);
		final long apart = other.side - side;
		if (Math.abs(gap) >= RIDER_LENGTH || Math.abs(apart) >= RIDER_WIDTH) {
			return;
		}
		// A positive gap means the other rider is ahead. With a gap of 0, this rider counts as
		// ahead.
		final Rider behind = gap > 0L ? this : other;
		final Rider ahead = gap > 0L ? other : this;
		behind.speed = Math.min(behind.speed, ahead.speed);
		final int away = apart > 0L ? -1 : 1;
		// Each rider moves half the overlap, rounded up, so together they end at least RIDER_WIDTH
		// apart. For example, apart 400 gives push 312, and the new gap is 400 + 624 = 1024.
		final long push = (RIDER_WIDTH - Math.abs(apart) + 1L) / 2L;
		side += away * push;
		other.side -= away * push;
		// Each rider's tilt is set to the direction it was pushed, -1 or 1.
		tilt = away;
		other.tilt = -away;
		tiltTime = TILT_TIME;
		other.tiltTime = TILT_TIME;
	}

	/**
	 * Draws the dust under the leader while it moves, placed as the race engine
	 * places riders; the frame changes every 100 ms.
	 */
	static void drawEffects() {
		final RaceEngine engine = GameGlobals.engine;
		final Rider leader = engine.getLeader();
		// No dust is drawn while the leader stands still or while the engine has no dust textures.
		if (leader.speed <= 0L || engine.dustTextures == null) {
			return;
		}
		// The frame index comes from elapsed time. For example, 4 textures at 1250 ms give 12 % 4
		// = frame 0.
		final Sprite dust = engine.dustTextures[(int) (engine.elapsedTime / 100L % engine.dustTextures.length)];
		if (dust == null) {
			return;
		}
		final Track track = engine.track;
		final Target t = leader.target;
		// project gives pixels shifted by 12 at road scale 4096. Multiplying by roadScale, where
		// 4096 is 1, and dividing by 2^24 drops both shifts. For example, lateral 4096 at distance
		// 0 with roadScale 4096 lands 150 pixels right of centre.
		final int x = (int) (track.project(t.lateral, t.distance) * track.roadScale / 16777216L)
				+ track.screenWidth / 2;
		// Rows count up from the bottom, so they are subtracted from screenHeight. Elevation is
		// scaled by the distance's scale and brought back from shift 24. cameraY then moves the
		// point by the camera's offset.
		final int y = track.screenHeight - track.rowAt(t.distance)
				- (int) (t.elevation * track.scaleFor(t.distance) / 16777216L) - engine.cameraY;
		Renderer.draw(dust, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
