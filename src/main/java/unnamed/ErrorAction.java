/*
 * Error dialog offering the single item "Quit Action", with a message built from the exception's
 * toString in brackets and its message on a new line.
 */
package unnamed;

public final class ErrorAction extends Dialog {
	private String message;
	private final PlayerCanvas owner;

	ErrorAction(PlayerCanvas owner, String message, Throwable e) {
		super(owner, "Error");
		this.owner = owner;
		this.items = new String[]{"Quit Action"};
		if (e != null) {
			this.message = '[' + e.toString() + ']';
			String nm = e.getMessage();
			if (nm != null) this.message += '\n' + nm;
		} else this.message = "Unknown Cause";
	}

	final void selectItem(int i) {
		switch (i) {
			case 0:
				// Closing first clears the error screen and reactivates the owner, and only then
				// is the owner stopped.
				this.close();
				this.owner.stopRunning();
				break;
			default:
				break;
		}
	}

	final void close() {
		super.close();
		PlayerCanvas.clearErrorScreen(this.owner, null);
		this.owner.setActive(true);
	}
}
