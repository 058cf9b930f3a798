/*
 * An unchecked exception that carries a script value to whatever code catches it.
 */
package unnamed;

public final class ValueException extends RuntimeException {

    public ScriptValue value;

    public ValueException( ScriptValue value ) {
        this.value = value;
    }
}
