package unnamed;

public final
class UnsupportedCall extends Expression
{
	public final
	ScriptValue evaluate (Scope scope)
	{
		// Every evaluation throws.
		throw new ContinueException ();
	}

	public final
	void reset ()
	{}
}
