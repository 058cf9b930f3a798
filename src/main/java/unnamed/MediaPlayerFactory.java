/*
 * Script-facing singleton that creates video players and plays tones. invoke dispatches getByLib,
 * getByUri and playTone calls from script, finds the owning Document through the scope root, and
 * hands the work to MediaManager. Players are wrapped in VideoElement2 and receive whatever
 * Display setDisplay last stored, null before any call. The ScriptValue conversions return fixed
 * defaults, and property access does nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class MediaPlayerFactory implements ScriptValue {
	private Display display;
	private static MediaPlayerFactory instance; 
	
	public static boolean guaranteeVisualization = false;
	
	static {
		// Read once when the class loads; the flag stays false unless the configuration holds the
		// key.
		AppConfig2 cfg = AppConfig2.getInstance();
		if (cfg.containsKey("document.video.guaranteeVisualization")) {
			guaranteeVisualization = cfg.getBoolean("document.video.guaranteeVisualization");
		}
	}
	
	public final VideoElement2 openMedia(String uri, String type, Canvas render, boolean constantRendering) {
		VideoPlayer object = MediaManager.getInstance().createPlayer(uri, type, render, display, constantRendering);
		return new VideoElement2(object);
	}

	public final VideoElement2 openFromSource(LibraryVideo source, Canvas render, boolean constantRendering) {
		// In-memory data takes precedence: when source.data is set it is wrapped in a stream with
		// mimeType, and stream and its contentType are used only when data is null.
		VideoPlayer ret = MediaManager.getInstance().createPlayer(source.data!=null ? new ByteArrayInputStream(source.data) : source.stream, source.data!=null ? source.mimeType : source.stream.contentType, render, display, constantRendering);
		VideoElement2 v = new VideoElement2(ret);
		// The element listens to the source only after the player has been created, so a failure in
		// createPlayer skips the registration.
		source.addListener(v);
		return v;
	}
	
	public final void setDisplay(Display display) {
		this.display = display;
	}

	public static MediaPlayerFactory getInstance() {
		if (instance == null) {
			instance = new MediaPlayerFactory();
		}
		return instance;
	}

	public final boolean toBoolean() {
		return false;
	}

	public final int toInt() {
		return 0;
	}

	public final Enumeration propertyNames() {
		return null;
	}

	public final void deleteProperty(String defaultProp) {
	}

	public final double toNumber() {
		return 0;
	}

	/**
	 * Falls back to Object.toString, giving the class name and hash code.
	 */
	public final String toStringValue() {
		return toString();
	}

	/**
	 * Returns null when the scope root is neither a UiElement nor a Document; both media script
	 * calls dereference the result without checking it, XMLHttpRequest.open checks it.
	 */
	static Document findDocument(Scope scope) {
		ScriptValue root = scope.getRoot().getThisValue();
		Document document = null;
		if (root instanceof UiElement) {
			document = ((UiElement)root).getDocument();
		} else if (root instanceof Document) {
			document = (Document)root;
		}
		return document;
	}

	public final ScriptValue get(String name) {
		return null;
	}

	public final void put(String name, ScriptValue value) {
	}

	public final ScriptValue invoke(String methodName, ScriptValue[] params, Scope scope) throws ScriptException {
		// Both lookups need at least one argument; with none, ScriptException 3 is thrown.
		if ("getByLib".equals(methodName) || "getByUri".equals(methodName)) {
			if (params.length > 0) {
				VideoElement2 player = null;
				if ("getByLib".equals(methodName)) {
					// Argument 0 names a library entry and optional argument 1 is the
					// constant-rendering flag; a missing entry yields script null rather than an
					// error.
					String name = params[0].toStringValue();
					Document owner = findDocument(scope); 
					boolean cloop = params.length > 1 ? params[1].toBoolean() : false;
					LibraryVideo src = (LibraryVideo)owner.library.findEntry(name, true);
					player = src != null ? openFromSource(src, owner.canvas, cloop) : null;
				} else  if ("getByUri".equals(methodName)) {
					// Argument 0 is resolved against the document's base URL, argument 1 is the
					// constant-rendering flag, and argument 2 is an optional media type, null when
					// absent.
					Document owner = findDocument(scope);
					player = openMedia(
							UrlResolver.resolve(params[0].toStringValue(), owner.baseUrl), 
							params.length > 2 ? params[2].toStringValue() : null, 
							owner.canvas, 
							params.length > 1 ? params[1].toBoolean() : false);
				} 
				return player != null ? player : ScriptValue.nullValue;
			} else {
				throw new ScriptException((short) 3, methodName + ": " + ScriptException.messageFor(3));
			}
		} else if ("playTone".equalsIgnoreCase(methodName)) {
			// The name is matched without case, unlike the lookups; arguments override the
			// defaults in order, so playTone(64) plays note 64 with duration 250 and volume 75.
			int note = 60;
			int duration = 250;
			int volume = 75;
			
			if (params.length > 0) {
				// The int cast truncates toward zero, so 2.9 becomes 2.
				note = (int)params[0].toNumber();
				if (params.length > 1) {
					duration = (int)params[1].toNumber();
					if (params.length > 2) {
						volume = (int)params[2].toNumber();
					}
				}
			}

			MediaManager.playTone(note, duration, volume);
			
			return ScriptValue.nullValue;
		} else {
			throw new ScriptException((short) 14, methodName + ": " + ScriptException.messageFor(14));
		}
	}
}
