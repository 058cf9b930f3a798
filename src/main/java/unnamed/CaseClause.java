package unnamed;

/**
 * A case or default clause of a switch statement. It evaluates only its body expression; the
 * key expression, if any, is matched against the switch value by ExpressionEvaluator.apply.
 */
public final class CaseClause extends Expression {

    /**
     * The case key, not evaluated by this node; null for the default clause.
     */
    Expression key;
    /**
     * Expression whose value is returned.
     */
    private Expression body;

    /**
     * Constructor method.
     */
    public CaseClause(Expression key, Expression body) {
        // evaluate never reads key; ExpressionEvaluator.apply does.
        this.key = key;
        this.body = body;
    }

    /**
     * Constructor method.
     */
    public CaseClause(Expression body) {
        // Default clause: key stays null, which is what marks it as the default.
        this.body = body;
    }

    /**
     * @see Expression#evaluate(Scope)
     */
    public final ScriptValue evaluate(Scope scope) {
        // Only the body is evaluated here; the key was matched before, by ExpressionEvaluator.apply.
        return body.evaluate(scope);
    }

    /**
     * @see Expression#reset()
     */
    public final void reset() {
        // key is null when the single-argument constructor was used.
        if (key != null) {
            key.reset();
            key = null;
        }
        body.reset();
        // After reset both subtrees are dropped, and the clause cannot be evaluated again.
        body = null;
    }
}
