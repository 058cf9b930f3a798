/*
 * An IOException that can also carry a cause, which toString appends after the message.
 */
package unnamed;

public class LoadException extends java.io.IOException {
    private Throwable cause;

    public LoadException() {}

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public String toString() {
        // String.valueOf turns a missing message into the text null.
        StringBuffer ref = new StringBuffer(String.valueOf(getMessage()));
        if (cause!=null) ref.append("; cause: " + cause);
        return ref.toString();
    }
}
