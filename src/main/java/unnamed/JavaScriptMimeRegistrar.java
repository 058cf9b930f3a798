/*
 * Registers this text loader as handler for four JavaScript media types and for JSON, plus the js
 * and json extension aliases.
 */
package unnamed;

public final class JavaScriptMimeRegistrar extends TextLoader {
	private static String[] JS_EXTENSIONS = new String[] {"js"};
	private static String[] JSON_EXTENSIONS = new String[] {"json"};
	
	public final void register() {
		LoaderConfig.registerHandler("application/javascript", this);
		LoaderConfig.registerHandler("application/x-javascript", this);
		LoaderConfig.registerHandler("text/javascript", this);
		LoaderConfig.registerHandler("text/ecmascript", this);
		// Only application/javascript gets the js alias.
		LoaderConfig.registerAliases("application/javascript", JS_EXTENSIONS);
		LoaderConfig.registerHandler("application/json", this);
		LoaderConfig.registerAliases("application/json", JSON_EXTENSIONS);
	}
}
