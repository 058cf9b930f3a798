package unnamed;

import java.util.Vector;

/**
 * A parsed page: its root clip, library and handlers, attached to the player or to a frame of
 * another page. As a script value it holds the page's variables; other names find elements by id.
 */
public final class Document extends ScriptObject {
	/** The one monitor for every change to pages and elements. */
	public static final Object LOCK = new Object();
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
	/** Elements that advance each frame (Container). */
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
		if (parent == null) root.boxedFocus = true;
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
				root.addDirtyFlags(62);
			}
		}
	}

	public final boolean isReady() {
		return canvas != null && !started;
	}

	public final void start() {
		activate();
	}

	/** Starts the page: timelines and focus, then its onLoad handler. */
	public final void activate() {
		started = true;
		root.activate();
		fire("Load");
	}

	public final void stop() {
		if (started) {
			started = false;
			fire("Unload");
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
			root.detach();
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
		Vector list = OffscreenBuffer.cloneVector(animated);
		for (int i = 0; i < list.size(); i++) {
			Container c = (Container) list.elementAt(i);
			if (c.getPaddingRight()) c.getPaddingLeft();
		}
	}

	/** Lays out again the elements that asked for it; they report what they cover to the canvas. */
	public final void update() {
		synchronized (lock) {
			while (refreshQueue.size() > 0) {
				UiElement e = (UiElement) refreshQueue.elementAt(0);
				refreshQueue.removeElementAt(0);
				e.refreshLayout();
			}
		}
	}

	public final void scheduleRefresh(UiElement element) {
		if (!refreshQueue.contains(element)) refreshQueue.addElement(element);
	}

	public final void cancelRefresh(UiElement element) {
		refreshQueue.removeElement(element);
	}

	public final void invalidate(Rect rect) {
		if (canvas != null) canvas.invalidate(rect);
	}

	public final void addAnimated(Container c) {
		if (!animated.contains(c)) animated.addElement(c);
	}

	public final void removeAnimated(Container c) {
		animated.removeElement(c);
	}

	public final void dispatchKey(KeyCode key, Frame scope) {
	}

	public final void dispatchPointer(PointerEvent event) {
	}

	public final UiElement findById(String id) {
		return root.findById(id);
	}

	/** The element a drag that from does not take passes on to: its parent. */
	public final UiElement getHitTarget(UiElement from, boolean backward, boolean descend) {
		return from.getParentElement();
	}

	/**
	 * The element after from in document order (before it when backward), going into clips and
	 * the pages of frames when descend is set; null past the first or last one.
	 */
	public final UiElement findFocusable(UiElement from, boolean backward, boolean descend) {
		Vector kids;
		if (!backward && descend && from instanceof ClipElement
				&& (kids = ((ClipElement) from).getChildren(true)).size() > 0)
			return (UiElement) kids.elementAt(0);
		for (UiElement e = from; ; ) {
			ClipElement p = e.getParentElement();
			if (p == null) return null;
			kids = p.getChildren(true);
			int i = kids.indexOf(e) + (backward ? -1 : 1);
			if (backward && i < 0) return p;
			if (i >= 0 && i < kids.size()) {
				UiElement next = (UiElement) kids.elementAt(i);
				while (backward && descend && next instanceof ClipElement
						&& (kids = ((ClipElement) next).getChildren(true)).size() > 0)
					next = (UiElement) kids.elementAt(kids.size() - 1);
				return next;
			}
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
		properties.put(eventName, handler);
	}

	/** Runs the page's "on" + type handler for a load of its library. */
	public final void dispatch(String type, ContentLoader loader) {
		call("on" + type, new BindingResolver(type, loader));
	}

	private void fire(String type) {
		call("on" + type, new BaseEvent(type.toLowerCase()));
	}

	private void call(String handlerName, ScriptValue event) {
		ScriptValue handler = properties.get(handlerName);
		if (handler instanceof ScriptFunction) {
			try {
				((ScriptFunction) handler).invoke(new ScriptValue[] {event}, this);
			} catch (Throwable ignored) {
			}
		}
	}

	public final ScriptValue get(String key) {
		if ("library".equals(key)) return library;
		if ("name".equals(key)) return name == null ? ScriptValue.nullValue : new StringValue(name);
		if ("url".equals(key)) return baseUrl == null ? ScriptValue.nullValue : new StringValue(baseUrl);
		if ("root".equals(key)) return root;
		ScriptValue value = super.get(key);
		return value != null ? value : findById(key);
	}

	public final String toStringValue() {
		return "[Document {name: " + name + ", url: " + baseUrl + "}]";
	}
}
