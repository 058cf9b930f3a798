package unnamed;

/**
 * Node that represents the arguments of a function invokation.
 */
public final class ArgumentList extends Expression {

    /**
     * List of expressions, each one containing the code to evaluate an argument.
     */
    private Expression[] items = null;

    /**
     * Constructor method.
     *
     * @param argument expression that holds the terminal node for the first argument
     *                 in this list.
     */
    public ArgumentList(Expression argument) {
        // A list always holds at least one argument, so items[0] exists until reset.
        items = new Expression[1];
        items[0] = argument;
    }

    /**
     * Adds a new argument to this node.
     *
     * @param argument expression that represents the new argument.
     *                 There is not argument type restrictions.
     * @return reference to this argument list to enable code as: "arg = arg.add(something).add(something2)...".
     */
    public final ArgumentList add(Expression argument) {
        // Each call grows the array by one, so building n arguments copies O(n squared)
        // references.
        Expression[] temp = new Expression[items.length + 1];
        System.arraycopy(items, 0, temp, 0, items.length);
        items = temp;
        items[items.length - 1] = argument;
        return this;
    }

    /**
     * Evaluates the expressions for all the arguments stored in this node.
     *
     * @param scope scope from which the variables names in this expression will be searched.
     * @return array of script values with the result of each one of the arguments.
     */
    public final ScriptValue[] evaluateAll(Scope scope) {
        // Arguments are evaluated in the same order they are stored. Return value is
        // an array of script values with each argument.
        int len = items.length;
        // Arguments are evaluated left to right, matching the order they were added.
        ScriptValue[] result = new ScriptValue[len];
        for (int i = 0; i < len; i++) {
            result[i] = items[i].evaluate(scope);
        }
        return result;
    }

    /**
     * @see Expression#evaluate(Scope)
     */
    public final ScriptValue evaluate(Scope scope) {
        // An argument list has no value of its own; callers use evaluateAll instead.
        return null;
    }

    /**
     * @see Expression#reset()
     */
    public final void reset() {
        // Resets each expression for the argument list, and discards the argument list.
        if (items[0] instanceof Expression) {
            // After reset items is null, so any later evaluateAll or add call throws
            // NullPointerException.
            int len = items.length;
            for (int i = 0; i < len; i++) {
                items[i].reset();
            }
        }
        items = null;
    }
}
