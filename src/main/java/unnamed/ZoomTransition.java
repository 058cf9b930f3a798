package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Two-phase zoom transition: the new image shrinks around the center, then the old one grows back.
 */
public final class ZoomTransition
  extends Transition
{
  private int scale;

  private int[] blankPixels;

  private int[] startPixels;
  private int[] endPixels;

  private int width;
  private int height;

  private int centerX;
  private int centerY;

  private int scaledHeight;
  private int scaledWidth;
  private int[] scaledPixels;

  private boolean shrinking;

  private int step;

  public ZoomTransition()
  {
    // reset restores step and shrinking but not scale; scale is recomputed by each start.
    scale = 100;
    shrinking = true;
    step = 0;
  }


  /**
   * Resets this transition defaults, initializing the image buffers.
   */
  public final void reset()
  {
    super.reset();

    // create new transition buffers for the current transition
    height = nextImage.getHeight();
    width = nextImage.getWidth();

    // allocate start pixels buffer and copy the next image pixels
    startPixels = new int[width * height];
    nextImage.getRGB(startPixels, 0, width, 0, 0, width, height);

    // allocate end pixels buffer and copy the current image pixels
    endPixels = new int[width * height];
    currentImage.getRGB(endPixels, 0, width, 0, 0, width, height);

    blankPixels = new int[height * width];
    for (int i = 0; i < blankPixels.length; i++) {
      blankPixels[i] = 0;
    }

    // get the screen center location
    centerX = width / 2;
    centerY = height / 2;

    step = 0;
    shrinking = true;
  }


  public final void start()
  {
    // scale new content image...
    if (shrinking) {
      // scale falls as 100 - step², giving 100, 99, 96 … 19 over ten frames; for example, step 3
      // gives 91%.
      scale = 100 - step * step;
      scaledHeight = scale * height / 100;
      scaledWidth = scale * width / 100;
      // Each frame is resampled from the full-size snapshot, so rounding does not accumulate
      // across frames.
      scaledPixels = ImageUtils.resampleToNew(startPixels, width, height, scaledWidth, scaledHeight);
      step++;
      if (step >= 10) {
        shrinking = false;
        // Phase two starts with step 0 on the eleventh call.
        step = 0;
      }
    } else {
      // The second phase grows scale as step², giving 0, 1, 4 … 81, so the first frame has a zero
      // size.
      scale = step * step;
      scaledHeight = scale * height / 100;
      // At step 9 the scale is 81, so width 240 gives 194 pixels.
      scaledWidth = scale * width / 100;
      scaledPixels = ImageUtils.resampleToNew(endPixels, width, height, scaledWidth, scaledHeight);
      step++;
      // finished is set after ten frames of the second phase; later calls keep increasing step.
      if (step >= 10) {
        finished = true;
      }
    }
  }


  public final void paint(Graphics g)
  {
    // Before the first start, or after end, nothing is painted.
    if (blankPixels == null || scaledPixels == null) {
      // no image to draw
    } else {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      // The scaled image is centered on the buffer center over a black background.
      g.drawRGB(scaledPixels, 0, scaledWidth, centerX - scaledWidth / 2, centerY - scaledHeight / 2,
              scaledWidth, scaledHeight, true);
    }
  }


  public final void end()
  {
    // After end, reset must run again before start, which reads startPixels and endPixels.
    blankPixels = null;
    startPixels = null;
    endPixels = null;
    scaledPixels = null;
  }

  /**
   * Configures the specified transition.
   */
  public final void configure(String type)
  {
    super.configure(type);
  }

  public final void stop()
  {
    // There is no reverse mode here: stop only calls the base method.
    super.stop();
  }

}
