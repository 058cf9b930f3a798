/*
 * Wraps a script function as a task whose run calls it with the engine as both its only argument
 * and its scope, discarding any Throwable.
 */
package unnamed;

final class DeferredCall implements Task {

	private ScriptFunction function;
	private final AppEngine target;

	DeferredCall ( final AppEngine _target, final ScriptFunction function ) {
		target= _target;
		this.function= function;
		}	/*constructor*/

	public final void run ( ) {
		try { function.invoke( new ScriptValue[]{ target }, target ); } catch ( Throwable t ) { }
		}	/*run*/

	public final boolean equals ( final Object o ) {
		// Compares by identity and also matches the bare wrapped function itself.
		if ( function == o
		|| ( o instanceof DeferredCall && ( (DeferredCall) o ).function == function ) )
			return true;
		return false;
		}	/*equals*/

	}	/*DeferredCall*/
