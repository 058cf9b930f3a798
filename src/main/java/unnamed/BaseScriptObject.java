/*
 * Default ScriptValue behaviour for host objects: no properties, ignored writes, and invoke
 * returning null. The conversions to 0, false and 0.0 are final, so subclasses cannot change them.
 */
package unnamed;

import java.util.Enumeration;

public abstract class BaseScriptObject implements ScriptValue {
	public ScriptValue get(String key) {
		return null;
	}

	public void put(String key, ScriptValue newValue) throws ScriptException {
	}

	public ScriptValue invoke(String methodName, ScriptValue[] arguments, Scope scope) throws ScriptException {
		return null;
	}

	public final int toInt() {
		return 0;
	}

	public final boolean toBoolean() {
		return false;
	}

	public final double toNumber() {
		return 0.0D;
	}

	public String toStringValue() {
		// Wraps Object's default class@hash text in brackets.
		return new StringBuffer().append("[").append(super.toString()).append("]").toString();
	}

	public Enumeration propertyNames() {
		return null;
	}

	public final void deleteProperty(String key) {
	}
}
