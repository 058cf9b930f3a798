package unnamed;

/**
 * Base of the player's dialogs (the error dialog): a title, the items to pick from, the selected
 * index and its visibility; closing it asks the player canvas to repaint.
 */
public abstract class Dialog {
	String title;
	boolean visible;
	String[] items;
	int selectedIndex;
	long lastAccess;
	final PlayerCanvas player;

	Dialog(PlayerCanvas player, String title) {
		this.player = player;
		this.visible = false;
		this.selectedIndex = 0;
		this.title = title;
	}

	void close() {
		this.visible = false;
		// Clearing visible does not redraw anything by itself, so the canvas is asked to repaint.
		this.player.requestRepaint();
	}

	abstract void selectItem(int index);
}
