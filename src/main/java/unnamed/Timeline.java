package unnamed;

/**
 * The timeline of one element: its keyframes in frame order and the pair the playing frame lies
 * between. Also holds the easing curves; each takes the time t, the start value b, the change c
 * and the duration d.
 */
final class Timeline {
	UiElement element;
	Keyframe firstKeyframe, tail;
	/** The keyframe last applied and the one to come. */
	Keyframe previous, next;
	/**
	 * -1 means no frame has been played yet.
	 */
	int lastFrame = -1;
	int keyframeCount;

	Timeline(UiElement owner) {
		element = owner;
	}

	/** Frames from 0 to the last keyframe. */
	int getLength() {
		// A last keyframe at frame 29 gives a length of 30 frames.
		return tail == null ? 0 : tail.frame + 1;
	}

	/**
	 * Gives the element the values of the keyframe, which becomes the one last applied; forward
	 * runs its actions. Returns the element's dirty flags.
	 */
	int applyKeyframe(Keyframe k, boolean forward) {
		UiElement e = element;
		int flags = 0;
		previous = k;
		next = k.next;
		// Integer.MIN_VALUE marks a value the keyframe leaves unset. Flags are set only on change:
		// 1 alpha or visibility, 2 width, 4 height, 8 x, 0x10 y.
		if (k.x != Integer.MIN_VALUE && k.x != e.explicitX) { e.explicitX = k.x; flags |= 8; }
		if (k.y != Integer.MIN_VALUE && k.y != e.explicitY) { e.explicitY = k.y; flags |= 0x10; }
		if (k.width != Integer.MIN_VALUE && k.width != e.explicitWidth) { e.explicitWidth = k.width; flags |= 2; }
		if (k.height != Integer.MIN_VALUE && k.height != e.explicitHeight) { e.explicitHeight = k.height; flags |= 4; }
		if (k.alpha != Integer.MIN_VALUE && k.alpha != e.alpha) { e.alpha = k.alpha; flags |= 1; }
		if (k.visible != Integer.MIN_VALUE && (k.visible == 1) != e.visible) { e.visible = k.visible == 1; flags |= 1; }
		// The style offsets change without adding any dirty flag.
		if (k.left != Integer.MIN_VALUE) e.getStyle(true).setLeft(k.left);
		if (k.top != Integer.MIN_VALUE) e.getStyle(true).setTop(k.top);
		if (k.right != Integer.MIN_VALUE) e.getStyle(true).setRight(k.right);
		if (k.bottom != Integer.MIN_VALUE) e.getStyle(true).setBottom(k.bottom);
		// 0 means no alignment; a change in alignment marks both x and y dirty.
		if (k.verticalAlign != 0) { e.getStyle(true).setVerticalAlign(k.verticalAlign); flags |= 0x18; }
		if (k.horizontalAlign != 0) { e.getStyle(true).setHorizontalAlign(k.horizontalAlign); flags |= 0x18; }
		// Playing backward applies the values but skips the actions. A failing action is ignored,
		// so the keyframe still counts as applied.
		if (forward && k.actions != null) {
			try {
				k.actions.invoke(null, e);
			} catch (Throwable t) {
			}
		}
		return flags;
	}

	/** Sets the element's values at a frame between two keyframes, eased as the later one says. */
	int interpolate(Keyframe from, Keyframe to, int frame) {
		UiElement e = element;
		// t counts frames since the earlier keyframe and d is their distance; the easing kind
		// comes from the later keyframe.
		int t = frame - from.frame, d = to.frame - from.frame, kind = to.tweenType;
		int flags = 0, v;
		// A property is tweened only when both keyframes set it; unset ones keep their current
		// value.
		if (from.x != Integer.MIN_VALUE && to.x != Integer.MIN_VALUE
				&& (v = ease(kind, t, from.x, to.x - from.x, d)) != e.explicitX) { e.explicitX = v; flags |= 8; }
		if (from.y != Integer.MIN_VALUE && to.y != Integer.MIN_VALUE
				&& (v = ease(kind, t, from.y, to.y - from.y, d)) != e.explicitY) { e.explicitY = v; flags |= 0x10; }
		if (from.width != Integer.MIN_VALUE && to.width != Integer.MIN_VALUE
				&& (v = ease(kind, t, from.width, to.width - from.width, d)) != e.explicitWidth) { e.explicitWidth = v; flags |= 2; }
		if (from.height != Integer.MIN_VALUE && to.height != Integer.MIN_VALUE
				&& (v = ease(kind, t, from.height, to.height - from.height, d)) != e.explicitHeight) { e.explicitHeight = v; flags |= 4; }
		if (from.alpha != Integer.MIN_VALUE && to.alpha != Integer.MIN_VALUE
				&& (v = ease(kind, t, from.alpha, to.alpha - from.alpha, d)) != e.alpha) { e.alpha = v; flags |= 1; }
		return flags;
	}

	void dispose() {
		firstKeyframe = tail = previous = next = null;
		keyframeCount = 0;
		lastFrame = -1;
	}

	/** Tween types: 1 linear, then in, out and in-out, each for powers 2 to 5. */
	static int ease(int kind, int t, int b, int c, int d) {
		// A zero or negative span, or an unknown kind, jumps straight to the end value b + c.
		if (d <= 0 || kind < 1 || kind > 13) return b + c;
		// Integer math: t 5, d 10, b 0, c 100 gives 50.
		if (kind == 1) return c * t / d + b;
		// Kinds 2 to 5 are in, 6 to 9 out, 10 to 13 in-out. For example, kind 6 gives mode 1 with
		// power 2, and kind 13 gives mode 2 with power 5.
		return curve((kind - 2) / 4, (kind - 2) % 4 + 2, t, b, c, d);
	}

	/** mode 0 in, 1 out, 2 in-out; power 2 quad to 5 quint. */
	private static int curve(int mode, int power, int t, int b, int c, int d) {
		double p = (double) t / d, r;
		if (mode == 0) r = pow(p, power);
		else if (mode == 1) r = 1 - pow(1 - p, power);
		else r = p < 0.5 ? pow(2 * p, power) / 2 : 1 - pow(2 - 2 * p, power) / 2;
		// The cast truncates toward zero. In-out quad at p 0.25 gives r 0.125, so c 100 adds 12.
		return (int) (c * r) + b;
	}

	private static double pow(double v, int n) {
		// A power of 0 or less returns 1.
		double r = 1;
		while (n-- > 0) r *= v;
		return r;
	}

	static int easeInQuad(int t, int b, int c, int d) { return curve(0, 2, t, b, c, d); }
	static int easeOutQuad(int t, int b, int c, int d) { return curve(1, 2, t, b, c, d); }
	static int easeInOutQuad(int t, int b, int c, int d) { return curve(2, 2, t, b, c, d); }
	static int easeInCubic(int t, int b, int c, int d) { return curve(0, 3, t, b, c, d); }
	static int easeOutCubic(int t, int b, int c, int d) { return curve(1, 3, t, b, c, d); }
	static int easeInOutCubic(int t, int b, int c, int d) { return curve(2, 3, t, b, c, d); }
	static int easeInQuart(int t, int b, int c, int d) { return curve(0, 4, t, b, c, d); }
	static int easeOutQuart(int t, int b, int c, int d) { return curve(1, 4, t, b, c, d); }
	static int easeInOutQuart(int t, int b, int c, int d) { return curve(2, 4, t, b, c, d); }
	static int easeInQuint(int t, int b, int c, int d) { return curve(0, 5, t, b, c, d); }
	static int easeOutQuint(int t, int b, int c, int d) { return curve(1, 5, t, b, c, d); }
	static int easeInOutQuint(int t, int b, int c, int d) { return curve(2, 5, t, b, c, d); }
}
