/*
 * Each evaluation builds a new ArrayValue from the evaluated items, or an empty one when the
 * literal has none. Reset releases the list.
 */
package unnamed;

/**
 * Array literal node: [ ] or [ a, b, ... ].
 */
public final class ArrayLiteral extends Expression {
	private ArgumentList items;

	public ArrayLiteral() {
	}

	public ArrayLiteral(ArgumentList items) {
		this.items = items;
	}

	public final ScriptValue evaluate(Scope scope) {
		return items == null ? new ArrayValue() : new ArrayValue(items.evaluateAll(scope));
	}

	public final void reset() {
		if (items != null) {
			items.reset();
			items = null;
		}
	}
}
