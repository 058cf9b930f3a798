/*
 * Expression for the undefined literal, which always evaluates to the shared undefined value.
 */
package unnamed;

public final class UndefinedNode extends Expression {
	public final ScriptValue evaluate(Scope scope) { return ScriptValue.undefinedValue; }
	public final void reset() { }
}
