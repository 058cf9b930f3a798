package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A parsed page: its root clip, library and handlers, attached to the player or to a frame of
 * another page. As a script value it holds the page's variables; other names find elements by id.
 */
public final class Document extends ScriptObject {
	/** The one monitor for every change to pages and elements. */
	public static final Object LOCK = new Object();
	/**
	 * The same object as LOCK; synchronizing on either takes one monitor.
	 */
	public static final Object lock = LOCK;

	public String baseUrl;
	public String name;
	public String transitionName;
	public final Library library = new Library(this);
	/** The root clip of the page. */
	public final Frame root = new Frame();
	public PlayerCanvas canvas;
	public Document parentDocument;
	/** The frame the page is shown in, null for the top page. */
	public Frame frame;
	/** Elements that advance each frame (Animated). */
	private final Vector animated = new Vector();
	private final Vector refreshQueue = new Vector();
	private boolean started;
	private boolean fill;

	public Document() {
		root.document = this;
	}

	/** Shows a page in a frame of the current page. */
	static void loadIntoFrame(Document doc, Frame frame, String focusId, boolean boxedFocus) {
		doc.root.boxedFocus = boxedFocus;
		frame.setDocument(doc, focusId);
	}

	static void closeFrame(Frame frame) {
		frame.clearDocument();
	}

	public final void attach(Document parent, PlayerCanvas canvas) {
		parentDocument = parent;
		this.canvas = canvas;
		// The top page always gets boxed focus.
		if (parent == null) root.boxedFocus = true;
		// Decided once, at attach: the page follows the screen size only when neither width nor
		// height was set.
		fill = root.explicitWidth == Integer.MIN_VALUE && root.explicitHeight == Integer.MIN_VALUE;
	}

	/** Lays the page out in the given size and puts the focus on focusId, or the first element. */
	public final void layout(int width, int height, String focusId) {
		synchronized (lock) {
			if (fill) {
				root.explicitWidth = width;
				root.explicitHeight = height;
			}
			root.begin(focusId);
		}
	}

	public final void resize(int width, int height) {
		synchronized (lock) {
			if (fill) {
				root.explicitWidth = width;
				root.explicitHeight = height;
				// Only a filling page follows a resize; a page with a set size keeps it.
				root.addDirtyFlags(62);
			}
		}
	}

	public final boolean isReady() {
		// Ready means attached and not yet started; activate clears it.
		return canvas != null && !started;
	}

	/** Starts the page: timelines and focus, then its onLoad handler. */
	public final void activate() {
		// Set before root.activate, so a later stop still fires Unload even when activation
		// throws.
		started = true;
		root.activate();
		fire("Load");
	}

	/** Ends the page: its onUnload handler, then its elements leave the focus and refresh lists. */
	public final void stop() {
		// Unload fires only for a started page, and only once per start.
		if (started) {
			started = false;
			fire("Unload");
		}
		synchronized (lock) {
			// The elements are detached even when the page never started.
			root.detach();
		}
	}

	public final void onShow() {
		fire("Show");
	}

	public final void onHide() {
		fire("Hide");
	}

	public final void dispose() {
		synchronized (lock) {
			root.dispose();
			library.dispose();
			animated.removeAllElements();
			refreshQueue.removeAllElements();
			canvas = null;
			parentDocument = null;
			frame = null;
		}
	}

	public final void paint(TranslatedGraphics g) {
		root.paint(g);
	}

	/** Paints the part of the page inside the rectangle, up to the element caller when given. */
	public final void paintRegion(TranslatedGraphics g, Rect region, UiElement caller) {
		root.paintClipped(g, new Rect(region), caller);
	}

	/** Advances every animated element one frame. */
	public final void tick() {
		// Iterates over a copy, so elements may add or remove themselves while they advance.
		Vector list = OffscreenBuffer.cloneVector(animated);
		for (int i = 0; i < list.size(); i++) {
			Animated c = (Animated) list.elementAt(i);
			if (c.isAnimating()) c.advanceFrame();
		}
	}

	/** Lays out again the elements that asked for it; they report what they cover to the canvas. */
	public final void update() {
		synchronized (lock) {
			Vector queue = OffscreenBuffer.cloneVector(refreshQueue);
			// Cleared before the loop, so elements that ask again while refreshing are handled on
			// the next update.
			refreshQueue.removeAllElements();
			for (int i = 0; i < queue.size(); i++)
				((UiElement) queue.elementAt(i)).refreshLayout();
		}
	}

	public final void scheduleRefresh(UiElement element) {
		// Duplicates are ignored, so an element is refreshed at most once per update.
		if (!refreshQueue.contains(element)) refreshQueue.addElement(element);
	}

	public final void cancelRefresh(UiElement element) {
		refreshQueue.removeElement(element);
	}

	public final void invalidate(Rect rect) {
		if (canvas != null) canvas.invalidate(rect);
	}

	public final void addAnimated(Animated c) {
		if (!animated.contains(c)) animated.addElement(c);
	}

	public final void removeAnimated(Animated c) {
		animated.removeElement(c);
	}

	/**
	 * A queued key (key.eventType is 1 press, 2 release, 3 repeat; key.keyCode the key
	 * code) goes to the focused text input first, then to the <actions event="keydown:…"> handler
	 * found from the focused element up to scope, by key code and then by game action. Unless
	 * that handler returns false, arrows move the focus and fire presses the focused clip.
	 */
	public final void dispatchKey(KeyCode key, Frame scope) {
		int type = key.eventType, code = key.keyCode, action;
		try {
			// Codes with no game action can throw here; 0 then means no action.
			action = canvas.getGameAction(code);
		} catch (IllegalArgumentException e) {
			action = 0;
		}
		FocusCursor cursor = canvas.getFocusScope();
		UiElement focused = cursor != null ? cursor.current : null;
		if (focused instanceof TextInputElement) {
			TextInputElement input = (TextInputElement) focused;
			// Any type other than 1 or 3 counts as a release. A key the input takes ends dispatch.
			if (type == 1 ? input.keyPressed(code, action) : type == 3 ? input.keyRepeated(code, action) : input.keyReleased(code))
				return;
		}
		key.set("keyCode", new NumberValue(code));
		UiElement from = focused != null ? focused : scope;
		// The handler for the key code comes first; the game-action handler runs only when that
		// gave null, which includes a handler that threw.
		ScriptValue result = runAction(from, scope, ClipParser.eventKey(type, code), key);
		if (result == null && action != 0)
			result = runAction(from, scope, ClipParser.eventKey(type, action), key);
		// Only a false result other than undefined cancels the default; a handler that returns
		// nothing keeps it.
		if (result != null && !result.toBoolean() && result != ScriptValue.undefinedValue)
			return;
		// Game actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
		if (type != 2 && (action == Canvas.UP || action == Canvas.LEFT))
			canvas.focusPrevious();
		else if (type != 2 && (action == Canvas.RIGHT || action == Canvas.DOWN))
			canvas.focusNext();
		else if (action == Canvas.FIRE && focused instanceof ClipElement) {
			ClipElement clip = (ClipElement) focused;
			// A press presses and fires the clip; a release fires only a clip that is still
			// pressed, and repeats do neither.
			if (type == 1) {
				clip.onPress(true);
				clip.fireIfNotHeld();
			} else if (type == 2 && clip.pressed) {
				clip.onRelease(true);
				clip.fireIfHeld();
			}
		}
	}

	/**
	 * A touch runs the touchdown:/touchmove:/touchup: handler found from the element under it up
	 * to the root. Unless that returns false, a press focuses and presses the interactive element
	 * under it, a release releases the pressed one (firing it when still under the pointer) and a
	 * drag moves the element under the previous point by the distance, or passes it on to the
	 * parents (a scrollable clip scrolls).
	 */
	public final void dispatchPointer(PointerEvent event) {
		// target is null for a point outside the root; the handler search then starts at the root.
		UiElement target = elementAt(root, event.x, event.y);
		ScriptEvent touch = new ScriptEvent(ClipParser.touchEventName(event), target);
		touch.set("x", new NumberValue(event.x));
		touch.set("y", new NumberValue(event.y));
		ScriptValue result = runAction(target != null ? target : root, null, touch.getType(), touch);
		touch.run();
		if (result != null && !result.toBoolean() && result != ScriptValue.undefinedValue)
			return;
		FocusCursor cursor = canvas.getFocusScope();
		UiElement focused = cursor != null ? cursor.current : null;
		if (event.type == 1) {
			// Climbs to the nearest enabled interactive ancestor; a press over none of them does
			// nothing.
			while (target != null && !(target.enabled && target.isInteractive()))
				target = target.getParentElement();
			if (target != null) {
				target.getFocusManager().setCurrent(target, true);
				target.onPress(true);
				if (target instanceof ClipElement)
					((ClipElement) target).fireIfPressed(true);
				else if (target instanceof TextInputElement)
					((TextInputElement) target).placeCaretAtX(event.x, true);
			}
		} else if (event.type == 2 && focused != null && focused.pressed) {
			// The pressed element is released even when the pointer has left it, but it fires only
			// if the point is still inside.
			focused.onRelease(true);
			if (focused instanceof ClipElement)
				((ClipElement) focused).fireIfReleased(focused.containsPoint(event.x, event.y, false));
		} else if (event.type == 3 && event.previous != null) {
			// The drag goes to the element under the previous point. From (10,20) to (14,18) the
			// distance passed is 4 and -2.
			UiElement dragged = elementAt(root, event.previous.x, event.previous.y);
			if (dragged != null && dragged.hitTest(event.x, event.y, event.x - event.previous.x, event.y - event.previous.y))
				dragged.onDrag();
		}
	}

	/** Runs the first handler of the event found from the element up to scope (null: the root). */
	private static ScriptValue runAction(UiElement from, UiElement scope, String eventName, ScriptValue event) {
		UiElement caller = null;
		// The search stops after scope; with a null scope it climbs to the root. caller is the
		// child it came from.
		for (UiElement e = from; e != null; e = e == scope ? null : e.getParentElement()) {
			if (e instanceof ClipElement) {
				ClipElement clip = (ClipElement) e;
				ScriptFunction handler = clip.findActionHandler(eventName, clip.bubbles, caller);
				if (handler != null)
					try {
						return handler.invoke(new ScriptValue[] {event}, clip);
					} catch (ScriptException err) {
						// A handler that throws counts as none, so the default action still
						// happens.
						return null;
					}
			}
			caller = e;
		}
		return null;
	}

	/** The topmost shown element under the point, inside el. */
	private static UiElement elementAt(UiElement el, int x, int y) {
		// A child outside its parent's area is never hit, since the parent is tested first.
		if (!el.containsPoint(x, y, false))
			return null;
		if (el instanceof ClipElement) {
			Vector kids = ((ClipElement) el).getChildren(true);
			// The last child is tested first, as it is the one on top.
			for (int i = kids.size() - 1; i >= 0; i--) {
				UiElement hit = elementAt((UiElement) kids.elementAt(i), x, y);
				if (hit != null)
					return hit;
			}
		}
		return el;
	}

	public final UiElement findById(String id) {
		return root.findById(id);
	}

	/** The element a drag that from does not take passes on to: its parent. */
	public final UiElement getHitTarget(UiElement from, boolean backward, boolean descend) {
		// backward and descend are not used; the parent is always the answer.
		return from.getParentElement();
	}

	/**
	 * The element after from in document order (before it when backward), going into clips and
	 * the pages of frames when descend is set; null past the first or last one.
	 */
	public final UiElement findFocusable(UiElement from, boolean backward, boolean descend) {
		Vector kids;
		// Going forward with descend enters the clip's first child.
		if (!backward && descend && from instanceof ClipElement
				&& (kids = ((ClipElement) from).getChildren(true)).size() > 0)
			return (UiElement) kids.elementAt(0);
		for (UiElement e = from; ; ) {
			ClipElement p = e.getParentElement();
			if (p == null) return null;
			kids = p.getChildren(true);
			int i = kids.indexOf(e) + (backward ? -1 : 1);
			// Going backward from a first child lands on its parent.
			if (backward && i < 0) return p;
			if (i >= 0 && i < kids.size()) {
				UiElement next = (UiElement) kids.elementAt(i);
				// Going backward with descend lands on the deepest last descendant of the previous
				// sibling.
				while (backward && descend && next instanceof ClipElement
						&& (kids = ((ClipElement) next).getChildren(true)).size() > 0)
					next = (UiElement) kids.elementAt(kids.size() - 1);
				return next;
			}
			// There is no sibling on this level, so the search continues from the parent.
			e = p;
		}
	}

	public final Document getParent() {
		return parentDocument;
	}

	public final Document getRootDocument() {
		return parentDocument == null ? this : parentDocument.getRootDocument();
	}

	public final void setEventHandler(String eventName, ScriptFunction handler) {
		// Handlers are ordinary properties under names like "onLoad", so scripts can read and
		// replace them.
		properties.put(eventName, handler);
	}

	/** Runs the page's "on" + type handler for a load of its library. */
	public final void dispatch(String type, ContentLoader loader) {
		call("on" + type, new LoaderEvent(type, loader));
	}

	private void fire(String type) {
		// The event type is lowercased: the onLoad handler gets an event of type "load".
		call("on" + type, new BaseEvent(type.toLowerCase()));
	}

	private void call(String handlerName, ScriptValue event) {
		ScriptValue handler = properties.get(handlerName);
		if (handler instanceof ScriptFunction) {
			// Handler errors are swallowed, so a failing handler cannot stop loading, showing or
			// unloading a page.
			try {
				((ScriptFunction) handler).invoke(new ScriptValue[] {event}, this);
			} catch (Throwable ignored) {
			}
		}
	}

	public final ScriptValue get(String key) {
		if ("library".equals(key)) return library;
		ScriptValue value = super.get(key);
		// Page variables hide elements of the same id, and "library" always means the library.
		return value != null ? value : findById(key);
	}

	public final String toStringValue() {
		return "[Document {name: " + name + ", url: " + baseUrl + "}]";
	}
}
