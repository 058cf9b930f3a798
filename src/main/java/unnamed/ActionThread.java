package unnamed;

/**
 * Runs a dialog item's selection off the caller's thread and reports any Throwable to the owner.
 */
final class ActionThread extends Thread {
	private final int reason;
	private final Dialog action;

	ActionThread(Dialog action, int reason) {
		this.action = action;
		this.reason = reason;
	}

	public final void run() {
		try {
			this.action.selectItem(this.reason);
		} catch(Throwable e) {
			this.action.player.handleError("Error when processing System action" + ": ", e);
		}
	}
}
