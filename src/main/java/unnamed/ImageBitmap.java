/*
 * Keeps an image in its encoded byte form and decodes it with Image.createImage each time it is
 * drawn or its pixels are read. Width and height start at -1 as "not yet known" and are filled in
 * by each decode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageBitmap extends ImageCodec {
	private byte[] data;

	private int width = -1;

	private int height = -1;

	public ImageBitmap(final InputStream inputStream) throws IOException {
		super(4);

		// Reads the whole stream into memory once; every later decode works on these bytes.
		this.data = UrlResolver.readAll(inputStream);
	}

	public final void draw(TranslatedGraphics g, int x, int y, int anchor) {
		Image image = Image.createImage(this.data, 0, this.data.length);
		this.width = image.getWidth();
		this.height = image.getHeight();

		g.drawImage(image, x, y, anchor);
	}

	public final void drawRegion(TranslatedGraphics g, int srcX, int srcY, int srcWidth, int srcHeight, int sprTransform, int destX,
	    int destY, int anchor) {
		Image image = Image.createImage(this.data, 0, this.data.length);
		this.width = image.getWidth();
		this.height = image.getHeight();

		g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, sprTransform, destX, destY, anchor);
	}

	public final int getHeight() {
		// A negative height means no decode has happened yet, so one is done only on this first
		// query.
		if (this.height < 0) {
			Image image = Image.createImage(this.data, 0, this.data.length);
			this.width = image.getWidth();
			this.height = image.getHeight();
		}

		return this.height;
	}

	public final int[] getPixels() {
		Image image = Image.createImage(this.data, 0, this.data.length);
		this.width = image.getWidth();
		this.height = image.getHeight();

		return ImageUtils.getPixels(image);
	}

	public final int getWidth() {
		// Same lazy decode as getHeight; one decode fills in both sizes.
		if (this.width < 0) {
			Image image = Image.createImage(this.data, 0, this.data.length);
			this.width = image.getWidth();
			this.height = image.getHeight();
		}

		return this.width;
	}
}
