package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image stored in a compact raster format.
 * <p/>
 * Code type 2 keeps 2 bits per ARGB channel (one byte per pixel), code type 3
 * keeps 4 bits per ARGB channel (two bytes per pixel).
 */
public final class RasterImage extends ImageCodec {
	/**
	 * Packed pixels in row-major order, one byte each for code type 2 and two bytes each
	 * (alpha/red, then green/blue) for code type 3.
	 */
	private byte[] pixels;
	private int width;
	private int height;

	/**
	 * Creates a new RasterImage from existing image data.
	 * @param in the InputStream
	 * @param codeType 2 or 3 (lossy conversions occur)
	 */
	public RasterImage(InputStream in, int codeType) throws IOException {
		this(Image.createImage(in), 0, 0, -1, -1, codeType);
	}

	/**
	 * Creates a new RasterImage from existing ARGB data.
	 *
	 * @param raw image data in 32 bit unpacked ARGB format (alpha=bits 31-24)
	 *
	 * @param width image width
	 *
	 * @param height image height
	 *
	 * @param codeType 2 or 3 (lossy conversions occur)
	 */
	public RasterImage(int[] raw, int width, int height, int codeType) {
		super(codeType);
		if ((codeType != 2) && (codeType != 3)) {
			throw new IllegalArgumentException("codeType must be a raster type");
		}
		this.width = width;
		this.height = height;
		this.codeType = codeType;
		// The width times height product must fit in an int, or the allocation size is wrong.
		this.pixels = new byte[(codeType == 2) ? (width * height)
				: (((width * height) << 1))];
		encodePixels(raw, 0, height);
	}

	/**
	 * Creates a new RasterImage from an existing image.
	 *
	 * @param source the existing image containing image data
	 *
	 * @param srcx the x-coordinate of the region of source that is to be used
	 *
	 * @param srcy the y-coordinate of the region of source that is to be used
	 *
	 * @param width the width of the region of source that is to be used, or -1 to use to end
	 * of source
	 *
	 * @param height the height of the region of source that is to be used, or -1 to use to end
	 * of source
	 *
	 * @param codeType 2 or 3 (lossy conversions occur)
	 */
	public RasterImage(Image source, int srcx, int srcy, int width, int height,
			int codeType) {
		super(codeType);
		if ((codeType != 2) && (codeType != 3)) {
			throw new IllegalArgumentException("codeType must be a raster type");
		}
		// A negative width or height means up to the right or bottom edge of the source.
		if (width < 0) width = source.getWidth() - srcx;
		if (height < 0) height = source.getHeight() - srcy;
		this.width = width;
		this.height = height;
		this.pixels = new byte[(codeType == 2)
				? (width * height)
				: (((width * height) << 1))];
		// Reads the source in strips of at most ten rows so only a small ARGB buffer is held at
		// once.
		int stripHeight = Math.min(10, height);
		int[] buf = new int[stripHeight * width];
		for (int y = 0; y < height; y += stripHeight) {
			// The last strip may be shorter than the others, e.g. height 25 gives strips of 10, 10
			// and 5 rows.
			int tmpHeight = Math.min(stripHeight, height-y);
			source.getRGB(buf, 0, width, srcx, srcy + y, width, tmpHeight);
			encodePixels(buf, y, tmpHeight);
		}
	}

	/**
	 * Gets the raster image's width.
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Gets the raster image's height.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Gets the image data as an array of pixels.
	 *
	 * @return 32 bit unpacked ARGB data
	 */
	public final int[] getPixels() {
		return decodePixels(0, 0, width, height);
	}

	/**
	 * Draws the image at the given coordinates.
	 */
	public final void draw(TranslatedGraphics g, int x, int y, int anchor) {
		// Decodes the whole image on every call; the anchor is not applied.
		g.drawRgb(decodePixels(0, 0, width, height), 0, width, x, y,
				width, height, true);
	}

	/**
	 * Draws a region of the image at the given coordinates.
	 */
	public final void drawRegion(TranslatedGraphics g, int srcx, int srcy, int width,
			int height, int transform, int dstx, int dsty, int anchor) {
		// The transform and anchor are not applied; the region is clipped by decodePixels.
		g.drawRgb(decodePixels(srcx, srcy, width, height), 0, width, dstx, dsty,
				width, height, true);
	}

	/**
	 * Encodes the given pixel data.
	 */
	private void encodePixels(int[] pixels, int y, int height) {
		// Strip start in pixels, doubled for code type 3 because each pixel there takes two bytes.
		int bIndex = y*(this.width);
		if (codeType == 3) {
			bIndex <<= 1;
		}
		// Reads width*height pixels from the start of the given array, so it must hold at least
		// that many.
		for (int i = 0; i < (this.width)*height; i++) {
			long pixel = pixels[i];
			if (codeType == 2) {
				int a = (int)(pixel & 0xFF000000L) >>> 24;
				// Rounds 0..255 to the nearest of four levels: 85 is one 2-bit step, so 42 rounds
				// down to 0 and 43 rounds up to 1.
				a = (a%85 <= 42) ? (a/85) : (a/85 + 1);

				int r = (int)(pixel & 0xFF0000L) >>> 16;
				r = (r%85 <= 42) ? (r/85) : (r/85 + 1);

				int g = (int)(pixel & 0xFF00L) >>> 8;
				g = (g%85 <= 42) ? (g/85) : (g/85 + 1);

				int b = (int)(pixel & 0xFFL) >>> 0;
				b = (b%85 <= 42) ? (b/85) : (b/85 + 1);

				this.pixels[bIndex++] = (byte)((a << 6) | (r << 4) | (g << 2) | b);
			} else { // codeType == 3
				int a = (int)(pixel & 0xFF000000L) >>> 24;
				// Rounds to the nearest of sixteen levels: 17 is one 4-bit step, so 8 rounds down
				// and 9 rounds up; 255 gives 15.
				a = (a%17 <= 8) ? (a/17) : (a/17 + 1);

				int r = (int)(pixel & 0xFF0000L) >>> 16;
				r = (r%17 <= 8) ? (r/17) : (r/17 + 1);

				int g = (int)(pixel & 0xFF00L) >>> 8;
				g = (g%17 <= 8) ? (g/17) : (g/17 + 1);

				int b = (int)(pixel & 0xFFL) >>> 0;
				b = (b%17 <= 8) ? (b/17) : (b/17 + 1);

				this.pixels[bIndex++] = (byte)((a << 4) | r);
				this.pixels[bIndex++] = (byte)((g << 4) | b);
			}
		}
	}

	/**
	 * Decodes the given pixel data.
	 */
	private int[] decodePixels(int srcx, int srcy, int width, int height) {
		// Clips the region to the image so reads stay inside the pixel array; an empty result
		// gives a zero-length pixel array.
		if (srcx + width > this.width) {
			width = this.width - srcx;
		}
		if (width < 0) {
			width = 0;
		}
		if (srcy + height > this.height) {
			height = this.height - srcy;
		}
		if (height < 0) {
			height = 0;
		}
		int[] arr = ImageUtils.newPixelBuffer(width, height);
		// Skips the packed units outside the region at the end of each row, doubled below for the
		// two-byte format.
		int inc = (this.width) - width;
		int bIndex = srcy*(this.width) + srcx;
		if (codeType == 3) {
			inc <<= 1;
			bIndex <<= 1;
		}
		int dstIndex = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				if (codeType == 2) {
					int a = ((this.pixels[bIndex] & 0xC0) >>> 6);
					int r = ((this.pixels[bIndex] & 0x30) >>> 4);
					int g = ((this.pixels[bIndex] & 0x0C) >>> 2);
					int b = ( this.pixels[bIndex] & 0x03)       ;
					bIndex++;
					// Repeating each 2-bit value four times widens it back to 8 bits, so level 3
					// becomes 0xFF and level 1 becomes 0x55.
					arr[dstIndex++] = (a << 30) | (a << 28) | (a << 26) | (a << 24)
							| (r << 22) | (r << 20) | (r << 18) | (r << 16)
							| (g << 14) | (g << 12) | (g << 10) | (g << 8)
							| (b << 6)  | (b << 4)  | (b << 2)  | (b << 0);
				} else {
					int a = ((this.pixels[bIndex] & 0xF0) >>> 4);
					int r = ( this.pixels[bIndex] & 0x0F)       ;
					int g = ((this.pixels[bIndex+1] & 0xF0) >>> 4);
					int b = ( this.pixels[bIndex+1] & 0x0F)       ;
					bIndex += 2;
					// Repeating each nibble twice widens it to 8 bits, so 0xF becomes 0xFF and 0x8
					// becomes 0x88.
					arr[dstIndex++] = (a << 28) | (a << 24)
							| (r << 20) | (r << 16)
							| (g << 12) | (g << 8)
							| (b << 4)  | (b << 0);
				}
			}
			bIndex += inc;
		}
		return arr;
	}
}
