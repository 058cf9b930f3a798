/*
 * Registers this object as the content handler for four audio and video media types with their
 * file-extension aliases, and parses such content by passing the whole stream to
 * UrlResolver.readAll.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MediaTypeRegistrar implements ContentLoader2 {
    public final void register() {

        LoaderConfig.registerHandler("audio/mpeg", this);
        LoaderConfig.registerAliases("audio/mpeg", new String[]{"mp3"});

        LoaderConfig.registerHandler("audio/amr", this);
        LoaderConfig.registerAliases("audio/amr", new String[]{"amr"});

        LoaderConfig.registerHandler("video/mpeg", this);
        LoaderConfig.registerAliases("video/mpeg", new String[]{"mpg"});
        // A second call adds mpeg as another alias for the same type.
        LoaderConfig.registerAliases("video/mpeg", new String[]{"mpeg"});

        LoaderConfig.registerHandler("video/3gpp", this);
        LoaderConfig.registerAliases("video/3gpp", new String[]{"3gp"});
    }

    public final Object parse(InputStream inputStream, ContentLoader loader) throws IOException {
        return UrlResolver.readAll(inputStream);
    }
}
