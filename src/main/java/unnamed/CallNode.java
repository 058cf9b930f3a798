package unnamed;

/**
 * Node that executes function calls.
 */
public final class CallNode extends Expression {

    /**
     * Expression that represents the function to be called.
     */
    private Expression target;
    /**
     * List of expressions that represent the function arguments.
     */
    private ArgumentList arguments;

    /**
     * Constructor method.
     * @param target the expression that represents the function to be called.
     * @param arguments list of expressions that represent the function arguments.
     */
    public CallNode(Expression target, ArgumentList arguments) {
        this.target = target;
        this.arguments = arguments;
    }

    /**
     * @see Expression#evaluate(Scope)
     */
    public final ScriptValue evaluate(Scope scope) {
        try {
            // Arguments...
            ScriptValue[] args = new ScriptValue[0];
            if (arguments != null) {
                args = arguments.evaluateAll(scope);
            }
            // Function or method call...
            if (target instanceof Identifier) {
                // Plain identifiers are resolved in the scope first, so a script variable shadows
                // a global function of the same name.
                String name = ((Identifier) target).asString();
                ScriptValue fn;
                if ((fn = scope.lookup(name)) != null) {
                    if (fn instanceof ScriptFunction) {
                        return ((ScriptFunction) fn).invoke(args, null);
                    } else {
                        // Error 14 is raised when the name exists but is bound to something that
                        // is not a function.
                        throw new ScriptException((short) 14,
                                name + ": " + ScriptException.messageFor(14));
                    }
                } else {
                    // Built-in globals are used only when the scope has no binding for the name;
                    // otherwise error 5 follows.
                    if (GlobalFunctions.isGlobalFunction(name)) {
                        return ScriptEngine.BASIC_LIBRARY.invoke(name, args, scope);
                    }
                }
                throw new ScriptException((short) 5,
                        name + ": " + ScriptException.messageFor(5));
            } else {
                // Method call.
                MemberNode member = (MemberNode) target;
                ScriptValue obj = member.object.evaluate(scope);
                return obj.invoke(member.evaluateName(scope), args, scope);
            }
        } catch (Throwable thrown) {
            // Rethrows checked ScriptExceptions unchanged, so evaluate can throw them without
            // declaring them.
            throw rethrow(thrown);
        }
    }

    /**
     * @see Expression#reset()
     */
    public final void reset() {
        // After reset the node holds no children and must not be evaluated again.
        target.reset();
        target = null;
        if (arguments != null) {
            arguments.reset();
            arguments = null;
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is; the return
        // type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
