/*
 * Evaluates to a new StringValue of the stored text; reset sets the text to null.
 */
package unnamed;

/**
 * String literal node.
 */
public final class StringLiteral extends Expression {
	private String text;

	public StringLiteral(String text) {
		this.text = text;
	}

	public final ScriptValue evaluate(Scope scope) {
		return new StringValue(text);
	}

	public final void reset() {
		text = null;
	}
}
