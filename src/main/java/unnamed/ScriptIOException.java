package unnamed;

/**
 * Input/output exception with an optional error code and cause.
 *
 */
public final class ScriptIOException extends LoadException {
    /**
     * Code of the error.
     */
    public short errorCode;
    /**
     * The real cause, if the exception is wrapping other class.
     */
    Throwable cause;

    /**
     * Constructor method.
     */
    public ScriptIOException() {
        // Without a cause or error code, errorCode defaults to 0.
        super();
    }

    /**
     * Constructor method.
     */
    public ScriptIOException(String msg) {
        super(msg);
    }

    /**
     * Constructor method.
     */
    public ScriptIOException(String msg, Throwable cause) {
        super(msg);
        // The cause is kept in this class's own field and reported only through toString and
        // printStackTrace.
        this.cause = cause;
    }

    /**
     * Constructor method.
     */
    public ScriptIOException(String msg, short errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * @see java.lang.Throwable#toString()
     */
    public final String toString() {
        // The class name is left out, unlike the default Throwable.toString; with no message and
        // no cause the result is empty.
        StringBuffer sb = new StringBuffer();
        String msg;
        if ((msg = getMessage()) != null) {
            sb.append(msg);
        }
        if (cause != null) {
            sb.append("; cause: ").append(cause);
        }
        return sb.toString();
    }

    /**
     * @see java.lang.Throwable#printStackTrace()
     */
    public final void printStackTrace() {
        super.printStackTrace();
        if (cause != null) {
            System.err.println("Caused by: ");
            cause.printStackTrace();
        }
    }
}
