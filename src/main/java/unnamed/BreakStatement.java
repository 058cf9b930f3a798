/*
 * Evaluating this expression always throws BreakException, and reset has no state to clear.
 */
package unnamed;

public final class BreakStatement extends Expression
{
   /** Siempre lanza BreakException.
    */
   public final ScriptValue evaluate(
      Scope scope)
   {
      throw new BreakException();
   }

   public final void reset()
   {
   }
}
