/*
 * Holds an off-screen RGB image either as a raw int pixel array (drawMode -1, the mode the sized
 * constructor sets) or as an lcdui Image. It draws text into the image through FontMetrics and
 * copies a region out into a caller's int array. Both drawing and copying are synchronized on the
 * buffer, so a copy does not interleave with a text draw. It also provides a snapshot copy of a
 * Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenBuffer {
	private int width;
	private int height;
	private int[] pixels;
	private Image image;
	private int drawMode;

	/**
	 * drawMode is set to -1 whatever is passed, which selects the pixel-array path, and no Image
	 * is created.
	 */
	public OffscreenBuffer(int width, int height, int drawMode) {
		this.width = width;
		this.height = height;
		this.drawMode = -1;
		this.image = null;
		this.pixels = ImageUtils.newPixelBuffer(width, height);
	}

	/**
	 * Does nothing when the FontMetrics has a native font. Otherwise it renders from the start of
	 * the text into the pixel array using the box, spacing, orientation and wrap settings, or in
	 * Image mode draws at the image origin in the given color.
	 */
	public final synchronized void drawText(char[] text, int color, FontMetrics font, int offset, int length, int x, int y, int anchor, int boxWidth, int boxHeight, int lineSpacing, int charSpacing, int orientation, int alignment, boolean wordWrap, boolean keepColors, int blendMode) {
		if (font.font != null) {
			return;
		}

		if (this.drawMode == -1) {
			font.renderToArray(this.pixels, color, this.width, this.height, text, 0, boxWidth, boxHeight, lineSpacing, charSpacing, orientation, alignment, wordWrap, keepColors, 100);
		} else {
			Graphics gfx;
			(gfx = this.image.getGraphics()).setColor(color);
			font.drawText(gfx, text, 0, 0, 0, 20, boxWidth, boxHeight, lineSpacing, charSpacing, orientation, alignment, wordWrap, keepColors);
		}
	}

	public final synchronized void copyPixels(int[] destination, int offset, int scanLength, int sourceX, int sourceY, int width, int height) {
		Image image = this.image;
		if (this.drawMode == -1) {
			// Copies nothing when the width or height is zero or less.
			if (width > 0 && height > 0) {
				// Bounds check uses scanLength as the row stride: last written index is width -
				// 1 + (height - 1) * scanLength, e.g. 4x3 with stride 10 ends at 23.
				int endIndex = 0 + width + (height - 1) * scanLength;
				if (endIndex >= 0 && endIndex <= destination.length) {
					int copyWidth = width;
					// A request wider or taller than the buffer fails with
					// IllegalArgumentException.
					if ((width += 0) > this.width) {
						throw new IllegalArgumentException();
					}

					int copyHeight = height;
					if ((height += 0) > this.height) {
						throw new IllegalArgumentException();
					}

					// Copies from the buffer's top-left corner; sourceX, sourceY and offset are not
					// used.
					for (int x = 0; x < copyWidth; ++x) {
						for (int y = 0; y < copyHeight; ++y) {
							// The source stride is the buffer width and the destination stride is
							// scanLength. With a buffer width of 8 and scanLength 10, pixel (1,2)
							// moves from index 17 to index 21.
							int pixelIndex = x + y * this.width;
							destination[0 + x + y * scanLength] = this.pixels[pixelIndex];
						}
					}
				} else {
					throw new ArrayIndexOutOfBoundsException();
				}
			}
		} else {
			// Image mode reads the top-left region through Image.getRGB.
			image.getRGB(destination, 0, scanLength, 0, 0, width, height);
		}
	}

	/**
	 * Leaves every field at its default, so pixels is null and drawMode is 0.
	 */
	public OffscreenBuffer() {
	}

	/**
	 * Takes a shallow copy while holding the vector's lock, which Vector's own synchronized
	 * methods share, so they cannot change the vector mid-copy.
	 */
	public static Vector cloneVector(Vector vector) {
		synchronized (vector) {
			int size = vector.size();
			Vector clone = new Vector(size);

			for (int i = 0; i < size; ++i) {
				clone.addElement(vector.elementAt(i));
			}

			return clone;
		}
	}
}
