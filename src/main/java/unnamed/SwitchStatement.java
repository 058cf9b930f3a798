package unnamed;

/**
 * The switch statement: the cases (an ExpressionEvaluator) run from the first one whose key
 * equals the value, else the default case; break leaves the switch, continue goes on to the loop.
 */
public final class SwitchStatement extends Expression {
	/** Set by the cases once one has matched; the later ones then fall through. */
	boolean matched;
	/** The default case, found by the cases while matching. */
	CaseClause defaultCase;
	private Expression value;
	private ExpressionEvaluator cases;

	public SwitchStatement(Expression value, ExpressionEvaluator cases) {
		this.value = value;
		this.cases = cases;
	}

	public final ScriptValue evaluate(Scope scope) {
		// Both are cleared on every evaluation because the cases set them during apply.
		matched = false;
		defaultCase = null;
		try {
			// Case keys are matched against the switch value as a string.
			cases.apply(scope, this, value.evaluate(scope).toStringValue());
			if (!matched && defaultCase != null) {
				defaultCase.evaluate(scope);
			}
		} catch (ContinueException ce) {
			// continue goes on to the enclosing loop; break is caught here and only ends the
			// switch.
			throw ce;
		} catch (BreakException b) {
		}
		return null;
	}

	public final void reset() {
		value.reset();
		cases.dispose();
	}
}
