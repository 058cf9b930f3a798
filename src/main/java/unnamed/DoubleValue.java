/*
 * Numeric literal node that stores a Long or Double as a double and returns a new NumberValue on
 * each evaluate.
 */
package unnamed;

public final class DoubleValue extends Expression {

	private double value;

    public DoubleValue(Long iValue) {
		value = iValue.longValue();
	}

    public DoubleValue(Double iValue) {
		value = iValue.doubleValue();
	}

	public final ScriptValue evaluate(Scope scope) {
		return new NumberValue(value);
	}

	public final void reset() {}
}
