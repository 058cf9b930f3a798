package unnamed;

public final class ReturnStatement extends Expression {
    private Expression value;

    /**
     * Create a ReturnStatement object.
     */
    public ReturnStatement(Expression expression) {
        value = expression;
    }

    public ReturnStatement() { }

    /**
     * Never returns normally.
     *
     * @param scope
     * @throws ValueException with the ScriptValue of the subexpression, or the null value if there is none
     */
    public final ScriptValue evaluate(Scope scope) {
        if (value == null) {
            // With no operand the thrown value is undefinedValue. ScriptEngine.run catches it and
            // gives it as the script's result.
            throw new ValueException(ScriptValue.undefinedValue);
        }

        // The operand is evaluated first. If it throws, that exception propagates instead of a
        // ValueException.
        throw new ValueException(value.evaluate(scope));
    }

    /**
     * After reset the operand is gone, so evaluate throws the null value.
     */
    public final void reset() {
        if (value != null) {
            value.reset();
            // Evaluating after reset throws undefinedValue.
            value = null;
        }
    }
}
