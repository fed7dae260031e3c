/*
 * Wraps the Graphics that RaceScreen.paint stores in graphics, so every draw call here is valid
 * only during a paint. scale builds new images with getRGB and createRGBImage, for SpriteLoader
 * and Sky.
 */
package dormerix.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * @brief Class <CODE>Renderer</CODE> draws on the Graphics of the frame being painted.
 */
public final class Renderer {

	/** Graphics of the frame being painted */
	public static Graphics graphics;

	public static void draw(final Sprite sprite, final int x, final int y, final int anchor) {
		graphics.drawImage(sprite.image, x, y, anchor);
	}

	public static void drawRegion(final Image image, final int sx, final int sy, final int width,
			final int height, final int transform, final int x, final int y, final int anchor) {
		graphics.drawRegion(image, sx, sy, width, height, transform, x, y, anchor);
	}

	/** Fills a rectangle; the alpha byte of argb is not drawn. */
	public static void fillRect(final int argb, final int x, final int y, final int width, final int height) {
		graphics.setColor(argb);
		graphics.fillRect(x, y, width, height);
	}

	public static void drawLine(final int rgb, final int x1, final int y1, final int x2, final int y2) {
		graphics.setColor(rgb);
		graphics.drawLine(x1, y1, x2, y2);
	}

	/** Returns a nearest-neighbour copy of image at width by height, alpha kept. */
	public static Image scale(final Image image, final int width, final int height) {
		final int sourceWidth = image.getWidth();
		final int sourceHeight = image.getHeight();
		final int[] source = new int[sourceWidth * sourceHeight];
		image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		final int[] scaled = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each target pixel takes the source pixel at the same fraction of width and
				// height. For example, doubling a 10-pixel-wide image maps x 7 to source x 3.
				scaled[y * width + x] = source[(y * sourceHeight / height) * sourceWidth + x * sourceWidth / width];
			}
		}
		// width and height must be above 0, because createRGBImage rejects an empty size with
		// IllegalArgumentException.
		return Image.createRGBImage(scaled, width, height, true);
	}
}
