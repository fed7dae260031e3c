package dormerix.gameplay;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dormerix.app.Game;
import dormerix.graphics.Renderer;
import dormerix.graphics.Sprite;
import dormerix.graphics.SpriteLoader;
import dormerix.online.Profile;
import dormerix.system.Language;

/**
 * @brief Class <CODE>RaceEngine</CODE> holds one race.
 * 
 * It owns the track projection (<CODE>Track</CODE>), the physics world
 * (<CODE>PhysicsWorld</CODE>), the riders (<CODE>Rider</CODE>) and the sky
 * (<CODE>Sky</CODE>), loads the stage graphics and renders the race view:
 * background, horizon mountains, sky gradient, road rows, sprites and riders.
 */
public final class RaceEngine {

	/** Race state: stopped */
	private static final int ENGINE2D_STATE_STOP = 0;
	/** Race state: riders started */
	private static final int ENGINE2D_STATE_RUNNING = 1;
	/** Race state: the leader has finished */
	private static final int ENGINE2D_STATE_ON_FINISH = 2;

	// Render options
	/** Draw horizon mountains */
	private static boolean drawHorizon = true;
	/** Compute the visible road rows */
	private static boolean computeRoadRows = true;
	/** Draw sprites and riders */
	private static boolean drawRiders = true;
	private static boolean updateScoreboard = true;

	/** Scoreboard */
	private Scoreboard scoreboard;

	/** Current stage, -1 if no stage is loaded yet */
	private int level;

	/** Vertical screen offset of the view */
	public int cameraY;

	/** Camera position along the track */
	private long cameraX;

	/** Camera speed */
	private long cameraSpeed;

	/** Draw distance for sprites and riders */
	private int drawDistance;

	/** Current state of the race */
	private int state;

	/** Riders of the race */
	private Rider[] riders;

	/** Count of riders in the race */
	int riderCount;

	/** Physical model of the track */
	private PhysicsWorld world;

	/** Screen projection of the track */
	Track track;

	/** Time between frame updates. */
	public long frameTime;
	/** Time elapsed on this race. */
	public long elapsedTime;

	private StartSlot startSlotA;
	private StartSlot startSlotB;

	/** Stage settings */
	private Settings settings;

	/** Camera heading, used to scroll the horizon */
	private long cameraHeading;

	/** Sky gradient and road renderer */
	public Sky sky;

	/** Dust animation frames */
	Sprite[] dustTextures;

	/** Visible road rows of the current frame */
	private Particle[] particles = new Particle[320];
	/** Count of visible road rows */
	int visiblePoints = 0;

	/** Scratch values */
	private Vector3 scratchVector = new Vector3();
	private RaceResult scratchResult = new RaceResult();
	private Vector3 scratchVectorB = new Vector3();
	/** Targets of riders sorted by distance */
	private Target[] sortedTargets = new Target[8];
	/** Indices of riders sorted by distance */
	private int[] sortedIndices = new int[8];
	/** Riders not sorted yet */
	private Rider[] remainingRiders = new Rider[8];

	private Vector3 scratchVectorC = new Vector3();
	/**
	 * Filled by world.advance each frame; its heading scrolls the horizon.
	 */
	private Vector3 cameraDirection = new Vector3();

	/** Screen bounds of a sprite: left, top, right, bottom */
	private int[] spriteBounds = new int[4];

	/** Background image */
	private Sprite backgroundTexture;
	/** Horizon mountain images */
	private Sprite horizonTexture1, horizonTexture2;
	/** Road image */
	private Sprite roadTexture;

	static private int[] stageFlags =
			{ 1, 1, 0,
			0, 1, 0,
			0, 1, 0,
			0, 1, 0,
			0, 1, 0};

	/** Graphics set used by each stage */
	static private int[] stageSprites =
			{ 1, 1, 1,
			2, 2, 2,
			3, 3, 3,
			4, 4, 4,
			5, 5, 5};

	/**
	 * Create and initialize new race engine.
	 * Initialize scoreboard and clear stage ID.
	 */
	RaceEngine() {
		level = -1; // no stage loaded yet

		cameraY = 0;
		cameraX = 12288;
		cameraSpeed = 0;

		// Kept in whole units and shifted by 12 where used: 900 becomes 3686400.
		drawDistance = 900;

		track = null;
		world = null;
		settings = null;
		sky = null;
		backgroundTexture = null;
		horizonTexture1 = null;
		horizonTexture2 = null;
		roadTexture = null;

		riders = null;

		startSlotA = null;
		startSlotB = null;
		scoreboard = new Scoreboard();
	}

	/** Return state engine. */
	public final int getState() {
		return state;
	}

	/** Return the first rider. */
	public final Rider getLeader() {
		return riders[0];
	}

	/** Return the physics world. */
	final PhysicsWorld getWorld() {
		return world;
	}

	/**
	 * Return object on rider specified by 'index' parametr.
	 * 
	 * @param index
	 *            index of rider
	 */
	public final Rider getRider(final int index) {
		return riders[index];
	}

	/**
	 * Load stage: releases the previous riders, loads the physics world and
	 * settings when the track changes, creates the sky when the graphics set
	 * changes, and loads background and horizon images.
	 * 
	 * @param stream
	 *            track data
	 * @param stage
	 *            the stage of the game
	 */
	public final void loadStage(DataInputStream stream, int stage) {
		level = stage;
		int theme = stageSprites[stage];
		backgroundTexture = null;
		horizonTexture1 = null;
		horizonTexture2 = null;
		roadTexture = null;

		if ((riders != null) && (riders[0] != null)) {
			riders[0].release();
			riders[0] = null;
			riders = null;
		}

		// Three stages share one track
		int trackIndex = (stage / 3);
		if (GameGlobals.tutorial == 1) {
			trackIndex = 10;
		}

		if (trackIndex != PhysicsWorld.loadedTrack) {
			if (world != null) {
				world.release();
				world = null;
			}
			world = new PhysicsWorld();
			if (settings == null) {
				settings = new Settings();
			}
			try {
				world.load(stream);
				settings.load(stream);
			} catch (Exception e) {
			}
			if ((sky == null) || (sky.theme != theme)) {
				// Load dust animation
				dustTextures = new Sprite[3];
				dustTextures[0] = SpriteLoader.load(DIR_ROADMARKS + "dust1_1.png", 0, 0, null, null);
				dustTextures[1] = SpriteLoader.load(DIR_ROADMARKS + "dust1_2.png", 0, 0, null, null);
				dustTextures[2] = SpriteLoader.load(DIR_ROADMARKS + "dust1_3.png", 0, 0, null, null);
				// Init array of particles
				for (int i = 0; i < 320; ++i) {
					particles[i] = new Particle(this);
				}
				sky = new Sky();
				sky.scroll = 0;
				roadTexture = SpriteLoader.load(DIR_ROAD + "Road1.png", 0, 0, null, null);
				sky.theme = theme;
				// Colors of the sky gradient
				sky.horizonRed = 0x60;
				sky.horizonGreen = 0x60;
				sky.horizonBlue = 0x60;
				sky.zenithRed = 0x9e;
				sky.zenithGreen = 0x9e;
				sky.zenithBlue = 0x9e;
				if (roadTexture != null) {
					sky.setRoadImage(roadTexture.image);
				}
				// Needs setupTrack to have run first, since track is read here and again below.
				final long roadWidth = 300L * track.roadScale;
				sky.configureRoad((int) (roadWidth >> 12), track.rowScales, track.roadRows);
			}
		}

		// The background keeps its own width and is scaled to the screen height.
		Sprite tmp = SpriteLoader.load(DIR_BACKGROUND + "BackGround" + theme + EXT_PNG, 0, 0, null, null);
		if (tmp != null) {
			backgroundTexture = new Sprite();
			backgroundTexture.width = tmp.image.getWidth();
			backgroundTexture.height = Game.screenHeight;
			backgroundTexture.image = Renderer.scale(tmp.image, backgroundTexture.width, backgroundTexture.height);
		}
		horizonTexture1 = SpriteLoader.load(DIR_BACKGROUND + "Horiz1Texture" + theme + EXT_PNG, 0, 0, null, null);
		horizonTexture2 = SpriteLoader.load(DIR_BACKGROUND + "Horiz2Texture" + theme + EXT_PNG, 0, 0, null, null);
		// Camera at the beginning of the track
		cameraX = 4096;
		cameraSpeed = 0;
		// The contact is cleared before the world origin moves, then set to the first contact of
		// this world.
		track.setContact(null);
		world.origin.x = -409600L;
		world.origin.y = -409600L;
		track.setContact(world.firstContact);

		state = ENGINE2D_STATE_STOP;

		world.bumpMode = 0;
		world.flags = 0;
		world.maxDistance = 4096000L;
		elapsedTime = 0;
	}

	/**
	 * Starts all riders, sets the running state and resets the elapsed time.
	 */
	public final void start() {
		for (int i = 0; i < riderCount; ++i) {
			riders[i].startRace();
		}
		state = ENGINE2D_STATE_RUNNING;
		elapsedTime = 0;
	}

	/**
	 * Stops all riders and sets the stop state.
	 * 
	 * @param mode
	 *            not used
	 */
	public final void stop(final int mode) {
		for (int i = 0; i < riderCount; ++i) {
			riders[i].stop(1);
		}
		state = ENGINE2D_STATE_STOP;
	}

	/**
	 * Returns the road scale at the draw distance, or -4096 if that distance
	 * lies beyond the road rows.
	 */
	public final long getSurfaceHeight() {
		final long distance = drawDistance << 12;
		// The perspective row for a distance D is horizonHeight * D / (viewDistance + D), kept in
		// 4096 fixed point. With horizonHeight 100, viewDistance 100 and the default limit of 900:
		// 100 * 900 / 1000 = row 90.
		final int row = (int) (track.horizonHeight * 4096 * distance
				/ (4096 * track.viewDistance + distance) / 4096L);
		if (row >= track.roadRows) {
			return -4096L;
		}
		return track.roadScale * track.rowScales[row] / 4096L;
	}

	/**
	 * Configure the track projection.
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param screenHeight
	 *            screen height
	 * @param roadRows
	 *            count of road rows
	 * @param horizonHeight
	 *            horizon height
	 * @param viewDistance
	 *            view distance
	 * @param roadScale
	 *            road scale
	 * @param flags
	 *            not used
	 */
	public final void setupTrack(final int screenWidth, final int screenHeight,
			final int roadRows, final int horizonHeight, final int viewDistance, final long roadScale, int flags) {
		track = new Track();
		track.screenWidth = screenWidth;
		track.screenHeight = screenHeight;
		track.horizonHeight = horizonHeight;
		track.viewDistance = viewDistance;
		track.roadRows = roadRows;
		track.roadScale = roadScale;

		track.buildProjection();
		track.buildScales();

		// Split the road rows into eight bands, band 0 at the last rows
		final int total_segments = track.roadRows;
		track.rowBands = new int[total_segments];
		// Bands are cut at fixed fractions of the row count in 1/4096 steps (409 is about 10%,
		// 3482 about 85%), counted back from the last row. With 100 rows: 91-99 get band 0, 85-90
		// band 1, 75-84 band 2, 61-74 band 3, 45-60 band 4, 31-44 band 5, 15-30 band 6 and 0-14
		// band 7. Each loop starts one row above where the previous one stopped, so every row gets
		// exactly one band.
		for (int i = total_segments - 1; i >= (total_segments - (int) ((409L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 0;
		}
		for (int i = ((total_segments - (int) ((409L * total_segments) / 4096L)) - 1); i >= (total_segments - (int) ((655L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 1;
		}
		for (int i = ((total_segments - (int) ((655L * total_segments) / 4096L)) - 1); i >= (total_segments - (int) ((1024L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 2;
		}
		for (int i = ((total_segments - (int) ((1024L * total_segments) / 4096L)) - 1); i >= (total_segments - (int) ((1638L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 3;
		}
		for (int i = ((total_segments - (int) ((1638L * total_segments) / 4096L)) - 1); i >= (total_segments - (int) ((2253L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 4;
		}
		for (int i = ((total_segments - (int) ((2253L * total_segments) / 4096L)) - 1); i >= (total_segments - (int) ((2867L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 5;
		}
		for (int i = ((total_segments - (int) ((2867L * total_segments) / 4096L)) - 1); i >= (total_segments - (int) ((3482L * total_segments) / 4096L)); i--) {
			track.rowBands[i] = 6;
		}
		for (int i = ((total_segments - (int) ((3482L * total_segments) / 4096L)) - 1); i >= 0; i--) {
			track.rowBands[i] = 7;
		}

		cameraX = 4096;
		cameraSpeed = 0;
		track.setContact(null);
		cameraY = 21;
	}

	/** Draws an image centered horizontally with its bottom at y. */
	private static void drawSpriteCentered(final Image sprite, final int x,
			final int y, final int transform) {

		final int width = sprite.getWidth();
		final int height = sprite.getHeight();
		// The anchor is the top left corner, so the position is shifted by half the width
		// and the full height.
		Renderer.drawRegion(sprite, 0, 0, sprite.getWidth(),
				sprite.getHeight(), transform,
				x - (width / 2), y - height,
				Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a texture repeated horizontally over the given width. */
	private static void drawTiled(final Sprite texture, final int width,
			final int x, final int y) {
		final int tile_width = texture.getWidth();
		// Java's % keeps the sign of x, so a positive remainder is negated to start the first tile
		// at or left of 0. For example, x = 130 with 100-wide tiles starts at -30. The do-while
		// always draws at least one tile. tile_width must not be 0.
		int offset = x % tile_width;
		if (offset > 0) {
			offset = -offset;
		}
		do {
			Renderer.draw(texture, offset, y, Graphics.TOP | Graphics.LEFT);
			offset += tile_width;
		} while (offset < width);
	}

	/**
	 * Updates riders and camera and renders the race view:
	 * background, horizon, sky gradient, road rows, sprites and riders.
	 */
	final void update() {
		elapsedTime += frameTime;

		for (int i = 0; i < riderCount; ++i) {
			riders[i].update();
		}

		// Rider state 2: finished
		if (state == ENGINE2D_STATE_RUNNING
				&& riders[0].getState() == 2) {
			state = ENGINE2D_STATE_ON_FINISH;
			System.out.println("Change state to ENGINE2D_STATE_ON_FINISH");
		}

		// Camera follows the leader
		cameraX = riders[0].getPosition() - 102400L;
		cameraSpeed = riders[0].getSpeed();

		// Set the leader over the track surface
		world.sample(riders[0].getPosition(), 0L, null, scratchResult,
				scratchVector);
		riders[0].getTarget().altitude = scratchResult.altitude;

		// Keep the camera on the closed track
		if (cameraX > world.trackLength) {
			cameraX -= world.trackLength;
			track.setContact(world.firstContact);
		} else if (cameraX < 0L) { // if rider ride backwards
			cameraX = world.trackLength + cameraX;
		}

		// Order riders by distance
		for (int i = 0; i < riderCount; i++) {
			remainingRiders[i] = riders[i];
		}
		// Selection by largest distance, written from the end of the arrays. sortedTargets and
		// sortedIndices thus end in ascending distance, with the farthest rider in the last slot.
		// Only riders with a distance above -4096 can be picked, and the loop stops once none is
		// left. The arrays hold 8 entries, so riderCount must not exceed 8.
		for (int i = 0; i < riderCount; i++) {
			int farthest = -1;
			long largestDistance = -4096L;
			for (int j = 0; j < riderCount; j++) {
				if ((remainingRiders[j] != null)
						&& (remainingRiders[j].getDistance() > largestDistance)) {
					farthest = j;
					largestDistance = remainingRiders[j].getDistance();
				}
			}
			if (farthest < 0) {
				break;
			}
			sortedTargets[(riderCount - 1) - i] = remainingRiders[farthest]
					.getTarget();
			sortedIndices[(riderCount - 1) - i] = farthest;
			remainingRiders[farthest] = null;
		}

		Contact sync = world.advance(cameraX, cameraSpeed,
				null,
				track.rayLength,
				cameraDirection, sortedTargets, riderCount);

		track.setContact(sync);
		cameraHeading = Vector3.heading(cameraDirection);

		// Draw background
		if (backgroundTexture != null) {
			// Draw tiled background
			final int width = backgroundTexture.image.getWidth();
			final int limit = track.screenWidth / width;
			for (int i = 0; i <= limit; i++) {
				Renderer.draw(backgroundTexture, i * width,
						-cameraY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Without a background image, a white band is drawn over the road rows and light blue
			// above them.
			Renderer.fillRect(0xFFFFFFFF, 0, track.screenHeight
					- track.roadRows - cameraY,
					track.screenWidth, track.roadRows);
			Renderer.fillRect(0xFF8FAFFF, 0, 0 - cameraY,
					track.screenWidth, track.screenHeight - track.roadRows);
		}

		// Draw horizon mountains
		if (drawHorizon && (horizonTexture1 != null)
				&& (horizonTexture1.image != null)) {
			int visibleRows = track.roadRows;

			if (visiblePoints < visibleRows) {
				visibleRows = visiblePoints;
			}
			// Scrolls the near mountains by one full texture width per 180 degrees of heading
			// (737280 / 180 = 4096). The far layer gets half this offset, so it moves slower.
			int mountains1Offset = (int) ((cameraHeading / 180L)
					* horizonTexture1.getWidth() / 4096L);
			if (horizonTexture2 != null) {
				final int mountains2Y = (track.screenHeight - visibleRows)
						- horizonTexture2.getHeight() + 3;
				sky.gradientHeight = (track.screenHeight - mountains2Y) - horizonTexture2.getHeight();
				drawTiled(horizonTexture2, track.screenWidth, mountains1Offset / 2,
						mountains2Y - cameraY);
			}
			final int mountains1Y = (track.screenHeight - visibleRows)
					- horizonTexture1.getHeight() + 3;
			if ((track.screenHeight - mountains1Y)
					- horizonTexture1.image.getHeight() > sky.gradientHeight) {
				sky.gradientHeight = (track.screenHeight - mountains1Y)
						- horizonTexture1.getHeight();
			}
			drawTiled(horizonTexture1, track.screenWidth, mountains1Offset,
					mountains1Y - cameraY);
		}

		// Calculate the visible road rows
		visiblePoints = 0;
		Contact contact = track.getContact();
		int lastSegment = -1;
		int outCount = 0;
		long lastPenetration = -4096L;

		if (computeRoadRows) {
			for (int i = 0; i <= 300; i++) {
				final int yCoord = (track.screenHeight - 1) - i;
				final long z2 = i << 12;
				final long depth = track.viewDistance << 12;
				final long x2 = (i - track.horizonHeight) << 12;
				// Ray direction for this screen row
				final long magnitude = MathUtil.sqrt((depth * depth) / 4096L
						+ (x2 * x2) / 4096L);
				final long dirZ = (depth << 12) / magnitude;
				final long dirX = (x2 << 12) / magnitude;

				final long zOffset = (long) (dirZ * (track.rayLength / 4096.0F));
				final long xOffset = (long) (dirX * (track.rayLength / 4096.0F));

				final long penetration = world.intersect(z2, 0L, xOffset + z2, zOffset, contact);
				// Give up after too many rows without road
				if ((penetration < 0) && (lastPenetration < 0L) && (++outCount > 10)) {
					break;
				}
				lastPenetration = penetration;
				final Contact next = PhysicsWorld.findContact(penetration, contact,
						scratchVectorB);
				if (next == null) {
					break;
				}
				final long lateral = scratchVectorB.x;
				contact = next;
				final int segment = track.rowAt(penetration);
				// Rows must not go back towards the camera
				if (segment < lastSegment) {
					break;
				}
				lastSegment = segment;
				// project() times roadScale carries two 4096 scales, hence the division by 4096 *
				// 4096 = 16777216.
				final int xCoord = (int) ((track.project(lateral, penetration) * track.roadScale) / 16777216L);
				// For a nonnegative position this gives a stripe index of 0..255 taken from the
				// track position under the row, so the road markings move with the camera.
				final long texFrame = (cameraX + penetration) / 4096L % 256L;
				particles[visiblePoints].distance = penetration;
				particles[visiblePoints].row = segment;
				particles[visiblePoints].x = xCoord
						+ (track.screenWidth / 2);
				particles[visiblePoints].y = yCoord - cameraY;
				particles[visiblePoints].stripe = texFrame;
				visiblePoints++;
			}
		}
		// The blend spans the screen height of the road, from its farthest row down to the bottom
		// edge; with no road row it is 0.
		sky.gradientHeight = (visiblePoints == 0) ? 0 : Game.screenHeight
				- cameraY
				- particles[visiblePoints - 1].y;
		// For any screen at least 3 pixels tall, this floor also keeps the divisor of the gradient
		// blend above zero.
		if (sky.gradientHeight < (Game.screenHeight / 3)) {
			sky.gradientHeight = Game.screenHeight / 3;
		}

		// Draw the sky gradient above the horizon line
		final Sky horizont = sky;
		final int horizontLine = track.screenHeight
				- cameraY;
		final long elv_r = horizont.zenithRed;
		final long elv_g = horizont.zenithGreen;
		final long elv_b = horizont.zenithBlue;
		final long azm_r = horizont.horizonRed;
		final long azm_g = horizont.horizonGreen;
		final long azm_b = horizont.horizonBlue;

		// Raised to the largest row count seen, so the gradient covers at least as many lines as
		// the longest road so far.
		if (visiblePoints > horizont.gradientRows) {
			horizont.gradientRows = visiblePoints;
		}

		long nominator;
		int r, g, b;
		long row = 0L;

		for (int y = horizontLine; y >= (horizontLine - horizont.gradientRows); y--) {
			// nominator runs from 0 at the horizon line to 4096 after gradientHeight lines,
			// blending the horizon color into the zenith color. With the colors set in loadStage,
			// halfway (2048) gives (2048 * 0x9e + 2048 * 0x60) / 4096 = 0x7f per channel.
			nominator = 4096L * row / horizont.gradientHeight;
			r = (int) ((nominator * elv_r + (4096L - nominator) * azm_r) / 4096L);
			g = (int) ((nominator * elv_g + (4096L - nominator) * azm_g) / 4096L);
			b = (int) ((nominator * elv_b + (4096L - nominator) * azm_b) / 4096L);
			// Packs the blended channels as 0xRRGGBB.
			Renderer.drawLine((r << 16) | (g << 8) | b, 0, y, track.screenWidth, y);
			row += 1L;
		}
		Sprite.frameCount = Sprite.riderFrameCount;

		if (drawRiders) {
			// Rows are walked from the farthest to the nearest, so nearer road strips and riders
			// paint over farther ones. An entity is drawn just before the strip of the farthest
			// row that does not lie beyond it.
			for (int i = visiblePoints - 1; i >= 0; i--) {
				final int nRiderStates = world.entities.size();
				// Walks the vector backwards so removeElementAt(j) does not shift entries still to
				// be visited. An entity is removed once placed, whether drawn or off screen, so it
				// is drawn at most once per frame. Entities outside the distance range stay in the
				// vector.
				for (int j = nRiderStates - 1; j >= 0; j--) {
					final Target ent = (Target) world.entities
							.elementAt(j);
					if ((ent.distance >= 0L)
							&& (ent.distance <= (drawDistance << 12))
							&& (ent.distance >= particles[i].distance)) {

						// Screen bounds of the entity
						spriteBounds[3] = (int) (track.horizonHeight * 4096 * ent.distance
								/ (4096 * track.viewDistance + ent.distance) / 4096L);
						final long scale = track
								.scaleFor(MathUtil.sqrt(((ent.elevation * ent.elevation) / 4096L)
										+ ((ent.distance * ent.distance) / 4096L)));
						final long halfWidth = (ent.width * (scale / 2L)) / 4096L;
						final long verticalShift = (ent.height * scale) / 4096L;
						final long longitudinalShift = (ent.elevation * scale) / 4096L;
						final long shiftX = ((halfWidth * track.roadScale) / 4096L);
						final long shiftZ = ((verticalShift * track.roadScale) / 4096L);
						spriteBounds[1] = spriteBounds[3]
								+ (int) (shiftZ / 4096L);
						spriteBounds[1] += (int) (longitudinalShift / 4096L);
						spriteBounds[3] += (int) (longitudinalShift / 4096L);

						final long projection = track.project(ent.lateral, ent.distance);
						final long projectionX = projection * track.roadScale;
						final int centerX = (int) (projectionX / 4096L / 4096L);
						spriteBounds[0] = centerX
								- ((int) shiftX / 4096);
						spriteBounds[2] = centerX
								+ ((int) shiftX / 4096);

						spriteBounds[1] = track.screenHeight - spriteBounds[1];
						spriteBounds[3] = track.screenHeight - spriteBounds[3];
						spriteBounds[0] += track.screenWidth / 2;
						spriteBounds[2] += track.screenWidth / 2;

						if ((spriteBounds[0] <= track.screenWidth) && (spriteBounds[2] >= 0)) {
							final int positionX = (spriteBounds[0] + spriteBounds[2]) / 2;
							if ((positionX <= track.screenWidth) && (positionX >= 0)) {
								final int positionY = spriteBounds[3];
								if (ent.hidden <= 0) {
									// riderIndex 0 marks a track sprite; any other value is a
									// rider at riders[riderIndex - 1]. Sprite.frameCount is
									// switched per kind and set back after the loop.
									if (ent.riderIndex == 0) { // sprite
										Sprite.frameCount = Sprite.spriteFrameCount;
										if (ent.sprite != null) {
											final int index = track.rowAt(ent.distance);
											// Picks the frame from the row scale. With 8 frames
											// and a row scale of 2048: 2048 * 8 / 4096 + 1 = 5.
											// The result is then clamped to 0..frameCount-1.
											int mipLevel = ((int) (((long) track.rowScales[index] * Sprite.frameCount) / 4096L)) + 1;

											// always should be in range of
											// respective texture
											if (mipLevel >= Sprite.frameCount) {
												mipLevel = Sprite.frameCount - 1;
											}
											if (mipLevel < 0) {
												mipLevel = 0;
											}
											drawSpriteCentered(ent.sprite.frames[mipLevel], positionX,
													positionY - cameraY,
													ent.transform);
										}
									} else { // riders
										Sprite.frameCount = Sprite.riderFrameCount;
										final int index = track.rowAt(ent.distance);
										int mipLevel = ((int) (((long) track.rowScales[index] * Sprite.frameCount) / 4096L)) + 1;

										// always should be in range of respective
										// texture
										if (mipLevel >= Sprite.frameCount) {
											mipLevel = Sprite.frameCount - 1;
										}
										if (mipLevel < 0) {
											mipLevel = 0;
										}

										int riderIndex = ent.riderIndex - 1;
										int sprite_id = 3, visualFormat = 0;
										// Heading of the rider relative to the camera, wrapped to -180..180 degrees
										long dist_pos = Vector3.heading(riders[riderIndex].direction);
										long pos_result = (dist_pos - cameraHeading);
										// 737280 is 180 << 12 and 1474560 is 360 << 12: degrees
										// scaled by 4096.
										if (pos_result > 737280L) {
											pos_result -= 1474560L;
										} else if (pos_result < -737280L) {
											pos_result += 1474560L;
										}

										if (ent.riderIndex > 1) { // This is not the leader
											// transform 2 draws the frame mirrored
											if (pos_result > 143360L) {
												sprite_id = 0;
												visualFormat = 2;
											} else if (pos_result > 81920L) {
												sprite_id = 1;
												visualFormat = 2;
											} else if (pos_result > 10L) {
												sprite_id = 2;
												visualFormat = 2;
											} else if (pos_result < -143360L) {
												sprite_id = 0;
											} else if (pos_result < -81920L) {
												sprite_id = 1;
											} else if (pos_result < -10L) {
												sprite_id = 2;
											}

											if (state == ENGINE2D_STATE_ON_FINISH) {
												sprite_id = 3; // Rider is driving straight
											}
										} else if (riders[riderIndex].getLeftSteer() > 0) {
											if (riders[riderIndex].leftSteerTime < 600L) {
												sprite_id = 2;
											} else {
												sprite_id = 1;
											}
											riders[riderIndex].turn = sprite_id;
										} else if (riders[riderIndex].getRightSteer() > 0) {
											if (riders[riderIndex].rightSteerTime < 600L) {
												sprite_id = 2;
											} else {
												sprite_id = 1;
											}
											visualFormat = 2;
											riders[riderIndex].turn = -sprite_id;
										} else {
											// Rider turns back to straight step by step
											riders[riderIndex].resetSteer();
											if (riders[riderIndex].turn == 1) {
												sprite_id = 2;
												riders[riderIndex].turn = 2;
											} else if (riders[riderIndex].turn == -1) {
												sprite_id = 2;
												riders[riderIndex].turn = -2;
												visualFormat = 2;
											} else if (riders[riderIndex].turn == 2) {
												sprite_id = 3;
												riders[riderIndex].turn = 3;
											} else if (riders[riderIndex].turn == -2) {
												sprite_id = 3;
												riders[riderIndex].turn = 3;
												visualFormat = 2;
											}
										}

										if (ent.riderIndex == 1) { // the player
											// A nonzero tilt overrides the steering frame with
											// frame 0, mirrored when the tilt is positive.
											if (riders[0].getTilt() != 0) {
												sprite_id = 0;

												if (riders[0].getTilt() > 0) {
													visualFormat = 2;
												} else {
													visualFormat = 0;
												}
											}
											drawSpriteCentered(
													riders[riderIndex].animations[sprite_id].frames[mipLevel],
													positionX, positionY - cameraY,
													visualFormat);
											Rider.drawEffects();
										} else {
											drawSpriteCentered(
													riders[riderIndex].animations[sprite_id].frames[mipLevel],
													positionX, positionY - cameraY,
													visualFormat);
										}
									}
								}
								world.entities.removeElementAt(j);
							} else {
								world.entities.removeElementAt(j);
							}
						} else {
							world.entities.removeElementAt(j);
						}
					}
				}
				sky.drawRoadRow(particles[i].row,
						particles[i].distance,
						particles[i].x,
						particles[i].y,
						particles[i].stripe);
			}
		}
		Sprite.frameCount = Sprite.riderFrameCount;
	}

	/**
	 * Intializate all riders on the track
	 * 
	 * @param number_of_riders
	 *            number of riders on the track: 1, 2 or 8
	 */
	public final void initRiders(final int number_of_riders) {
		riderCount = number_of_riders;
		final long[] distance = new long[number_of_riders];
		final long[] side_pos = new long[number_of_riders];
		final long[] max_speeds = new long[number_of_riders];
		final long[] accelerations = new long[number_of_riders];
		final String[] names = new String[number_of_riders];

		if (GameGlobals.raceMode == 2) { // multiplayer
			names[0] = Profile.playerName;
		} else {
			names[0] = Game.texts.get(Language.current, "EDIT_PLAYERS_DEFAULT_PLAYER");
		}
		if (number_of_riders > 1) {
			names[1] = Game.texts.get(Language.current, "RIDER_NAME_0");
		}
		if (number_of_riders == 8) {
			names[2] = Game.texts.get(Language.current, "RIDER_NAME_1");
			names[3] = Game.texts.get(Language.current, "RIDER_NAME_2");
			names[4] = Game.texts.get(Language.current, "RIDER_NAME_3");
			names[5] = Game.texts.get(Language.current, "RIDER_NAME_4");
			names[6] = Game.texts.get(Language.current, "RIDER_NAME_5");
			names[7] = Game.texts.get(Language.current, "RIDER_NAME_6");
		}

		// Only 1, 2 and 8 riders are handled. Names past index 1 are set only for 8.
		if (number_of_riders == 1) { //  1 RIDER
			startSlotA = null;
			riderCount = number_of_riders;
			distance[0] = 1638400L;
			side_pos[0] = 0L;
			max_speeds[0] = 1843200L;
			accelerations[0] = 327680L;
			riders = new Rider[riderCount];
			for (int i = 0; i < riderCount; i++) {
				riders[i] = new Rider(i);
			}
			riders[0].setControl(1); // leader
		} else if (number_of_riders == 2) { // 2 RIDERS
			startSlotA = null;

			distance[0] = 1638400L;
			distance[1] = 1638400L;

			side_pos[0] = 2457L;
			side_pos[1] = -2457L;

			max_speeds[0] = 1843200L;
			max_speeds[1] = 1720320L;

			accelerations[0] = 327680L;
			accelerations[1] = 368640L;

			riderCount = number_of_riders;
			riders = new Rider[riderCount];
			for (int i = 0; i < riderCount; i++) {
				riders[i] = new Rider(i);
			}
			// Runs only after every Rider exists, since each receives the full array.
			for (int i = 0; i < riderCount; i++) {
				riders[i].setOpponents(riderCount, riders);
			}
			riders[0].setControl(1); // leader
		} else if (number_of_riders == 8) { // 8 RIDERS
			startSlotA = null;

			// Rider 0 gets the smallest start distance. Riders pair up on alternating sides at
			// plus and minus 2457.
			distance[0] = 1024000L;
			distance[1] = 1064960L;
			distance[2] = 1228800L;
			distance[3] = 1228800L;
			distance[4] = 1433600L;
			distance[5] = 1433600L;
			distance[6] = 1638400L;
			distance[7] = 1638400L;

			side_pos[0] = 2457L;
			side_pos[1] = -2457L;
			side_pos[2] = 2457L;
			side_pos[3] = -2457L;
			side_pos[4] = 2457L;
			side_pos[5] = -2457L;
			side_pos[6] = 2457L;
			side_pos[7] = -2457L;

			max_speeds[0] = 1843200L;
			max_speeds[1] = 2252800L;
			max_speeds[2] = 2048000L;
			max_speeds[3] = 2129920L;
			max_speeds[4] = 1843200L;
			max_speeds[5] = 1433600L;
			max_speeds[6] = 1843200L;
			max_speeds[7] = 1638400L;

			accelerations[0] = 327680L;
			accelerations[1] = 368640L;
			accelerations[2] = 471040L;
			accelerations[3] = 491520L;
			accelerations[4] = 450560L;
			accelerations[5] = 430080L;
			accelerations[6] = 430080L;
			accelerations[7] = 389120L;

			riderCount = number_of_riders;
			riders = new Rider[riderCount];
			for (int i = 0; i < riderCount; i++) {
				riders[i] = new Rider(i);
			}
			for (int i = 0; i < riderCount; i++) {
				riders[i].setOpponents(riderCount, riders);
			}
			riders[0].setControl(1); // leader
		}

		for (int i = 0; i < riderCount; i++) {
			riders[i].setup(distance[i], side_pos[i],
					max_speeds[i], accelerations[i]);
			riders[i].setIndex(i);
			riders[i].setName(names[i]);
		}
		state = ENGINE2D_STATE_STOP;
	}

	/** Dir for road images */
	private static final String DIR_ROAD = "/gameplay/";
	/** Dir for dust images */
	private static final String DIR_ROADMARKS = "/gameplay/";
	/** Dir for background images */
	private static final String DIR_BACKGROUND = "/gameplay/";
	/** Extension for image files */
	private static final String EXT_PNG = ".png";
}
