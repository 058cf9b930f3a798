package unnamed;

public final class ReturnStatement extends Expression {
    private Expression delegate;

    /**
     * Create a ReturnStatement object.
     */
    public ReturnStatement(Expression expression) {
        delegate = expression;
    }

    public ReturnStatement() { }

    /**
     * Never returns normally.
     *
     * @param scope
     * @throws ValueException with the ScriptValue of the subexpression, or the null value if there is none
     */
    public final ScriptValue evaluate(Scope scope) {
        if (delegate == null) {
            throw new ValueException(ScriptValue.nullValue);
        }

        // The operand is evaluated first. If it throws, that exception propagates instead of a
        // ValueException.
        throw new ValueException(delegate.evaluate(scope));
    }

    /**
     * After reset the operand is gone, so evaluate throws the null value.
     */
    public final void reset() {
        if (delegate != null) {
            delegate.reset();
            delegate = null;
        }
    }
}
