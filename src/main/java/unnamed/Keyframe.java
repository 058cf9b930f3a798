package unnamed;

/**
 * A keyframe of an element's timeline: the values the element takes at one frame. Values left at
 * Integer.MIN_VALUE are not set; keyframes are linked in frame order.
 */
final class Keyframe {
	int frame;
	String label;
	int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
	int width = Integer.MIN_VALUE, height = Integer.MIN_VALUE;
	int alpha = Integer.MIN_VALUE;
	/** 1 shown, 0 hidden. */
	int visible = Integer.MIN_VALUE;
	/** Style offsets, packed as StyleParser.parseDimension gives them. */
	int left = Integer.MIN_VALUE, top = Integer.MIN_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
	byte verticalAlign, horizontalAlign;
	/** Easing towards this keyframe from the one before: 0 none, 1 linear, 2-13 as ClipParser names them. */
	int tweenType;
	/** The element is hidden from this keyframe until the next one. */
	boolean blank;
	ScriptFunction actions;
	/** "on" + event handlers of this keyframe. */
	PropertyMap scope;
	Keyframe next, previous;

	/**
	 * Fills the values this keyframe leaves unset from the keyframe before it, or from the owner
	 * for the first one, so that tweens start from the values shown.
	 */
	void handle(UiElement owner) {
		// Keyframes must be handled in frame order, since each copies from its predecessor, which
		// must already be filled.
		Keyframe p = previous;
		// Integer.MIN_VALUE is the unset marker, so it cannot be stored as a real value. visible
		// and the style offsets are not filled here and may stay unset.
		if (x == Integer.MIN_VALUE) x = p != null ? p.x : owner.explicitX;
		if (y == Integer.MIN_VALUE) y = p != null ? p.y : owner.explicitY;
		if (width == Integer.MIN_VALUE) width = p != null ? p.width : owner.explicitWidth;
		if (height == Integer.MIN_VALUE) height = p != null ? p.height : owner.explicitHeight;
		if (alpha == Integer.MIN_VALUE) alpha = p != null ? p.alpha : owner.alpha;
	}
}
