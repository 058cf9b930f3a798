package unnamed;

/**
 * The catch part of a try statement: the name the error is bound to and the block to run.
 */
public final class CatchClause extends Expression {
	String variableName;
	Expression body;

	public CatchClause(String variableName, Expression body) {
		this.variableName = variableName;
		this.body = body;
	}

	public final ScriptValue evaluate(Scope scope) {
		// variableName is not bound here; only the block runs.
		return body.evaluate(scope);
	}

	public final void reset() {
		body.reset();
	}
}
