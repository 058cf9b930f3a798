package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Crossfade transition between two images.
 *
 */
public final class FilterTransition extends Transition {
    private int defaultSteps = 3;
    private int steps = defaultSteps;
    /**
     * With the default 3 steps, each step adds 33 percent.
     */
    private int stepPercent = 100 / steps;
    private int step;
    private int lastLevel;
    private int width;
    private int height;
    private int[] pixels;

    public final void reset() {
        super.reset();
        step = 0;
        lastLevel = -1;
        width = currentImage.getWidth();
        height = currentImage.getHeight();
        pixels = new int[width * height];
    }

    public final void start() {
        if (!finished) {
            step++;
            // This ends at steps - 1, so with 3 steps, finished is set after the second call,
            // and with 1 step after the first.
            if (step >= (steps-1)) {
                finished = true;
            }
        }
    }

    public final void paint(Graphics g) {
        // With 3 steps, the level is 33, then 66, then 99 as step goes 0, 1, 2.
        int level = (step + 1) * stepPercent;
        if (level != lastLevel) {
            // lay down the next image
            g.drawImage(nextImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // overlay the current image, applying an alpha filter
            currentImage.getRGB(pixels, 0, width, 0, 0, width, height);
            // transform the array, setting a new alpha level on each pixel
            ImageUtils.setAlpha(pixels, level);
            // render the filtered image over the next screen, which is already
            // drawn.
            g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
            // mark this level as drawn
            lastLevel = level;
        } else {
            // At an unchanged level, the filtered pixels kept from the last pass are redrawn, and
            // the current image is not read again.
            g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
        }
    }

    public final void configure(String s) {
        steps = defaultSteps;
        if (s!=null && s.length() > 0) {
            // An empty or null string keeps the default; a non-numeric value throws
            // NumberFormatException.
            steps = Integer.parseInt(s);
        }
        stepPercent = 100 / steps;
    }

    public final void end() {
        // The buffer is released here, and reset allocates a new one.
        pixels = null;
    }
}
