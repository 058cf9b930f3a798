package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the page transitions. nextImage holds the outgoing page and currentImage the incoming
 * one. The player configures (through create), optionally reverses (stop), resets, then calls
 * start once per frame until finished, painting in between, and ends it.
 */
public abstract class Transition {
    protected Image nextImage;
    protected Image currentImage;
    protected boolean finished;

    /**
     * Maps a document's transition attribute, a name with optional ":options" (for example
     * "slide:left", "tiles:big", "crossfade:5", "open-vertical"), to a configured transition.
     */
    public static Transition create(String name) {
        // name must not be null.
        int colon = name.indexOf(':');
        // Only the first colon splits: "crossfade:5" gives kind "crossfade" and options "5".
        // "slide:" gives empty options.
        String kind = colon < 0 ? name : name.substring(0, colon);
        String options = colon < 0 ? null : name.substring(colon + 1);
        Transition t;
        if (kind.equals("slide")) t = new SlideTransition();
        else if (kind.equals("zoom")) t = new ZoomTransition();
        else if (kind.equals("shrink")) t = new ShrinkTransition();
        else if (kind.equals("fade") || kind.equals("crossfade")) t = new FilterTransition();
        else if (kind.equals("tiles")) t = new TileRevealEffect();
        else {
            // Any other name ("open-vertical", "close-horizontal", "left", "right", ...) is one
            // of the sprite transitions, which slide the whole images for unknown names.
            t = new SlideTransition2();
            // The sprite transitions get the whole name, not just the part after a colon.
            options = name;
        }
        // options is null when the name has no colon, so each configure must accept null.
        t.configure(options);
        return t;
    }

    public final void setNextImage(Image image) {
        nextImage = image;
    }

    public final void setCurrentImage(Image image) {
        currentImage = image;
    }

    public void reset() {
        // Subclasses call this from their own reset so that finished is cleared.
        finished = false;
    }

    public abstract void start();

    public abstract void paint(Graphics g);

    public void configure(String options) {
    }

    public void stop() {
    }

    public void end() {
    }
}
