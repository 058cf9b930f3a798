package unnamed;

/**
 * Expression node that stores the value supplied by another expression into a
 * variable.
 */
public final class IdentifierAssign extends Expression {

    /**
     * Palabras reservadas, que nunca pueden ser asignadas como variables.
     */
    private static String[] reservedWords = {"Array", "Boolean", "Date", "Function", "Math", "null", "Number",
            "Object", "String", "undefined", "XMLHttpRequest", "Message", "AlarmRegistry"};
    /**
     * Nombre de la variable, almacenado en bytes.
     */
    private byte[] nameBytes;
    /**
     * Expresión de la variable.
     */
    private Expression value;

    /**
     * Constructor method.
     *
     * @param name   nombre de la variable
     * @param value  valor de la variable.
     */
    public IdentifierAssign(String name, Expression value) {
        // The name is stored as bytes and turned back into a String each time the node is
        // evaluated.
        this.nameBytes = StringUtil.toBytes(name);
        this.value = value;
    }

    /**
     * @see Expression#evaluate(Scope)
     */
    public final ScriptValue evaluate(Scope scope) {
        try {
            String name;
            // The reserved check runs before the value expression is evaluated, so no side effects
            // happen on rejection.
            if (isReservedWord(name = new String(this.nameBytes))) {    // Reserved words can't be assigned.
               throw new ScriptException((short) 20);
            }
            ScriptValue result = this.value.evaluate(scope);
            // In a child scope the assignment declares a local variable; elsewhere it assigns
            // through the scope chain.
            if (scope instanceof ChildScope) {
                ((ChildScope) scope).declare(name, result);  // Declare and assign the variable result.
            } else {
                scope.assign(name, result); // En otro caso se asigna la variable de nombre "name".
            }
            return result;          // Devolvemos el valor asignado.
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Obtiene el nombre de la variable.
     * @return cadena de la variable en formato nativo.
     */
    public final String getName() {
        return new String(nameBytes);
    }

    /**
     * @see Expression#reset()
     */
    public final void reset() {
        // After reset both fields are null, so evaluate and getName must not be called again.
        value.reset();
        value = null;
        nameBytes = null;
    }

    /**
     * Indica si una cadena puede ser palabra reservada o no.
     *
     * @param name palabra a analizar.
     * @return true si es reservada, false de otro modo.
     */
    public static boolean isReservedWord(String name) {
        // The comparison is exact and case-sensitive, so "math" is not reserved.
        if (ArrayUtils.indexOf(name, reservedWords) != -1)
            return true;
        else return false;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
