/*
 * A container element that holds an ordered list of child elements and lays them out, paints them
 * and scrolls a child labelled "viewport", moving scroll-bar clips to match. It also drives
 * per-child keyframe timelines frame by frame and can replace its painted content with a cached
 * frozen bitmap. addChild collects each child's timeline and raises frameCount. begin runs dirty
 * marking, layout, listener dispatch (which shows frame 0) and focus in that order, and gotoFrame
 * enables or disables children and queues dirty flags that the next layout consumes. Scripts reach
 * it through get, put and invoke, and most state changes synchronize on Document.lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClipElement extends UiElement implements Animated {
	
	/**
	 * fireAction navigates here when no action handler consumes the event, and a non-null value
	 * alone makes isInteractive true.
	 */
	String link;
	
	/**
	 * Navigation target passed with link; when null, fireAction uses PlayerCanvas.SELF_TARGET.
	 */
	String linkTarget;

	/**
	 * Called first by fireAction, and set through setActions or the scripted "actions" property.
	 */
	private ScriptFunction actionHandler;
	
	boolean bubbles = true;

	/**
	 * Chooses which of fireIfHeld and fireIfNotHeld actually fires the action.
	 */
	boolean held = false;
	
	/**
	 * When true, fireIfPressed fires the action; when false, fireIfReleased does, so exactly one
	 * of the two paths fires.
	 */
	boolean actionOnTouchDown = false;
	
	/**
	 * Applied to every enabled child in layoutChildren, but only while dirty bit 0x20 is set,
	 * which setMask raises.
	 */
	LayoutFactory mask;
	
	/**
	 * Lets hitTest turn drag deltas into scrolling of the "viewport" child, and makes dispatch and
	 * updateDirtyFlags request a scroll-bar relayout through bit 0x40.
	 */
	boolean scrollable = false;
	
	boolean interactive = false;
	
	/**
	 * Like scrollable for the relayout request, and in updateDirtyFlags it also scrolls the
	 * focused child into view.
	 */
	boolean scrollToFocus = false;
	
	/**
	 * Order is both paint order and search order for the find methods; dispose sets it to null.
	 */
	Vector children;
	
	/**
	 * One Timeline per child that carries one; null rather than empty when there are none, so
	 * every use checks for null.
	 */
	private Vector timelines;
	
	/**
	 * Read by isAnimating and set by script play/stop; layout forces it false on scroll-bar clips
	 * so their frame stays tied to the scroll position.
	 */
	private boolean playing = true;

	/**
	 * Length of the longest child timeline; advanceFrame wraps after frameCount - 1 and
	 * goto/play/stop reject a clip whose count is 0.
	 */
	private int frameCount = 0;
	
	/**
	 * -1 means no frame has been shown yet, which activate uses to show frame 0 only once.
	 */
	private int currentFrame = -1;
	
	/**
	 * setPaused treats a locked clip as paused even when asked to resume.
	 */
	boolean locked = false;
	
	/**
	 * While non-null, paint and paintClipped draw this image instead of the children.
	 */
	private ImageCodec frozenBitmap = null;
	
	/**
	 * Set for freeze modes 1 and 2; with a bitmap present, refreshLayout discards the bitmap
	 * whenever layout changes, while mode 3 keeps it.
	 */
	private boolean freezeActive = false;
	
	/**
	 * Set for mode 2 only, so refreshLayout recaptures a new bitmap right after discarding the old
	 * one.
	 */
	private boolean refreeze = false;
	
	/**
	 * Merged ahead of the superclass names by propertyNames().
	 */
	private static final String[] propertyNames = {
		"frameIndex", "currentFrame", "link", "play", "stop", "goto", "write", "playing", "isPlaying"
	};
	
	public ClipElement () {
		this.children = new Vector();
	}
	
	/**
	 * Order matters: state children and dirty bits are set first, layout computes the boxes,
	 * dispatchListeners shows frame 0 of active clips, and focus is applied last. loadFromStream
	 * calls this with null after parsing.
	 */
	final void begin (String initialFocus) {
		markAllDirty();
		layout();
		dispatchListeners();
		dispatch(initialFocus, null);
	}
	
	/**
	 * State-child visibility is refreshed before marking, so the marked layout reflects the
	 * current focus and press state.
	 */
	final void markAllDirty () {
		updateStateChildren();
		super.markAllDirty();
		final Vector children = this.getChildren(true);
		if (children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				final UiElement element = (UiElement) children.elementAt(i);
				element.markAllDirty();
			}
		}
	}
	
	/**
	 * Children register before this element, and frame 0 is shown only when the clip is active;
	 * inactive clips get their first frame later in activate.
	 */
	final void dispatchListeners () {
		final Vector children = this.getChildren(true);
		final int l = children.size();
		for (int i = 0; i < l; i++) {
			UiElement element = (UiElement) children.elementAt(i);
			element.dispatchListeners();
		}
		super.dispatchListeners();
		// Show the first frame of the timelines.
		if (timelines != null && isActive()) {
			gotoFrame(0);
		}
	}
	
	/**
	 * With a null cursor, this element's focus manager is taken and the same cursor is passed down
	 * to every nested ClipElement, so one cursor searches the whole subtree for focusId. Bit 0x40
	 * asks the next layout to reposition scroll bars.
	 */
	void dispatch (String focusId, FocusCursor cursor) {
		if (cursor == null) {
			cursor = getFocusManager();
		}
		cursor.focusByName (focusId);
		if (this.scrollable || this.scrollToFocus) {
			this.dirtyFlags |= 0x40;
		}
		final Vector children = this.getChildren(true);
		if (children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				final UiElement element = (UiElement) children.elementAt(i);
				if (element instanceof ClipElement) {
					((ClipElement) element).dispatch(focusId, cursor);
				}
			}
		}
	}
	
	/**
	 * Redefines the superclass method and invokes it while handling
	 * the freeze/unfreeze modes.
	 */
	public final boolean refreshLayout () {
		boolean layoutRefreshed = super.refreshLayout();
		// Only an active freeze (modes 1 and 2) reacts to a layout change; a static freeze keeps
		// its old image.
		if (layoutRefreshed && isFrozen() && freezeActive) {
			this.unfreeze();
			if (refreeze) {
				this.captureFrozen();
			}
		}
		return layoutRefreshed;
	}
		
	/**
	 * After the superclass layout, and only when bit 0x40 is set and both margin sizes are known,
	 * it positions the scroll-bar clips. Bars are searched first among the direct children and
	 * then among the parent's children. Example: viewport height 500, this height 200, viewport
	 * computedY -150 gives maxIndex 300 and frame 150*100/300 = 50, while the bar gets height
	 * 200*100/500 = 40%.
	 */
	final void layout () {
		super.layout();
		if (  (this.dirtyFlags & 0x40) != 0
				&& this.marginBox.width != Integer.MIN_VALUE
				&& this.marginBox.height != Integer.MIN_VALUE ) 
		{
			ClipElement element;
			ClipElement parent = this;
			// Only the direct children are searched for "viewport".
			final ClipElement viewport = (ClipElement) parent.findByName("viewport");
			UiElement vScroll = parent.findByName("v-scroll");
			if (vScroll == null) {
				element = parent.getParentElement();
				if (element != null) {
					vScroll = element.findByName("v-scroll");
				}
			}
			// Layout the vertical scrolling elements:
			if (vScroll != null && vScroll instanceof ClipElement) {
				UiElement element2;
				final ClipElement bar = (ClipElement) vScroll;
				// Vertical overflow in pixels; zero or less means the content fits, so the bar is
				// disabled.
				final int maxIndex = viewport.marginBox.height - parent.outerBox.height;
				if (maxIndex > 0) {
					if (! bar.enabled) {
						bar.setActive(true);
					}
					int frame = 0;
					// The viewport moves up (negative computedY) as content scrolls down; a
					// positive offset counts as no scroll.
					if (viewport.computedY < 0) {
						frame = Math.abs(viewport.computedY);
					}
					if (frame > maxIndex) {
						frame = maxIndex;
					}
					// Scales the offset to 0..100, so the bar clip's timeline is read as a
					// percentage of the scroll range.
					frame = (frame * 100) / maxIndex;
					bar.gotoFrame(frame);
					// Stops the bar from animating on its own, so it keeps showing the scroll
					// frame.
					bar.playing = false;
					// Layout the vertical scroll bar:
					if ((element2 = bar.findByName("v-scroll-bar")) != null) {
						// The thumb height is the visible fraction of the content, expressed as a
						// percentage dimension.
						final int barHeight = StyleParser.parseDimension(String.valueOf((parent.outerBox.height * 100) / viewport.marginBox.height)+"%");
						if (element2.styleHeight() != barHeight) {							
							element2.getStyle(true).setHeight(barHeight);
							// Bit 4 is the vertical-size flag in applyFlags, so only
							// height-dependent layout is redone.
							element2.addDirtyFlags(4);
						}
					}
				} 
				else if (bar.enabled) {
					bar.setActive(false);
				}
			}
			UiElement hScroll;
			if ((hScroll = parent.findByName("h-scroll")) == null) {
				element = parent.getParentElement();
				if (element != null) {
					hScroll = element.findByName("h-scroll");
				}
			}
			// Layout the horizontal scrolling elements:
			if (hScroll != null && hScroll instanceof ClipElement) {
				UiElement element2;
				final ClipElement bar = (ClipElement) hScroll;
				// As in the vertical case: overflow is how much wider the viewport content is than
				// this element; zero or less disables the bar.
				final int maxIndex = viewport.marginBox.width - parent.outerBox.width;
				if (maxIndex > 0) {
					if (! bar.enabled) {
						bar.setActive(true);
					}
					int frame = 0;
					if (viewport.computedX < 0) {
						frame = Math.abs(viewport.computedX);
					}
					if (frame > maxIndex) {
						frame = maxIndex;
					}
					// Example: overflow 400 and viewport computedX -100 give frame 100*100/400 =
					// 25.
					frame = (frame * 100) / maxIndex;
					bar.gotoFrame(frame);
					bar.playing = false;
					// Layout the horizontal scroll bar:
					if ((element2 = bar.findByName("h-scroll-bar")) != null) {
						// Example: this width 300 and content width 600 give a 50% thumb.
						final int barWidth = (parent.outerBox.width * 100) / viewport.marginBox.width;
						final int barWidth2 = StyleParser.parseDimension(String.valueOf(barWidth)+"%");
						if (element2.styleWidth() != barWidth2) {
							element2.getStyle(true).setWidth(barWidth2);
							// Bit 2 is the horizontal-size flag used by applyFlags.
							element2.addDirtyFlags(2);
						}
					}
				} 
				else if (bar.enabled) {
					bar.setActive(false);
				}
			}
			// Reset the dirty flag
			parent.dirtyFlags &= ~0x40;
		}
	}
	
	/**
	 * Lays out every child that has any of bits 0x3e set and, for auto width or height, grows the
	 * outer box to the union of the enabled children's margin boxes. If the size changed,
	 * applyFlags propagates that change and the pass repeats once; the second pass always ends the
	 * loop, even if the size changed again.
	 */
	final void layoutChildren () {
		final Vector children = this.getChildren(true);
		final int l = children.size();
		// The mask runs only on a pass where bit 0x20 is set, and it is laid out once before the
		// children.
		final boolean hasMask = ((this.mask != null)
				&& (this.dirtyFlags & 0x20) != 0);
		int x, y, w, h, x2, y2, w2, h2;
		short dirty;
		boolean repeated;
		if (l > 0) {
			repeated = false;
			final boolean widthAuto = this.isWidthAuto();
			final boolean heightAuto = this.isHeightAuto();
			w_loop:
			for (;;) {
				// Each pass starts from the current outer box; a width or height of
				// Integer.MIN_VALUE means unknown, so the first child's box is taken as is.
				x = this.outerBox.x;
				y = this.outerBox.y;
				w = this.outerBox.width;
				h = this.outerBox.height;
				dirty = 0;
				if (hasMask) {
					this.mask.layout();
				}
				for (int i = 0; i < l; i++) {
					final UiElement element = (UiElement) children.elementAt(i);
					if (hasMask && element.enabled) {
						// applyTo runs before the child's layout and apply runs after it, so the
						// mask wraps the child's own layout.
						this.mask.applyTo(element);
					}
					if ((element.dirtyFlags & 0x3e) != 0) {
						// Recursive layout of the child element:
						element.layout();
					}
					if (hasMask && element.enabled) {
						this.mask.apply(element);
					}
					if (element.enabled) {
						final Rect mBox = element.marginBox;
						if (widthAuto && mBox.width > 0) {
							// Calculate actual size depending on children size:
							x2 = super.computedX + mBox.x;
							if (w == Integer.MIN_VALUE) {
								x = x2;
								w = mBox.width;
							}
							else {
								// Union example: box x=0 w=100 and child at x2=80 w=50 give w2 =
								// max(130, 100) = 130, x = 0, w = 130.
								w2 = Math.max(x2 + mBox.width,x + w);
								x = Math.min(x2, x);
								w = w2 - x;
							}
						}
						if (heightAuto && mBox.height > 0) {
							// Calculate actual size depending on children size:
							y2 = this.computedY + mBox.y;
							if (h == Integer.MIN_VALUE) {
								y = y2;
								h = mBox.height;
							}
							else {
								h2 = Math.max(y2 + mBox.height, y + h);
								y = Math.min(y2, y);
								h = h2 - y;
							}
						}
					}
				}
				if (widthAuto && w != this.outerBox.width) {
					this.outerBox.x = x;
					this.outerBox.width = w;
					dirty = 2;
				}
				if (heightAuto && h != this.outerBox.height) {
					this.outerBox.y = y;
					this.outerBox.height = h;
					dirty |= 4;
				}
				// No size change, so the children's boxes are final.
				if (dirty == 0) {
					break w_loop;
				}
				if (repeated) {
					break w_loop;
				}
				// Children that depend on the new size are marked before the single repeat pass.
				this.applyFlags(dirty);
				repeated = true;
			}
		}
	}
	
	/**
	 * When the superclass accepts the flags, they are pushed to the children, and a size change
	 * (bits 2 or 4) makes the scrolling element request a scroll-bar relayout. The scrolling
	 * element is this element, or, for an element labelled "viewport", its nearest scrollable or
	 * scrollToFocus ancestor.
	 */
	public final boolean updateDirtyFlags (final int flags, final boolean force) {
		boolean updated;
		if (updated = super.updateDirtyFlags(flags, force)) {
			this.applyFlags(flags);
			if ((flags & (2 | 4)) != 0) {
				ClipElement dragElement = null;
				ClipElement viewport = null;
				// Check whether this element is scrollable
				if (this.scrollable || this.scrollToFocus) {
					dragElement = this;
				} 
				else {
					// A "viewport" element hands the scrolling over to its
					// nearest scrolling ancestor.
					if ("viewport".equals(super.label)) {
						ClipElement parent = this;
						while ((parent = parent.getParentElement()) != null) {
							if (parent.scrollable || parent.scrollToFocus) {
								dragElement = parent;
								viewport = this;
								break;
							}
						}
					}
				}
				if (dragElement != null) {
					// This tests the element's own scrollToFocus flag, not the found ancestor's; a
					// viewport without scrollToFocus never scrolls its focus into view here.
					if (this.scrollToFocus) {
						UiElement element = this.findFocusedChild();
						dragElement.scrollIntoView(element, viewport);
					}
					dragElement.dirtyFlags |= 0x40;
				}
			}
		}
		return updated;
	}
	
	/**
	 * Maps a parent's flags to each enabled child's flags: a horizontal change reaches children
	 * with a width constraint (2) or horizontal offset (8), and a vertical change reaches those
	 * with height (4) or vertical offset (0x10) dependencies. Bit 0x20 sends 0x38 to every enabled
	 * child. Example: flags 2 on a child with both horizontal dependencies gives 0x0a. Returns
	 * whether any child accepted its flags.
	 */
	private boolean applyFlags (final int flags) {
		boolean changed = false;
		final Vector children = this.getChildren(true);
		// Propagate dirty flags to children based on style changes:
		final boolean horizontal = (flags & 2) != 0;
		final boolean vertical = (flags & 4) != 0;
		final boolean parentLayout = (flags & 0x20) != 0;
		final int l = children.size();
		for (int i = 0; i < l; i++) {
			short parentFlags = 0;
			final UiElement element = (UiElement) children.elementAt(i);
			if (element.enabled) {
				if (horizontal) {
					if (element.hasWidthConstraint()) {
						parentFlags |= 2;
					}
					if (element.hasHorizontalOffset()) {
						parentFlags |= 8;
					}
				}
				if (vertical) {
					if (element.hasHeightConstraint()) {
						parentFlags |= 4;
					}
					if (element.hasVerticalOffset()) {
						parentFlags |= 0x10;
					}
				}
				if (parentLayout) {
					// Notify the child about it's potential position change.
					parentFlags |= 0x38;
				}
				if (parentFlags != 0) {
					changed |= element.updateDirtyFlags(parentFlags, false);
				}
			}
		}
		return changed;
	}
	
	void activate () {
		// Focus is cleared before children activate, so focus starts from nothing in the activated
		// subtree.
		this.getFocusManager().focusByName(null);
		// Frame 0 is shown only when no frame has ever been shown; a clip that was already played
		// keeps its frame.
		if (this.timelines != null && this.currentFrame == -1) {
			this.gotoFrame(0);
		}
		final Vector children = this.getChildren(true);
		for (int i = 0; i < children.size(); i++) {
			UiElement element = (UiElement) children.elementAt(i);
			if (element.enabled) {
				element.activate();
			}
		}
		super.activate();
	}
	
	/**
	 * Reverse of activate: this element deactivates before its enabled children.
	 */
	void deactivate () {
		super.deactivate();
		final Vector children = this.getChildren(true);
		for (int i = 0; i < children.size(); i++) {
			UiElement element = (UiElement) children.elementAt(i);
			if (element.enabled) {
				element.deactivate();
			}
		}
	}

	/**
	 * In the frozen path, the bitmap sits at the margin-box origin and only the part inside the
	 * clip is copied. Example: origin (10,20) and intersection (15,25,5,5) copy source (5,5) size
	 * 5x5 to (15,25).
	 */
	public final void paintClipped (final TranslatedGraphics tg, final Rect clip, final UiElement caller) {
		if (this.frozenBitmap == null) {
			super.paintClipped(tg, clip, caller);
		} 
		else {
			final Rect bounds = new Rect(this.marginBox.x, this.marginBox.y, this.frozenBitmap.getWidth(), this.frozenBitmap.getHeight());
			final Rect bounded = new Rect(bounds.intersection(clip));
			if (! bounded.isEmpty()) {
				this.frozenBitmap.drawRegion(tg, bounded.x - this.marginBox.x, bounded.y - this.marginBox.y, 
						bounded.width, bounded.height, 0, 
						bounded.x, bounded.y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	protected final void paintContent (final TranslatedGraphics tg) {
		// Nothing to paint for an empty box, and the clip is left untouched.
		if (this.outerBox.width <= 0 || this.outerBox.height <= 0) {
			return;
		}
		// The caller's clip is saved so it can be restored after the children narrow it.
		final int x = tg.getClipX();
		final int y = tg.getClipY();
		final int width = tg.graphics.getClipWidth();
		final int height = tg.graphics.getClipHeight();
		tg.clipRect(this.borderBox.x, this.borderBox.y, 
				this.borderBox.width, this.borderBox.height);
		boolean translated = false;
		// The computed offset is the scroll position, so children paint shifted by it; the same
		// amount is undone afterwards.
		if (this.computedX != Integer.MIN_VALUE || this.computedY != Integer.MIN_VALUE) {
			tg.translate(this.computedX, this.computedY);
			translated = true;
		}
		final Vector children = this.getChildren(true);
		final int l = children.size();
		for (int i = 0; i < l; i++) {
			final UiElement el = (UiElement) children.elementAt(i);
			if (el.enabled) {
				el.paint(tg);
			}
		}
		if (translated) {
			tg.translate(-this.computedX, -this.computedY);
		}
		tg.setClip(x, y, width, height);
	}
	
	public final void paint (final TranslatedGraphics tg) {
		if (this.frozenBitmap == null) {
			super.paint(tg);
		} 
		else {
			this.frozenBitmap.draw(tg, this.marginBox.x, this.marginBox.y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Paints only the children that intersect clipBox, converting the box into this element's
	 * scrolled coordinates and back, so the caller sees clipBox unchanged afterwards. The loop
	 * stops after painting the caller child, so children listed after it, which would paint over
	 * it, are skipped.
	 */
	protected final void paintClippedContent (final TranslatedGraphics tg, final Rect clipBox, final UiElement caller) {
		if (this.outerBox.width <= 0 || this.outerBox.height <= 0) {
			return;
		}
		final int x = tg.getClipX();
		final int y = tg.getClipY();
		final int width = tg.graphics.getClipWidth();
		final int height = tg.graphics.getClipHeight();
		tg.setClip(clipBox.x, clipBox.y, clipBox.width, clipBox.height);
		boolean translated = false;
		if (this.computedX != Integer.MIN_VALUE || this.computedY != Integer.MIN_VALUE) {
			tg.translate(this.computedX, this.computedY);
			// Translate the clip to relative coordinates
			clipBox.x -= this.computedX;
			clipBox.y -= this.computedY;
			translated = true;
		}
		final Vector children = this.getChildren(true);
		final int l = children.size();
		for (int i = 0; i < l; i++) {
			final UiElement el = (UiElement) children.elementAt(i);
			Rect bounds;
			// Skip children with no size or outside the clip
			if (el.enabled && el.marginBox.width > 0 && el.marginBox.height > 0
				&& !(bounds = el.marginBox.intersection(clipBox)).isEmpty()) 
			{
				el.paintClipped(tg, bounds, caller);
			}
			// Checked even when the caller itself was skipped, so the loop still ends at the
			// caller.
			if (el == caller) break;
		}
		if (translated) {
			tg.translate(-this.computedX, -this.computedY);
			// Translate the clip back from relative coords
			clipBox.x += this.computedX;
			clipBox.y += this.computedY;
		}
		tg.setClip(x, y, width, height);
	}	
	
	boolean hasTimelines () {
		if (this.timelines != null && this.timelines.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Wraps around. Example: with frameCount 10, frame 9 goes to 0, and the initial -1 also goes
	 * to 0.
	 */
	public void advanceFrame () {
		int nextFrame = 0; // Start over
		if (this.currentFrame < this.frameCount -1) {
			nextFrame = this.currentFrame + 1;
		}
		this.gotoFrame(nextFrame);
	}
	
	/**
	 * For each timeline it decides whether the child is shown and which keyframe applies at the
	 * new frame, and collects dirty flags for that child. A step of exactly one frame from the
	 * timeline's lastFrame uses the cached previous and next keyframes; any other jump searches
	 * the keyframe list from the start. lastFrame always ends at the new frame.
	 */
	private void gotoFrame (final int frame) {
		synchronized (Document.lock) {
			if (this.timelines == null) return; // Nothing to do
			this.currentFrame = frame;
			final int l = timelines.size();
			for (int i = 0; i < l; i++) {
				final Timeline timeline = (Timeline) this.timelines.elementAt(i);
				int flags = 0;
				// Single-step forward path.
				if (this.currentFrame == timeline.lastFrame + 1) {
					if (timeline.next == null) {
						// Past the last keyframe, the child is hidden only when the last applied
						// keyframe sits on the frame just left.
						if (timeline.previous.frame == timeline.lastFrame) {
							timeline.element.enabled = false;
							flags |= 0x3e;
						}
					}
					else {
						if (this.currentFrame == timeline.next.frame) {
							// Entering a keyframe after nothing or after a blank keyframe shows
							// the child, and positions never set by the element or the keyframe
							// default to 0.
							if (timeline.previous == null || timeline.previous.blank) {
								timeline.element.enabled = true;
								flags |= 0x3e;
								if (timeline.element.explicitX == Integer.MIN_VALUE 
										&& timeline.next.x == Integer.MIN_VALUE) 
								{
									timeline.element.explicitX = 0;
									flags |= 0x3e;
								}
								if (timeline.element.explicitY == Integer.MIN_VALUE 
										&& timeline.next.y == Integer.MIN_VALUE) 
								{
									timeline.element.explicitY = 0;
									flags |= 0x3e;
								}
							}
							flags |= timeline.applyKeyframe(timeline.next, true);
						}
						// Movie clip is in between two keyframes
						else if (timeline.previous != null && timeline.next.tweenType != 0) 
						{
							flags |= timeline.interpolate(
								timeline.previous, timeline.next, this.currentFrame);
						}
					}
				}
				else {
					Keyframe listener = timeline.firstKeyframe;
					// Passed to applyKeyframe, false only when goto lands again on the frame the
					// timeline already shows.
					boolean noteForward = this.currentFrame != timeline.lastFrame;
					while (listener != null) {
						// Finds the first keyframe at or after the frame. Example: keyframes at 0,
						// 5, 10 and frame 7 give listener 10, whose previous is 5.
						if (this.currentFrame > listener.frame) {
							listener = listener.next;
						} 
						else {
							break;
						}
					}
					if (listener == null) {
						if (timeline.element.enabled) {
							timeline.element.enabled = false;
							flags |= 0x3e;
						}
					}
					else if (listener.frame == this.currentFrame) {
						if (! timeline.element.enabled) {
							timeline.element.enabled = true;
							flags |= 0x3e;
						}
						flags |= timeline.applyKeyframe(listener, noteForward);
					}
					else if (listener.previous != null && ! listener.previous.blank) {
						if (! timeline.element.enabled) {
							timeline.element.enabled = true;
							flags |= 0x3e;
						}
						flags |= timeline.applyKeyframe(listener.previous, false);
						// Intermediary update:
						if (timeline.next != null && timeline.next.tweenType != 0) {
							flags |= timeline.interpolate(timeline.previous, timeline.next, frame);
						}
					}
					else {
						if (timeline.element.enabled) {
							timeline.element.enabled = false;
							flags |= 0x3e;
						}
						timeline.previous = listener.previous;
						timeline.next = listener;
					}
				}
				if (flags != 0) {
					timeline.element.addDirtyFlags(flags);
				}
				timeline.lastFrame = this.currentFrame;
			}
		}
	}
	
	/**
	 * Case-insensitive search in timeline order, then keyframe order, and the first match wins. An
	 * unknown label leaves the frame unchanged.
	 */
	private void gotoLabel (final String label) throws LoadException {
		int index = -1;
		if (timelines.size() > 0) {
			search:
				for (int i = 0; i < timelines.size(); i++) {
					final Timeline timeline = (Timeline) timelines.elementAt(i);
					Keyframe keyframe = timeline.firstKeyframe;
					for (int j = 0; j < timeline.keyframeCount; j++) {
						if (label.equalsIgnoreCase(keyframe.label)) {
							index = keyframe.frame; 
							break search; 
						}
						keyframe = keyframe.next;
					}
				}
		}
		if (index != -1) {
			this.gotoFrame(index);
		}
	}
	
	/**
	 * Bit 0x20 makes the next layoutChildren pass apply the new mask.
	 */
	public final void setMask (final String maskId) {
		this.mask = LayoutFactory.create(maskId, this);
		this.addDirtyFlags(0x20);
	}
	
	/**
	 * Clamps a drag delta so the content edges cannot move past the visible area; an axis whose
	 * content fits does not scroll. Example: parent height 200, content 500, computedY -250 and y
	 * = -100 give max(-100, 200 + 250 - 500) = -50; a positive y is capped at 250, which brings
	 * computedY back to 0.
	 */
	private boolean scrollBy (final int x, final int y, final ClipElement viewport) {
		boolean scrolled;
		synchronized (Document.lock) {
			int t, scrollX, scrollY;
			if (this.outerBox.width < viewport.marginBox.width) {
				if (x < 0) {
					t = viewport.getParentElement().outerBox.width; 
					scrollX = Math.max(x, t - viewport.computedX - viewport.marginBox.width);
				} 
				else {
					scrollX = Math.min(x, -viewport.computedX);
				}
			} 
			else {
				scrollX = 0;
			}
			if (this.outerBox.height < viewport.marginBox.height) {
				if (y < 0) {
					t = viewport.getParentElement().outerBox.height; 
					scrollY = Math.max(y, t - viewport.computedY - viewport.marginBox.height);
				} 
				else {
					scrollY = Math.min(y, -viewport.computedY);
				}
			} 
			else {
				scrollY = 0;
			}
			scrolled = applyScroll(scrollX, scrollY, viewport);
		}
		return scrolled;
	}
	
	/**
	 * When viewport is null it is looked up among the direct children, and false is returned if
	 * there is none. Only axes with an explicit size scroll. Example: height 200, target top at
	 * window Y 180, height 40 gives 220 > 200, scrollY 20, so the viewport moves by -20. A null
	 * target undoes the whole scroll by applying the negated accumulated margins.
	 */
	final boolean scrollIntoView (final UiElement target, ClipElement viewport) {
		synchronized (Document.lock) {
			if (viewport == null) {
				UiElement viewportElement;
				if ((viewportElement = this.findByName("viewport")) != null && viewportElement instanceof ClipElement) {
					viewport = (ClipElement) viewportElement;
				}
				else {
					return false;
				}
			}
			int scrollX = 0;
			int scrollY = 0;
			if (target != null) {
				UiElement parent;
				final ClipElement cursor = viewport;
				int targetX = target.marginBox.x;
				int targetY = target.marginBox.y;
				int targetWidth = target.marginBox.width;
				int targetHeight = target.marginBox.height;
				parent = target.getParentElement();
				// The target must be a descendant of the viewport, because this walk adds each
				// ancestor's border-box offset until it reaches the viewport.
				while (parent != cursor) {
					targetX += parent.borderBox.x;
					targetY += parent.borderBox.y;
					parent = parent.getParentElement();
				}
				final int targetWindowX = targetX + cursor.computedX;
				final int targetWindowY = targetY + cursor.computedY;
				// Now do the actual scrolling:
				int windowMargin, windowSize;
				if (this.hasExplicitWidth()) {
					windowMargin = targetWindowX;
					if (windowMargin < 0) {
						scrollX = windowMargin;
					}
					windowSize = windowMargin + targetWidth;
					if (windowSize > outerBox.width) {
						scrollX = windowSize - outerBox.width;
					}
				}
				if (this.hasExplicitHeight()) {
					windowMargin = targetWindowY;
					if (windowMargin < 0) {
						scrollY = windowMargin;
					}
					windowSize = windowMargin + targetHeight;
					if (windowSize > outerBox.height) {
						scrollY = windowSize - outerBox.height;
					}
				}
			} 
			else {
				scrollX = viewport.marginLeft;
				scrollY = viewport.marginTop;
			}
			return this.applyScroll(-scrollX, -scrollY, viewport);
		}
	}
	
	/**
	 * Moves the viewport's computed offset and its margin by the same amount, so the margins
	 * record the total scroll that scrollIntoView(null) can undo. Bit 0x40 then repositions the
	 * scroll bars.
	 */
	private boolean applyScroll (final int x, final int y, final ClipElement viewport) {
		boolean scrolled = false;
		if (x != 0 || y != 0) {
			if (x != 0) {
				viewport.computedX += x;
				viewport.marginLeft += x;
			}
			if (y != 0) {
				viewport.computedY += y;
				viewport.marginTop += y;
			}
			this.addDirtyFlags(0x40);
			scrolled = true;
		}
		return scrolled;
	}
	
	/**
	 * Interactive when focusable, linked, or holding an action handler.
	 */
	public final boolean isInteractive () {
		if (! this.focusable 
				&& this.link == null 
				&& this.actionHandler == null) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * State-child visibility follows focus; bit 1 is added only when some child's visibility
	 * actually changed.
	 */
	public final void onFocus (final boolean outOfScope) {
		super.onFocus(outOfScope);
		// Toggle the element:
		boolean changed = false;
		if (updateStateChildren()) {
			changed = true;
		}
		if (changed) {
			this.addDirtyFlags(1);
		}
	}
	
	/**
	 * Same rule as onFocus, now with focus gone.
	 */
	public final void onBlur (final boolean outOfScope) {
		super.onBlur(outOfScope);
		boolean changed = false;
		// Toggle the element:
		if (updateStateChildren()) {
			changed = true;
		}
		// Set the dirty flags:
		if (changed) {
			this.addDirtyFlags(1);
		}
	}
	
	/**
	 * Press can reveal a "press" child, or keep a "focus" child visible when there is no "press"
	 * child.
	 */
	public final void onPress (final boolean outOfScope) {
		super.onPress(outOfScope);
		boolean changed = false;
		// Toggle the element:
		if (updateStateChildren()) {
			changed = true;
		}
		// Set the dirty flags:
		if (changed) {
			this.addDirtyFlags(1);
		}
	}
	
	/**
	 * Releasing re-evaluates the state children against the new pressed flag.
	 */
	public final void onRelease (final boolean outOfScope) {
		super.onRelease(outOfScope);
		boolean changed = false;
		// Toggle the element:
		if (updateStateChildren()) {
			changed = true;
		}
		// Set the dirty flags:
		if (changed) {
			this.addDirtyFlags(1);
		}
	}
	
	/**
	 * Counterpart of fireIfHeld; exactly one of the pair fires for a given held value.
	 */
	public final boolean fireIfNotHeld () {
		boolean performed = false;
		if (! this.held) {
			performed = this.fireAction();
		}
		return performed;
	}
	
	public final boolean fireIfHeld () {
		boolean performed = false;
		if (this.held) {
			performed = this.fireAction();
		}
		return performed;
	}
	
	/**
	 * Touch-down path, which fires only for clips configured to act on touch down.
	 */
	public final boolean fireIfPressed (final boolean pressed) {
		boolean performed = false;
		if (pressed && this.actionOnTouchDown) {
			performed = this.fireAction();
		}		
		return performed;
	}
	
	/**
	 * Release path, which fires only for clips that do not act on touch down.
	 */
	public final boolean fireIfReleased (final boolean released) {
		boolean performed = false;
		if (released && ! this.actionOnTouchDown) {
			performed = this.fireAction();
		}
		return performed;
	}
	
	/**
	 * A scrollable clip also treats the drag deltas as a scroll of its "viewport" child, and the
	 * result counts as captured if either part captured.
	 */
	public final boolean hitTest (final int x, final int y, final int deltaX, final int deltaY) {
		boolean captured = super.hitTest(x, y, deltaX, deltaY);
		UiElement viewport;
		if (this.scrollable 
				&& (viewport = this.findByName("viewport")) != null) 
		{
			captured |= this.scrollBy(deltaX, deltaY, (ClipElement) viewport);
		}
		return captured;
	}
	
	/**
	 * Sets visibility of children labelled "release", "focus" and "press": "release" hides while
	 * focused or pressed, "press" hides unless pressed, and "focus" hides when not focused unless
	 * the clip is pressed and has no "press" child. Example: pressed, unfocused, no "press" child
	 * gives toggled true, so "focus" stays visible as press feedback. Other labels are always made
	 * visible. Returns whether any visibility changed.
	 */
	private boolean updateStateChildren () {
		synchronized (Document.lock) {
			boolean changed = false;
			boolean toggled = false;
			final Vector children = this.getChildren(true);
			if (this.pressed) {
				toggled = true;
				for (int idx = 0; idx < children.size(); idx++) {
					final UiElement el = (UiElement) children.elementAt(idx);
					if ("press".equals(el.label)) {
						toggled = false;
						break;
					}
				}
			}
			for (int idx = 0; idx < children.size(); idx++) {
				UiElement child = (UiElement) children.elementAt(idx);
				final String state = child.label;
				final boolean oldValue = child.visible;
				if ((this.focused || this.pressed) && "release".equals(state) 
						|| ! this.focused && (! this.pressed || !toggled) && "focus".equals(state) 
						|| ! this.pressed && "press".equals(state)) 
				{
					child.visible = false;
				} 
				else {
					child.visible = true;
				}
				if (child.visible != oldValue) {
					changed |= true;
				}
			}
			return changed;
		}
	}
	
	/**
	 * The flag is ignored, and the live list is returned, so callers that change it change this
	 * element's children.
	 */
	public Vector getChildren (final boolean configTime) {
		return this.children;
	}
	
	/**
	 * Links the child, registers an animated child clip with the document, and adds the child's
	 * timeline here. frameCount becomes the longest length. Example: timelines of 10 and 25 frames
	 * give 25.
	 */
	public final void addChild (final UiElement child) {
		synchronized (Document.lock) {
			this.children.addElement(child);
			child.parent = this;
			ClipElement pElement;
			if (child instanceof ClipElement) {
				pElement = (ClipElement) child;
				if (pElement.hasTimelines()) {
					pElement.document.addAnimated(pElement);
				}
			}
			if (child.timeline != null) {
				final Timeline timeline = child.timeline;
				if (this.timelines == null) {
					this.timelines = new Vector();
				}
				this.timelines.addElement(timeline);
				int frameSize;
				if ((frameSize = timeline.getLength()) > this.frameCount) {
					this.frameCount = frameSize;
				}
			}
		}
	}
	
	public void removeAllChildren () {
		synchronized (Document.lock) {
			// Walks backwards so removing an element does not shift the indexes still to be
			// visited. Each child is detached and unlinked before it is disposed.
			for (int i = this.children.size()-1; i>=0; i--) {
				final UiElement element = (UiElement) this.children.elementAt(i);
				synchronized (Document.lock) {
					element.detach();
					this.children.removeElement(element);
					element.parent = null;
				}
				element.dispose();
			}
			System.gc();
		}
	}
	
	private void loadFromStream (final InputStream stream, final boolean append) throws LoadException {
		synchronized (Document.lock) {
			// The load is done under the document lock. When append is false, the old area is
			// invalidated and the children are dropped before parsing. The finally block flags a
			// full relayout even if parsing fails.
			if (! append) {
				this.document.invalidate(this.getBoundsBox(false));
				this.removeAllChildren();
			}
			try {
				ClipParser parser = new ClipParser();
				parser.parseClip(this, stream);
				if (this.hasTimelines()) {
					this.document.addAnimated(this);
				}
				this.begin(null);
			} 
			catch (DocumentError se) {
				throw new LoadException(se.getMessage(), se);
			} 
			catch (IOException e) {
				throw new LoadException(e.getMessage(), e);
			} 
			finally {
				this.addDirtyFlags(0x3e);
			}
		}
	}
	
	/**
	 * Pausing captures a static freeze (mode 3) and then drops the children, so the bitmap keeps
	 * the last look on screen. Resuming only recurses into child clips and does not rebuild
	 * removed children.
	 */
	public final void setPaused (final boolean pause) {
		synchronized (Document.lock) {
			if (this.locked || pause) {
				this.setFreezeMode((short) 3);
				this.removeAllChildren();
			} 
			else {
				final Vector children = this.getChildren(true);
				for (int i = 0; i < children.size(); i++) {
					UiElement element = (UiElement) children.elementAt(i);
					if (element instanceof ClipElement) {
						((ClipElement) element).setPaused(false);
					}
				}
			}
		}
	}
	
	/**
	 * frameCount is recomputed from the remaining timelines, and the clip leaves the document's
	 * animated set once none remain.
	 */
	final void removeTimeline (final Timeline timeline) {
		if (this.timelines != null) {
			this.timelines.removeElement(timeline);
			int frameSize;
			// frameCount goes back to the longest timeline left.
			this.frameCount = 0;
			for (int i = 0; i < this.timelines.size(); i++) {
				if ((frameSize = ((Timeline) this.timelines.elementAt(i)).getLength()) > this.frameCount) {
					this.frameCount = frameSize;
				}
			}
			if (this.timelines.size() == 0) {
				this.timelines = null;
			}
			if (! this.hasTimelines()) {
				this.document.removeAnimated(this);
			}
		}
	}
	
	/**
	 * Depth-first search by exact id, checking this element first; it returns the first match or
	 * null.
	 */
	public final UiElement findById (final String uid) {
		final Vector children = this.getChildren(true);
		final int l = children.size();
		if (uid.equals(super.id)) {
			return this;
		}
		for (int i = 0; i < l; i++) {
			final UiElement el = (UiElement) children.elementAt(i);
			if (uid.equals(el.id)) {
				return el;
			}
			if (el instanceof ClipElement) {
				final UiElement match;
				if ((match = ((ClipElement) el).findById(uid)) != null) {
					return match;
				}
			}
		}	
		return null;
	}
	
	/**
	 * Direct children only, by exact label; first match wins.
	 */
	private UiElement findByName (final String name) {
		final Vector children = this.getChildren(true);
		final int l = children.size();
		for (int i = 0; i < l; i++) {
			final UiElement el = (UiElement) children.elementAt(i);
			if (name.equals(el.label)) {
				return el;
			}
		}
		return null;
	}
	
	/**
	 * Depth-first search that returns the first focused descendant, or null.
	 */
	private UiElement findFocusedChild () {
		final Vector children = this.getChildren(true);
		final int l = children.size();
		UiElement focusedChild = null;
		for (int i = 0; i < l; i++) {
			final UiElement element = (UiElement) children.elementAt(i);
			if (element.focused) {
				focusedChild = element;
			} 
			else if (element instanceof ClipElement) {
				final ClipElement clip = (ClipElement) element;
				focusedChild = clip.findFocusedChild();
			}
			if (focusedChild != null) {
				return focusedChild;
			}
		}
		return null;
	}

	/**
	 * Identity search through the whole subtree.
	 */
	public final boolean containsChild (final UiElement child) {
		final Vector children = this.getChildren(true);
		final int l = children.size();
		for (int i = 0; i < l; i++) {
			final UiElement el = (UiElement) children.elementAt(i);
			if (el == child) {
				return true;
			}
			if (el instanceof ClipElement) {
				if (((ClipElement) el).containsChild(child)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Children detach in reverse order, then this element.
	 */
	void detach () {
		final Vector els = this.children;
		for (int s = els.size(); s > 0; s--) {
			UiElement el = (UiElement) els.elementAt(s - 1);
			el.detach();
		}
		super.detach();
	}
	
	/**
	 * Releases the bitmap, children, handlers, own timeline, mask and child timelines under the
	 * lock. children becomes null, so getChildren returns null afterwards.
	 */
	public void dispose () {
		synchronized (Document.lock) {
			this.frozenBitmap = null;
			if (this.children != null) {
				for (int i = 0; i < children.size(); i++) {
					final UiElement el = (UiElement) children.elementAt(i);
					el.dispose();
				}
				this.children.removeAllElements();
				this.children = null;
			}
			this.link = null;
			this.linkTarget = null;
			this.actionHandler = null;
			if (this.timeline != null) {
				this.timeline.dispose();
				this.timeline = null;
			}
			if (this.mask != null) {
				this.mask.clearOwner();
				this.mask = null;
			}
			if (this.timelines != null) {
				for (int i = 0; i < timelines.size(); i++) {
					final Timeline timeline = (Timeline) timelines.elementAt(i);
					timeline.dispose();
				}
				this.timelines.removeAllElements();
				this.timelines = null;
			}
			super.dispose();
		}
	}
	
	/**
	 * State children are refreshed only when adding or removing the handler flips interactivity.
	 */
	public final void setActions (final ScriptFunction actionHandler) {
		final boolean wasInteractive = this.isInteractive();
		this.actionHandler = actionHandler;
		final boolean setFlags = (this.isInteractive() != wasInteractive && this.updateStateChildren());
		if (setFlags) {
			this.addDirtyFlags(1);
		}
	}

	public final boolean isLink () {
		return this.link != null;
	}

	/**
	 * A handler consumes the event by returning a false value other than undefined; returning true
	 * or undefined, or throwing, falls through to the link. Example: a handler returning false
	 * means the link is not followed.
	 */
	public final boolean fireAction () {
		boolean handledEvent = false;
		if (this.actionHandler != null) {
			try {
				final ScriptValue result = this.actionHandler.invoke(null, this);
				handledEvent = !result.toBoolean() && result != ScriptValue.undefinedValue;
			} 
			catch (ScriptException se) {
			}
		}
		if (!handledEvent && this.link != null) {
			String target = PlayerCanvas.SELF_TARGET;
			if (this.linkTarget != null) {
				target = this.linkTarget;
			}
			this.document.canvas.navigate(this.link, target, 0, this);
			handledEvent = true;
		}
		return handledEvent;
	}
	
	/**
	 * Looks first in enabled child clips other than the caller (with bubbling), then in the "on" +
	 * eventName entry of the scopes of the current keyframes of visible timelines, and finally in
	 * this element's own handlers.
	 */
	public final ScriptFunction findActionHandler (final String eventName, final boolean bubble, final UiElement caller) {
		if (bubble) {
			// Bubbling: ask the children, except the caller, for a handler
			final Vector children = this.getChildren(true);
			final int l = children.size();
			for (int i = 0; i < l; i++) {
				final UiElement el = (UiElement) children.elementAt(i);
				if (el.enabled && el != caller) {
					if (el instanceof ClipElement) {
						final ScriptFunction iH;
						if ((iH = ((ClipElement) el).findActionHandler(eventName, true, null)) != null) {
							return iH;
						}
					}
				}
			}
		}
		// Then look in the current keyframes of the timelines
		if (this.timelines != null && this.timelines.size() > 0) {
			for (int i = 0; i < timelines.size(); i++) {
				final Timeline timeline = (Timeline) timelines.elementAt(i);
				final Keyframe el;
				// Hidden children, and timelines with no current keyframe, offer no handler.
				if (! timeline.element.enabled || (el = timeline.previous) == null) {
					continue;
				}
				final ScriptValue iH;
				if (el.scope != null 
						&& (iH = el.scope.get("on" + eventName)) != null
						&& iH instanceof ScriptFunction) 
				{
					return (ScriptFunction) iH;
				}
			}
		}
		// If not found, use this element's own handler.
		return this.getEventHandler(eventName);
	}
	
	public final boolean isFrozen () {
		boolean frozen;
		synchronized (Document.lock) {
			frozen = this.frozenBitmap != null;
		}
		return frozen;
	}
	
	public final void unfreeze () {
		synchronized (Document.lock) {
			this.frozenBitmap = null;
		}
	}

	public final ImageCodec getFrozenBitmap () {
		return this.frozenBitmap;
	}
	
	/**
	 * Modes 1 and 2 capture if needed and let layout changes discard the bitmap, with mode 2 also
	 * recapturing. Mode 3 captures and ignores layout changes, and any other value clears the
	 * bitmap.
	 */
	public final void setFreezeMode (short mode) {
		// Integer.MIN_VALUE as snapshotEncoding means freezing is unsupported, so every mode becomes
		// 0, which clears any bitmap.
		if (this.document.canvas.snapshotEncoding == Integer.MIN_VALUE) {
			mode = 0;
		}
		synchronized (Document.lock) {
			switch (mode) {
			case 1 :
			case 2 :
				if (! this.isFrozen()) {
					this.captureFrozen();
				}
				this.freezeActive = true;
				this.refreeze = (mode == 2);
				break;
			case 3 :
				// Capture the frozen image if needed, but keep the freezeActive flag to false.
				if (! this.isFrozen()) {
					this.captureFrozen();
				}
				this.freezeActive = false;
				this.refreeze = false;
				break;
			default :
				this.freezeActive = false;
				this.refreeze = false;
				this.frozenBitmap = null;
			}
		}
	}
	
	/**
	 * Unknown strings map to 0, which setFreezeMode treats as off.
	 */
	private static short parseFreezeMode (final String value) {
		synchronized (Document.lock) {
			if (value.equals("unfreeze")) {
				return 1;
			}
			if (value.equals("refreeze")) {
				return 2;
			}
			if (value.equals("static")) {
				return 3;
			}
			return 0;
		}
	}
	
	/**
	 * Inverse of parseFreezeMode. The freezeMode getter passes only 0, 1 or 3.
	 */
	private static String formatFreezeMode (final short mode) {
		synchronized (Document.lock) {
			switch (mode) {
			case 1:
				return "unfreeze";
			case 2:
				return "refreeze";
			case 3:
				return "static";
			default:
				break;
			}
			return "off";
		}
	}
	
	/**
	 * Brings layout up to date, then renders the document region under this element into an
	 * offscreen image and encodes it with the canvas snapshot encoding. The absolute position is
	 * the sum of the margin-box offsets up the parent chain, and translating by its negation puts
	 * the element's corner at image (0,0). When snapshots are unsupported, the current bitmap is
	 * returned unchanged.
	 */
	private ImageCodec captureFrozen () {
		if (this.document.canvas.snapshotEncoding != Integer.MIN_VALUE) {
			synchronized (Document.lock) {
				if ((this.dirtyFlags & 0x3e) != 0) {
					refreshLayout();
				}
				final Image image = Image.createImage(this.marginBox.width, this.marginBox.height);
				final TranslatedGraphics tg = new TranslatedGraphics(image.getGraphics());
				int x = 0;
				int y = 0;
				UiElement parent = this;
				do {
					x += parent.marginBox.x;
					y += parent.marginBox.y;
				} while ((parent = parent.getParentElement()) != null);
				tg.translate(-x, -y);
				this.getRootDocument().paintRegion(tg, new Rect(x, y, this.marginBox.width, this.marginBox.height), this);
				this.frozenBitmap = ImageCodec.createFromImage(image, 0, 0, image.getWidth(), image.getHeight(), 0, 
						this.document.canvas.snapshotEncoding);
				tg.graphics = null;
			}
		}
		return this.frozenBitmap;
	}
	
	/**
	 * ClipElement implementation of the get() method. Returns the corresponding
	 * ScriptValues wrapping the internal state.
	 */
	public ScriptValue get (final String name) {
		ScriptValue value;
		// Superclass properties take precedence over every name below.
		if ((value = super.get(name)) != null) {
			return value;
		}
		if ("frameIndex".equals(name) || "currentFrame".equals(name)) {
			return new NumberValue(this.currentFrame);
		}
		if ("playing".equals(name)) {
			if (this.playing) {
				return ScriptValue.trueValue;
			}
			return ScriptValue.falseValue;
		}
		if ("frozen".equals(name)) {
			if (this.isFrozen()) {
				return ScriptValue.trueValue;
			}
			return ScriptValue.falseValue;
		}
		// Only off, unfreeze (any active freeze, including mode 2) or static is reported.
		if ("freezeMode".equals(name)) {
			int mode = 0;
			if (this.frozenBitmap != null) {
				if (this.freezeActive) {
					mode = 1;
				}
				else {
					mode = 3;
				}
			}
			return new StringValue(formatFreezeMode((short) mode));
		}
		// Children can be read as properties by their id
		UiElement el;
		// Children are then matched by id, ignoring case.
		for (int i = 0; i < this.children.size(); i++) {
			el = (UiElement) children.elementAt(i);
			if (el.id != null && el.id.equalsIgnoreCase(name)) {
				return el;
			}
		}
		return super.get(name);
	}
	
	/**
	 * A script function is set directly and a string is compiled into one; a blank string is
	 * ignored, and any other type raises error 13.
	 */
	public void put (final String name, final ScriptValue value) throws ScriptException {
		if ("actions".equals(name)) {
			if (value instanceof ScriptFunction) {
				this.setActions((ScriptFunction) value);
			} 
			else if (value instanceof StringValue) {
				final String functionBody;
				if ((functionBody = value.toStringValue()) != null && !functionBody.trim().equals("")) {
					this.setActions(ScriptEngine.getInstance().createFunction(functionBody.toString(), null, this));
				}
			} 
			else {
				throw new ScriptException((short) 13, name+": "+ScriptException.messageFor(13));
			}
			return;
		}
		// Freezing this way leaves the freeze mode flags as they are.
		if ("frozen".equals(name)) {
			if (value.toBoolean() && ! this.isFrozen()) {
				this.captureFrozen();
			}
			else if (! value.toBoolean() && this.isFrozen()) {
				this.unfreeze();
			}
		}
		else if ("freezeMode".equals(name)) {
			this.setFreezeMode(parseFreezeMode(value.toStringValue()));
		}
		else {
			super.put(name, value);
		}
	}
	
	/**
	 * ClipElement implementation of dynamic methods that access the
	 * scripting environment.
	 */
	public final ScriptValue invoke (final String name, final ScriptValue[] arguments, 
			final Scope caller) throws ScriptException 
	{
		// "link" fires the action and returns whether it was handled. play, stop and goto take a
		// frame number, a relative "+n"/"-n", or a label. Example: at frame 4, "+3" goes to 7; a
		// relative result outside the range is ignored, while an absolute one throws. Without an
		// argument, play and stop only set the playing flag.
		if ("link".equalsIgnoreCase(name)) {
			if (this.fireAction()) {
				return ScriptValue.trueValue;
			}
			return ScriptValue.falseValue;
		}
		if ("play".equals(name) || "stop".equals(name) || "goto".equals(name)) {
			String frame;
			char init;
			if (this.frameCount == 0) {
				throw new ScriptException("Cannot "+name+" "+
						this+" because it's timeline has no lenght.");
			}
			if (arguments.length > 0) {
				frame = arguments[0].toStringValue();
				init = frame.charAt(0);
				if (!StringUtil.isNumeric(frame) 
						&& (init != '+' && init != '-' 
						|| !StringUtil.isNumeric(frame.substring(1)))) 
				{
					try {
						this.gotoLabel(frame);
					} 
					catch (LoadException e) {
						throw new ScriptException(name+": Exception running" +
								" JavaScript code "+e);
					}
				} 
				else {
					int direction = 0;
					if (init == '+') {
						direction = 1;
						frame = frame.substring(1);
					}
					else if (init == '-') {
						direction = -1;
						frame = frame.substring(1);
					}
					else if (init < '0' && init > '9') {
						return ScriptValue.trueValue;
					}
					int innerFrame = Integer.parseInt(frame);
					if (direction != 0) {
						// Relative move from the current frame, for example -2 from frame 5 gives
						// 3.
						innerFrame = this.currentFrame + (innerFrame * direction);
					}
					if (innerFrame < 0 || innerFrame > this.frameCount-1) {
						if (direction == 0) {
							throw new ScriptException("\u00cdndice de fotograma no " +
								"v\u00e1lido "+innerFrame+" ("+arguments[0].toNumber()+")");
						}
						return ScriptValue.trueValue;
					}
					this.gotoFrame(innerFrame);
				}
			}
			if ("play".equals(name)) {
				playing = true;
			}
			else if ("stop".equals(name)) {
				playing = false;
			}
			return ScriptValue.trueValue;
		}
		// Parses the given markup into this clip, replacing the children when the second argument
		// is true and appending otherwise.
		if ("write".equals(name)) {
			if (arguments.length > 0) {
				try {
					boolean replace = false;
					if (arguments.length > 1) {
						replace = arguments[1].toBoolean();
					}
					// The code is passed in as ISO-8859-1 bytes. The append flag keeps the existing
					// children, so it is the opposite of the second argument.
					this.loadFromStream(new ByteArrayInputStream(
							arguments[0].toStringValue().getBytes("ISO-8859-1")), 
							!replace);
				} 
				catch (LoadException le) {
					throw new ScriptException(name+": Error writing code: "+le);
				} 
				catch (UnsupportedEncodingException uee) {
					throw new ScriptException(name+": Error writing code: "+uee);
				}
				return ScriptValue.nullValue;
			}
			throw new ScriptException((short) 3, 
					name+": Missing code argument");
		}
		// The default mode is 1; returns false when the clip is already frozen and leaves it
		// unchanged.
		if ("freeze".equals(name)) {
			if (! this.isFrozen()) {
				short freezeMode = 1;
				if (arguments.length > 0) {
					freezeMode = parseFreezeMode(arguments[0].toStringValue());
				}
				this.setFreezeMode(freezeMode);
				return ScriptValue.trueValue;
			}
			return ScriptValue.falseValue;
		}
		if ("unfreeze".equals(name)) {
			if (this.isFrozen()) {
				this.unfreeze();
				return ScriptValue.trueValue;
			}
			return ScriptValue.falseValue;
		}
		return super.invoke(name, arguments, caller);
	}
	
	public Enumeration propertyNames () {
		return new PropertyEnumeration(ClipElement.propertyNames, 
				super.propertyNames());
	}
	
	public String toStringValue () {
		return "[ClipElement" + " {" + "id: " + this.id + "}]";
	}
	
	/**
	 * Animates only while active and not stopped by script or layout.
	 */
	public final boolean isAnimating () {
		if (! this.isActive() || ! this.playing) {
			return false;
		}	
		return true;
	}
	
}
