package unnamed;

/**
 * An element that the document advances once per frame while it is animating.
 */
public interface Animated {
	/** Advances one frame. */
	void advanceFrame();

	/** Whether the element is animating. */
	boolean isAnimating();
}
