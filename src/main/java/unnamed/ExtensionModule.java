package unnamed;

/**
 * Registers the bitmap-font handler (mbf).
 */
final class ExtensionModule {
	final void register() {
		// A new loader is made for each registration.
		new BitmapFontLoader().register();
	}
}
