/*
 * Displays an image from the document library under the ref string, staying registered as a
 * listener on the bound cache entry. rebindEntry swaps that entry and falls back to the library's
 * emergency entry when ref is null or not found. Painting builds a FlaggedKey from ref, box size,
 * alpha, smooth and zOrder, and asks the entry to render it. The result is drawn once when the box
 * fits inside the rendered image and tiled otherwise. Scripts read and write ref, and a write
 * rebinds under Document.lock.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Widget that shows the image named by its
 * <code>ref</code> property.
 */
public final class ImageElement extends UiElement implements StateListener
{
    String ref = null;
    private ImageElement2 cacheEntry;
    short zOrder;
    boolean smooth = true;
    private FlaggedKey lastKey;

    private static final String[] REF_NAMES = {"ref"};


    /**
     * Rebinds the image entry and marks the whole
     * element dirty.
     */
    final void markAllDirty()
    {
        synchronized(Document.lock) {
            rebindEntry();
            super.markAllDirty();
        }
    }


    protected final Dimension computeSize(int availWidth, int availHeight)
    {
        // Integer.MIN_VALUE in either dimension marks it as unspecified, and it is then filled
        // from the bound image's own width or height.
        Dimension dim = super.computeSize(availWidth, availHeight);

        if(dim.width == Integer.MIN_VALUE ||
           dim.height == Integer.MIN_VALUE) {
            ImageCodec image = cacheEntry.getImage();

            if(dim.width == Integer.MIN_VALUE) {
                dim.width = image.getWidth();
            }
            if(dim.height == Integer.MIN_VALUE) {
                dim.height = image.getHeight();
            }
        }
        return dim;
    }


    private void rebindEntry()
    {
        // The element deregisters from the old entry first so that entry stops notifying it.
        if(cacheEntry != null) {
            cacheEntry.removeListener(this);
        }

        cacheEntry = null;

        if(ref != null) {
            cacheEntry =
                    (ImageElement2) document.library.findEntry(ref, true);
        }
        if(cacheEntry == null) {
            cacheEntry = document.library.getEmergencyEntry();
        }
        if(cacheEntry != null) {
            cacheEntry.addListener(this);
        }
    }


    private ImageCodec createRenderer()
    {
        int imageWidth = outerBox.width;
        int imageHeight = outerBox.height;
        int alpha = getAlpha();
        FlaggedKey key = new FlaggedKey(ref, imageWidth, imageHeight,
                alpha, smooth, zOrder);
        // lastKey keeps the key of the most recent render request.
        ImageCodec r = cacheEntry.render(this, key);

        lastKey = key;
        return r;
    }


    public final void paintContent(TranslatedGraphics g)
    {
        ImageCodec r = createRenderer();

        // A 40x30 box over a 64x64 render is drawn once, while a 100x30 box exceeds the width and
        // is tiled.
        if((outerBox.width <= r.getWidth()) && (outerBox.height <= r.getHeight())) {
            int x = outerBox.x;
            int y = outerBox.y;
            int anchor = 20;

            createRenderer().draw(g, x, y, anchor);
        } else {
            // The bounds exceed the limits of the source image and hence
            // the image must be tiled.
            r.drawTiled(g, outerBox, 0, 0);
        }
    }


    public final void paintClippedContent(TranslatedGraphics g, Rect r, UiElement el)
    {
        ImageCodec rend = createRenderer();
        int imgWidth = rend.getWidth();
        int imgHeight = rend.getHeight();
        int regX = r.x;
        int regY = r.y;
        int regWidth = r.width;
        int regHeight = r.height;

        // This uses the same fit test as paintContent, but it draws only the clip region, offset
        // from the box origin.
        if((outerBox.width <= imgWidth) && (outerBox.height <= imgHeight)) {
            rend.drawRegion(g, regX - outerBox.x, regY - outerBox.y,
                    regWidth, regHeight, 0, regX, regY, 20);
        } else {
            // The bounds exceed the limits of the source image and hence
            // the image must be tiled.
            int x = (regX - outerBox.x) % imgWidth;
            // The tile offset is the clip origin's distance from the box origin modulo the image
            // size. For example, region x 150, box x 10 and image width 64 give 140 % 64 = 12.
            int y = (regY - outerBox.y) % imgHeight;

            rend.drawTiled(g, r, x, y);
        }
    }


    public final void dispose()
    {
        if(cacheEntry != null) {
            // The element releases the library values held for it and its listener registration
            // before ref is cleared.
            cacheEntry.library.removeValues(this);
            cacheEntry.removeListener(this);
            cacheEntry = null;
        }
        ref = null;
        super.dispose();
    }


    public final void onStateChanged(short state)
    {
        switch(state) {
        case 1:
        case 2:
            // States 1 and 2 both rebind and add dirty flags 7, and every other state is ignored.
            rebindEntry();
            addDirtyFlags(7);
            // falls through
        default:
        }
    }


    /* ------------------------- Script ------------------------- */


    public final ScriptValue get(String name)
    {
        if(name.equals("ref")) {
            return new StringValue(ref);
        }
        return super.get(name);
    }


    public final void put(String name, ScriptValue value)
            throws ScriptException
    {
        if(name.equals("ref")) {
            // The value is converted outside the lock, and the assignment, rebind and dirty flags
            // then happen together under Document.lock.
            String ref2 = value.toStringValue();

            synchronized(Document.lock) {
                ref = ref2;
                rebindEntry();
                addDirtyFlags(6);
            }
        } else {
            super.put(name, value);
        }
    }


    public final Enumeration propertyNames()
    {
        // This adds ref to the inherited property names.
        return new PropertyEnumeration(REF_NAMES, super.propertyNames());
    }


    public final String toStringValue()
    {
        return (new StringBuffer())
                .append("[ImageElement {id: ").append(id)
                .append(", ref: ").append(ref).append("}]")
                .toString();
    }
}
