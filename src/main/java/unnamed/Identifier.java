package unnamed;

/**
 * Represents a variable name or identifier in a expression.
 */
public final class Identifier
  extends Expression
{

  private byte[] bytes;

  public Identifier(String identifierName)
  {
    bytes = StringUtil.toBytes(identifierName);
  }

  /**
   * Identifier text is kept as bytes and rebuilt into a String on every use.
   */
  public final String asString()
  {
    return new String(bytes);
  }

  public final void reset()
  { /* do nothing */ }

  /**
   * Returns the associated value in the specified scope.
   *
   * @param scope is the execution scope.
   * @throws ScriptException if there is no value associated with
   *         the identifier (error code 5).
   */
  public final ScriptValue evaluate(Scope scope)
  {
    try {
      String varName = new String(bytes);
      ScriptValue value = scope.lookup(varName);
      // Built-in library names are used only when the scope has no binding, so a script variable
      // of the same name hides them.
      if (value == null) {
        if (varName.equals("Math"))
          return ScriptEngine.MATH_LIBRARY;
        if (varName.equals("Message"))
          return ScriptEngine.SMS_LIBRARY;
        if (varName.equals("AlarmRegistry"))
          return ScriptEngine.TIMER_LIBRARY;
        throw new ScriptException((short) 5,
                                  varName + ": " + ScriptException.messageFor(5));
      }
      return value;
    } catch (Throwable t) {
      // Rethrows any Throwable, including checked ScriptException, without wrapping, even though
      // evaluate declares no exceptions.
      throw rethrow(t);
    }
  }

  /* throws the given exception without declaring it */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }

}
