package unnamed;

/**
 * Adds only constructors; every behaviour comes from LoadException.
 */
public final class ScriptError extends LoadException {
	public ScriptError() {
	}

	public ScriptError(String message, Throwable cause) {
		super(message, cause);
	}

	public ScriptError(String message) {
		super(message);
	}
}
