package unnamed;

/**
 * Expression that keeps its source text and delegates to another expression.
 *
 */
public final class TextEvaluator extends Expression {
    /**
     * The source text is kept as characters; reset and evaluate simply forward to the delegate,
     * which the constructor does not check.
     */
    char[] chars;
    Expression delegate = null;

    public TextEvaluator(String text, Expression delegate) {
        this.chars = text.toCharArray();
        this.delegate = delegate;
    }

    public final void reset() {
        delegate.reset();
    }

    public final ScriptValue evaluate(Scope scope) {
        return delegate.evaluate(scope);
    }
}
