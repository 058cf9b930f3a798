/*
 * Evaluates its expressions in order and returns only the last value, and reset releases every one
 * of them.
 */
package unnamed;

public final class SequenceNode extends Expression {
	public Expression[] expressions = null;

	public SequenceNode(Expression v) {
		expressions = new Expression[1];
		expressions[0] = v;
	}

	public final ScriptValue evaluate(Scope context) {
		int i = 0;
		int l = expressions.length - 1;
		for (; i < l; i++) { expressions[i].evaluate(context); }
		// After the loop i equals the last index; with a single element the loop body never runs.
		return expressions[i].evaluate(context);
	}

	public final void reset() {
		for (int i = 0, l = expressions.length; i < l; i++) { expressions[i].reset(); }
		expressions = null;
	}
}
