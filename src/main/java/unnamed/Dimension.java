package unnamed;

/**
 * A width and a height; Integer.MIN_VALUE stands for automatic.
 */
public final class Dimension {
	public int width;
	public int height;

	/**
	 * Both fields start at 0, not Integer.MIN_VALUE, so this is not an automatic size.
	 */
	public Dimension() {
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
