package unnamed;

public final class UndefinedNode extends Expression {
	/**
	 * Always yields the shared undefined value.
	 */
	public final ScriptValue evaluate(Scope context) {
		return ScriptValue.nullValue;
	}

	public final void reset() {}
}
