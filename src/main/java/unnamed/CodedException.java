package unnamed;

/**
 * Excepción con código de error en las operaciones.
 */
public final class CodedException extends RuntimeException {
	/**
	 * Código de la excepción.
	 */
	public int errorCode = -1;

	/**
	 * Causa de la excepción, o <code>null</code> si no se especificó.
	 */
	private Throwable cause;

	/**
	 * Crea una nueva excepción.
	 * 
	 * @param message Mensaje del error.
	 * @param errorCode Código de error.
	 * @param cause Causa asociada a la excepción.
	 */
	public CodedException(String message, int errorCode, Throwable cause) {
		// The cause is kept in a field and shown only through toString.
		super(message);
		this.errorCode = errorCode;
		this.cause = cause;
	}

	/**
	 * Crea una nueva excepción sin causa asociada.
	 * 
	 * @param message Mensaje del error.
	 * @param errorCode Código de error.
	 */
	public CodedException(String message, int errorCode) {
		this(message, errorCode, null);
	}

	public CodedException(String message) {
		// Without a code, errorCode is -1, the same as the field default.
		this(message, -1, null);
	}

	/**
	 * Obtiene el mensaje de la excepción.
	 * 
	 * @return El mensaje del error, con la causa si la hay.
	 */
	public final String toString() {
		// Uses getMessage directly, so a null message makes the StringBuffer constructor throw
		// NullPointerException.
		StringBuffer buffer = new StringBuffer(this.getMessage());

		if (this.cause != null) {
			buffer.append(new StringBuffer().append("; cause: ")
					.append(this.cause).toString());
		}

		return buffer.toString();
	}
}
