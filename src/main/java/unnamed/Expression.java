/*
 * An expression node that evaluates against a scope and can be reset.
 */
package unnamed;

public abstract class Expression
{
    public abstract ScriptValue evaluate(Scope scope);

    public abstract void reset();
}
