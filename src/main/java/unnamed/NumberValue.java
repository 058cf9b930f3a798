/*
 * Wraps a double as a script value: it is true unless 0 or NaN, prints whole values without a
 * fraction and special values by name, and like the other primitive values it rejects method calls
 * and property writes.
 */
package unnamed;

import java.util.Enumeration;

public final class NumberValue implements ScriptValue {

    private double value;

    public NumberValue(double value) {
        this.value = value;
    }

    public final ScriptValue get(final String property) {
        return null;
    }

    public final void put(final String property, final ScriptValue value) throws ScriptException {
        throw new ScriptException((short) 12, property + ": " + ScriptException.messageFor(12));
    }

    public final int toInt() {
        // The cast truncates toward zero, gives 0 for NaN and clamps values outside the int range.
        return (int) value;
    }

    public final boolean toBoolean() {
        if(this.value != 0 && !Double.isNaN( value )) return true;
        return false;
    }

    public final String toStringValue() {
        if (Double.isNaN(value)) /* not-a-number */
            return "NaN";
        if (value == Double.POSITIVE_INFINITY) /* infinity */
            return "Infinity";
        if (value == Double.NEGATIVE_INFINITY) /* -infinity */
            return "-Infinity";
        // Example: 3.0 gives "3", while 2.5 keeps Java's form "2.5".
        if (value % 1 == 0) /* does not have a fractional part. */
            return String.valueOf((long) value);
        else
            return String.valueOf(value);
    }

    public final double toNumber() {
        return value;
    }

    public final Enumeration propertyNames() {
        return null;
    }

    public final void deleteProperty(String name) {
    }

    public final ScriptValue invoke(String method, ScriptValue[] args, Scope scope) throws ScriptException {
        throw new ScriptException((short) 14, method + ": " + ScriptException.messageFor(14));
    }

    /**
     * This keeps Java's double form, so 3 prints as "3.0" here but as "3" from toStringValue.
     */
    public final String toString() {
        return String.valueOf(value);
    }

    public final boolean equals(Object obj) {
        // Equality uses ==, so a NaN value never equals another NaN, while 0 and -0 are equal.
        if (obj instanceof NumberValue)
            return ((NumberValue) obj).value == this.value;
        return false;
    }

}
