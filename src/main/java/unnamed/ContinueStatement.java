/*
 * An expression whose evaluation always throws ContinueException, which unwinds evaluation.
 */
package unnamed;

public final
class ContinueStatement extends Expression
{
	public final
	ScriptValue evaluate (Scope scope)
	{
		throw new ContinueException ();
	}

	public final
	void reset ()
	{}
}
