/*
 * Checked exception whose message joins optional text, reader position and cause, skipping null
 * parts; printStackTrace prints the message and then the cause's trace while holding System.err.
 */
package unnamed;

public final class MarkupException extends Exception {
	private Throwable cause;
	
	public MarkupException(String message, MarkupReader liveBuffer, Throwable cause) {
		super((message != null ? message + " " : "") + (liveBuffer != null ? "(position:" + liveBuffer.getPosition() + ") " : "") + (cause != null ? "caused by: " + cause : ""));
		this.cause = cause;
	}

	public final void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}
}
