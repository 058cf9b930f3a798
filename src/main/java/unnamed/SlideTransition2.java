/*
 * Animates from currentImage to nextImage over ten frames by moving two Sprites. configure stores
 * the mode name, reset cuts the images into the sprites and computes step, each start call
 * advances frame and sets finished at ten, and paint places the sprites at step times frame. The
 * four open and close modes split an image into halves that part or meet; left and right move a
 * whole image. stop swaps the mode for its opposite, and end drops the sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SlideTransition2 extends Transition
{

    /**
     * Mode name as given to configure, matched ignoring case everywhere.
     */
    private String transition;
    /**
     * Frames advanced so far, counting from 0 up to 10; reset sets it back to 0.
     */
    private int frame = 0;
    private int width;
    private int height;
    private Sprite firstSprite;
    private Sprite secondSprite;
    /**
     * Pixels moved per frame, a tenth of the distance travelled. Width 240 gives 24, so frame 10
     * reaches 240; integer division means width 245 still gives 24, ending 5 pixels short.
     */
    private int step;

    public SlideTransition2()
    {
    }

    public final void reset()
    {
        super.reset();
        height = super.nextImage.getHeight();
        width = super.nextImage.getWidth();
        // reset() reads super.nextImage, so it must run after the images are set and after
        // configure(). Names match ignoring case, and null or unknown names get the whole-image
        // slide of "left".
        if(transition != null && transition.equalsIgnoreCase("open-vertical"))
        {
            Image topHalf = Image.createImage(super.nextImage, 0, 0, width, height / 2, 0);
            Image bottomHalf = Image.createImage(super.nextImage, 0, height / 2, width, height / 2, 0);
            firstSprite = new Sprite(topHalf);
            secondSprite = new Sprite(bottomHalf);
            // These are halves of the next image, which paint moves apart over currentImage, each
            // travelling height/2 in total.
            step = height / 2 / 10;
        } else
        if(transition != null && transition.equalsIgnoreCase("close-vertical"))
        {
            Image topHalf = Image.createImage(currentImage, 0, 0, width, height / 2, 0);
            Image bottomHalf = Image.createImage(currentImage, 0, height / 2, width, height / 2, 0);
            // In the closing modes firstSprite is the bottom (or right) half of the current image
            // and secondSprite the other half, matching how paint moves them.
            firstSprite = new Sprite(bottomHalf);
            secondSprite = new Sprite(topHalf);
            step = height / 2 / 10;
        } else
        if(transition != null && transition.equalsIgnoreCase("open-horizontal"))
        {
            Image leftHalf = Image.createImage(super.nextImage, 0, 0, width / 2, height, 0);
            Image rightHalf = Image.createImage(super.nextImage, width / 2, 0, width / 2, height, 0);
            firstSprite = new Sprite(leftHalf);
            secondSprite = new Sprite(rightHalf);
            step = width / 2 / 10;
        } else
        if(transition != null && transition.equalsIgnoreCase("close-horizontal"))
        {
            Image leftHalf = Image.createImage(currentImage, 0, 0, width / 2, height, 0);
            Image rightHalf = Image.createImage(currentImage, width / 2, 0, width / 2, height, 0);
            firstSprite = new Sprite(rightHalf);
            secondSprite = new Sprite(leftHalf);
            step = width / 2 / 10;
        } else
        if(transition == null || !transition.equalsIgnoreCase("right"))
        {
            // In the default mode firstSprite is the next image, which paint moves right from x 0
            // while the current image stays at 0.
            firstSprite = new Sprite(super.nextImage);
            secondSprite = new Sprite(currentImage);
            step = width / 10;
        } else
        {
            // For right, firstSprite is the current image, which paint moves left from x width
            // while the next image stays at 0.
            firstSprite = new Sprite(currentImage);
            secondSprite = new Sprite(super.nextImage);
            step = width / 10;
        }
        frame = 0;
    }

    public final void start()
    {
        // Each call advances one frame; at 10 the finished flag is set.
        frame++;
        if(frame >= 10)
            finished = true;
    }

    public final void paint(Graphics graphics)
    {
        if(transition != null && transition.equalsIgnoreCase("open-vertical"))
        {
            graphics.drawImage(currentImage, 0, 0, 0);
            // The top half rises from 0 while the bottom half falls from height/2. With height 320
            // the step is 16, so at frame 5 they sit at -80 and 240.
            firstSprite.setPosition(0, 0 - step * frame);
            secondSprite.setPosition(0, height / 2 + step * frame);
        } else
        if(transition != null && transition.equalsIgnoreCase("open-horizontal"))
        {
            graphics.drawImage(currentImage, 0, 0, 0);
            firstSprite.setPosition(0 - step * frame, 0);
            secondSprite.setPosition(width / 2 + step * frame, 0);
        } else
        if(transition != null && transition.equalsIgnoreCase("close-horizontal"))
        {
            graphics.drawImage(super.nextImage, 0, 0, 0);
            // Halves of the current image come in from off screen over the next image: the left
            // from -width/2 and the right from width. With width 240 (step 12) they meet at x 0
            // and 120 on frame 10.
            secondSprite.setPosition(-(width / 2) + step * frame, 0);
            firstSprite.setPosition(width - step * frame, 0);
        } else
        if(transition != null && transition.equalsIgnoreCase("close-vertical"))
        {
            graphics.drawImage(super.nextImage, 0, 0, 0);
            // As for close-horizontal, but along y: the top half falls from -height/2 and the
            // bottom half rises from height.
            secondSprite.setPosition(0, -(height / 2) + step * frame);
            firstSprite.setPosition(0, height - step * frame);
        } else
        if(transition != null && transition.equalsIgnoreCase("right"))
        {
            firstSprite.setPosition(width - step * frame, 0);
            secondSprite.setPosition(0, 0);
        } else
        {
            firstSprite.setPosition(0 + step * frame, 0);
            secondSprite.setPosition(0, 0);
        }
        // firstSprite is painted last, so the moving page lies on top wherever the two overlap.
        secondSprite.paint(graphics);
        firstSprite.paint(graphics);
    }

    /**
     * paint uses both sprites, so reset must run again before any paint after end.
     */
    public final void end()
    {
        firstSprite = null;
        secondSprite = null;
    }

    public final void configure(String s)
    {
        super.configure(s);
        transition = s;
    }

    // reverses the direction of the transition
    public final void stop()
    {
        super.stop();
        // Only the name changes here; the sprites from the last reset stay as built, so reset must
        // run again for them to match the new mode. Names outside these six are left unchanged.
        if(transition != null && transition.equalsIgnoreCase("open-vertical"))
            transition = "close-vertical";
        else
        if(transition != null && transition.equalsIgnoreCase("open-horizontal"))
            transition = "close-horizontal";
        else
        if(transition != null && transition.equalsIgnoreCase("close-horizontal"))
            transition = "open-horizontal";
        else
        if(transition != null && transition.equalsIgnoreCase("close-vertical"))
            transition = "open-vertical";
        else
        if(transition != null && transition.equalsIgnoreCase("right"))
            transition = "left";
        else
        if(transition != null && transition.equalsIgnoreCase("left"))
            transition = "right";
    }
}
