/*
 * Holds a loaded image, its size and the scaled frames made by SpriteLoader. The static counts
 * choose how many frames the loader makes for riders and for track sprites.
 */
package dormerix.graphics;

import javax.microedition.lcdui.Image;

/**
 * @brief Class <CODE>Sprite</CODE> is an image with its frames, smallest first.
 */
public final class Sprite {

	/** Frames that SpriteLoader makes for riders */
	public static int riderFrameCount = 8;
	/** Frames that SpriteLoader makes for track sprites */
	public static int spriteFrameCount = 8;
	/** Frame count of the kind being drawn */
	public static int frameCount = riderFrameCount;

	public Image image;
	public int width;
	public int height;
	public int anchor;
	/** Frame k is scaled to (k + 1) / frame count of the image */
	public Image[] frames;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
