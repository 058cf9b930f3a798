/*
 * Expression for the null literal, which always evaluates to the shared null value.
 */
package unnamed;

public final class NullNode extends Expression {
	public final ScriptValue evaluate(Scope context) {
		return ScriptValue.nullValue;
	}

	public final void reset() {}
}
