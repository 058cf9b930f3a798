/*
 * Reads a whole text or HTML response into a single String. register maps both types to this
 * handler and adds their file-extension aliases.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class TextLoader implements ContentLoader2 {
	private static String[] plainTextExtensions = {
	    "txt", "text",
	};
	private static String[] htmlExtensions = {
	    "html", "htm", "xhtml",
	};

	public final Object parse(final InputStream inputStream, final ContentLoader contentLoader) throws IOException {
		// Both content types are parsed the same way; the loader argument is not needed for that.
		return UrlResolver.readText(inputStream);
	}

	public void register() {
		// Each type is registered before its aliases, so the extensions can point at a type that
		// already has a handler.
		LoaderConfig.registerHandler("text/plain", this);
		LoaderConfig.registerAliases("text/plain", TextLoader.plainTextExtensions);
		LoaderConfig.registerHandler("text/html", this);
		LoaderConfig.registerAliases("text/html", TextLoader.htmlExtensions);
	}
}
