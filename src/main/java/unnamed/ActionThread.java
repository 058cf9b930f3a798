package unnamed;

/**
 * Runs a dialog item's selection off the caller's thread and reports any Throwable to the owner.
 */
final class ActionThread extends Thread {
	private final int selectedIndex;
	private final Dialog action;

	ActionThread(Dialog action, int selectedIndex) {
		this.action = action;
		this.selectedIndex = selectedIndex;
	}

	public final void run() {
		try {
			this.action.selectItem(this.selectedIndex);
		} catch(Throwable e) {
			this.action.player.handleError("Error when processing System action" + ": ", e);
		}
	}
}
