/*
 * Animates one screen shrinking away over the next, or growing from nothing when reversed: reset
 * captures the pixels and calls start once, each start computes the next scale and resamples, and
 * paint draws the background image, then the scaled pixels at the top-left. Calling stop switches
 * to reverse for the next reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shrinks one image over the other, or grows it when reversed.
 *
 */
public final class ShrinkTransition extends Transition {

    private int height;
    private int width;
    private int[] pixels;
    private int[] scaledPixels;

    private int scale = 100;
    private int scaledHeight;
    private int scaledWidth;
    private int step = 0;
    private String direction = "";

    public final void reset() {
        super.reset();
        height = nextImage.getHeight();
        width = nextImage.getWidth();
        pixels = new int[width * height];
        if (direction!=null && direction.equals("reverse")) {
            currentImage.getRGB(pixels, 0, width, 0, 0, width, height);
        } else {
            nextImage.getRGB(pixels, 0, width,0, 0, width, height);
        }
        step = 0;
        finished = false;
        scale = 100;
        start();
    }

    public final void start() {
        if (currentImage == null) return;
        if (direction!=null && direction.equals("reverse")) {
            // Over steps 0 to 9 the scale rises as the square of the step, 0, 1, 4 up to 81, or
            // falls in the forward case from 100 to 19; with a width of 240 and scale 19 the
            // scaled width is 4560/100 = 45.
            scale = step*step;
        } else {
            scale = 100-step*step;
        }
        scaledHeight = scale*height / 100;
        scaledWidth = scale*width / 100;
        scaledPixels = ImageUtils.resampleToNew(pixels, width, height, scaledWidth, scaledHeight);
        step++;
        // Ten calls, the first made by reset, set finished, after which paint draws nothing.
        if (step >= 10) {
            finished = true;
        }
    }

    public final void paint(Graphics g) {
        if (scaledPixels == null || pixels == null || finished || currentImage == null) return;

        if (direction!=null && direction.equals("reverse")) {
            g.drawImage(nextImage, 0, 0, 0);
        } else {
            g.drawImage(currentImage, 0, 0, 0);
        }
        g.drawRGB(scaledPixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight, true);
    }

    public final void end() {
    }

    public final void configure(String s) {
        super.configure(s);
        direction = s;
    }

    public final void stop() {
        super.stop();
        direction = "reverse";
    }
}
