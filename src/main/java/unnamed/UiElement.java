/*
 * Models one node of a rendered element tree: it holds its position, size, style and state, lays
 * itself out inside its parent and paints its boxes onto a graphics context. Layout is lazy:
 * property setters record pending work as bits in dirtyFlags through updateDirtyFlags. That method
 * either passes the change up to an auto-sized or masked parent or schedules a refresh on the root
 * document. refreshLayout then runs layout under Document.lock and invalidates the old and new
 * bounds, and paint or paintClipped draw the result and clear the repaint bit. The element also
 * acts as a script object through get, put and invoke, runs "on"-prefixed script handlers via
 * fireEvent, and keeps its keyframes sorted by frame in a Timeline. Text, colour and focus style
 * values that are unset fall back up the parent chain.
 */
package unnamed;

import java.util.Enumeration;

/**
 * The base class for tree objects that may be added under a Document and
 * ultimately be rendered onto a screen canvas.
 */
public class UiElement implements ScriptValue {

	/**
	 * An optional ID string
	 */
	public String id = null;
	
	/**
	 * Optional label text
	 */
	public String label = null;
	
	/**
	 * Explicitly assigned starting position components
	 */
	int explicitX = Integer.MIN_VALUE, explicitY = Integer.MIN_VALUE;

	/**
	 * This element's computed starting position
	 */
	int computedX, computedY;

	/**
	 * Margin and offset components
	 */
	int marginLeft = 0, marginTop = 0;
	/**
	 * Offsets from style edges or alignment, kept between layouts; layout recomputes them only
	 * when an x, y or parent-mask bit is pending, so otherwise the previous values are reused.
	 */
	private int offsetX = 0, offsetY = 0;
	int marginRight = 0, marginBottom = 0;

	/**
	 * Explicitly assigned width and height; Integer.MIN_VALUE when not assigned.
	 */
	int explicitWidth = Integer.MIN_VALUE, explicitHeight = Integer.MIN_VALUE;

	/**
	 * Alignment bits applied to the element's box during layout
	 */
	int alignment = 20;

	/**
	 * The element's opacity, clamped to 0-100 when assigned;
	 * Integer.MIN_VALUE inherits the parent's value.
	 */
	int alpha = Integer.MIN_VALUE;

	/**
	 * Visibility flag, used to control whether it is actually displayed
	 */
	boolean visible = true;

	/**
	 * Value reported by isInteractive()
	 */
	boolean focusable = false;

	/**
	 * If set, hit tests move this element instead of being passed on
	 */
	boolean overridesHitTest = false;

	/**
	 * Event handlers mapped under their handler names.
	 */
	private PropertyMap eventHandlers;

	/**
	 * Optional identifiers for picking another focus target when TAB-ing
	 * away from or into this element.
	 */
	public String prevFocusId = null;
	/**
	 * Read and written through the "nextFocus" script property.
	 */
	String nextFocusId = null;

	/**
	 * A style container for various properties determining the element's layout
	 * and visual effects.
	 */
    ElementStyle style;

    /**
	 * Visual focus state flag
	 */
	boolean focused = false;

	/**
	 * Flag indicating whether or not the element is being pressed down
	 */
	boolean pressed = false;

	/**
	 * Flag indicating whether this object currently active or not.
	 */
	public boolean enabled = true;

	/**
	 * The control element which this element belongs to.
	 */
	ClipElement parent = null;

	/**
	 * The document that this element is anchored to.
	 */
	public Document document = null;

	/**
	 * Pointer to a dynamic list of timeline listeners
	 */
	Timeline timeline;

	/**
	 * Box representing the content area
	 */
	Rect outerBox = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

	/**
	 * Box representing the area (content + padding)
	 */
	Rect borderBox = outerBox;

	/**
	 * Box representing the area (content + padding + border)
	 */	
	Rect marginBox = borderBox;

	/**
	 * Pending work bits: 1 repaint, 2 width, 4 height, 8 x, 0x10 y, 0x20 parent's mask.
	 */
	public short dirtyFlags;

	/**
	 * Yields the runtime class name plus the id, e.g. "unnamed.UiElement(null)" for an element
	 * with no id.
	 */
	public String toString() {
		return getClass().getName() + "(" + id + ")";
	}

	void markAllDirty() {
		// 62 is 0x3e, every layout bit (2, 4, 8, 0x10, 0x20) but not the repaint bit 1, so the
		// next refreshLayout runs a full layout.
		dirtyFlags = 62;
	}

	/**
	 * Walks the timeline's keyframes in list order, which addKeyframe keeps sorted by ascending
	 * frame; does nothing when no keyframe was ever added.
	 */
	void dispatchListeners() {
		if (timeline != null) {
			timeline.lastFrame = -1;
			timeline.previous = null;
			timeline.next = timeline.firstKeyframe;
			// Each keyframe gets the list's owner; lastFrame, previous and next are reset first so
			// a keyframe reading them sees a fresh pass.
			for (Keyframe handler = timeline.firstKeyframe; handler != null; handler = handler.next)
				handler.handle(timeline.element);
		}
	}

	/**
	 * Recomputes computedX/Y and the three boxes from the parent's content box, the style and the
	 * explicit values, then clears the layout bits but leaves the repaint bit for paint.
	 */
	void layout() {
		// 0. Determine the dimensions of available space around the element.
		int horizontalSpace = 0, verticalSpace = 0;
		// Where this element's origin sits inside the parent: an auto-sized parent places children
		// at its padding edge, otherwise at the gap between its content box and its computed
		// position.
		int parentOffsetX, parentOffsetY;
		int[] padding = getPaddingBox();
		int horizontalPadding = padding[3] + padding[1];
		int verticalPadding = padding[0] + padding[2];
		// Border thickness counted on both sides, e.g. a 2-pixel border gives 4; used for both
		// axes.
		int borderVGap = (getBorderWidth() << 1);
		UiElement parent = getParentElement();
		// A root element measures against its own explicit size, which stays Integer.MIN_VALUE
		// when unset and then turns off every space-dependent step below.
		if (parent == null) {
			parentOffsetX = 0;
			parentOffsetY = 0;
			horizontalSpace = explicitWidth;
			verticalSpace = explicitHeight;
		}
		else {
			Rect parentBounds = parent.outerBox;
			horizontalSpace = parentBounds.width;
			verticalSpace = parentBounds.height;
			parentOffsetX = parent.isWidthAuto() ? parent.getPaddingBox()[3] : parentBounds.x - parent.computedX;
			parentOffsetY = parent.isHeightAuto() ? parent.getPaddingBox()[0] : parentBounds.y - parent.computedY;
		}

		// An explicit position wins; otherwise the element starts just inside its own border, e.g.
		// parent padding 4 and border 2 give computedX 6.
		computedX = explicitX == Integer.MIN_VALUE ? parentOffsetX + getBorderWidth() : explicitX;
		computedY = explicitY == Integer.MIN_VALUE ? parentOffsetY + getBorderWidth() : explicitY;

		// Width or height may come back as Integer.MIN_VALUE when neither an explicit nor a style
		// size exists.
		Dimension dim = computeSize(horizontalSpace, verticalSpace);
		outerBox.width = dim.width;
		outerBox.height = dim.height;

		/* When both opposite offsets are given, stretch the box between them. */
		outerBox.x = computedX + padding[3];
		outerBox.y = computedY + padding[0];
		if (getStyleX() != Integer.MIN_VALUE && getStyleRight() != Integer.MIN_VALUE && horizontalSpace != Integer.MIN_VALUE)
			outerBox.width = horizontalSpace 
				- ElementStyle.resolveValue(getStyleX(), horizontalSpace) 
				- ElementStyle.resolveValue(getStyleRight(), horizontalSpace)
				- borderVGap - horizontalPadding;
		if (getStyleY() != Integer.MIN_VALUE && getStyleBottom() != Integer.MIN_VALUE && verticalSpace != Integer.MIN_VALUE)
			outerBox.height = verticalSpace 
					   - ElementStyle.resolveValue(getStyleY(), verticalSpace) 
					   - ElementStyle.resolveValue(getStyleBottom(), verticalSpace)
					   - borderVGap - verticalPadding;

		// Children are laid out after this element's content size is known and before its final
		// position shift, so they see the unshifted outerBox.
		layoutChildren();

		// 1. Define a boundary box for the content area (padding included)
		int cbw = outerBox.width + horizontalPadding;
		// cbw/cbh is the padding box size and mbw/mbh adds the border; with the 156 example above
		// they are 166 and 170.
		int cbh = outerBox.height + verticalPadding;

		// 2. Define a boundary box for the margin area (border included)
		int mbw = cbw + borderVGap; 
		int mbh = cbh + borderVGap; 
		int offsetXSet = 0, offsetYSet = 0;

		// 0x38 covers the x, y and parent-mask bits; edge offsets and alignment are recomputed
		// only when one of them is pending.
		if ((dirtyFlags & 0x38) != 0) {
			// 3. Apply any position style adjustments.
			offsetX = offsetY = 0;
			if (getStyleX() != Integer.MIN_VALUE && horizontalSpace != Integer.MIN_VALUE) {
				offsetX = ElementStyle.resolveValue(getStyleX(), horizontalSpace);
				offsetXSet = 1;
			}
			// A right offset is used only without a left one, and positions the margin box against
			// the far edge: space 200, right 20 and mbw 170 give offsetX 10.
			if (getStyleRight() != Integer.MIN_VALUE && horizontalSpace != Integer.MIN_VALUE && offsetXSet == 0) {
				offsetX = horizontalSpace - ElementStyle.resolveValue(getStyleRight(), horizontalSpace) - mbw;
				offsetXSet = 1;
			}
			if (getStyleY() != Integer.MIN_VALUE && verticalSpace != Integer.MIN_VALUE) {
				offsetY = ElementStyle.resolveValue(getStyleY(), verticalSpace);
				offsetYSet = 1;
			}
			if (getStyleBottom() != Integer.MIN_VALUE && verticalSpace != Integer.MIN_VALUE && offsetYSet == 0) {
				offsetY = verticalSpace - ElementStyle.resolveValue(getStyleBottom(), verticalSpace) - mbh;
				offsetYSet = 1;
			}
			// Alignment-derived offsets apply only when no explicit edge offset was set on that
			// axis.
			if (getHorizontalAlign() != 0 && horizontalSpace != Integer.MIN_VALUE && offsetXSet == 0)
				offsetX = ElementStyle.alignOffset(getHorizontalAlign(), mbw, horizontalSpace);

			if (getVerticalAlign() != 0 && verticalSpace != Integer.MIN_VALUE && offsetYSet == 0) 
				offsetY = ElementStyle.alignOffset(getVerticalAlign(), mbh, verticalSpace);
		}

		// The gap between content box and computed position (the left and top padding), saved so
		// computedX/Y can be moved by the same shift as the box.
		int oldX = outerBox.x - computedX;
		int oldY = outerBox.y - computedY;

		// 4. Shift the box according to the alignment bits (centre or far edge)
		if ((alignment & 2) > 0)
			outerBox.y -= (outerBox.height + verticalPadding) / 2;
		else if ((alignment & 0x20) > 0)
			outerBox.y -= (outerBox.height + verticalPadding);
		// Bit 1 centres by half of the padded width and bit 8 moves the box left by all of it;
		// bits 2 and 0x20 do the same vertically.
		if ((alignment & 1) > 0)
			outerBox.x -= (outerBox.width + horizontalPadding) / 2;
		else if ((alignment & 8) > 0)
			outerBox.x -= (outerBox.width + horizontalPadding);
		// Both margins on an axis are added to the position; neither changes the box size.
		outerBox.x += (offsetX + marginLeft) + marginRight;
		outerBox.y += (offsetY + marginTop) + marginBottom;

		// Keep the computed position in step with the shifted box
		computedX = outerBox.x - oldX;
		computedY = outerBox.y - oldY;

		/*
		 * 5. Calculate the box including the padding (if any).
		 */
		if (horizontalPadding <= 0 && verticalPadding <= 0)
			borderBox = outerBox;
		else
		{
			// A fresh Rect is needed once padding appears, otherwise setting borderBox would
			// overwrite outerBox through the shared reference.
			if (borderBox == outerBox)
				borderBox = new Rect();
			borderBox.x = outerBox.x - padding[3];
			borderBox.y = outerBox.y - padding[0];
			borderBox.width = outerBox.width + horizontalPadding;
			borderBox.height = outerBox.height + verticalPadding;
		}
		/*
		 * 6. Calculate the box including the border (if any).
		 */
		if (getBorderWidth() > 0)
		{
			// The margin box gets its own Rect only if it still aliases one of the inner boxes;
			// without a border it again shares borderBox.
			if (marginBox == borderBox || marginBox == outerBox)
				marginBox = new Rect();
			marginBox.x = borderBox.x - getBorderWidth();
			marginBox.y = borderBox.y - getBorderWidth();
			marginBox.width = mbw;
			marginBox.height = mbh;
		}
		else
			marginBox = borderBox;

		// Clears the bits 2, 4, 8, 0x10 and 0x20 together, so any layout bit raised during this
		// pass is dropped too.
		dirtyFlags &= ~0x3e;
	}

	/**
	 * Hook for subclasses that own children; called by layout once this element's content size is
	 * set.
	 */
	void layoutChildren() {
		/* Intentionally empty */
	}

	/**
	 * Always propagates the change to the parent or the root refresh queue.
	 */
	public final void addDirtyFlags(int incomingFlags) {
		updateDirtyFlags(incomingFlags, true);
	}

	// Propagate layout changes up to the parent control (if any)
	boolean updateDirtyFlags(int incomingFlags, boolean mandatoryUpdate) {
		// Bit-subset test: OR-ing adds nothing only if incomingFlags holds no new bit.
		if ((dirtyFlags | incomingFlags) == dirtyFlags)
			return false;

		boolean updateWidth = (incomingFlags & 2) != 0;
		boolean updateHeight = (incomingFlags & 4) != 0;
		// A size change on an element positioned by a right/bottom offset or an alignment-derived
		// offset moves its origin too, so the matching position bit (8 for x, 0x10 for y) is
		// added.
		if (updateWidth && hasHorizontalOffset())
			incomingFlags |= 8;
		if (updateHeight && hasVerticalOffset())
			incomingFlags |= 0x10;

		dirtyFlags |= incomingFlags;
		if (!mandatoryUpdate)
			return true;

		// Position changes count here too, since they can change an auto-sized parent's extent.
		boolean updateX = (incomingFlags & 8) != 0;
		boolean updateY = (incomingFlags & 0x10) != 0;
		short flags = 0;
		ClipElement parent;
		if ((parent = getParentElement()) != null)
		{
			// E.g. a child's width change under an auto-width parent sends bit 2 to the parent,
			// which repeats the same rules one level up.
			if ((updateWidth || updateX) && parent.isWidthAuto())
				flags = 2;
			if ((updateHeight || updateY) && parent.isHeightAuto())
				flags |= 4;
			// A size change under a parent with a mask raises the parent's 0x20 bit.
			if ((updateWidth || updateHeight) && parent.mask != null)
				flags |= 0x20;
			// If the parent already holds those bits its call returns at once and no refresh is
			// scheduled by this call.
			if (flags != 0)
				parent.updateDirtyFlags(flags, true);
		}
		// Only when nothing went to the parent does this element schedule itself on the root
		// document.
		if (flags == 0)
			document.getRootDocument().scheduleRefresh(this);
		return true;
	}

	/**
	 * <p>A lazy layout interface. Elements are marked "dirty" upon changing disruptive properties.
	 * Calling this method applies pending layout changes and invalidates the affected areas
	 * of the document.</p>
	 * 
	 * @return TRUE if any area of the document was invalidated as a consequence of the operation;
	 * FALSE otherwise.
	 */
	public boolean refreshLayout() {
		boolean result = false;
		synchronized(Document.lock) {
			boolean checkMargins = false;
			Rect currentBox = null;
			// Any pending bit, even repaint alone, invalidates the element's current bounds.
			if (dirtyFlags != 0) 
				checkMargins = true;
			// dirtyFlags holds bits up to 0x3f, so above 1 means some layout bit is pending; the
			// bounds before layout are kept so the old area is repainted too.
			if (dirtyFlags > 1) {
				currentBox = getBoundsBox(true);
				layout();
			}
			if (checkMargins) {
				Rect newMargins = getBoundsBox(true);
				if (currentBox != null) {
					document.invalidate(currentBox);
					result = true;
				}
				// getBoundsBox(true) clips to the ancestors' border boxes but never returns null,
				// so with pending flags the result is true.
				if (newMargins != null) {
					document.invalidate(newMargins);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the keyframes as a doubly linked list sorted by ascending frame; a keyframe whose
	 * frame is already present is merged into that node rather than linked.
	 */
	public final void addKeyframe(Keyframe incomingListener) {
		if (timeline == null)
			timeline = new Timeline(this);
		Timeline list = timeline;
		Keyframe incomingList = incomingListener;
		Timeline parentList = list;

		/* The list is EMPTY? */
		if (list.firstKeyframe == null) {
			/* Reset the pointers */
			parentList.firstKeyframe = incomingList;
			// Only the first insertion into an empty list points the timeline's next cursor at the
			// new node.
			parentList.next = incomingList;
			parentList.tail = incomingList;
			parentList.keyframeCount++;
			return;
		}

		// The loop stops at the first keyframe whose frame is equal to or greater than the
		// incoming one.
		Keyframe upper;
		Keyframe originalTail = incomingList;
		/* Skip all keyframes whose frame is lower than the incoming one's */
		for (upper = parentList.firstKeyframe; upper != null && originalTail.frame > upper.frame; upper = upper.next)
		{
		}
		/* Append node to the very end of the list */
		if (upper == null) {
			// A frame above every stored frame is linked after the tail; the incoming node's own
			// next is left as it was.
			parentList.tail.next = originalTail;
			originalTail.previous = parentList.tail;
			/* This one becomes the new tail */
			parentList.tail = originalTail;
			parentList.keyframeCount++;
			return;
		}

		/* 
		 * Insert in place (before current node) or override previous EL properties
		 * if frames are equal.
		 */
		if (upper.frame == originalTail.frame) {
			Keyframe topListener = originalTail;
			Keyframe lowerListener = upper;
			if (topListener.label != null)
				lowerListener.label = topListener.label;
			if (topListener.left != Integer.MIN_VALUE)
				lowerListener.left = topListener.left;
			if (topListener.top != Integer.MIN_VALUE)
				lowerListener.top = topListener.top;
			if (topListener.right != Integer.MIN_VALUE)
				lowerListener.right = topListener.right;
			if (topListener.bottom != Integer.MIN_VALUE)
				lowerListener.bottom = topListener.bottom;
			if (topListener.width != Integer.MIN_VALUE)
				lowerListener.width = topListener.width;
			if (topListener.height != Integer.MIN_VALUE)
				lowerListener.height = topListener.height;
			if (topListener.x != Integer.MIN_VALUE)
				lowerListener.x = topListener.x;
			if (topListener.y != Integer.MIN_VALUE)
				lowerListener.y = topListener.y;
			if (topListener.visible != Integer.MIN_VALUE)
				lowerListener.visible = topListener.visible;
			if (topListener.alpha != Integer.MIN_VALUE)
				lowerListener.alpha = topListener.alpha;
			if (topListener.verticalAlign != 0x00)
				lowerListener.verticalAlign = topListener.verticalAlign;
			if (topListener.horizontalAlign != 0x00)
				lowerListener.horizontalAlign = topListener.horizontalAlign;
			if (topListener.blank)
				lowerListener.blank = topListener.blank;
			if (topListener.tweenType != 0x00)
				lowerListener.tweenType = topListener.tweenType;
			if (topListener.actions != null)
				lowerListener.actions = topListener.actions;
			if (topListener.scope != null)
			{
				PropertyMap properties = topListener.scope;

				if (properties.map.size() > 0)
				{
					PropertyMap topProperties = topListener.scope;
					Keyframe listener = lowerListener;

					// Each entry of the incoming scope is copied into the stored keyframe's scope,
					// which is created on first use; same keys are replaced.
					for (Enumeration e = topProperties.map.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						ScriptFunction value = (ScriptFunction) topProperties.get(key);
						String k = key;
						Keyframe l = listener;
						if (listener.scope == null)
							l.scope = new PropertyMap();
						l.scope.put(k, value);
					}
				}
			}
		}
		else
		{
			// Inserting before the head makes the new node the list's firstKeyframe.
			if (upper.previous != null)
				upper.previous.next = originalTail;
			else
				parentList.firstKeyframe = originalTail;
			originalTail.previous = upper.previous;
			originalTail.next = upper;
			upper.previous = originalTail;
			parentList.keyframeCount++; 
		}
	}

	/**
	 * Undoes this element's links to the parent timeline, the focus cursor and the root refresh
	 * queue.
	 */
	void detach() {
		// First, unregister any timeline listeners
		if (timeline != null && parent != null) {
			parent.removeTimeline(timeline);
		}
		// Release the current focus if this element holds it
		FocusCursor focusManager = getFocusManager();
		// Only the cursor's current slot is cleared; the focused flag itself stays set.
		if (focused)
			focusManager.current = null;
		// Cancels any refresh updateDirtyFlags scheduled, so a detached element is not laid out
		// later.
		document.getRootDocument().cancelRefresh(this);
	}

	/**
	 * Drops every reference the element holds; getParentElement, layout and the paint methods
	 * dereference document or the boxes, so they cannot be used afterwards.
	 */
	public void dispose() {
		synchronized(Document.lock) {
			id = label = prevFocusId = nextFocusId = null;
			parent = null;
			document = null;
			if (timeline != null) {
				timeline.dispose();
				timeline = null;
			}
			outerBox = borderBox = marginBox = null;
			if (style != null) {
				style.reset();
				style = null;
			}
			if (eventHandlers != null) {
				eventHandlers.map.clear();
				eventHandlers = null;
			}
		}
	}

	/**
	 * Paints in order background, content, inward focus outline and outward border, so later steps
	 * draw over earlier ones.
	 */
	public void paint(TranslatedGraphics graphics) {

		if (visible) {
			if (borderBox.width > 0 && borderBox.height > 0 && getBackgroundColor() != Integer.MIN_VALUE) {
				/* Specify palette and fill the area with solid shape */
				graphics.setColor(getBackgroundColor());
				graphics.fillRect(borderBox.x, borderBox.y, borderBox.width, borderBox.height);
			}

			// Content is painted only for a positive content box, so the Integer.MIN_VALUE sizes
			// of an unlaid element skip it.
			if (outerBox.width > 0 && outerBox.height > 0)
				paintContent(graphics);

			/*	Paint any focus borders (if required) */
			if (focused && borderBox.width > 0 && borderBox.height > 0 && getFocusColor() != Integer.MIN_VALUE && getFocusWidth() != 0) {
				graphics.setColor(getFocusColor());
				graphics.setStrokeStyle(getFocusStyle());

				/* Draw the borders around the box */
				for (int i = 0; i < getFocusWidth(); i++)
					graphics.drawRect(borderBox.x + i, borderBox.y + i, borderBox.width - (i << 1) - 1, borderBox.height - (i << 1) - 1);
			}
			// Paint the outer border
			if (getBorderColor() != Integer.MIN_VALUE && getBorderWidth() != 0) {
				graphics.setColor(getBorderColor());
				graphics.setStrokeStyle(getBorderStyle());
				// Border lines go outward from the border box: width 2 draws rectangles grown by 1
				// and 2 pixels on each side.
				for (int i = 1; i <= getBorderWidth(); i++)
					graphics.drawRect(borderBox.x - i, borderBox.y - i, borderBox.width + (i << 1) - 1, borderBox.height + (i << 1) - 1);
			}
		}

		/* Clear the repaint bit */
		dirtyFlags &= ~1;
	}

	protected void paintContent(TranslatedGraphics graphics) {
		// To be overriden by the child classes
	}

	/**
	 * Like paint but limited to clip: the background fills only its overlap with the border box,
	 * and content gets the further overlap with outerBox.
	 */
	public void paintClipped(TranslatedGraphics graphics, Rect clip, UiElement origin) {
		if (visible) {
			clip = clip.intersection(borderBox);
			/* Paint only where the clip overlaps the border box */
			if (clip.width > 0 && clip.height > 0) {
				if (getBackgroundColor() != Integer.MIN_VALUE) {
					graphics.setColor(getBackgroundColor());
					graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
				}

				clip = clip.intersection(outerBox);
				if (clip.width > 0 && clip.height > 0)
					paintClippedContent(graphics, clip, origin);

				/*	Paint any focus borders (if required) */
				if (focused && borderBox.width > 0 && borderBox.height > 0 && getFocusColor() != Integer.MIN_VALUE && getFocusWidth() != 0) {
					graphics.setColor(getFocusColor());
					graphics.setStrokeStyle(getFocusStyle());
					/* Draw the borders around the box */
					for (int i = 0; i < getFocusWidth(); i++)
						graphics.drawRect(borderBox.x + i, borderBox.y + i, borderBox.width - (i << 1) - 1, borderBox.height - (i << 1) - 1);
				}
			}
			// The border is drawn whenever it is set, whether or not the clip reaches the border
			// box.
			if (getBorderColor() != Integer.MIN_VALUE && getBorderWidth() != 0) {
				//Set the border's new color
				graphics.setColor(getBorderColor());
				graphics.setStrokeStyle(getBorderStyle());
				for (int i = 1; i <= getBorderWidth(); i++)
					graphics.drawRect(borderBox.x - i, borderBox.y - i, borderBox.width + (i << 1) - 1, borderBox.height + (i << 1) - 1);
			}
		} 
		dirtyFlags &= ~1;
	}

	protected void paintClippedContent(TranslatedGraphics graphics, Rect clip, UiElement origin) {
		// To be overriden by the child classes
	}

	/**
	 * Flushes any pending layout bit before copying, so the "width" and "height" script values
	 * include padding and border of the current layout.
	 */
	private Rect getBorderBox() {
		Rect box = null;
		synchronized (Document.lock) {
			if ((dirtyFlags & 0x3e) != 0)
				refreshLayout();
			box = (Rect) marginBox.copy();
		}
		return box;
	}

	/**
	 * Returns the element's internal width and height.
	 * 
	 * @param xDimension Available width
	 * @param yDimension Available height
	 * @return A Dimension object containing its calculated width and height values
	 */
	Dimension computeSize(int xDimension, int yDimension) {
		int width = 0, height = 0;

		if (explicitWidth != Integer.MIN_VALUE)
			width = explicitWidth;
		else if (styleWidth() != Integer.MIN_VALUE)
			width = ElementStyle.resolveValue(styleWidth(), xDimension);
		else
			width = Integer.MIN_VALUE;

		if (explicitHeight != Integer.MIN_VALUE)
			height =  explicitHeight;
		else if (styleHeight() != Integer.MIN_VALUE)
			height = ElementStyle.resolveValue(styleHeight(), yDimension);
		else 
			height = Integer.MIN_VALUE;

		return new Dimension(width, height);
	}

	/**
	 * Auto means no explicit width, no style width and not both left and right offsets;
	 * hasExplicitWidth is exactly the negation of this.
	 */
	public final boolean isWidthAuto() {
		return !(explicitWidth != Integer.MIN_VALUE || styleWidth() != Integer.MIN_VALUE
				|| (getStyleX() != Integer.MIN_VALUE && getStyleRight() != Integer.MIN_VALUE));
	}

	public final boolean isHeightAuto() {
		return !(explicitHeight != Integer.MIN_VALUE || styleHeight() != Integer.MIN_VALUE
				|| (getStyleY() != Integer.MIN_VALUE && getStyleBottom() != Integer.MIN_VALUE));
	}

	public final boolean hasExplicitWidth() {
		return !(explicitWidth == Integer.MIN_VALUE 
				&& styleWidth() == Integer.MIN_VALUE
				&& (getStyleX() == Integer.MIN_VALUE || getStyleRight() == Integer.MIN_VALUE));
	}

	public final boolean hasExplicitHeight() {
		return !(explicitHeight == Integer.MIN_VALUE
				&& styleHeight() == Integer.MIN_VALUE
				&& (getStyleY() == Integer.MIN_VALUE
				|| getStyleBottom() == Integer.MIN_VALUE));
	}

	/**
	 * True when the width depends on the parent's space: a percent style width or a left plus
	 * right stretch.
	 */
	public final boolean hasWidthConstraint() {
		return !(!ElementStyle.isPercent(styleWidth())
				&& !(getStyleX() != Integer.MIN_VALUE
				&& getStyleRight() != Integer.MIN_VALUE));
	}

	public final boolean hasHeightConstraint() {
		return !(!ElementStyle.isPercent(styleHeight())
				&& !(getStyleY() != Integer.MIN_VALUE
				&& getStyleBottom() != Integer.MIN_VALUE));
	}

	/**
	 * True when left, right or horizontal alignment can move the origin, which is why
	 * updateDirtyFlags turns a width change into an x change.
	 */
	public final boolean hasHorizontalOffset() {
		return !(getStyleX() == Integer.MIN_VALUE
				&& getStyleRight() == Integer.MIN_VALUE
				&& getHorizontalAlign() == 0);
	}

	public final boolean hasVerticalOffset() {
		return !(getStyleY() == Integer.MIN_VALUE 
				&& getStyleBottom() == Integer.MIN_VALUE
				&& getVerticalAlign() == 0);
	}

	/**
	 * Returns null for a disabled element; otherwise a copy of marginBox shifted into root
	 * coordinates.
	 */
	public final Rect getMarginBox() {
		Rect result = null;
		if (enabled) {
			result = (Rect) marginBox.copy();
			ClipElement topParent = null;
			if ((topParent = getParentElement()) != null)
				accumulateOffsets(topParent, result);
		}
		return result;
	}

	/**
	 * Adds the computed origin of each ancestor from top upward; stops early once the box is empty
	 * or no further parent exists.
	 */
	private static void accumulateOffsets(ClipElement top, Rect result) {
		while (true) {
			result.x += ((UiElement) top).computedX;
			result.y += top.computedY;
			if (result.isEmpty())
				break;
			UiElement parent = null;
			if ((parent = top.getParentElement()) == null) 
				break;
			top = (ClipElement) parent;
		}
	}

	/**
	 * With unconditional false a hidden or disabled element yields null; otherwise a copy, so
	 * callers may change the result freely.
	 */
	public final Rect getBoundsBox(boolean unconditional) {
		if (unconditional || (visible && enabled)) {
			Rect result = (Rect) marginBox.copy();
			ClipElement topParent;
			if ((topParent = getParentElement()) != null) 
				accumulateBounds(topParent, result, unconditional);
			return result;
		}
		return null;
	}

	/**
	 * Like accumulateOffsets, but after each shift the box is cut down to that ancestor's border
	 * box, so the result is the part still visible through every ancestor.
	 */
	private static void accumulateBounds(ClipElement top, Rect result, boolean unconditional) {
		while (true) {
			Rect pbo = top.borderBox;
			result.x += ((UiElement) top).computedX;
			result.y += top.computedY;
			/* Clip to the ancestor's border box */
			if (!pbo.isEmpty()) 
				Rect.intersectInto(pbo.x, pbo.y, pbo.width, pbo.height, result);
			/* If the running result is empty 
			 * or we have reached the very top of the tree,
			 * break the inheritance loop */
			if (result.isEmpty())
				break;
			UiElement u = null;
			if ((u = top.getParentElement()) == null)
				break;
			top = (ClipElement) u;
		}
	}

	public boolean isInteractive() {
		return focusable;
	}

	/**
	 * An element with no parent uses its document's frame as its parent.
	 */
	public final ClipElement getParentElement() {
		if (parent != null)
			return parent;
		else // Default to root element handler
			return document.frame;
	}

	/**
	 * Uses half-open bounds: a box at x 10 with width 5 contains 10 to 14 but not 15; hidden or
	 * disabled elements contain no point.
	 */
	public final boolean containsPoint(int x, int y, boolean strict) {
		Rect bounds;
		if ((bounds = getBoundsBox(false)) != null) {
			int py = y;
			int px = x;
			Rect box = bounds;
			return px >= box.x && px < box.x + box.width && py >= box.y && py < box.y + box.height;
		}
		return false;
	}

	/**
	 * The Focus handler runs only when enabled is true; the focused flag is set either way and a
	 * repaint is queued only if a focus outline is drawn.
	 */
	void onFocus(boolean enabled) {
		synchronized (Document.lock) {
			if (enabled)
				fireEvent("Focus", null, null);
			focused = true;
			if (getFocusWidth() > 0)
				updateDirtyFlags(1, true);
		}
	}

	void onBlur(boolean enabled) {
		synchronized (Document.lock) {
			if (enabled)
				fireEvent("Blur", null, null);
			// Blur also ends any press.
			pressed = focused = false;
			if (getFocusWidth() > 0)
				updateDirtyFlags(1, true);
		}
	}

	void onPress(boolean enabled) {
		if (enabled)
			fireEvent("Press", null, null);
		pressed = true;
	}

	/**
	 * Release is fired regardless of the argument, unlike Press.
	 */
	void onRelease(boolean enabled) {
		fireEvent("Release", null, null);
		pressed = false;
	}

	final void onDrag() {
		fireEvent("Drag", null, null);
	}

	/**
	 * An element with overridesHitTest consumes the hit by moving itself by (target, px);
	 * otherwise the document picks another element and the call recurses into it.
	 */
	boolean hitTest(int x, int y, int target, int px) {
		// If the element's behaviour is overriden...
		if (overridesHitTest)
			return moveBy(target, px);
		// Otherwise pass the hit test on to the element the document picks
		UiElement v;
		if ((v = document.getHitTarget(this, false, true)) != null)
			return v.hitTest(x, y, target, px);
		return false;
	}

	public final Document getDocument() {
		return document;
	}

	public final Document getRootDocument() {
		return document.getRootDocument();
	}

	public FocusCursor getFocusManager() {
		return getParentElement().getFocusManager();
	}

	/**
	 * Reading x forces a layout only when the x bit is pending.
	 */
	private int getX() {
		synchronized (Document.lock) {
			if ((this.dirtyFlags & 8) != 0)
				refreshLayout();
			return computedX;
		}
	}

	private int getY() {
		synchronized (Document.lock) {
			if ((dirtyFlags & 0x10) != 0)
				refreshLayout();
			return computedY;
		}
	}

	/**
	 * Climbs the parents until one has an assigned alpha; 100 when the chain ends without one.
	 */
	public final int getAlpha()
	{
		UiElement parent = this;
		while (parent.alpha == Integer.MIN_VALUE) {
			UiElement pf = null;
			if ((pf = parent.getParentElement()) == null)
				return 100;
			parent = pf;
		}
		return parent.alpha;
	}

	public final boolean isActive() {
		synchronized (Document.lock) {
			UiElement parent = null;
			// Parsed as (enabled && parent exists) ? parent.isActive() : enabled, so the element
			// is active only if it and every ancestor are enabled.
			return enabled && (parent = getParentElement()) != null ? parent.isActive() : enabled;
		}
	}

	public void setActive(boolean restoreState) {
		synchronized (Document.lock) {
			// The previous effective state is compared with the new flag; handlers and a full
			// relayout run only when they differ.
			boolean active = isActive();
			enabled = restoreState;
			if (!active && restoreState) {
				activate();
				updateDirtyFlags(62, true);
			} else if (active && !restoreState) {
				deactivate();
				updateDirtyFlags(62, true);
			}
		}
	}

	void activate() {
		fireEvent("Activate", null, null);
	}

	void deactivate() {
		fireEvent("Deactivate", null, null);
		// A focused element gives up focus and the cursor is asked to focus by a null name.
		if (focused) {
			FocusCursor focusManager = getFocusManager();
			focusManager.clearCurrent(false);
			focusManager.focusByName(null);
		}
	}

	/**
	 * Creates the style on first use whatever the argument is.
	 */
	public final ElementStyle getStyle(boolean create) {
		synchronized (Document.lock) {
			if (style == null)
				style = new ElementStyle(this);
			return style;
		}
	}

	/**
	 * An unset explicit coordinate counts as 0, so a first move of 5 sets explicitX to 5; with
	 * both deltas 0 nothing is marked and false is returned.
	 */
	private boolean moveBy(int target, int px) {
		synchronized (Document.lock) {
			int ui = 0;
			if (target != 0) {
				explicitX = (explicitX == Integer.MIN_VALUE ? 0 : explicitX) + target;
				ui = 8;
			}
			if (px != 0) {
				explicitY = (explicitY == Integer.MIN_VALUE ? 0 : explicitY) + px;
				ui |= 0x10;
			}
			updateDirtyFlags(ui, true);
			return ui != 0;
		}
	}

	/**
	 * Stores under the name exactly as given, while getEventHandler looks up "on" plus the event
	 * name, so handlers must be registered as e.g. "onFocus".
	 */
	public final boolean setEventHandler(String eventType, ScriptFunction target) {
		if (eventHandlers == null)
			eventHandlers = new PropertyMap();
		eventHandlers.put(eventType, target);
		return true;
	}

	public final ScriptFunction getEventHandler(String eventType) {
		ScriptFunction result = null;
		// E.g. "Focus" becomes "onFocus".
		String name = new StringBuffer().append("on").append(eventType).toString();
		ScriptValue scopeObject = null;
		if (eventHandlers != null && (scopeObject = eventHandlers.get(name)) != null) {
			// A stored value that is not a function is treated as no handler.
			if (scopeObject instanceof ScriptFunction)
				return (ScriptFunction) scopeObject;
		}
		return result;
	}

	/**
	 * Returns undefinedValue when there is no handler; otherwise the handler's result, called with
	 * one ScriptEvent argument and this element as scope.
	 */
	protected final ScriptValue fireEvent(String name, String[] argNames, ScriptValue[] args) {
		ScriptValue r = ScriptValue.undefinedValue;
		ScriptFunction scopeObject = null;
		if ((scopeObject = getEventHandler(name)) != null)
		{
			ScriptFunction handler = (ScriptFunction) scopeObject;
			ScriptEvent evt = new ScriptEvent(name, this);
			if (argNames != null) {
				for (int i = 0, inc = argNames.length; i < inc; i++)
				{
					// Argument names with no matching value get undefinedValue, so a short args array
					// is accepted.
					if (args != null && args.length > i)
						evt.set(argNames[i], args[i]);
					else
						evt.set(argNames[i], ScriptValue.undefinedValue);
				}
			}
			// Script errors thrown by a handler are dropped; the event still runs afterwards and
			// the result stays undefinedValue.
			try {
				r = handler.invoke(new ScriptValue[] {evt}, this); 
			} catch (ScriptException err) {
			}
			evt.run();
		}
		return r;
	}

	public final boolean toBoolean() {
		return true;
	}

	public String toStringValue() {
		return new StringBuffer().append("[Element {id: ")
		.append(id).append("}]").toString();
	}

	public final double toNumber() {
		return Double.NaN;
	}

	public final int toInt() {
		return 0;
	}

	/**
	 * Returns null for names it does not handle; x, y, width and height first flush pending
	 * layout, and style returns a new wrapper each call.
	 */
	public ScriptValue get(String name) {
		if ("id".equals(name)) {
			if (this.id != null)
				return new StringValue(this.id);
			else
				return ScriptValue.nullValue;
		}

		else if ("x".equals(name))
			return new NumberValue(getX());
		else if ("y".equals(name))
			return new NumberValue(getY());
		else if ("width".equals(name))
			return new NumberValue(getBorderBox().width);
		else if ("height".equals(name))
			return new NumberValue(getBorderBox().height);
		else if ("visible".equals(name))
			return visible ? ScriptValue.trueValue : ScriptValue.falseValue;
		else if ("alpha".equals(name))
			return new NumberValue(getAlpha());

		else if ("style".equals(name))
			return new ElementStyle2(this);

		else if ("parent".equals(name)) {
			return parent != null ? parent : ScriptValue.nullValue;
		}
		else if ("document".equals(name))
			return document;

		else if ("active".equals(name))
			return isActive() ? ScriptValue.trueValue : ScriptValue.falseValue;

		else if ("nextFocus".equals(name))
			return new StringValue(nextFocusId);
		else if ("prevFocus".equals(name))
			return new StringValue(prevFocusId);
		else
			return null;
	}

	/**
	 * Names listed for property enumeration; getDOMString and reset are listed but get returns
	 * null for them.
	 */
	private static final String[] ATTRIBUTE_NAMES = {
		"x", "y", "width", "height", "visible", "alpha", "id",
		"style", "parent", "document", "active", "getDOMString",
            "reset", "nextFocus", "prevFocus"
	};

	public Enumeration propertyNames() {
		return new PropertyEnumeration(ATTRIBUTE_NAMES);
	}

	/**
	 * Each geometry setter stores the explicit value and raises just its own bit, which
	 * updateDirtyFlags widens as needed.
	 */
	public void put(String name, ScriptValue value) throws ScriptException {
		if ("id".equals(name))
			this.id = value.toStringValue();
		else if ("x".equals(name)) {
			int number = value.toInt();
			synchronized (Document.lock) {
				explicitX = number;
				updateDirtyFlags(8, true);
			}
		} else if ("y".equals(name)) {
			int number = value.toInt();
			synchronized (Document.lock) {
				explicitY = number;
				updateDirtyFlags(16, true);
			}
		} else if ("width".equals(name)) {
			int number = value.toInt();
			synchronized (Document.lock) {
				explicitWidth = number;
				updateDirtyFlags(2, true);
			}
		} else if ("height".equals(name)) {
			int number = value.toInt();
			synchronized (Document.lock) {
				explicitHeight = number;
				updateDirtyFlags(4, true);
			}
		}
		else if ("visible".equals(name)) {
			boolean flag = value.toBoolean();
			// Setting the same visibility again queues nothing.
			if (visible != flag) {
				visible = flag;
				updateDirtyFlags(1, true);
			}
		}
		else if ("alpha".equals(name)) {
			int number = value.toInt();
			// Clamped to 0-100: 150 becomes 100 and -5 becomes 0.
			alpha = Math.max(Math.min(number, 100), 0);
			updateDirtyFlags(1, true);
		}

		else if ("style".equals(name)) {
			String styleDeclarations = value.toStringValue();
			synchronized (Document.lock) {
				// Style text is parsed into the element's style, and all layout bits are raised
				// since any geometry may have changed.
				new StyleParser().applyStyleDeclarations(styleDeclarations,  getStyle(true));
				updateDirtyFlags(62, true);
			}
		}
		else if ("parent".equals(name))
			throw new ScriptException((short) 10,
					"Changing one element's parent is not supported at this stage of development.");
		else if ("document".equals(name))
			throw new ScriptException((short) 10,
					"Changing one element's document is not supported at this stage of development.");

		else if ("active".equals(name))
			setActive(value.toBoolean());

		else if ("nextFocus".equals(name))
			nextFocusId = value.toStringValue();
		else if ("prevFocus".equals(name))
			prevFocusId = value.toStringValue();

		else
			throw new ScriptException((short) 12, name + ScriptException.messageFor(12));
	}

	/**
	 * Elements expose no callable methods; every call fails with code 14.
	 */
	public ScriptValue invoke(String methodName, ScriptValue[] args, Scope activationScope) throws ScriptException {
		throw new ScriptException((short) 14, methodName + ": " + ScriptException.messageFor(14));
	}

	public final void deleteProperty(String hint) {
		// Elements have no default value to apply.
	}

	final int styleWidth() {
		return style == null ? Integer.MIN_VALUE : style.getWidth();
	}

	final int styleHeight() {
		return style == null ? Integer.MIN_VALUE : style.getHeight();
	}

	/**
	 * Unset style colour inherits from the parent chain; Integer.MIN_VALUE when nobody sets one.
	 */
	final int getColor()
	{
		int value = Integer.MIN_VALUE;
		if (this.style != null)
			value = style.getColor();
		UiElement parent = null;
		if (value == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			value = parent.getColor();
		return value;
	}

	private int getBackgroundColor() {
		return style == null ? Integer.MIN_VALUE : style.getBackgroundColor();
	}

	private int getBorderColor() {
		return style == null ? Integer.MIN_VALUE : style.getBorderColor();
	}

	final byte getBorderWidth() {
		return style == null ? (byte) 0x00 : style.getBorderWidth();
	}

	private byte getBorderStyle() {
		return style == null ? (byte) 0x00 : style.getBorderStyle();
	}

	private int getStyleY() {
		return style == null ? Integer.MIN_VALUE : style.getTop();
	}

	private int getStyleRight() {
		return style == null ? Integer.MIN_VALUE : style.getRight();
	}

	private int getStyleBottom() {
		return style == null ? Integer.MIN_VALUE : style.getBottom();
	}

	private int getStyleX() {
		return style == null ? Integer.MIN_VALUE : style.getLeft();
	}

	private byte getVerticalAlign() {
		return style == null ? (byte) 0x00 : style.getVerticalAlign();
	}

	private byte getHorizontalAlign() {
		return style == null ? (byte) 0x00 : style.getHorizontalAlign();
	}

	/**
	 * Ordered top, right, bottom, left; layout reads index 3 as left and 0 as top.
	 */
	final int[] getPaddingBox() {
		return new int[] {
				style == null ? 0 : style.getPaddingTop(),
						style == null ? 0 : style.getPaddingRight(),
								style == null ? 0 : style.getPaddingBottom(),
										style == null ? 0 : style.getPaddingLeft()
		};
	}

	private int getFocusColor() {
		int value = Integer.MIN_VALUE;
		if (this.style != null)
			value = style.getFocusColor();
		UiElement parent = null;
		if (value == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			value = parent.getFocusColor();
		return value;
	}

	/**
	 * 0 counts as unset, so a child cannot set a focus width of 0 to turn off an outline its
	 * parent defines.
	 */
	final byte getFocusWidth() {
		byte value = 0x00;
		if (this.style != null)
			value = style.getFocusWidth();
		UiElement parent = null;
		if (value == 0 && (parent = getParentElement()) != null)
			value = parent.getFocusWidth();
		return value;
	}

	private byte getFocusStyle() {
		byte value = 0x00;
		if (this.style != null)
			value = style.getFocusStyle();
		UiElement parent = null;
		if (value == 0x00 && (parent = getParentElement()) != null)
			value = parent.getFocusStyle();
		return value;
	}

	/**
	 * Null means no family anywhere up the chain.
	 */
	final String getFontFamily() {
		String text = null;
		if (this.style != null)
			text = style.getFontFamily();
		UiElement parent = null;
		if (text == null && (parent = getParentElement()) != null)
			text = parent.getFontFamily();
		return text;
	}

	final int getFontSize() {
		int value = Integer.MIN_VALUE;
		if (this.style != null)
			value = style.getFontSize();
		UiElement parent = null;
		if (value == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			value = parent.getFontSize();
		return value;
	}

	final int getFontStyle() {
		int value = Integer.MIN_VALUE;
		if (this.style != null)
			value = style.getFontStyle();
		UiElement parent = null;
		if (value == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			value = parent.getFontStyle();
		return value;
	}

	final int getFontWeight() {
		int value = Integer.MIN_VALUE;
		if (this.style != null)
			value = style.getFontWeight();
		UiElement parent = null;
		if (value == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			value = parent.getFontWeight();
		return value;
	}

	final int getLetterSpacing() {
		int value = Integer.MIN_VALUE;
		if (this.style != null)
			value = style.getLetterSpacing();
		UiElement parent = null;
		if (value == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			value = parent.getLetterSpacing();
		return value;
	}

	final int getTextIndent()
	{
		int padding = Integer.MIN_VALUE;
		if (this.style != null)
			padding = style.getTextIndent();
		UiElement parent = null;
		if (padding == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			padding = parent.getTextIndent();
		return padding;
	}

	final int getLineHeight()
	{
		int padding = Integer.MIN_VALUE;
		if (this.style != null)
			padding = style.getLineHeight();
		UiElement parent = null;
		if (padding == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			padding = parent.getLineHeight();
		return padding;
	}

	final int getTextAlign() {
		int padding = Integer.MIN_VALUE;
		if (this.style != null)
			padding = style.getTextAlign();
		UiElement parent = null;
		if (padding == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			padding = parent.getTextAlign();
		return padding;
	}

	final int getWordSpacing() {
		int padding = Integer.MIN_VALUE;
		if (this.style != null)
			padding = style.getWordSpacing();
		UiElement parent = null;
		if (padding == Integer.MIN_VALUE && (parent = getParentElement()) != null)
			padding = parent.getWordSpacing();
		return padding;
	}

	/**
	 * Wrapping is on unless a style says otherwise.
	 */
	final boolean isLineWrap() {
		return style == null ? true : style.isLineWrap();
	}

	// ElementStyle has no overflow setting: text is always clipped to its box
	final boolean isOverflowHidden() {
		return true;
	}

	final boolean isModeIndicatorVisible() {
		return style == null ? false : style.isInputmodeIndicatorVisible();
	}

	final int getInputmodeIndicatorColor() {
		return style == null ? Integer.MIN_VALUE : style.getInputmodeIndicatorColor();
	}

	final int getInputmodeIndicatorBackgroundColor() {
		return style == null ? Integer.MIN_VALUE : style.getInputmodeIndicatorBackgroundColor();
	}

	final int getInputmodeIndicatorPositioning() {
		return style == null ? Integer.MIN_VALUE : style.getInputmodeIndicatorPositioning();
	}

}
