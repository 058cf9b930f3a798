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
	 * Code 1 (store full) is the one that lets storeResource evict and retry.
	 */
	public CacheException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
