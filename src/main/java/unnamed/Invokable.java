package unnamed;

/**
* Interface for objects which can be called by name with parameters.
* @see unnamed.Scope
*/
public interface Invokable {

	/**
	* Invokes the named method with the given parameters.
	*/
	public ScriptValue invoke ( String name, ScriptValue params[], Scope scope )
  throws ScriptException;

}	/*Invokable*/
