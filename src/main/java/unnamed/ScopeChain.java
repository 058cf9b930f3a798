package unnamed;

public final class ScopeChain extends Scope
{
    private ScriptValue outer = null;


    public ScopeChain(ScriptValue outer, ScriptValue thisValue)
    {
        this.outer = outer;
        this.thisValue = thisValue;
    }


    public final ScriptValue lookup(String name)
    {
        ScriptValue value;

        if(name.equals("this")) {
            // "this" resolves to the explicit this value if one is set, otherwise to the outer object.
            return thisValue == null ? outer : thisValue;
        }
        // Local variables shadow properties of the outer object. Names not found locally fall
        // through to outer.get.
        if((value = (ScriptValue) variables.get(name)) == null) {
            value = outer.get(name);
        }
        return value;
    }


    public final void assign(String name, ScriptValue value)
    {
        try {
            // "this" can never be assigned. A local variable keeps its new value; other
            // assignments go to the outer object.
            if(name.equals("this")) {
                throw new ScriptException((short) 8);
            }
            if(variables.get(name) != null) {
                declare(name, value);
            } else {
                outer.put(name, value);
            }
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }


    public final ScopeChain getRoot()
    {
        return this;
    }


    public final void remove(String name)
    {
        ScriptValue value;

        // Removes a local variable when one exists; otherwise the outer object resets the property
        // through deleteProperty.
        if((value = (ScriptValue) variables.get(name)) == null) {
            outer.deleteProperty(name);
        } else {
            variables.remove(name);
        }
    }


    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
