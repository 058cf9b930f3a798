/*
 * A layout element that shows a string of text, using a font node from the document's library when
 * fontRef resolves to one, and otherwise a FontMetrics built from the element's font style
 * properties. With a library font, the text is rendered into an image by the node and drawn with
 * alignment and offsets; without one, it is drawn directly with the fallback font. The measured
 * size is cached against the outer box size and cleared when the text or font changes, and
 * mutations run under Document.lock. The element also listens to its font node and re-resolves the
 * font on state changes.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class TextElement extends UiElement implements StateListener {
    String fontRef;
    /**
     * Library node supplying the font; this element is registered as its listener while
     * referenced, and resolveFont or dispose unregisters it.
     */
    private LibraryFontNode fontData;
    String text;
    FontMetrics font;

    /**
     * Result of measureText for a box of cachedWidth by cachedHeight; null forces a fresh
     * measurement.
     */
    private Dimension cachedSize;
    private int cachedWidth;
    private int cachedHeight;

    private WeakReference textCache;
    private StyledSpan lastLayoutRequest;
    /**
     * Offsets added to the drawing position of the text, shifting it inside the outer box, which
     * then clips it.
     */
    int leftOffset;
    private int topOffset;
    /**
     * Integer.MIN_VALUE means unset; when set and the height is automatic, the measured height is
     * derived from this line count.
     */
    int maxLines;
    boolean allowWrap;

    public TextElement() {
        super();

        fontRef = null;
        leftOffset = 0;
        topOffset = 0;
        maxLines = Integer.MIN_VALUE;
        allowWrap = true;
    }

    /**
     * Runs under the document lock so getCachedSize and createLayout, which take the same lock,
     * never see the font half resolved.
     */
    void markAllDirty() {
        synchronized(Document.lock) {
            // resolveFont drops the old font listener and cached
            // size, then picks a library font or builds a fallback.
            resolveFont();
            super.markAllDirty();
        }
    }

    /**
     * Fills in an automatic width and/or height (Integer.MIN_VALUE)
     * with the measured size of the text.
     */
    protected Dimension computeSize(int width, int height) {
        Dimension dim = super.computeSize(width, height);

        if (dim.width == Integer.MIN_VALUE || dim.height == Integer.MIN_VALUE) {
            // Only the unknown side is taken from the measurement, with the known side as a
            // constraint: a fixed width of 100 and an automatic height gives the height the text
            // needs when measured within 100.
            Dimension d = measureTextLocked(dim.width, dim.height);

            if (dim.width == Integer.MIN_VALUE) {
                dim.width = d.width;
            }
            if (dim.height == Integer.MIN_VALUE) {
                dim.height = d.height;
            }
        }

        return dim;
    }

    void resolveFont() {
        // Unregisters from the previous node first, so a node that is no longer referenced stops
        // sending state changes here.
        if (fontData != null) {
            fontData.removeListener(this);
        }
        fontData = null;
        cachedSize = null;
        font = null;

        if (fontRef != null) {
            fontData = (LibraryFontNode) document.library.findEntry(fontRef, true);
        }

        if (fontData != null) {
            font = fontData.getFont();

            fontData.addListener(this);
        }

        if (font == null) {
            // Fallback font: size defaults to 12 and style combines whichever style and weight
            // bits are set; with none set and no family, the default font is derived at style 0,
            // size 12.
            int size = getFontSize();

            if (size == Integer.MIN_VALUE) {
                size = 12;
            }

            int style = 0;

            if (getFontStyle() != Integer.MIN_VALUE) style |= getFontStyle();
            if (getFontWeight() != Integer.MIN_VALUE) style |= getFontWeight();

            if (getFontFamily() != null && style != Integer.MIN_VALUE) {
                font = FontCache.getInstance().get(getFontFamily(), style, size);
            }

            if (font == null) {
                font = FontMetrics.getDefault();
                font = font.derive(style, size);
            }
        }
    }

    /** Create a graphical image for the current cached text size. */
    private ImageCodec createLayout() {
        // Only called when fontData is non-null; the image is sized to the cached measured size of
        // the text.
        ImageCodec image;

        synchronized (Document.lock) {
            Dimension size = getCachedSize();
            int width = size.width;
            int height = size.height;

            StyledSpan stylePair = new StyledSpan(fontRef, width, height, getAlpha(), text, this);
            image = fontData.render(this, stylePair);

            lastLayoutRequest = stylePair;
        }

        return image;
    }

    public void paintContent(TranslatedGraphics g) {
        if (text == null || text.length() == 0) {
            return;
        }

        // An image exists only with a library font; otherwise the text is drawn with font below.
        ImageCodec image = fontData == null ? null : createLayout();

        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        // The clip is narrowed to the outer box when drawing directly, or when offsets could push
        // the image outside the box; it is saved first and restored at the end under the same
        // condition.
        if (image == null || leftOffset != 0 || topOffset != 0) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.graphics.getClipWidth();
            clipHeight = g.graphics.getClipHeight();

            g.clipRect(outerBox.x, outerBox.y, outerBox.width, outerBox.height);
        }

        int textXOffset = 0;
        if (image != null) {
            // Alignment 2 centers the image and 0 right-aligns it; with a 100 wide box and a 60
            // wide image, the offsets are 20 and 40. Values 1 and 3, and any other value, leave it
            // at the left edge because the offset starts at 0.
            switch (getTextAlign()) {
                case 2: {
                    textXOffset = (outerBox.width - image.getWidth()) / 2;
                    break;
                }
                case 0: {
                    textXOffset = outerBox.width - image.getWidth();
                    break;
                }
                case 3: // ignore
                case 1:
                    textXOffset = 0;
            }
        }

        if (image != null) {
            image.draw(g, outerBox.x + textXOffset + leftOffset, outerBox.y + topOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            drawText(g);
        }

        if (image == null || leftOffset != 0 || topOffset != 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    protected void paintClippedContent(TranslatedGraphics g, Rect clip,
                                       UiElement rootElement) {
        // is there any text to render?
        if (text == null || text.length() == 0) {
            return;
        }

        ImageCodec image = fontData == null ? null : createLayout();

        if (image != null) {
            int textXOffset = 0;

            switch (getTextAlign()) {
                case 1:
                    textXOffset = 0;
                    break;
                case 0:
                    textXOffset = outerBox.width - image.getWidth();
                    break;

                case 2: {
                    textXOffset = (outerBox.width - image.getWidth()) / 2;
                    break;
                }
                case 3: // ignore
            }

            Dimension size = getCachedSize();
            // Works out the source rectangle inside the rendered image that falls within the clip,
            // measured from where paintContent draws the image, and clamps it at 0 on the left and
            // top; the region is drawn at that same place.
            int imageX = outerBox.x + textXOffset + leftOffset;
            int imageY = outerBox.y + topOffset;
            int x = Math.max(0, clip.x - imageX);
            int y = Math.max(0, clip.y - imageY);
            // Width and height are capped by the cached size, so nothing is read past the image,
            // and by the clip's far edge; an empty result skips drawing.
            int w = Math.min(clip.x + clip.width - (imageX + x), size.width - x);
            int h = Math.min(clip.y + clip.height - (imageY + y), size.height - y);

            // Example: image drawn at x 10, clip starting at 30 with width 50, cached width 100; x
            // is 20 and w is min(80 - 30, 100 - 20) = 50, so source columns 20 to 69 are drawn at
            // 30.
            if (w > 0 && h > 0) {
                image.drawRegion(g, x, y, w, h, Sprite.TRANS_NONE,
                        imageX + x,
                        imageY + y,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Without an image, the clip is narrowed to the damaged area, the whole text is drawn,
            // and the previous clip is restored.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.graphics.getClipWidth();
            int clipHeight = g.graphics.getClipHeight();

            g.clipRect(clip.x, clip.y, clip.width, clip.height);

            drawText(g);

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void drawText(TranslatedGraphics g) {
        g.setFont(font);

        Dimension size = getCachedSize();
        int width = size.width;
        int height = size.height;

        int lineSpacing = getLineHeight();
        // MIN_VALUE means unset: the line spacing becomes 0, the character spacing the font's own, and the
        // alignment 1.
        lineSpacing = lineSpacing == Integer.MIN_VALUE ? 0 : lineSpacing;
        int charSpacing = getLetterSpacing();
        charSpacing = charSpacing == Integer.MIN_VALUE ? font.getCharSpacing() : charSpacing;
        int alignment = getTextAlign();
        alignment = alignment == Integer.MIN_VALUE ? 1 : alignment;
        boolean wordWrap = isLineWrap();

        g.setColor(getColor() == Integer.MIN_VALUE ? 0 : getColor());
        getAlpha();
        // Origin offsets are added by hand because drawText takes the raw Graphics, not the
        // translated wrapper.
        g.font.drawText(g.graphics, text.toCharArray(), 0, g.originX + outerBox.x + leftOffset, g.originY + outerBox.y + topOffset, Graphics.TOP | Graphics.LEFT, width, height, lineSpacing, charSpacing, 0, alignment, wordWrap, true);
    }

    /**
     * Returns 0 by 0 when text or font is missing; Integer.MIN_VALUE for width or height means
     * unbounded and is passed to the font as -1, and with allowWrap false the width is unbounded
     * even if given.
     */
    final Dimension measureText(String text, int width, int height) {
        Dimension dimension = new Dimension();

        if (text != null && font != null) {
            int lineSpacing = getLineHeight();
            lineSpacing = lineSpacing == Integer.MIN_VALUE ? 0 : lineSpacing;
            int charSpacing = getLetterSpacing();
            charSpacing = charSpacing == Integer.MIN_VALUE ? font.getCharSpacing() : charSpacing;
            boolean wordWrap = isLineWrap();
            int maxWidth = width == Integer.MIN_VALUE || !allowWrap ? -1 : width;
            int maxHeight = height == Integer.MIN_VALUE ? -1 : height;

            dimension = font.measureText(text == null ? "" : text, maxWidth, maxHeight, lineSpacing, charSpacing, wordWrap);

            // With an automatic height and maxLines set, the height comes from the line count
            // instead: 3 lines of a 14 pixel font with spacing 2 and topOffset 0 give 3*14 + 2*2 =
            // 46.
            if (height == Integer.MIN_VALUE && maxLines != Integer.MIN_VALUE) {
                dimension.height = maxLines * font.getHeight() + lineSpacing * (maxLines - 1) + topOffset;
            }
        } else {
            dimension = new Dimension(0, 0);
        }

        return dimension;
    }

    /**
     * Takes the lock for callers such as computeSize that do not already hold it; Java monitors
     * are reentrant, so getCachedSize can call it while holding the lock.
     */
    private Dimension measureTextLocked(int width, int height) {
        synchronized  (Document.lock) {
            return measureText(text, width, height);
        }
    }

    /** returns the cached size and refreshes the cache if the
      * bounding box changed since the last call. */
    final Dimension getCachedSize() {
        synchronized (Document.lock) {
            if (cachedSize == null ||
                    cachedWidth != outerBox.width ||
                    cachedHeight != outerBox.height) {
                cachedSize = measureTextLocked(outerBox.width, outerBox.height);
            }

            cachedWidth = outerBox.width;
            cachedHeight = outerBox.height;

            return cachedSize;
        }
    }

    public void setText(String text) {
        synchronized(Document.lock) {
            if (text == null) {
                text = "";
            }

            // Unchanged text skips invalidation; a change drops both caches and marks the element
            // through addDirtyFlags.
            if (this.text == null || !text.equals(this.text)) {
                this.text = text;

                textCache = null;
                cachedSize = null;

                addDirtyFlags(6);
            }
        }
    }

    private String getText2() {
        synchronized(Document.lock) {
            return text == null ? "" : text;
        }
    }

    /**
     * Pending dirty flags are settled with refreshLayout first, so scripts read the offset after
     * layout.
     */
    private int getX() {
        synchronized (Document.lock) {
            if (dirtyFlags != 0) {
                refreshLayout();
            }
            return leftOffset;
        }
    }

    private int getY() {
        synchronized (Document.lock) {
            if (dirtyFlags != 0) {
                refreshLayout();
            }
            return topOffset;
        }
    }

    /**
     * Removes what the library holds for this element and stops listening, before clearing the
     * fields and handing on to the superclass.
     */
    public void dispose() {
        if (fontData != null) {
            fontData.library.removeValues(this);
            fontData.removeListener(this);
            fontData = null;
        }
        fontRef = null;
        text = null;
        font = null;

        cachedSize = null;

        super.dispose();
    }

    public final void onStateChanged(short state) {
        // States 1 and 2 make the element re-resolve its font, which also re-registers this
        // listener, and then flag itself dirty; other states are ignored.
        if (state == 1 || state == 2) {
            resolveFont();
            addDirtyFlags(7);
        }
    }

    /**
     * Only text and fontRef are listed; leftOffset and topOffset can be read and written through
     * get and put but are not enumerated.
     */
    private static final String[] propertyNames = new String[]{"text", "fontRef"};

    public ScriptValue get(final String name) {
        if (name.equals("text")) {
            return new StringValue(getText2());
        } else if (name.equals("fontRef")) {
            return new StringValue(fontRef);
        } else if (name.equals("leftOffset")) {
            return new NumberValue(getX());
        } else if (name.equals("topOffset")) {
            return new NumberValue(getY());
        } else {
            return super.get(name);
        }
    }

    public void put(final String key, final ScriptValue value) throws ScriptException {
        if (key.equals("text")) {
            setText(value.toStringValue());
        } else if (key.equals("fontRef")) {
            String newFontRef = value.toStringValue();
            synchronized (Document.lock) {
                // A new reference re-resolves the font right away; the same string again does
                // nothing.
                if (fontRef == null || !newFontRef.equals(fontRef)) {
                    fontRef = newFontRef;

                    resolveFont();
                    addDirtyFlags(6);
                }
            }
        } else if (key.equals("leftOffset")) {
            int newLeftOffset = value.toInt();
            synchronized (Document.lock) {
                // Offset writes are dropped while no font is resolved.
                if (font != null) {
                    leftOffset = newLeftOffset;

                    addDirtyFlags(1);
                }
            }
        } else if (key.equals("topOffset")) {
            int newTopOffset = value.toInt();
            synchronized (Document.lock) {
                if (font != null) {
                    topOffset = newTopOffset;

                    addDirtyFlags(1);
                }
            }
        } else {
            super.put(key, value);
        }
    }

    public Enumeration propertyNames() {
        return new PropertyEnumeration(propertyNames, super.propertyNames());
    }

    public String toStringValue() {
        return "[TextElement {id: " + super.id + ", text: " + text + ", fontRef: " + fontRef + "}]";
    }
}
