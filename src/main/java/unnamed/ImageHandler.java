package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content handler for images: decodes PNG, JPEG and GIF bodies into an ImageCodec, in the
 * encoding given by the loader's "imgEncoding" attribute (0, the default, when absent).
 */
public final class ImageHandler implements ContentLoader2
{
    private static final String[] types = { "image/png", "image/jpeg", "image/gif" };
    private static final String[][] extensions = { { "png" }, { "jpg", "jpeg" }, { "gif" } };

    public final void register()
    {
        for (int i = 0; i < types.length; i++) {
            LoaderConfig.registerHandler(types[i], this);
            // The two arrays run in parallel: image/jpeg at index 1 pairs with jpg and jpeg.
            LoaderConfig.registerAliases(types[i], extensions[i]);
        }
    }

    public final Object parse(InputStream in, ContentLoader loader)
        throws IOException
    {
        int encoding = 0;
        Object obj;
        // With no loader, or an attribute that is not an Integer, the encoding stays 0.
        if (loader != null && (obj = loader.getAttribute("imgEncoding")) instanceof Integer)
            encoding = ((Integer) obj).intValue();
        return ImageCodec.decode(in, encoding);
    }
}
