package unnamed;

/**
 * Expression node that evaluates only its second expression. The first
 * expression, if any, is only kept to be reset together with this node.
 */
public final class CaseClause extends Expression {

    /**
     * Additional expression, not evaluated by this node.
     */
    Expression first;
    /**
     * Expression whose value is returned.
     */
    private Expression second;

    /**
     * Constructor method.
     */
    public CaseClause(Expression first, Expression second) {
        // first is kept only so that reset can release it; evaluate never reads it.
        this.first = first;
        this.second = second;
    }

    /**
     * Constructor method.
     */
    public CaseClause(Expression second) {
        this.second = second;
    }

    /**
     * @see Expression#evaluate(Scope)
     */
    public final ScriptValue evaluate(Scope scope) {
        // The value of first is never computed, so any side effects it has never run.
        return second.evaluate(scope);
    }

    /**
     * @see Expression#reset()
     */
    public final void reset() {
        // first is null when the single-argument constructor was used.
        if (first != null) {
            first.reset();
            first = null;
        }
        second.reset();
        second = null;
    }
}
