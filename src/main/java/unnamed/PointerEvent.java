package unnamed;

/**
 * A touch event in the player's input queue: type 1 press, 2 release, 3 drag, at x, y. The
 * event before it gives the drag distance.
 */
public final class PointerEvent implements Task {
	public final int type;
	public final int x, y;
	/**
	 * Not final, so run can clear it; the drag distance must be taken before that.
	 */
	public PointerEvent previous;

	public PointerEvent(int type, int x, int y, PointerEvent previous) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.previous = previous;
	}

	/**
	 * Called once a newer event follows this one: drops the link, so events do not chain up.
	 */
	public void run() {
		previous = null;
	}
}
