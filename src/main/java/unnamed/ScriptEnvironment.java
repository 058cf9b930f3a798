/*
 * Script object that exposes configuration values as properties and offers a getSystemProperty
 * method.
 */
package unnamed;

public final class ScriptEnvironment extends BaseScriptObject {
	private static AppConfig2 config = AppConfig2.getInstance();

	/**
	 * A missing key reads as undefined and a present one as a string.
	 */
	public final ScriptValue get(String key) {
		String value;
		if ((value = config.getString(key)) == null) {
			return ScriptValue.undefinedValue;
		} else {
			return new StringValue(value);
		}
	}

	/**
	 * getSystemProperty converts its first argument to a string and returns undefined for an
	 * absent property. With no arguments it throws ScriptException code 3. Other method names fall
	 * to the base class, which returns null.
	 */
	public final ScriptValue invoke(String methodName, ScriptValue[] args, Scope scope) throws ScriptException {
		if ("getSystemProperty".equals(methodName)) {
			if (args.length > 0) {
				String value;
				if ((value = System.getProperty(args[0].toStringValue())) == null) {
					return ScriptValue.undefinedValue;
				} else {
					return new StringValue(value);
				}
			} else {
				throw new ScriptException((short) 3);
			}
		} else {
			return super.invoke(methodName, args, scope);
		}
	}
}
