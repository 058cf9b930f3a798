package unnamed;

import java.util.Hashtable;

/**
 * Base class for script scopes. Holds the local variables
 * and the value bound to <code>this</code>.
 */
public abstract class Scope
{
    protected ScriptValue thisValue;
    protected Hashtable variables;

    {
        thisValue = null;
        variables = new Hashtable();
    }

    /* ------------------------- Main ------------------------- */


    public abstract ScriptValue lookup(String name);

    /**
     * Entry point to overwrite a value.
     *
     */
    public abstract void assign(String name, ScriptValue value);

    /**
     * Returns the scope chain this scope belongs to.
     */
    public abstract ScopeChain getRoot();


    public final ScriptValue getThisValue()
    {
        return thisValue;
    }


    public final void declare(String name, ScriptValue value)
    {
        // "this" is reserved and cannot be declared. A null value is stored as nullValue,
        // because Hashtable rejects null values.
        if(name.equals("this")) {
            throw rethrow(new ScriptException((short) 8));
        }
        variables.put(name, value == null ? ScriptValue.nullValue : value);
    }


    public abstract void remove(String name);


    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
