/*
 * Wraps one MIDP Image, built from encoded data, from ARGB pixels or from a transformed region of
 * another image. It draws that image and reads its pixels. super(1) records the midp encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image codec for encoding 1 (midp): keeps the decoded MIDP Image.
 */
public final class ImageSprite extends ImageCodec {
	private Image image;

	public ImageSprite(InputStream in) throws IOException {
		super(1);
		image = Image.createImage(in);
	}

	public ImageSprite(int[] pixels, int width, int height) {
		super(1);
		// Passing true keeps each pixel's alpha byte, so translucent pixels stay translucent.
		image = Image.createRGBImage(pixels, width, height, true);
	}

	public ImageSprite(Image source, int x, int y, int width, int height, int transform) {
		super(1);
		// Copies the source area into a new image with the given transform applied.
		image = Image.createImage(source, x, y, width, height, transform);
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final int[] getPixels() {
		return ImageUtils.getPixels(image);
	}

	public final void draw(TranslatedGraphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	public final void drawRegion(TranslatedGraphics g, int srcX, int srcY, int width, int height,
			int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
