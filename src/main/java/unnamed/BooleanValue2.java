/*
 * Wraps one boolean as a script value: it becomes 1 or 0 as a number or int and "true" or "false"
 * as a string, method calls and property writes raise script errors, and property reads,
 * enumeration and deletion do nothing.
 */
package unnamed;

import java.util.Enumeration;

public final class BooleanValue2 implements ScriptValue {

    private boolean value;

    public BooleanValue2( boolean value ) {
        this.value = value;
    }

    public final String toString() {
        return String.valueOf( value );
    }

    public final boolean toBoolean() {
        return this.value;
    }

    public final ScriptValue invoke( String method, ScriptValue[] args, Scope scope ) throws ScriptException {
        // Booleans expose no methods, so every invocation fails with error 14, prefixed by the
        // method name.
        throw new ScriptException( (short) 14, method + ": " + ScriptException.messageFor( 14 ) );
    }

    public final String toStringValue() {
        return String.valueOf( value );
    }

    public final double toNumber() {
        return value ? 1 : 0;
    }

    /**
     * Any property name gives null, so reads on a boolean never fail.
     */
    public final ScriptValue get( String property ) {
		/* nonexistent */
        return null;
    }

    public final void put( String property, ScriptValue value ) throws ScriptException {
        throw new ScriptException( (short) 12, property + ScriptException.messageFor( 12 ) );
    }

    public final int toInt() {
        return value ? 1 : 0;
    }

    public final void deleteProperty( String name ) {

    }

    public final Enumeration propertyNames() {
        return null;
    }
}
