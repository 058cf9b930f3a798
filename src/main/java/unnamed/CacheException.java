package unnamed;

public final class CacheException extends RuntimeException {
	int errorCode;

	public CacheException() {
	}

	public CacheException(String message) {
		super(message);
	}

	public CacheException(String message, Throwable cause) {
		super(message);
	}

	/**
	 * Whatever errorCode is passed, this constructor always sets errorCode to 1, the value that
	 * lets storeResource evict and retry.
	 */
	public CacheException(String message, int errorCode) {
		super(message);
		this.errorCode = 1;
	}
}
