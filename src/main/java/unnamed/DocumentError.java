/*
 * A LoadException with an optional message and an optional cause.
 */
package unnamed;

public final class DocumentError extends LoadException {
	public DocumentError() {
	}

	public DocumentError(String message, Throwable cause) {
		super(message, cause);
	}

	public DocumentError(String message) {
		super(message);
	}
}
