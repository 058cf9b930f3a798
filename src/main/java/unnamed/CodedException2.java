/*
 * An exception that can carry a short error code with its message; only the (errorCode, message)
 * constructor sets the code.
 */
package unnamed;

/**
 * Any exception with an error code.
 */
public final class CodedException2
  extends Exception
{

  /**
   * Stays 0 unless supplied through the (errorCode, message) constructor.
   */
  short code;

  public CodedException2()
  { /* do nothing */ }

  public CodedException2(String message)
  {
    super(message);
  }

  public CodedException2(String message, Throwable cause)
  {
    super(message);
  }

  public CodedException2(short errorCode, String message)
  {
    super(message);
    code = errorCode;
  }

}
