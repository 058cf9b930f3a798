package unnamed;

public final class NullNode extends Expression {
	/**
	 * Always yields the shared null value.
	 */
	public final ScriptValue evaluate(Scope scope) { return ScriptValue.undefinedValue; }
	public final void reset() { }
}
