/*
 * Script null value: it converts to false, 0 and the string null, has no property names and
 * ignores deletes. Any property read, write or method call throws ScriptException 6. get cannot
 * declare the checked exception, so it throws through throwUnchecked.
 */
package unnamed;

import java.util.Enumeration;

public final class NullValue implements ScriptValue {
	public final boolean toBoolean() {
		return false;
	}

	public final int toInt() {
		return 0;
	}

	public final Enumeration propertyNames() {
		return null;
	}

	public final void deleteProperty(String name) {
	}

	public final double toNumber() {
		return 0;
	}

	public final String toStringValue() {
		return "null";
	}

	public final String toString() {
		return "null";
	}

	public final ScriptValue get(String name) {
		throw throwUnchecked(new ScriptException((short) 6, name + ": " + ScriptException.messageFor(6)));
	}

	public final void put(String name, ScriptValue value) throws ScriptException {
		throw new ScriptException((short) 6, name + ": " + ScriptException.messageFor(6));
	}

	public final ScriptValue invoke(String methodName, ScriptValue[] params, Scope scope) throws ScriptException {
		throw new ScriptException((short) 6, methodName + ": " + ScriptException.messageFor(6));
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
