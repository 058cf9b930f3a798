/*
 * Evaluates binary and unary operator nodes; a null left operand marks a unary form. A few
 * operator codes are handled here: typeof, delete, short-circuiting, and self-updating assignment.
 * Every other code goes to ExpressionEvaluator.evaluateOperator with both operand values.
 */
package unnamed;

public final class BinaryExpr extends Expression {
	private Expression left;

	private Expression right;

	private short operator;

	public BinaryExpr(Expression left, short operator, Expression right) {
		super();

		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public final ScriptValue evaluate(Scope scope) {
		// typeof of an unknown identifier
		if ((this.operator == 38) && (this.right instanceof Identifier)
		    && (scope.lookup(((Identifier) this.right).asString()) == null)) {
			// This check comes before any evaluation, so typeof of an unbound name never tries to
			// evaluate it.
			return new StringValue("undefined");
		}

		// Both operands default to null, so a missing side reaches the operator as the null value.
		ScriptValue rightValue = ScriptValue.nullValue;
		ScriptValue leftValue = ScriptValue.nullValue;

		if (this.left != null) {
			leftValue = this.left.evaluate(scope);
		}

		// Operator 31 returns false as soon as the left side is falsy, and the right side is never
		// evaluated.
		if (this.operator == 31 && !leftValue.toBoolean()) {
			return ScriptValue.falseValue;
		}

		// Operator 32 returns true as soon as the left side is truthy, and the right side is not
		// evaluated.
		if (this.operator == 32 && leftValue.toBoolean()) {
			return ScriptValue.trueValue;
		}

		if (this.right != null) {
			rightValue = this.right.evaluate(scope);
		}

		if ((this.operator == 12) || (this.operator == 13)) {
			// With no right operand the left target is updated, but the value from before the
			// update is returned. With a right operand the updated value is returned instead.
			if (this.right == null) {
				this.assignTo(this.left, leftValue, scope);

				return leftValue;
			} else {
				return this.assignTo(this.right, rightValue, scope);
			}
		} else if (this.operator == 37) {
			// For a member, delete evaluates the owning object and calls deleteProperty with the member
			// name. For an identifier, it removes the binding from the scope.
			if (this.right instanceof MemberNode) {
				MemberNode memberOp = (MemberNode) this.right;
				ScriptValue valMember = memberOp.object.evaluate(scope);
				valMember.deleteProperty(memberOp.evaluateName(scope));
			} else if (this.right instanceof Identifier) {
				String id = ((Identifier) this.right).asString();
				scope.remove(id);
			}

			return ScriptValue.trueValue;
		} else if (this.operator == 40) {
			return ScriptValue.undefinedValue;
		} else if (this.operator == 38) {
			String type;

			// The checks run in order, and any value that matches none of them, including the null
			// value, reports "object".
			if (rightValue instanceof StringValue) {
				type = "string";
			} else if (rightValue instanceof ScriptFunction) {
				type = "function";
			} else if (rightValue instanceof NumberValue) {
				type = "number";
			} else if (rightValue instanceof BooleanValue2) {
				type = "boolean";
			} else if (rightValue instanceof UndefinedValue) {
				type = "undefined";
			} else {
				type = "object";
			}

			return new StringValue(type);
		}

		return ExpressionEvaluator.evaluateOperator(leftValue, rightValue, this.operator);
	}

	private ScriptValue assignTo(Expression dest, ScriptValue value, Scope scope) {
		// The operator is applied with the current value as both operands; the result is stored
		// back into the same variable or member.
		ScriptValue result = ExpressionEvaluator.evaluateOperator(value, value, this.operator);

		if (dest instanceof Identifier) {
			String id = ((Identifier) dest).asString();
			scope.assign(id, result);
		} else if (dest instanceof MemberNode) {
			((MemberNode) dest).assign(result, scope);
		}

		return result;
	}

	public final void reset() {
		if (this.left != null) {
			this.left.reset();
			this.left = null;
		}

		if (this.right != null) {
			this.right.reset();
			this.right = null;
		}
	}
}
