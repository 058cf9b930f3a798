/*
 * Literal expression whose evaluation yields the shared true or false ScriptValue constant and has
 * nothing to release on reset.
 */
package unnamed;

public final class BooleanValue extends Expression {
	private boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public final ScriptValue evaluate(Scope scope) {
		return value ? ScriptValue.trueValue : ScriptValue.falseValue;
	}

	public final void reset() {
	}
}
