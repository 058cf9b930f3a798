package unnamed;

/**
 * Runs an action's eviction off the caller's thread and reports any Throwable to the owner.
 */
final class ActionThread extends Thread {
	private final int reason;
	private final CacheItem action;

	ActionThread(CacheItem action, int reason) {
		this.action = action;
		this.reason = reason;
	}

	public final void run() {
		try {
			this.action.evict(this.reason);
		} catch(Throwable e) {
			this.action.player.handleError("Error when processing System action" + ": ", e);
		}
	}
}
