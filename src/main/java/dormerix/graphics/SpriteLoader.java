/*
 * Creates sprites from PNG resources for Rider and PhysicsWorld, making a series of pre-scaled
 * frames with Renderer.scale.
 */
package dormerix.graphics;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * @brief Class <CODE>SpriteLoader</CODE> loads sprites from PNG resources.
 */
public final class SpriteLoader {

	/**
	 * Loads the PNG at path into a new sprite.
	 * 
	 * @param frameCount
	 *            frames to make, frame k scaled to (k + 1) / frameCount of
	 *            the image; none when 0
	 * @param image
	 *            not used
	 * @param sprite
	 *            not used
	 * @return the sprite, or null when the image can't be read
	 */
	public static Sprite load(final String path, final int frameCount, final int anchor,
			final Image image, final Sprite sprite) {
		final Sprite loaded = new Sprite();
		try {
			// An unreadable image makes this method return null instead of throwing, so callers
			// must check the result.
			loaded.image = Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
		loaded.width = loaded.image.getWidth();
		loaded.height = loaded.image.getHeight();
		loaded.anchor = anchor;
		if (frameCount > 0) {
			loaded.frames = new Image[frameCount];
			for (int k = 0; k < frameCount; k++) {
				// Frame k is (k + 1)/frameCount of the full size. For example, 8 frames of a
				// 64-pixel image run 8, 16, up to 64, and the last one is a full-size copy. An
				// image under frameCount pixels gives frame 0 a size of 0.
				loaded.frames[k] = Renderer.scale(loaded.image, loaded.width * (k + 1) / frameCount,
						loaded.height * (k + 1) / frameCount);
			}
		}
		return loaded;
	}
}
