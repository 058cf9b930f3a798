/*
 * Plugs bitmap font loading into the loader registry. register maps the font media type and the
 * mbf extension to this object. parse hands the stream to FontMetrics.load with an encoding taken
 * from the requesting loader.
 */
package unnamed;

import java.io.InputStream;

public final class BitmapFontLoader implements ContentLoader2
{

    private static String extensions[] = {
        "mbf"
    };

    public BitmapFontLoader()
    {
    }

    public final void register()
    {
        LoaderConfig.registerHandler("application/vnd.ydilo.multimedia-bitmap-font", this);
        LoaderConfig.registerAliases("application/vnd.ydilo.multimedia-bitmap-font", extensions);
    }

    public final Object parse(InputStream inputstream, ContentLoader contentloader)
        throws CacheIOException
    {
        // The encoding stays 0 when there is no loader, or when its imgEncoding attribute is
        // absent or not an Integer.
        int encoding = 0;
        Object obj;
        if(contentloader != null && (obj = contentloader.getAttribute("imgEncoding")) instanceof Integer)
            encoding = ((Integer)obj).intValue();
        return FontMetrics.load(inputstream, encoding);
    }

}
