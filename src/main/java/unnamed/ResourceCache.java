/*
 * Dispatches script calls on the resource cache by method name, using the first argument as the
 * URI or directory, or an empty string when there is none. clear and remove return null, exists
 * returns a boolean, and list returns an array of names or undefined; any other name is error 14.
 */
package unnamed;

/**
 * The script object "cache": clear(), remove(uri), exists(uri) and list(dir) on the resource cache.
 */
final class ResourceCache extends BaseScriptObject {

	ResourceCache(PlayerCanvas player) {
	}

	public final ScriptValue invoke(String name, ScriptValue[] args, Scope scope) throws ScriptException {
		CacheManager cache = CacheManager.getInstance();
		String uri = args.length > 0 ? args[0].toStringValue() : "";
		if ("clear".equals(name)) {
			cache.clearCache();
		} else if ("remove".equals(name)) {
			cache.removeResource(uri);
		} else if ("exists".equals(name)) {
			return cache.exists(uri) ? ScriptValue.trueValue : ScriptValue.falseValue;
		} else if ("list".equals(name)) {
			String[] names = cache.listDirectory(uri);
			if (names == null) {
				return ScriptValue.undefinedValue;
			}
			ScriptValue[] values = new ScriptValue[names.length];
			for (int i = 0; i < names.length; i++) {
				values[i] = new StringValue(names[i]);
			}
			return new ArrayValue(values);
		} else {
			throw new ScriptException((short) 14, name + ": " + ScriptException.messageFor(14));
		}
		// clear and remove end here with null as their result.
		return null;
	}
}
