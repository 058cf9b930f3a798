package unnamed;

/**
 * Expresión de elección condicional.
 */
public final class ChoiceExpression extends Expression {
	/**
	 * Expresión condicional a evaluar.
	 */
	private Expression condition;

	/**
	 * Expresión retornada si la condición evalúa <code>true</code>.
	 */
	private Expression ifTrue;

	/**
	 * Expresión retornada si la condición evalúa <code>false</code>.
	 */
	private Expression ifFalse;

	/**
	 * Crea una nueva expresión condicional.
	 * 
	 * @param condition Expresión condicional a evaluar.
	 * @param ifTrue Expresión si al evaluar <code>condition</code> da como resultado
	 * <code>true</code>.
	 * @param ifFalse Expresión si al evaluar <code>condition</code> da como resultado
	 * <code>false</code>.
	 */
	public ChoiceExpression(Expression condition, Expression ifTrue, Expression ifFalse) {
		this.condition = condition;
		this.ifTrue = ifTrue;
		this.ifFalse = ifFalse;
	}

	/**
	 * With no ifFalse branch, a false condition makes evaluate return null rather than a script
	 * value.
	 */
	public ChoiceExpression(Expression condition, Expression ifTrue) {
		this.condition = condition;
		this.ifTrue = ifTrue;
	}

	public final ScriptValue evaluate(Scope scope) {
		if (condition.evaluate(scope).toBoolean()) {
			return ifTrue.evaluate(scope);
		} else if (ifFalse != null) {
			return ifFalse.evaluate(scope);
		} else
			return null;
	}

	/**
	 * reset releases the sub-expressions; the expression cannot be evaluated afterwards since its
	 * fields are null.
	 */
	public final void reset() {
		condition.reset();
		condition = null;
		ifTrue.reset();
		ifTrue = null;
		if (ifFalse != null) {
			ifFalse.reset();
			ifFalse = null;
		}
	}
}
