package unnamed;

/**
 * Registers the script content handlers: JavaScript templates (jst) and JavaScript and JSON text.
 */
final class CoreModule {
	final void register() {
		// Each handler registers its own content types; these two calls make up the whole set.
		new ScriptHandler().register();
		new JavaScriptMimeRegistrar().register();
	}
}
