package unnamed;

/* This class is used to keep references to the parent
Scope, in order to provide suport for closures. It also
allows us to define different "this" context. */
public class ChildScope extends Scope
{
    private Scope parent = null;
    
    public ChildScope (Scope parent, ScriptValue ctx)
    {
        this.parent = parent;
        super.thisValue = ctx;
    }
    
    /**
     * A null context defers "this" to the parent. Lookups go up the chain until a value is found.
     */
    public final
    ScriptValue lookup (String name)
    {
        if (name.equals ("this"))
        {
            return super.thisValue == null ? 
                parent.lookup ("this") : super.thisValue;
        }
        ScriptValue value = (ScriptValue) variables.get (name);
        if (value == null && parent != null) 
        {
            value = parent.lookup (name);
        }
        return value;
    }
    
    public final
    void assign (String name, ScriptValue value)
    {
        // Assignment updates the nearest scope already holding the name. A new name goes up to the
        // outermost scope, or here when there is no parent.
        Object pvar = variables.get (name);
        if (pvar == null && parent != null)
        {
            parent.assign (name, value);
        }
        else super.declare (name, value);
    }
    
    public final
    ScopeChain getRoot ()
    {
        // Needs a parent; a ChildScope with a null parent fails here.
        return parent.getRoot ();
    }
    
    public final
    void remove (String name)
    {
        ScriptValue var = (ScriptValue) variables.get (name);
        if (var == null && parent != null)
        {
            parent.remove (name);
        }
        else super.variables.remove (name);
    }
}
