package unnamed;

public final class TryStatement extends Expression {
    private Expression body = null;
    private CatchClause catchHandler = null;
    private Expression finalizer = null;

    public TryStatement(final Expression body, final CatchClause catchHandler) {
        this.body = body;
        this.catchHandler = catchHandler;
    }

    public TryStatement(final Expression body, final Expression finalizer) {
        this.body = body;
        this.finalizer = finalizer;
    }

    public TryStatement(final Expression body, final CatchClause catchHandler, final Expression finalizer) {
        this.body = body;
        this.catchHandler = catchHandler;
        this.finalizer = finalizer;
    }

    /**
     * Runs the body. Control-flow exceptions are rethrown untouched, and every other throwable
     * reaches the catch clause as a ScriptException.
     */
    public final ScriptValue evaluate(final Scope scope) {
        String catchVariable = null;
        try {
            return body.evaluate(scope);
        } catch (final ContinueException ce) {
        	// ContinueException, ValueException and BreakException carry control flow, so they must
        	// pass through without reaching the catch clause.
        	throw ce;
        } catch (final ValueException vc) {
        	throw vc;
        } catch (final BreakException breakException) {
            throw breakException;
        } catch (Throwable t) {
            ScriptException scriptException;

            if (t instanceof ScriptException) {
                scriptException = (ScriptException) t;
            } else {
                // wrap any other Java exception as a script error
                scriptException = new ScriptException((short) 0, t);
            }

            if (catchHandler != null) {
                catchVariable = String.valueOf(catchHandler.variableName);
                scope.declare(catchVariable, scriptException);
                catchHandler.evaluate(scope);
            } else {
                throw rethrow(scriptException);
            }
        } finally {
            // The catch variable is removed before the finalizer runs, so it is only visible
            // inside the catch body; the finalizer runs on every path, including rethrows.
            if (catchVariable != null) {
                scope.remove(catchVariable);
            }
            if (finalizer != null) {
                finalizer.evaluate(scope);
            }
        }

        // A body that throws and is handled by the catch clause yields the null value rather than the
        // catch result.
        return ScriptValue.undefinedValue;
    }

    public final void reset() {
        body.reset();
        if (catchHandler != null)
        	catchHandler.body.reset();
        if (finalizer != null)
            finalizer.reset();
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
