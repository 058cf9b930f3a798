package unnamed;

/**
 * The switch statement: the cases (an ExpressionEvaluator) run from the first one whose key
 * equals the value, else the default case; break leaves the switch, continue goes on to the loop.
 */
public final class EvalCall extends Expression {
	/** Set by the cases once one has matched; the later ones then fall through. */
	boolean called;
	/** The default case, found by the cases while matching. */
	DelegateNode onError;
	private Expression value;
	private ExpressionEvaluator cases;

	public EvalCall(Expression value, ExpressionEvaluator cases) {
		this.value = value;
		this.cases = cases;
	}

	public final ScriptValue evaluate(Scope scope) {
		called = false;
		onError = null;
		try {
			cases.apply(scope, this, value.evaluate(scope).toStringValue());
			if (!called && onError != null) {
				onError.evaluate(scope);
			}
		} catch (ContinueException g) {
			throw g;
		} catch (BreakException b) {
		}
		return null;
	}

	public final void reset() {
		value.reset();
		cases.dispose();
	}
}
