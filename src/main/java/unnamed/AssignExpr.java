/*
 * Evaluates an assignment node. The right-hand value is evaluated first, is combined with the
 * target's current value when the stored operator is nonzero, and is then written to a scope
 * variable or an object member. The value written is also what the expression returns.
 */
package unnamed;

public final class AssignExpr extends Expression {
	private Expression target;

	private Expression value;

	private short operator;

	public AssignExpr(Expression target, Expression value, Short operator) {
		super();

		this.target = target;
		this.value = value;
		this.operator = operator.shortValue();
	}

	public final ScriptValue evaluate(Scope scope) {
		try {
			// Only variables and members can take a value, and any other target fails before the
			// right side is evaluated.
			if (!(target instanceof Identifier) && !(target instanceof MemberNode)) {
				throw new ScriptException("Impossible to assign.");
			}

			// The value is evaluated before the reserved-word check, so its side effects still
			// happen when the assignment is then refused.
			ScriptValue result = this.value.evaluate(scope);

			if (target instanceof Identifier) {
				String id = ((Identifier) target).asString();

				if (IdentifierAssign.isReservedWord(id)) {
					throw new ScriptException((short) 20);
				}

				// A nonzero operator makes this a compound update; a name with no binding starts
				// from undefined as its old operand.
				if (this.operator != 0) {
					ScriptValue old;

					if (scope.lookup(id) != null) {
						old = scope.lookup(id);
					} else {
						old = ScriptValue.undefinedValue;
					}

					result = ExpressionEvaluator.evaluateOperator(old, result, this.operator);
				}

				scope.assign(id, result);
			} else {
				if (this.operator != 0) {
					// For a member target, the target expression itself is evaluated to read the
					// current value before combining.
					ScriptValue old = this.target.evaluate(scope);
					result = ExpressionEvaluator.evaluateOperator(old, result, this.operator);
				}

				((MemberNode) target).assign(result, scope);
			}

			return result;
		} catch (Throwable thrown) {
			// Passes any Throwable on unchanged, checked exceptions included, without wrapping it.
			throw rethrow(thrown);
		}
	}

	public final void reset() {
		this.target.reset();
		this.target = null;
		this.value.reset();
		this.value = null;
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
