package unnamed;

import java.util.Hashtable;

/**
 * Holds non-builtin fonts keyed by lowercase name and size. Builtin names are resolved directly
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
        if (font.isBuiltin ()) return;
        String key = key (font.getName (), font.getSize ());
        // The stored copy is derived with 12 as the first argument; get derives it again with the
        // requested attributes.
        font = font.derive (12, 
            font.getSize ());
        fonts.put (key, font);
    }
    
    public final
    FontMetrics get (String name, int size, int attrs)
    {
        int font = FontMetrics.findBuiltin (name);
        if (font != -1)
        {
            // builtin font
            return FontMetrics.getBuiltin (font, size, 
                FontMetrics.toStyle (attrs));
        }
        
        
        String key = key (name, size);
        FontMetrics bfont = (FontMetrics) 
            fonts.get (key);
        // Returns null when no font matches the name and size.
        if (bfont != null) bfont = bfont.derive (size, attrs);
        
        
        return bfont;
    }
    
    private static
    String key (String name, int size)
    {
        return name.toLowerCase ().toString () + "-" + size;
    }
}
