/*
 * Reads a configured font scale factor, 1.0 by default, and divides sizes by it.
 */
package unnamed;

public abstract class FontScale {
	public static final double fontScale = AppConfig2.getInstance().getDouble("font.render.transform", 1.0d);

	public FontScale() { FontMetrics.initialize(); }

	/**
	 * Truncates toward zero, so a factor of 1.5 turns 10 into 6.
	 */
	public static int scale(int i) { return (int)(i / fontScale); }
}
