/*
 * With no body this yields an empty ScriptObject. Otherwise the body runs in a new LocalScope over
 * scope, and that frame's result is returned.
 */
package unnamed;

public final class ObjectLiteral extends Expression {
	private Expression expression;

	public ObjectLiteral(Expression expr) { this.expression = expr; }
	public ObjectLiteral() {}

	public final ScriptValue evaluate(Scope scope) {
		if (expression == null) return new ScriptObject();
		LocalScope frame = new LocalScope(scope);
		expression.evaluate(frame);
		return frame.result;
	}

	public final void reset() {
		if (expression != null) {
			expression.reset();
			expression = null;
		}
	}
}
