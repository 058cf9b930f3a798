/*
 * Measures and draws text with either a platform MIDP Font or a bitmap font built from a PNG
 * atlas, and most methods branch on whether the font field is set. A bitmap font keeps metric
 * tables for each stored pixel size, read through currentIndex, a chained hash from character to
 * glyph index, and one atlas whose glyphs sit side by side starting at charOffsets. Instances come
 * from createFont, getDefault or load, and derive makes further sizes and styles; bitmap
 * derivations share every array of the instance they come from. Drawing calls first run
 * layoutLines to split text into lines inside a width and height box. They then hand the lines to
 * Graphics, draw recoloured atlas rows with drawRGB, or copy them into an int raster. Pixel
 * heights for the three MIDP size constants are read once from configuration in the static
 * initialiser.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontMetrics
{
    /**
     * Shared configuration instance; the constructor reads the two per-instance font switches
     * below from it.
     */
    private AppConfig2 settings = AppConfig2.getInstance();
    /**
     * When true, each width measured from a platform font is reduced by one pixel; bitmap widths
     * are left alone. Stays false when the key is absent.
     */
    private boolean decreasePixel = false;
    /**
     * When true, load reduces even coloured atlases to alpha only, so bitmap glyphs take the
     * drawing colour.
     */
    private boolean maskAllFonts = false;
    /**
     * Pixel heights for the MIDP small, medium and large size constants. The static initialiser
     * fixes them once and checks that they do not decrease.
     */
    private static final int smallSize;
    private static final int mediumSize;
    private static final int largeSize;
    /**
     * Configured leading. It is divided by FontScale.fontScale and taken off each platform height
     * to give the default pixel sizes.
     */
    private static final int averageLeading;
    /**
     * Pixel size. For bitmap fonts it is the stored size at currentIndex. hashCode, equals and
     * toString use it.
     */
    private int size;
    private byte glyphFlags;
    private int face;
    private String fullName;
    private String family;
    private String name;
    private int style;
    private boolean hasColorBitmap;
    private String platformName;
    /**
     * Non-null marks a platform-backed instance; bitmap fonts from load leave it null, and most
     * methods choose their path by testing it.
     */
    public Font font;
    /**
     * Pixel size of each stored glyph set, one entry per size index up to sizeCount; indexForSize
     * maps a request onto one of these.
     */
    private int[] glyphSizes;
    /**
     * Upper bound for each size index, used by indexForSize; the last entry is a 32767 sentinel
     * that ends the scan.
     */
    private int[] glyphMidpoints;
    /**
     * For each size: ascent plus descent plus leading, the value getHeight reports for a bitmap
     * font.
     */
    private int[] glyphHeights;
    /**
     * Line height reported by getHeight; platform fonts take it from Font.getHeight, bitmap fonts
     * from glyphHeights of the active size.
     */
    private int height;
    /**
     * For size i, glyphAscents[i] plus glyphDescents[i] gives the number of glyph rows drawn.
     */
    private int[] glyphAscents;
    /**
     * For each size: glyphAscents plus glyphDescents, without leading; the base vertical step
     * between bitmap lines.
     */
    private int[] lineAdvances;
    private int[] glyphSpacings;
    private int[] glyphDescents;
    private int[] glyphLeadings;
    /**
     * Spacing stored in the font for each size. stringWidth adds it after each character, and
     * getCharSpacing returns it.
     */
    private short[] charSpacings;
    private int sizeCount;
    /**
     * Index of the active size into every per-size table, set through indexForSize in load and
     * derive.
     */
    private int currentIndex;
    /**
     * Glyph widths, indexed first by size index and then by the character's position in chars.
     */
    private int[][] charWidths;
    /**
     * Column where each glyph starts in row 0 of the atlas pixels; row r of the same glyph begins
     * rowStride * r further on.
     */
    private int[] charOffsets;
    /**
     * load sets exactly one of alphaBytes and argbPixels: alphaBytes holds only the top byte of
     * each pixel, argbPixels the full coloured atlas; recolor builds drawable pixels from
     * whichever is set.
     */
    private byte[] alphaBytes;
    private int[] argbPixels;
    /**
     * Atlas width in pixels, which is also the distance in the pixel array from one glyph row to
     * the next.
     */
    private int rowStride;
    /**
     * Rows handed to drawRGB for each glyph: ascent plus descent of the active size.
     */
    private int bitmapHeight;
    private int charCount;
    /**
     * Bucket heads of the character hash. Entry b holds the most recently inserted glyph index in
     * bucket b, or -1 when the bucket is empty.
     */
    private int[] hashHeads;
    /**
     * For each glyph index, the next index in the same bucket, with -1 ending the chain.
     */
    private int[] hashNext;
    /**
     * Characters the atlas covers. A character's position here selects its width, atlas offset and
     * hash chain entry.
     */
    private char[] chars;
    
    /**
     * Reads the two optional boolean settings; when a key is missing, the field keeps its false
     * default.
     */
    private FontMetrics() {
        if(settings.containsKey("font.decreasePixel")) {
            decreasePixel = settings.getBoolean("font.decreasePixel");
        }
        if(settings.containsKey("font.maskAllFonts")) {
            maskAllFonts = settings.getBoolean("font.maskAllFonts");
        }
    }
    
    /**
     * Sets up a platform-backed instance from MIDP style and size constants. size goes through
     * pixelsForSize first, so any value other than 0, 8 or 16 throws IllegalArgumentException
     * before a Font is chosen.
     */
    private void applyFont(final Font font, final int style, final int size) {
        final int currentSize = font.getSize();
        final int currentStyle = font.getStyle();
        this.size = pixelsForSize(size);
        this.face = font.getFace();
        this.style = style;
        String faceName = null;
        // The given Font is reused when it already has the requested style and size; otherwise the
        // platform is asked for one with the same face.
        this.font = ((style == currentStyle && size == currentSize) ? font : Font.getFont(this.face, style, size));
        // Faces 0, 32 and 64 are the MIDP system, monospace and proportional faces; any other face
        // leaves name and family null.
        switch (this.face) {
            case 0: {
                faceName = "System";
                break;
            }
            case 32: {
                faceName = "Monospace";
                break;
            }
            case 64: {
                faceName = "Proportional";
                break;
            }
        }
        this.name = faceName;
        this.family = faceName;
        String styleName;
        if (this.isBold()) {
            styleName = (this.isItalic() ? "BoldItalic" : "Bold");
        }
        else {
            styleName = (this.isItalic() ? "Italic" : "");
        }
        // Built while size still holds the pixel height from pixelsForSize. Example: proportional,
        // bold, medium with a medium height of 14 gives "Proportional Bold 14"; a plain style
        // leaves two spaces in the middle.
        this.fullName = new StringBuffer().append(this.family).append(" ").append(styleName).append(" ").append(this.size).toString();
        this.platformName = "Java Microedition";
        this.size = (int)(this.height * FontScale.fontScale);
        this.height = this.font.getHeight();
        this.font.getBaselinePosition();
    }
    
    /**
     * True while a platform Font backs this instance; load never sets one and release clears it.
     */
    public final boolean isSystemFont() {
        if(this.font != null) return true;
        else return false;
    }
    
    /**
     * Returns the first size index whose midpoint is at or above pixelSize. With midpoints 12, 17
     * and 32767, a request of 12 gives 0, 16 gives 1, and 40 reaches the sentinel and gives 2. A
     * font with one size skips the scan.
     */
    private short indexForSize(final int pixelSize) {
        short index;
        if (this.sizeCount == 1) {
            index = 0;
        }
        else {
            for (index = 0; pixelSize > this.glyphMidpoints[index]; ++index) {}
        }
        return index;
    }
    
    /**
     * Creates a platform-backed instance from MIDP face, style and size constants; the size rules
     * of applyFont apply.
     */
    public static FontMetrics createFont(final int face, final int style, final int size) {
        final FontMetrics fontMetrics;
        (fontMetrics = new FontMetrics()).applyFont(Font.getFont(face, style, size), style, size);
        return fontMetrics;
    }
    
    /**
     * Wraps the platform default font, keeping its own style and size.
     */
    public static FontMetrics getDefault() {
        final FontMetrics fontMetrics = new FontMetrics();
        final Font defaultFont = Font.getDefaultFont();
        fontMetrics.applyFont(defaultFont, defaultFont.getStyle(), defaultFont.getSize());
        return fontMetrics;
    }
    
    /**
     * Builds a bitmap font from what PngFontReader reads at the given index, then selects the
     * stored size nearest a 12-pixel request. The reader's character list, size tables and atlas
     * image become this instance's tables, and the instance's derived tables are computed from
     * them here.
     */
    public static FontMetrics load(final InputStream inputStream, final int index) throws CacheIOException {
        final PngFontReader reader;
        (reader = new PngFontReader(inputStream)).load(index);
        final FontMetrics fontMetrics = new FontMetrics();
        final int defaultSize = 12;
        fontMetrics.charCount = reader.characters.length;
        fontMetrics.chars = reader.characters;
        fontMetrics.hashHeads = new int[fontMetrics.charCount * (1 - fontMetrics.charCount / 196608)];
        for (int i = 0; i < fontMetrics.charCount; ++i) {
            fontMetrics.hashHeads[i] = -1;
        }
        fontMetrics.hashNext = new int[fontMetrics.charCount];
        // Chained hash table from character to its index in chars
        for (int i = 0; i < fontMetrics.charCount; ++i) {
            // Each character is pushed onto the front of its bucket chain, so a bucket lists later
            // indices first, and for a repeated character indexOfChar finds the last copy. With 32
            // characters, 'A' (65) and 'a' (97) both land in bucket 1.
            final int bucket = fontMetrics.chars[i] % fontMetrics.hashHeads.length;
            fontMetrics.hashNext[i] = fontMetrics.hashHeads[bucket];
            fontMetrics.hashHeads[bucket] = i;
        }
        fontMetrics.sizeCount = reader.strokeCount;
        fontMetrics.glyphSizes = reader.strokeIds;
        fontMetrics.glyphSpacings = reader.strokeX;
        fontMetrics.glyphAscents = reader.strokeY;
        fontMetrics.glyphDescents = reader.strokeWidth;
        fontMetrics.glyphLeadings = reader.strokeLeading;
        fontMetrics.charSpacings = reader.strokeKerning;
        // For each size, lineAdvances drops the leading and glyphHeights keeps it: ascent 9,
        // descent 3 and leading 2 give a line advance of 12 and a height of 14.
        fontMetrics.glyphHeights = new int[fontMetrics.sizeCount];
        fontMetrics.lineAdvances = new int[fontMetrics.sizeCount];
        for (short s = 0; s < fontMetrics.sizeCount; ++s) {
            final int lineAdvance = fontMetrics.glyphAscents[s] + fontMetrics.glyphDescents[s];
            fontMetrics.lineAdvances[s] = lineAdvance;
            fontMetrics.glyphHeights[s] = lineAdvance + fontMetrics.glyphLeadings[s];
        }
        fontMetrics.charWidths = reader.charToStroke;
        fontMetrics.charOffsets = new int[fontMetrics.charCount];
        int offset = 0;
        // Running sum of widths: widths 5, 7 and 4 give offsets 0, 5 and 12. currentIndex is still
        // 0 here, so the offsets come from the widths of the first stored size, and derive shares
        // this one array among all sizes.
        for (int i = 0; i < fontMetrics.charCount; ++i) {
            fontMetrics.charOffsets[i] = offset;
            offset += fontMetrics.charWidths[fontMetrics.currentIndex][i];
        }
        fontMetrics.fullName = reader.fullName;
        fontMetrics.family = reader.familyName;
        fontMetrics.name = reader.name;
        fontMetrics.style = reader.flags;
        // The coloured atlas is kept only when the reader marks it textured and maskAllFonts is
        // off.
        fontMetrics.hasColorBitmap = ((reader.textured && !fontMetrics.maskAllFonts) ? true : false);
        fontMetrics.glyphMidpoints = new int[fontMetrics.sizeCount];
        // Each midpoint lies halfway between two neighbouring stored sizes. The last one is set to
        // 32767 so that indexForSize stops there. Example: sizes 10, 14 and 20 give midpoints 12,
        // 17 and 32767.
        int previous = fontMetrics.glyphSizes[0];
        short s;
        for (s = 0; s < fontMetrics.sizeCount - 1; ++s) {
            fontMetrics.glyphMidpoints[s] = (previous + (previous = fontMetrics.glyphSizes[s + 1])) / 2;
        }
        fontMetrics.glyphMidpoints[s] = 32767;
        // With stored sizes 10, 14 and 20, the default request of 12 resolves to index 0.
        fontMetrics.currentIndex = fontMetrics.indexForSize(defaultSize);
        fontMetrics.glyphFlags = reader.transparentIndex;
        fontMetrics.platformName = reader.platformName;
        fontMetrics.height = fontMetrics.glyphHeights[fontMetrics.currentIndex];
        final ImageCodec image = reader.image;
        fontMetrics.rowStride = image.getWidth();
        // Uses the same active size as height, so every glyph drawn with drawRGB spans ascent plus
        // descent rows.
        fontMetrics.bitmapHeight = fontMetrics.glyphAscents[fontMetrics.currentIndex] + fontMetrics.glyphDescents[fontMetrics.currentIndex];
        if (fontMetrics.hasColorBitmap) {
            fontMetrics.argbPixels = image.getPixels();
            fontMetrics.alphaBytes = null;
        }
        else {
            fontMetrics.argbPixels = null;
            final int[] pixels = image.getPixels();
            fontMetrics.alphaBytes = new byte[pixels.length];
            // Only the top byte of each ARGB pixel is kept; recolor later pairs it with any
            // drawing colour. The cast keeps the low eight bits of the shifted value, so an alpha
            // of 0xFF is stored as -1.
            for (int i = 0; i < pixels.length; ++i) {
                fontMetrics.alphaBytes[i] = (byte)(pixels[i] >> 24);
            }
        }
        return fontMetrics;
    }
    
    /**
     * Returns an instance for the requested MIDP style and size. For platform fonts size is a
     * pixel height, turned back into a MIDP size constant with sizeForPixels. For bitmap fonts
     * size is a pixel size that snaps to a stored size, and the tables, atlas and hash are shared
     * by reference with this instance.
     */
    public final FontMetrics derive(final int style, final int size) {
        final FontMetrics derived;
        if (this.font != null) {
            (derived = new FontMetrics()).applyFont(this.font, style, sizeForPixels(size));
        }
        else {
            // The same style and the same size return this instance. A different style first asks
            // FontCache by family, style and size and returns its result when non-null. The same
            // style with a new size goes straight to building a copy.
            if (this.style == style) {
                if (this.size == size) {
                    return this;
                }
            }
            else {
                final FontCache instance;
                final FontMetrics cached;
                if ((cached = (instance = FontCache.getInstance()).get(this.family, style, size)) != null) {
                    return cached;
                }
            }
            // The arrays assigned below are the same objects as this instance's, so writing into
            // one changes every instance made from the same load.
            derived = new FontMetrics();
            derived.charCount = this.chars.length;
            derived.chars = this.chars;
            derived.hashHeads = this.hashHeads;
            derived.hashNext = this.hashNext;
            derived.sizeCount = this.sizeCount;
            derived.glyphSizes = this.glyphSizes;
            derived.glyphSpacings = this.glyphSpacings;
            derived.glyphAscents = this.glyphAscents;
            derived.glyphDescents = this.glyphDescents;
            derived.glyphLeadings = this.glyphLeadings;
            derived.charSpacings = this.charSpacings;
            derived.glyphHeights = this.glyphHeights;
            derived.lineAdvances = this.lineAdvances;
            derived.charOffsets = this.charOffsets;
            derived.charWidths = this.charWidths;
            derived.fullName = this.fullName;
            derived.family = this.family;
            derived.name = this.name;
            derived.style = this.style;
            derived.glyphMidpoints = this.glyphMidpoints;
            // indexForSize reads the midpoints just copied, so the snap follows this instance's
            // stored sizes: with sizes 10, 14 and 20, a request of 12 gives 10 and 18 gives 20.
            derived.currentIndex = derived.indexForSize(size);
            derived.platformName = this.platformName;
            derived.glyphFlags = this.glyphFlags;
            // The size snaps to the nearest stored glyph size rather than the one asked for. With
            // sizes 10, 14 and 20, a request for 13 yields 14.
            derived.size = derived.glyphSizes[derived.currentIndex];
            derived.height = derived.glyphHeights[derived.currentIndex];
            derived.rowStride = this.rowStride;
            derived.bitmapHeight = derived.glyphAscents[derived.currentIndex] + derived.glyphDescents[derived.currentIndex];
            derived.alphaBytes = this.alphaBytes;
            derived.argbPixels = this.argbPixels;
            derived.hasColorBitmap = this.hasColorBitmap;
        }
        return derived;
    }
    
    /**
     * Platform fonts report no extra spacing; bitmap fonts report the stored spacing of the active
     * size.
     */
    public final int getCharSpacing() {
        int spacing;
        if (this.font != null) {
            spacing = 0;
        }
        else {
            spacing = this.charSpacings[this.currentIndex];
        }
        return spacing;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    /**
     * Distance between the tops of consecutive lines. Bitmap fonts add lineSpacing to ascent plus
     * descent, so 2 + 12 gives 14; platform fonts ignore lineSpacing and use the font height.
     */
    private int getAdvanceAt(final int lineSpacing) {
        int advance;
        if (this.font != null) {
            advance = this.height;
        }
        else {
            advance = lineSpacing + this.lineAdvances[this.currentIndex];
        }
        return advance;
    }
    
    public final int getSize() {
        return this.size;
    }

    /** Does nothing; calling it runs the static initialiser, which reads the font settings. */
    public static void initialize() {
    }

    /**
     * Vertical space one line takes up: the platform height, or ascent plus descent of the active
     * bitmap size without leading.
     */
    public final int getLineAdvance() {
        int advance;
        if (this.font != null) {
            advance = this.height;
        }
        else {
            advance = this.lineAdvances[this.currentIndex];
        }
        return advance;
    }
    
    /**
     * Advance of one character including spacing. Platform fonts ignore spacing and never return
     * -1. Bitmap fonts return -1 for characters outside chars, and callers use that to skip them.
     */
    private int measureCharAdjusted(final char c, final int spacing) {
        int charWidth = -1;
        if (this.font != null) {
            charWidth = this.font.charWidth(c);
            if(decreasePixel) {
                charWidth--;
            }
        }
        else {
            final int indexOfChar;
            if ((indexOfChar = this.indexOfChar(c)) != -1) {
                charWidth = this.charWidths[this.currentIndex][indexOfChar] + spacing;
            }
        }
        return charWidth;
    }
    
    /**
     * Like measureCharAdjusted without spacing: the pixel columns the glyph takes up in the atlas.
     */
    private int measureChar(final char c) {
        int charWidth = -1;
        if (this.font != null) {
            charWidth = this.font.charWidth(c);
            if(decreasePixel) {
                charWidth--;
            }
        }
        else {
            final int indexOfChar;
            if ((indexOfChar = this.indexOfChar(c)) != -1) {
                charWidth = this.charWidths[this.currentIndex][indexOfChar];
            }
        }
        return charWidth;
    }
    
    /**
     * Width of a run without spacing. Characters missing from a bitmap font add nothing. With
     * decreasePixel, a platform run loses one pixel in total, not one per character.
     */
    private int measureChars(final char[] text, final int offset, final int count) {
        int charsWidth = 0;
        if (this.font != null) {
            charsWidth = this.font.charsWidth(text, offset, count);
            if(decreasePixel) {
                charsWidth--;
            }
        }
        else {
            for (int i = offset, end = count + offset; i < end; ++i) {
                final int indexOfChar;
                if ((indexOfChar = this.indexOfChar(text[i])) != -1) {
                    charsWidth += this.charWidths[this.currentIndex][indexOfChar];
                }
            }
        }
        return charsWidth;
    }
    
    /**
     * Platform fonts use substringWidth with no decreasePixel adjustment. Bitmap fonts add the
     * stored spacing after every known character, the last one included: widths 5 and 6 with
     * spacing 1 give 13.
     */
    public final int stringWidth(final String s) {
        final int length = s.length();
        int width = 0;
        final FontMetrics fontMetrics = this;
        final int end = 0 + length;
        if (fontMetrics.font != null) {
            return fontMetrics.font.substringWidth(s, 0, length);
        }
        for (int i = 0; i < end; ++i) {
            final int indexOfChar;
            if ((indexOfChar = fontMetrics.indexOfChar(s.charAt(i))) != -1) {
                width += fontMetrics.charWidths[fontMetrics.currentIndex][indexOfChar] + fontMetrics.charSpacings[fontMetrics.currentIndex];
            }
        }
        return width;
    }
    
    /**
     * Lays the text out in a maxWidth by maxHeight box, where -1 means unbounded, and returns the
     * overall width and height taken from the tail of the layout array. A null string gives 0 by
     * 0.
     */
    public final Dimension measureText(final String s, final int maxWidth, final int maxHeight, final int lineSpacing, final int charSpacing, final boolean wordWrap) {
        if (s != null) {
            final char[] charArray = s.toCharArray();
            s.length();
            final int[] lines;
            final int length = (lines = this.layoutLines(charArray, maxWidth, maxHeight, lineSpacing, charSpacing, wordWrap)).length;
            final int width = lines[length - 3];
            final int height = lines[length - 2];
            return new Dimension(width, height);
        }
        return new Dimension(0, 0);
    }
    
    /**
     * Draws text into a row-major ARGB int raster of targetWidth by targetHeight. Box sizes must
     * be non-negative or -1, only orientation 0 is accepted, and the raster must be at least as
     * large as the laid-out text. Platform fonts pass these checks and return without drawing,
     * because there is no atlas to copy from.
     */
    final void renderToArray(final int[] target, final int color, final int targetWidth, final int targetHeight, final char[] text, final int offset, final int boxWidth, final int boxHeight, final int lineSpacing, final int charSpacing, final int orientation, final int alignment, final boolean wordWrap, final boolean keepColors, final int blendMode) {
        if (boxWidth < 0 && boxWidth != -1) {
            throw new IllegalArgumentException(new StringBuffer().append("El ancho de la caja es ilegal ").append(boxWidth).append("<").append(0).toString());
        }
        if (boxHeight < 0 && boxHeight != -1) {
            throw new IllegalArgumentException(new StringBuffer().append("El alto de la caja es ilegal ").append(boxHeight).append("<").append(0).toString());
        }
        final int end = offset + text.length;
        final int lineStep = this.getAdvanceAt(lineSpacing);
        final int lineAdvance = this.getLineAdvance();
        final int[] lines;
        final int length = (lines = this.layoutLines(text, boxWidth, boxHeight, lineSpacing, charSpacing, wordWrap)).length;
        final int textWidth = lines[length - 3];
        final int textHeight = lines[length - 2];
        // A line is drawn only while its top is at or above lastLineY, so its lineAdvance rows
        // stay inside targetHeight.
        final int lastLineY = targetHeight - lineAdvance;
        switch (orientation) {
            case 1: {
                throw new IllegalArgumentException(new StringBuffer().append("(Temporal) Valor no admitido como orientation: ").append(orientation).toString());
            }
            case 0: {
                if (targetWidth < textWidth) {
                    throw new IllegalArgumentException(new StringBuffer().append("La imagen de raster tiene un ancho insuficiente: ").append(targetWidth).append("<").append(textWidth).toString());
                }
                if (targetHeight < textHeight) {
                    throw new IllegalArgumentException(new StringBuffer().append("La imagen de raster tiene un alto insuficiente: ").append(targetHeight).append("<").append(textHeight).toString());
                }
                if(font != null) {
                    return;
                }
                // The recoloured atlas is built once per call, and each glyph's rows are copied
                // out of it.
                final int[] recolor = this.recolor(color, keepColors);
                int pos = offset;
                int lineY = 0;
                int line = 0;
                // lines holds (count, width) pairs, so line << 1 picks the character count of the
                // current line, whose characters start at pos.
                while (lineY <= lastLineY && pos < end) {
                    final int count = lines[line << 1];
                    final int first = pos;
                    final int last = pos + count - 1;
                    int x = 0;
                    if (alignment == 0 || alignment == 2) {
                        int lineWidth = 0;
                        for (int j = first; j <= last; ++j) {
                            lineWidth += this.measureCharAdjusted(text[j], charSpacing);
                        }
                        if ((x = ((alignment == 0) ? (textWidth - lineWidth) : ((textWidth - lineWidth) / 2))) < 0) {
                            x = 0;
                        }
                    }
                    int k;
                    for (k = first; k <= last; ++k) {
                        final char c = text[k];
                        final int indexOfChar;
                        // Characters the atlas lacks are skipped without moving x.
                        if ((indexOfChar = this.indexOfChar(c)) != -1) {
                            final int measureCharAdjusted = this.measureCharAdjusted(c, charSpacing);
                            final int measureChar = this.measureChar(c);
                            // With non-negative spacing, each glyph row is copied whole and the
                            // gap keeps whatever the raster already held.
                            if (charSpacing >= 0) {
                                for (int row = 0; row < lineAdvance; ++row) {
                                    System.arraycopy(recolor, this.charOffsets[indexOfChar] + this.rowStride * row, target, x + targetWidth * (row + lineY), measureChar);
                                }
                            }
                            else {
                                // With negative spacing, a glyph starts inside the previous one.
                                // Its first -charSpacing columns are blended over what is already
                                // there, and only the remaining columns are copied, so the overlap
                                // shows both glyphs.
                                for (int row = 0; row < lineAdvance; ++row) {
                                    ImageUtils.alphaBlend(recolor, this.charOffsets[indexOfChar] + this.rowStride * row, target, x + targetWidth * (row + lineY), -charSpacing, blendMode);
                                    System.arraycopy(recolor, this.charOffsets[indexOfChar] + this.rowStride * row - charSpacing, target, x + targetWidth * (row + lineY) - charSpacing, measureChar + charSpacing);
                                }
                            }
                            x += measureCharAdjusted;
                        }
                    }
                    pos = k;
                    lineY += lineStep;
                    ++line;
                }
                return;
            }
            default: {
                throw new IllegalArgumentException(new StringBuffer().append("Valor no admitido como orientation: ").append(orientation).toString());
            }
        }
    }
    
    /**
     * Draws text with Graphics at (x, y) under a MIDP anchor, with the same box checks and
     * orientation handling as renderToArray. Alignment 0 is right, 1 left, 2 centred and 3
     * justified. For bitmap fonts only alignment 1 draws; the other alignments return without
     * drawing.
     */
    public final void drawText(final Graphics graphics, final char[] text, final int offset, final int x, final int y, final int anchor, final int boxWidth, final int boxHeight, final int lineSpacing, final int charSpacing, final int orientation, final int alignment, final boolean wordWrap, final boolean keepColors) {
        if (boxWidth < 0 && boxWidth != -1) {
            throw new IllegalArgumentException(new StringBuffer().append("El ancho de la caja es ilegal ").append(boxWidth).append("<").append(0).toString());
        }
        if (boxHeight < 0 && boxHeight != -1) {
            throw new IllegalArgumentException(new StringBuffer().append("El alto de la caja es ilegal ").append(boxHeight).append("<").append(0).toString());
        }
        final int end = offset + text.length;
        final int lineStep = this.getAdvanceAt(lineSpacing);
        final int[] lines;
        final int length = (lines = this.layoutLines(text, boxWidth, boxHeight, lineSpacing, charSpacing, wordWrap)).length;
        final int textWidth = lines[length - 3];
        final int textHeight = lines[length - 2];
        switch (orientation) {
            case 1: {
                throw new IllegalArgumentException(new StringBuffer().append("(Temporal) Valor no admitido como orientation: ").append(orientation).toString());
            }
            case 0: {
                switch (alignment) {
                    case 2: {
                        if (this.font == null) {
                            return;
                        }
                        // For centring, the anchor point moves to the middle of the text block and
                        // each line is drawn with HCENTER|TOP (17). A LEFT anchor at x 100 with a
                        // block 60 wide puts the centre at 130.
                        final int startX = anchorX(x, textWidth, anchor, 1);
                        final int startY = anchorY(y, textHeight, anchor);
                        int line = 0;
                        int pos = offset;
                        // Lines advance by the same step layoutLines used and stop at the laid-out
                        // height or the end of the text.
                        for (int lineY = 0; lineY < textHeight && pos < end; lineY += lineStep, ++line) {
                            final int count = lines[line << 1];
                            graphics.drawChars(text, pos, count, startX, startY + lineY, 17);
                            pos += count;
                        }
                        return;
                    }
                    case 1: {
                        final int startX = anchorX(x, textWidth, anchor, 4);
                        final int startY = anchorY(y, textHeight, anchor);
                        if (this.font != null) {
                            int line = 0;
                            int pos = offset;
                            for (int lineY = 0; lineY < textHeight && pos < end; lineY += lineStep, ++line) {
                                final int count = lines[line << 1];
                                // Left-aligned lines start at the block's left edge, drawn with
                                // LEFT|TOP (20).
                                graphics.drawChars(text, pos, count, startX, startY + lineY, 20);
                                pos += count;
                            }
                            return;
                        }
                        // Each glyph is drawn straight from the recoloured atlas: start at
                        // charOffsets, scan length rowStride, bitmapHeight rows, with alpha
                        // processing on.
                        final int[] recolor = this.recolor(graphics.getColor(), keepColors);
                        int line = 0;
                        int pos = offset;
                        for (int lineY = 0; lineY < textHeight && pos < end; lineY += lineStep, ++line) {
                            final int count = lines[line << 1];
                            final int last = pos + count - 1;
                            int penX = 0;
                            int k;
                            for (k = pos; k <= last; ++k) {
                                final char c = text[k];
                                final int indexOfChar;
                                if ((indexOfChar = this.indexOfChar(c)) != -1) {
                                    final int measureCharAdjusted = this.measureCharAdjusted(c, charSpacing);
                                    final int measureChar = this.measureChar(c);
                                    graphics.drawRGB(recolor, this.charOffsets[indexOfChar], this.rowStride, startX + penX, startY + lineY, measureChar, this.bitmapHeight, true);
                                    penX += measureCharAdjusted;
                                }
                            }
                            pos = k;
                        }
                        return;
                    }
                    case 0: {
                        if (this.font != null) {
                            // Right-aligned lines are anchored on the block's right edge with
                            // RIGHT|TOP (24).
                            final int startX = anchorX(x, textWidth, anchor, 8);
                            final int startY = anchorY(y, textHeight, anchor);
                            int line = 0;
                            int pos = offset;
                            for (int lineY = 0; lineY < textHeight && pos < end; lineY += lineStep, ++line) {
                                final int count = lines[line << 1];
                                graphics.drawChars(text, pos, count, startX, startY + lineY, 24);
                                pos += count;
                            }
                            return;
                        }
                        return;
                    }
                    case 3: {
                        if (this.font != null) {
                            // Justified text anchors on the full box width rather than on the
                            // laid-out width.
                            final int startX = anchorX(x, boxWidth, anchor, 4);
                            final int startY = anchorY(y, textHeight, anchor);
                            int line = 0;
                            int pos = offset;
                            for (int lineY = 0; lineY < textHeight && pos < end; lineY += lineStep, ++line) {
                                final int count = lines[line << 1];
                                final int last = pos + count - 1;
                                final int lineWidth = this.measureChars(text, pos, count);
                                // Extra space spread between the characters of a justified line
                                final int gap = (count <= 2) ? 0 : ((boxWidth - lineWidth) / (count - 2));
                                int penX = 0;
                                int k;
                                for (k = pos; k <= last; ++k) {
                                    final char c = text[k];
                                    final int measureCharAdjusted = this.measureCharAdjusted(c, charSpacing);
                                    // Characters are drawn one at a time so that the gap can go
                                    // between them.
                                    graphics.drawChar(c, startX + penX, startY + lineY, 20);
                                    penX += measureCharAdjusted + gap;
                                }
                                pos = k;
                            }
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                throw new IllegalArgumentException(new StringBuffer().append("Valor no admitido como orientation: ").append(orientation).toString());
            }
        }
    }
    
    // Returns pairs of (character count, width) per line, followed by the total width, the total height and the used length
    private int[] layoutLines(final char[] text, final int maxWidth, final int maxHeight, final int lineSpacing, final int charSpacing, final boolean wordWrap) {
        // Bitmap line step and line advance; for platform fonts both equal the font height.
        final int lineStep = this.getAdvanceAt(lineSpacing);
        final int lineAdvance = this.getLineAdvance();
        int maxLines;
        if (this.font != null) {
            maxLines = text.length;
        }
        else {
            if (this.font != null) {
                throw new IllegalStateException("Las fuentes de sistema no implementan este m\u00e9todo");
            }
            // Line capacity is the smaller of two bounds. One is one line per character, as for
            // system fonts, since newlines and word wrap can end a line after any character. The
            // other is the lines that fit in maxHeight. Example: maxHeight 40, lineAdvance 12 and
            // lineStep 14 give (40 - 12) / 14 + 1 = 3 lines, at y 0, 14 and 28.
            maxLines = Math.min(text.length, (maxHeight == -1) ? Integer.MAX_VALUE : ((maxHeight < lineAdvance) ? 0 : ((maxHeight <= lineStep) ? 1 : ((maxHeight - lineAdvance) / lineStep + 1))));
        }
        // Two slots for each line, followed by the total width, the total height and the count of
        // slots used.
        final int[] result = new int[(maxLines << 1) + 2 + 1];
        int textWidth = 0;
        int textHeight = 0;
        // A line may start at y only while y is at or below heightLimit, so that its whole
        // lineAdvance fits inside maxHeight.
        final int heightLimit = maxHeight - lineAdvance;
        int lineWidth = 0;
        int lineChars = 0;
        int out = 0;
        int lineY = 0;
        // State saved at the last space of the current line (the position after it, the width and
        // the character count), to which word wrap rewinds.
        int spaceWidth = 0;
        int spaceTextWidth = 0;
        int spaceChars = 0;
        int spacePos = 0;
        int pos = 0;
        // The first line is handled here, apart from the loop at lines, which then lays out each
        // further line from pos. Breaking out of layout goes straight to writing the tail. Empty
        // text, a box shorter than one line, or a first character wider than maxWidth leave no
        // lines and zero width and height.
        layout: {
            if (0 < text.length) {
                if (maxHeight == -1 || heightLimit >= 0) {
                    final char first = text[0];
                    final int firstWidth = this.measureCharAdjusted(first, charSpacing);
                    if (-1 != firstWidth) {
                        // Widths carry one spacing per character, and the last spacing is dropped
                        // before comparing with maxWidth, so a character 20 wide with spacing 2
                        // fits a box 20 wide.
                        if (maxWidth != -1 && firstWidth - charSpacing > maxWidth) {
                            break layout;
                        }
                        pos++;
                        lineChars++;
                        lineWidth = firstWidth;
                        // Text of one character gives a single line holding that character.
                        if (1 >= text.length) {
                            textHeight = lineAdvance;
                            textWidth = firstWidth - charSpacing;
                            out++;
                            result[0] = 1;
                            out++;
                            result[1] = textWidth;
                            break layout;
                        }
                        // A leading space records a possible wrap point; a leading newline ends
                        // the first line at once, with the newline counted in it.
                        if (first == ' ') {
                            spacePos = 1;
                            spaceWidth = lineWidth;
                            spaceTextWidth = 0;
                            spaceChars = 1;
                        }
                        else if (first == '\n') {
                            textHeight = lineAdvance;
                            textWidth = firstWidth - charSpacing;
                            lineY = lineStep;
                            out++;
                            result[0] = 1;
                            out++;
                            result[1] = textWidth;
                            // The loop below lays out the next line from its start, if it fits.
                            lineChars = 0;
                            lineWidth = 0;
                            if (maxHeight != -1 && lineY > heightLimit) {
                                break layout;
                            }
                        }
                    }
                    else {
                        pos++;
                        lineChars++;
                        if (1 >= text.length) {
                            break layout;
                        }
                    }
                    // Adds characters to the current line until it overflows maxWidth, meets a
                    // newline or reaches the end of the text.
                    while (true) {
                        final char c = text[pos];
                        final int charWidth = this.measureCharAdjusted(c, charSpacing);
                        if (-1 != charWidth) {
                            final int newWidth = lineWidth + charWidth;
                            // Example with widths 5, spacing 1, maxWidth 20 and "ab cd": after "ab
                            // " the width is 18. Adding 'c' gives 24, and 23 > 20, so with
                            // wordWrap the line rewinds to the space and records 3 characters, 17
                            // wide. The next line holds "cd", 11 wide.
                            if (maxWidth != -1 && newWidth - charSpacing > maxWidth) {
                                // Without wordWrap, or without a space on the line, the line ends
                                // before the overflowing character, which then starts the next
                                // line.
                                if (wordWrap && spaceChars != 0) {
                                    pos = spacePos;
                                    lineWidth = spaceWidth;
                                    lineChars = spaceChars;
                                }
                                textHeight = lineY + lineAdvance;
                                textWidth = lineWidth - charSpacing;
                                lineY += lineStep;
                                result[out++] = lineChars;
                                result[out++] = textWidth;
                                break;
                            }
                            pos++;
                            lineChars++;
                            lineWidth = newWidth;
                            if (pos >= text.length) {
                                textHeight = lineY + lineAdvance;
                                textWidth = lineWidth - charSpacing;
                                result[out++] = lineChars;
                                result[out++] = textWidth;
                                break layout;
                            }
                            // A space stays on its line and becomes the latest wrap point; the
                            // newline case below ends the line with the newline counted in it.
                            if (c == ' ') {
                                spacePos = pos;
                                spaceWidth = lineWidth;
                                spaceTextWidth = textWidth;
                                spaceChars = lineChars;
                                continue;
                            }
                            if (c == '\n') {
                                textHeight = lineY + lineAdvance;
                                textWidth = lineWidth - charSpacing;
                                lineY += lineStep;
                                result[out++] = lineChars;
                                result[out++] = textWidth;
                                break;
                            }
                        }
                        else {
                            // Characters the font lacks still count toward the line but add no
                            // width.
                            pos++;
                            lineChars++;
                            if (pos >= text.length) {
                                textHeight = lineY + lineAdvance;
                                textWidth = lineWidth - charSpacing;
                                result[out++] = lineChars;
                                result[out++] = textWidth;
                                break layout;
                            }
                        }
                    }
                }
                // Each further line starts at pos with a fresh width and wrap point. textWidth
                // keeps the widest line seen so far, and textHeight the bottom of the last line.
                lines: while (maxHeight == -1 || lineY <= heightLimit) {
                    int lineSpacePos = pos;
                    int lineSpaceWidth = 0;
                    int width = 0;
                    int lineSpaceChars = 0;
                    int count = 0;
                    final char first = text[pos];
                    final int firstWidth = this.measureCharAdjusted(first, charSpacing);
                    if (-1 != firstWidth) {
                        if (maxWidth != -1 && firstWidth - charSpacing > maxWidth) {
                            // A character wider than the box by itself ends layout, and the rest
                            // of the text stays unplaced.
                            break;
                        }
                        pos++;
                        count++;
                        width = firstWidth;
                        if (pos >= text.length) {
                            textHeight = lineY + lineAdvance;
                            if (width - charSpacing > textWidth) {
                                textWidth = width - charSpacing;
                            }
                            result[out++] = 1;
                            result[out++] = width - charSpacing;
                            break;
                        }
                        if (first == ' ') {
                            lineSpacePos = pos;
                            lineSpaceWidth = width;
                            spaceTextWidth = textWidth;
                            lineSpaceChars = 1;
                        }
                        else if (first == '\n') {
                            textHeight = lineY + lineAdvance;
                            if (width - charSpacing > textWidth) {
                                textWidth = width - charSpacing;
                            }
                            lineY += lineStep;
                            result[out++] = 1;
                            result[out++] = width - charSpacing;
                            // A line that holds only a newline counts one character, and its width
                            // is the newline's measured advance minus spacing.
                            continue;
                        }
                    }
                    else {
                        pos++;
                        count++;
                        if (pos >= text.length) {
                            break;
                        }
                    }
                    while (true) {
                        final char c = text[pos];
                        final int charWidth = this.measureCharAdjusted(c, charSpacing);
                        if (-1 != charWidth) {
                            final int newWidth = width + charWidth;
                            if (maxWidth != -1 && newWidth - charSpacing > maxWidth) {
                                // Rewinding to the wrap point also puts textWidth back to its
                                // value at that point, before the widest-line check below.
                                if (wordWrap && lineSpaceChars != 0) {
                                    pos = lineSpacePos;
                                    width = lineSpaceWidth;
                                    textWidth = spaceTextWidth;
                                    count = lineSpaceChars;
                                }
                                textHeight = lineY + lineAdvance;
                                if (width - charSpacing > textWidth) {
                                    textWidth = width - charSpacing;
                                }
                                lineY += lineStep;
                                result[out++] = count;
                                result[out++] = width - charSpacing;
                                break;
                            }
                            pos++;
                            count++;
                            width = newWidth;
                            if (pos >= text.length) {
                                textHeight = lineY + lineAdvance;
                                if (width - charSpacing > textWidth) {
                                    textWidth = width - charSpacing;
                                }
                                result[out++] = count;
                                result[out++] = width - charSpacing;
                                break lines;
                            }
                            if (c == ' ') {
                                lineSpacePos = pos;
                                lineSpaceWidth = width;
                                spaceTextWidth = textWidth;
                                lineSpaceChars = count;
                                continue;
                            }
                            if (c == '\n') {
                                textHeight = lineY + lineAdvance;
                                if (width - charSpacing > textWidth) {
                                    textWidth = width - charSpacing;
                                }
                                lineY += lineStep;
                                result[out++] = count;
                                result[out++] = width - charSpacing;
                                break;
                            }
                        }
                        else {
                            pos++;
                            count++;
                            if (pos >= text.length) {
                                textHeight = lineY + lineAdvance;
                                if (width - charSpacing > textWidth) {
                                    textWidth = width - charSpacing;
                                }
                                result[out++] = count;
                                result[out++] = width - charSpacing;
                                break lines;
                            }
                        }
                    }
                }
            }
        }
        // The tail holds the total width, the total height, and then how many leading slots of
        // result hold line data.
        final int length = result.length;
        result[length - 3] = textWidth;
        result[length - 2] = textHeight;
        result[length - 1] = out;
        return result;
    }
    
    /**
     * Returns the x at which a Graphics call using textAlign (4 left, 8 right, otherwise centre)
     * must draw so that a block of the given width sits at x under the MIDP anchor. With x 100,
     * width 60 and left-aligned text, a LEFT anchor gives 100, HCENTER gives 70 and RIGHT gives
     * 40.
     */
    private static int anchorX(final int x, final int width, int anchor, final int textAlign) {
        // Anchor 0 is treated as TOP|LEFT, as in MIDP.
        if (anchor == 0) {
            anchor = 20;
        }
        int result;
        // Horizontal bits are tested in the order HCENTER, RIGHT, LEFT; an anchor with none of
        // them throws IllegalArgumentException.
        if ((anchor & 0x1) != 0x0) {
            result = x + ((textAlign == 4) ? (-width / 2) : ((textAlign == 8) ? (width / 2) : 0));
        }
        else if ((anchor & 0x8) != 0x0) {
            result = x - ((textAlign == 4) ? width : ((textAlign == 8) ? 0 : (width / 2)));
        }
        else {
            if ((anchor & 0x4) == 0x0) {
                throw new IllegalArgumentException(new StringBuffer().append("Valor no admitido como anchor: ").append(anchor).toString());
            }
            result = x + ((textAlign == 4) ? 0 : ((textAlign == 8) ? width : (width / 2)));
        }
        return result;
    }
    
    /**
     * Returns the top y of a block of the given height: VCENTER subtracts half the height, BOTTOM
     * all of it and TOP nothing. With y 50 and height 20, VCENTER gives 40 and BOTTOM 30. BASELINE
     * alone, or no vertical bit at all, throws.
     */
    private static int anchorY(final int y, final int height, int anchor) {
        if (anchor == 0) {
            anchor = 20;
        }
        int result;
        if ((anchor & 0x2) != 0x0) {
            result = y - height / 2;
        }
        else if ((anchor & 0x20) != 0x0) {
            result = y - height;
        }
        else {
            if ((anchor & 0x10) == 0x0) {
                throw new IllegalArgumentException(new StringBuffer().append("Valor no admitido como anchor: ").append(anchor).toString());
            }
            result = y;
        }
        return result;
    }
    
    /**
     * Draws a run of count characters as one image. Platform fonts go straight to drawChars with
     * the caller's anchor. Bitmap fonts first compose every glyph into an off-screen ARGB buffer
     * and then draw that buffer once, with alpha processing.
     */
    final void drawTextAlpha(final Graphics graphics, final char[] text, final int offset, final int count, final int x, final int y, final int anchor, final int charSpacing, final boolean keepColors, final int blendMode) {
        if (this.font != null) {
            graphics.drawChars(text, offset, count, x, y, anchor);
            return;
        }
        final int[] recolor = this.recolor(graphics.getColor(), keepColors);
        final int end = offset + count;
        int penX = 0;
        // Buffer height: ascent plus descent of the active size.
        final int rows = this.glyphAscents[this.currentIndex] + this.glyphDescents[this.currentIndex];
        int totalWidth = 0;
        if (this.font != null) {
            totalWidth = this.font.charsWidth(text, offset, count);
            if(decreasePixel) {
                totalWidth--;
            }
        }
        else {
            for (int i = offset; i < end; ++i) {
                final int indexOfChar;
                if ((indexOfChar = this.indexOfChar(text[i])) != -1) {
                    totalWidth += this.charWidths[this.currentIndex][indexOfChar] + charSpacing;
                }
            }
        }
        // Buffer width is the sum of advances minus the last spacing: three glyphs 5 wide with
        // spacing 1 give 18 - 1 = 17.
        final int width = totalWidth - charSpacing;
        final int[] pixelBuffer = ImageUtils.newPixelBuffer(width, rows);
        for (int i = offset; i < end; ++i) {
            final char c = text[i];
            final int indexOfChar;
            if ((indexOfChar = this.indexOfChar(c)) == -1) {
                continue;
            }
            final int advance = this.measureCharAdjusted(c, charSpacing);
            final int glyphWidth = advance - charSpacing;
            // Negative spacing makes neighbouring glyphs overlap; the overlapping columns are
            // blended into the buffer and the rest copied, as in renderToArray.
            if (charSpacing < 0) {
                for (int row = 0; row < rows; ++row) {
                    ImageUtils.alphaBlend(recolor, this.charOffsets[indexOfChar] + this.rowStride * row, pixelBuffer, penX + width * row, -charSpacing, blendMode);
                    System.arraycopy(recolor, this.charOffsets[indexOfChar] + this.rowStride * row - charSpacing, pixelBuffer, penX + width * row - charSpacing, glyphWidth + charSpacing);
                }
            }
            else {
                for (int row = 0; row < rows; ++row) {
                    System.arraycopy(recolor, this.charOffsets[indexOfChar] + this.rowStride * row, pixelBuffer, penX + width * row, glyphWidth);
                }
            }
            penX += advance;
        }
        // The buffer is its own scan length and is placed as a left-aligned block under the
        // caller's anchor.
        graphics.drawRGB(pixelBuffer, 0, width, anchorX(x, width, anchor, 4), anchorY(y, rows, anchor), width, rows, true);
    }
    
    public final String getFamily() {
        return this.family;
    }
    
    public final int getStyle() {
        return this.style;
    }
    
    /**
     * Bit 0x1 is the MIDP bold flag and 0x2 the italic flag.
     */
    private boolean isBold() {
        if ((this.style & 0x1) != 0x0) {
            return true;
        }
        else
            return false;
    }
    
    private boolean isItalic() {
        if ((this.style & 0x2) != 0x0) {
            return true;
        }
        else
            return false;
    }
    
    /**
     * Walks the bucket chain for c and returns its glyph index, or -1 when c is absent, since
     * empty buckets and chain ends both hold -1.
     */
    private int indexOfChar(final char c) {
        int index;
        for (index = this.hashHeads[c % this.hashHeads.length]; index >= 0 && this.chars[index] != c; index = this.hashNext[index]) {}
        return index;
    }
    
    /**
     * Returns ARGB pixels for the whole atlas in the given colour, using only the RGB bits of
     * color. A coloured atlas with keepColors is returned as the shared array itself, which the
     * shown callers only read. Otherwise a new array takes alpha from the atlas and RGB from
     * color. keepColors has no effect on alpha-only atlases.
     */
    private int[] recolor(final int color, final boolean keepColors) {
        final int rgb = color & 0xFFFFFF;
        int[] array;
        if (this.hasColorBitmap) {
            if (keepColors) {
                array = this.argbPixels;
            }
            else {
                array = new int[this.argbPixels.length];
                for (int i = 0; i < this.argbPixels.length; ++i) {
                    array[i] = ((this.argbPixels[i] & 0xFF000000) | rgb);
                }
            }
        }
        else {
            array = new int[this.alphaBytes.length];
            for (int i = 0; i < this.alphaBytes.length; ++i) {
                // The byte is sign-extended to int, but the shift by 24 drops the extended bits,
                // so a stored -1 becomes 0xFF000000.
                array[i] = (this.alphaBytes[i] << 24 | rgb);
            }
        }
        return array;
    }
    
    /**
     * Combines name, style and size, the same fields bitmap equality compares.
     */
    public final int hashCode() {
        return this.name.hashCode() ^ this.style ^ this.size;
    }
    
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj != null) {
            try {
                final FontMetrics fontMetrics = (FontMetrics)obj;
                // Bitmap fonts compare size, style and name; platform fonts equal only instances
                // holding an equal Font. An argument that is not a FontMetrics fails the cast and
                // yields false.
                if (this.font == null) {
                    return this.size == fontMetrics.size && this.style == fontMetrics.style && this.name.equals(fontMetrics.name);
                }
                return fontMetrics.font != null && fontMetrics.font.equals(this.font);
            }
            catch (ClassCastException ex) {
                return false;
            }
        }
        return false;
    }
    
    public final String toString() {
        String s;
        if (this.isBold()) {
            s = (this.isItalic() ? "bolditalic" : "bold");
        }
        else {
            s = (this.isItalic() ? "italic" : "plain");
        }
        return new StringBuffer().append(this.getClass().getName()).append("[family=").append(this.family).append(",name=").append(this.name).append(",style=").append(s).append(",size=").append(this.size).append("(").append((this.font != null) ? "System" : "Bitmap").append(")]").toString();
    }
    
    /**
     * Maps a face name, ignoring case, to its MIDP face constant, or to -1 for any other name; a
     * null name throws NullPointerException.
     */
    public static int faceFromName(final String s) {
        int face = -1;
        if (s.equalsIgnoreCase("System")) {
            face = 0;
        }
        else if (s.equalsIgnoreCase("Monospace")) {
            face = 32;
        }
        else if (s.equalsIgnoreCase("Proportional")) {
            face = 64;
        }
        return face;
    }
    
    /**
     * Turns MIDP size constants into configured pixel heights: 0 is medium, 8 small and 16 large;
     * any other value throws IllegalArgumentException.
     */
    public static int pixelsForSize(final int size) {
        switch (size) {
            case 0: {
                return FontMetrics.mediumSize;
            }
            case 8: {
                return FontMetrics.smallSize;
            }
            case 16: {
                return FontMetrics.largeSize;
            }
            default: {
                throw new IllegalArgumentException(new StringBuffer().append("El tama\u00f1o especificado no se corresponde con ning\u00fan tama\u00f1o fijo de fuente: ").append(size).toString());
            }
        }
    }
    
    /**
     * Inverse of pixelsForSize by nearest height. The boundaries lie halfway between neighbouring
     * heights, and ties go to the smaller size. With heights 10, 14 and 18, up to 12 pixels gives
     * small (8), 13 to 16 gives medium (0), and more gives large (16).
     */
    public static int sizeForPixels(final int pixels) {
        int size;
        if (pixels <= (FontMetrics.smallSize + FontMetrics.mediumSize) / 2) {
            size = 8;
        }
        else if (pixels <= (FontMetrics.mediumSize + FontMetrics.largeSize) / 2) {
            size = 0;
        }
        else {
            size = 16;
        }
        return size;
    }
    
    /**
     * Drops this instance's references to its platform font and tables. Arrays shared with derived
     * instances stay reachable through those instances.
     */
    public final void release() {
        this.font = null;
        this.hashNext = null;
        this.hashHeads = null;
        this.glyphLeadings = null;
        this.glyphDescents = null;
        this.glyphAscents = null;
        this.glyphSpacings = null;
        this.lineAdvances = null;
        this.glyphHeights = null;
        this.glyphMidpoints = null;
        this.glyphSizes = null;
        this.alphaBytes = null;
        this.argbPixels = null;
        this.charSpacings = null;
        this.charWidths = null;
        this.chars = null;
    }
    
    static {
        final AppConfig2 config;
        // Each default is the height of a bold monospace platform font of that MIDP size minus
        // averageLeading / FontScale.fontScale. The division binds first, so a height of 16 with
        // leading 4 and a scale of 2 gives 14. Values in the configuration replace these defaults.
        averageLeading = (config = AppConfig2.getInstance()).getInt("font.size.average.leading", 4);
        smallSize = config.getInt("font.size.small", (int)(Font.getFont(32, 1, 8).getHeight() - FontMetrics.averageLeading / FontScale.fontScale));
        mediumSize = config.getInt("font.size.medium", (int)(Font.getFont(32, 1, 0).getHeight() - FontMetrics.averageLeading / FontScale.fontScale));
        largeSize = config.getInt("font.size.large", (int)(Font.getFont(32, 1, 16).getHeight() - FontMetrics.averageLeading / FontScale.fontScale));
        // The three sizes must not decrease. The exception thrown otherwise comes out of class
        // initialisation as an ExceptionInInitializerError, so the class cannot be used.
        if (FontMetrics.smallSize > FontMetrics.mediumSize || FontMetrics.mediumSize > FontMetrics.largeSize) {
            throw new IllegalArgumentException(new StringBuffer().append("Error en la configuraci\u00f3n de las propiedades, no se mantiene la desiguladad:tama\u00f1o de fuente peque\u00f1a(").append(FontMetrics.smallSize).append(") <= tama\u00f1o de fuente mediana(").append(FontMetrics.mediumSize).append(") <= tama\u00f1o de fuente grande(").append(FontMetrics.largeSize).append(").").toString());
        }
    }
}
