package unnamed;

import java.util.Hashtable;

/**
 * Holds non-builtin fonts keyed by lowercase name and style. Builtin names are resolved directly
 * and never cached.
 */
public final
class FontCache
{
    private static FontCache instance = null;
    private Hashtable fonts = new Hashtable ();
    
    public static synchronized FontCache getInstance ()
    {
        return instance == null ? 
            (instance = new FontCache ()) : instance;
    }
    
    private FontCache () {}
    
    public final 
    void put (FontMetrics font)
    {
        if (font.isSystemFont ()) return;
        String key = key (font.getFamily (), font.getStyle ());
        // The stored copy is derived with 12 as the first argument; get derives it again with the
        // requested attributes.
        font = font.derive (12, 
            font.getSize ());
        fonts.put (key, font);
    }
    
    /**
     * Returns the named font in the given style at the given pixel size: a builtin face for the
     * builtin names, else the registered bitmap font of that family and style, or null.
     */
    public final
    FontMetrics get (String name, int style, int size)
    {
        int font = FontMetrics.faceFromName (name);
        if (font != -1)
        {
            // builtin font
            return FontMetrics.createFont (font, style, 
                FontMetrics.sizeForPixels (size));
        }
        
        
        String key = key (name, style);
        FontMetrics bfont = (FontMetrics) 
            fonts.get (key);
        // Returns null when no font matches the name and style.
        if (bfont != null) bfont = bfont.derive (style, size);
        
        
        return bfont;
    }
    
    private static
    String key (String name, int style)
    {
        return name.toLowerCase ().toString () + "-" + style;
    }
}
