/*
 * Stands for the script's undefined value. Its conversions give "undefined", false, 0 and NaN,
 * while reading, writing or invoking any property fails with error 6 and includes the name in the
 * message. Deleting a property does nothing.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Undefined value in the script. "Undefined" type.
 */
public final class UndefinedValue implements ScriptValue {
    /**
     * @see ScriptValue#deleteProperty(String)
     */
    public final void deleteProperty(String name) {
    }
    /**
     * @see ScriptValue#toStringValue()
     */
    public final String toStringValue() {
        return "undefined";
    }
    /**
     * @see ScriptValue#toBoolean()
     */
    public final boolean toBoolean() {
        return false;
    }
    /**
     * @see ScriptValue#toInt()
     */
    public final int toInt() {
        // toInt gives 0 while toNumber gives NaN, so the integer and floating conversions of
        // undefined differ.
        return 0;
    }
    /**
     * @see ScriptValue#toNumber()
     */
    public final double toNumber() {
        return Double.NaN;
    }
    /**
     * @see ScriptValue#get(String)
     */
    public final ScriptValue get(String name) {
        // get declares no checked exception, so the ScriptException is caught and handed to
        // rethrow, which throws it unchanged without a throws clause.
        try {
            throw new ScriptException((short) 6,
                    name + ": " + ScriptException.messageFor(6));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    /**
     * @see ScriptValue#put(String, ScriptValue)
     */
    public final void put(String name, ScriptValue value) throws ScriptException {
        throw new ScriptException((short) 6,
                name + ": " + ScriptException.messageFor(6));
    }
    /**
     * @see ScriptValue#invoke(String, ScriptValue[], Scope)
     */
    public final ScriptValue invoke(String name, ScriptValue[] args, Scope scope)
            throws ScriptException {
        throw new ScriptException((short) 6,
                name + ": " + ScriptException.messageFor(6));
    }
    /**
     * @see ScriptValue#propertyNames()
     */
    public final Enumeration propertyNames() {
        // No enumeration is returned, so callers must check for null before iterating.
        return null;
    }
    /**
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        return "undefined";
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original exception is
        // thrown as it is. The RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
