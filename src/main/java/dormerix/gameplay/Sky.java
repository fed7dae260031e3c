/*
 * Draws road rows from a road image pre-scaled per band. configureRoad must run after setRoadImage
 * and after the engine's track has its rowBands. drawRoadRow then picks each row's band copy, or
 * draws grey lines sized by the row's scale when there is no image.
 */
package dormerix.gameplay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dormerix.graphics.Renderer;

/**
 * @brief Class <CODE>Sky</CODE> holds the colours of the sky gradient and draws the road rows.
 */
final class Sky {

	/** Graphics set of the stage */
	int theme;
	int scroll;
	/** Colours of the sky gradient */
	int horizonRed, horizonGreen, horizonBlue;
	int zenithRed, zenithGreen, zenithBlue;
	/** Lines over which the gradient blends */
	int gradientHeight;
	/** Lines of the gradient */
	int gradientRows;

	/** Road image */
	private Image roadImage;
	/** Copy of the road image for each band of rows */
	private Image[] bandImages;
	/** Road width at scale 1 */
	private int roadWidth;
	private int[] rowScales;
	private int[] rowBands;

	void setRoadImage(final Image image) {
		roadImage = image;
	}

	/**
	 * Scales one copy of the road image per band of rows to the road's width at
	 * the band's nearest row.
	 * 
	 * @param width
	 *            road width at scale 1
	 */
	void configureRoad(final int width, final int[] rowScales, final int roadRows) {
		roadWidth = width;
		this.rowScales = rowScales;
		rowBands = GameGlobals.engine.track.rowBands;
		if (roadImage == null) {
			return;
		}
		// There are eight slots, so every rowBands value must lie in 0..7.
		bandImages = new Image[8];
		// Row 0 is the nearest, so each band's first row met is its nearest
		for (int r = 0; r < roadRows; r++) {
			if (bandImages[rowBands[r]] == null) {
				// The width is set by the band's nearest row. For example, width 300 at scale 2048
				// gives 150 pixels. The height is kept because each row draws only one line of it.
				bandImages[rowBands[r]] = Renderer.scale(roadImage, width * rowScales[r] / 4096,
						roadImage.getHeight());
			}
		}
	}

	/**
	 * Draws one road row centred on x: a line of its band's road image, or a
	 * grey line of the row's road width without one.
	 * 
	 * @param distance
	 *            not used
	 * @param stripe
	 *            line of the road image
	 */
	void drawRoadRow(final int row, final long distance, final int x, final int y, final long stripe) {
		if (bandImages == null) {
			// This is half the row's road width, roadWidth·scale/4096/2. For example, 300 at scale
			// 4096 gives 150. row must lie within rowScales.
			final int half = roadWidth * rowScales[row] / 8192;
			Renderer.drawLine(0x808080, x - half, y, x + half, y);
			return;
		}
		final Image image = bandImages[rowBands[row]];
		// The stripe wraps to the image's height, so the road image repeats along the track.
		Renderer.drawRegion(image, 0, (int) (stripe % image.getHeight()), image.getWidth(), 1, 0, x, y,
				Graphics.HCENTER | Graphics.TOP);
	}
}
