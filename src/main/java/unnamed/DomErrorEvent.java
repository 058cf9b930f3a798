package unnamed;

/**
 * DOM error event carrying a message and the exception that caused it.
 */
public final class DomErrorEvent extends BaseEvent {

    /**
     * Message associated to the error.
     */
    private String message;
    /**
     * Exception thrown on one of the internal API's.
     */
    private Throwable cause;

    /**
     * Constructor method.
     */
    public DomErrorEvent(String type, String message, Throwable cause) {
        super(type);
        this.cause = cause;
        this.message = message;
    }

    /**
     * @return the error code depending on the exception class.
     */
    private short errorCode() {
        // Error codes are generated according to the class of the cause.
        if (cause != null) {
            // OutOfMemoryError is a Throwable rather than an Exception and is checked first; codes
            // run from -3 to -8 by class.
            if (cause instanceof OutOfMemoryError) {
                return -3;
            } else if (cause instanceof NullPointerException) {
                return -4;
            } else if (cause instanceof ArithmeticException) {
                return -5;
            } else if (cause instanceof IllegalStateException) {
                return -6;
            } else if (cause instanceof IllegalArgumentException) {
                // IllegalArgumentException is checked after IllegalStateException; a subclass of
                // either gets the code of the first match.
                return -7;
            } else if (cause instanceof SecurityException) {
                return -8;
            } else {
                // -2 stands for any other cause and -1 for no cause at all.
                return -2;
            }
        } else {
            return -1;
        }
    }

    /**
     * @see unnamed.BaseEvent#get(String)
     */
    public final ScriptValue get(String property) {
        if ("message".equals(property)) {
            // A null message is passed to StringValue unchanged.
            return new StringValue(message);
        } else if ("code".equals(property)) {
            return new NumberValue(errorCode());
        } else {
            return super.get(property);
        }
    }

    /**
     * @see BaseEvent#toStringValue()
     */
    public final String toStringValue() {
        // errorCode is worked out again from the cause on each call; nothing is stored.
        return "[DOMErrorEvent {code: " + errorCode() + ", message: " + message + "}]";
    }
}
