/*
 * Wraps an LCDUI Graphics and adds an origin, built up by translate, to every drawing and clipping
 * coordinate. The underlying Graphics is never translated. getClipX and getClipY subtract the
 * origin, so clip values read back in local coordinates. drawRgb also bounds-checks the pixel
 * array and trims the rows above and the columns left of the drawing surface. Text goes through
 * the current FontMetrics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final
class TranslatedGraphics extends FontScale
{
    /**
     * Can be swapped with setGraphics; the origin stays the same across swaps.
     */
    public Graphics graphics;
    /**
     * Offset added to all coordinates; translate only adds to it, so translating by the negated
     * values restores the earlier origin.
     */
    public int originX, originY;
    
    public
    FontMetrics font = FontMetrics.getDefault ();
    
    public TranslatedGraphics () {}
    
    public TranslatedGraphics (Graphics g)
    {
        graphics = g;
    }
    
    public final
    Graphics setGraphics (Graphics g)
    {
        Graphics old = graphics;
        graphics = g;
        return old;
    }
    
    public final
    void clipRect (int x, int y, int w, int h) 
    {
        graphics.clipRect (originX + x, originY + y, w, h);
    }
    
    public final 
    void drawImage (Image img, int x, int y, int anchor)
    {
        graphics.drawImage (img, originX + x, originY + y, anchor);
    }
    
    public final
    void drawRect (int x, int y, int w, int h)
    {
        graphics.drawRect (originX + x, originY + y, w, h);
    }
    
    public final
    void drawRegion (Image img, int x1, int y1, int w, int h,
        int transform, int x, int y, int anchor)
    {
        // Only the destination point is shifted; the source region x1, y1 stays in image
        // coordinates.
        graphics.drawRegion (img, x1, y1, w, h, transform, 
            originX + x, originY + y, anchor);
    }
            
    public final
    void drawRgb (int[] rgb, int offset, int scanlength,
        int x, int y, int width, int height, boolean processAlpha)
    {
		try
		{
			// bounds check of the whole array
			/* reading the length throws an NPE for a null array,
			which is left to the caller */
			if (0 > rgb.length)
			{
				throw new ArrayIndexOutOfBoundsException ();
			}
			// Index just past the last pixel read. For example, scanlength 100, height 3 and width
			// 50 give 250, which must not exceed rgb.length.
			int maxCheck = 0 + (height == 0 ? 0 : (scanlength * (height - 1))) + width;
			if (maxCheck < 0 || maxCheck > rgb.length)
			{
				throw new ArrayIndexOutOfBoundsException ();
			}
			int px = originX + x;
			int py = originY + y;
			int destX = px;
			int destY = py;
			// adjust destination  
			if (py < 0)
			{
				// Rows above the top are skipped by moving the offset down by whole scanlines.
				offset -= py * scanlength;
				destY = 0;
				height = Math.max (0, height + py);

				// The whole block lies above the surface, so nothing is drawn.
				if (height <= 0) return;
			}
			if (px < 0)
			{
				// Columns left of the edge are skipped by advancing the offset: px of -5 moves the
				// offset by 5 and narrows the width by 5.
				offset -= px;
				destX = 0;
				width = Math.max (0, width + px);

				if (width <= 0) return;
			}
			graphics.drawRGB (rgb, offset, scanlength, destX, destY, width, height, processAlpha);
		} catch (ArrayIndexOutOfBoundsException e)
		{
			// Any index error, from the checks here or from drawRGB, reaches the caller as
			// IllegalArgumentException.
			throw new IllegalArgumentException ("The region to be copied exceeds the bounds of the source raster");
		}
    }
    
    public final
    void fillRect (int x, int y, int w, int h)
    {
        graphics.fillRect (originX + x, originY + y, w, h);
    }
    
    public final 
    int getClipX ()
    {
        // The clip is reported in local coordinates, the inverse of the offset setClip applies.
        return graphics.getClipX () - originX;
    }
    
    public final
    int getClipY ()
    {
        return graphics.getClipY () - originY;
    }

    public final 
    int hashCode ()
    {
        return graphics.hashCode ();
    }
    
    public final 
    void setClip (int x, int y, int w, int h)
    {
        graphics.setClip (originX + x, originY + y, w, h);
    }
    
    public final 
    void setColor (int rgb)
    {
        graphics.setColor (rgb);
    }
    
    public final
    void setStrokeStyle (int style)
    {
        graphics.setStrokeStyle (style);
    }
    
    public final
    void translate (int x, int y)
    {
        // Only the stored origin moves; the wrapped Graphics keeps its own translation.
        originX += x;
        originY += y;
    }
    
    public final
    String toString ()
    {
        return graphics.toString ();
    }
    
    public final
    void setFont (FontMetrics font)
    {
        this.font = font;
        // A FontMetrics without a native font still becomes current, but the Graphics font is left
        // as it was and drawString then draws nothing.
        if (font.font != null)
            graphics.setFont (font.font);
    }
    
    public final
    void drawString (String buff, int x, int y,
        int w, int h, boolean isHyperlink, int hwPellets)
    {
        if (font.font == null) return;
        // Text is drawn through FontMetrics at the translated point and anchored at its top-left
        // corner.
        font.drawTextAlpha 
            (graphics, buff.toCharArray (), 0,
                buff.length (), originX + x, originY + y, 
                Graphics.LEFT | Graphics.TOP, 0, isHyperlink, hwPellets);
    }
}
