/*
 * Builds a document tree from an XML clip-doc stream read as ISO-8859-1, and turns key and touch
 * event names into the normalized strings used for handler lookup. parseDocument reads the root
 * attributes and then dispatches each child tag to a library parser, an inline script, an actions
 * block or parseElement. parseElement recurses through parseClip, parseFrame and
 * parseClipChildren. Each parse method is entered with the reader on an element's start tag and
 * returns with the reader on that element's end tag, so the caller can expect the end tag.
 * Attribute scripts are compiled through the shared ScriptEngine and wrapped in a DocumentError
 * when they fail.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.xmlpull.v1.XmlPullParser;

// Tipos de nodo del lector: 1 fin de documento, 2 tag de inicio, 3 tag de fin, 4 texto.
public final class ClipParser {
	/**
	 * Parallel to keyCodes: a name found at index i maps to keyCodes[i], so both arrays must grow
	 * together.
	 */
	private static String[] keyNames = {
		"up", "right", "down", "left", "fire", "game_a", "game_b", "game_c", "game_d"
	};
	private static int[] keyCodes = {
		Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE,
		Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D
	};
	/**
	 * Parallel to softKeyCodes. Both hold 18 entries, searched only when the name is not in
	 * keyNames.
	 */
	private static String[] softKeyNames = {
		"num0", "num1", "num2", "num3", "num4", "num5", "num6", "num7", "num8", "num9",
		"pound", "star", "sk_left", "sk_right", "cancel", "back", "clear", "menu",
	};
	private static int[] softKeyCodes = {
		Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
		Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
		Canvas.KEY_POUND, Canvas.KEY_STAR, KeyCodes.SOFTKEY_LEFT,
		KeyCodes.SOFTKEY_RIGHT, KeyCodes.CANCEL, KeyCodes.BACK, KeyCodes.CLEAR,
		KeyCodes.MENU
	};
	/**
	 * These prefixes are shared by normalizeEventName, which registers handlers, and by eventKey
	 * and touchEventName, which build names at runtime, so both sides produce identical strings
	 * such as "keydown:8".
	 */
	private static String keyDownEvent = "keydown";
	private static String keyUpEvent = "keyup";
	private static String touchDownEvent = "touchdown";
	private static String touchMoveEvent = "touchmove";
	private static String touchUpEvent = "touchup";

	/**
	 * Looked up by index in tweenValues, so "ease-out-quad" at index 5 gives 6. A name not in the
	 * list gives 0 in parseKeyFrame.
	 */
	private static String[] tweenNames = {
		"linear", "ease-in-quad", "ease-in-cubic", "ease-in-quart", "ease-in-quint",
		"ease-out-quad", "ease-out-cubic", "ease-out-quart", "ease-out-quint",
		"ease-inout-quad", "ease-inout-cubic", "ease-inout-quart", "ease-inout-quint"
	};
	private static int[] tweenValues = {
		1, 2, 3, 4, 5,
		6, 7, 8, 9,
		10, 11, 12, 13
	};

	/**
	 * Looked up by anchorFlag and OR-ed together, so "left|top" gives 4 | 16 = 20.
	 */
	private static String[] anchorNames = {
		"hcenter", "vcenter", "left", "right", "top", "bottom"
	};
	private static int[] anchorValues = {
		1, 2, 4, 8,
		16, 32
	};

	/**
	 * Matched by index in parseImageElement. An absent or unknown filter falls back to 0.
	 */
	private static String[] filterNames = {
		"none", "grayscale", "sepia"
	};

	private static short[] filterValues = {
		0, 1, 2
	};
	/**
	 * A single StyleParser per ClipParser, used for inline style attributes on elements and
	 * keyframes.
	 */
	private StyleParser styleParser;
	/**
	 * The engine is captured once at construction and compiles every attribute and actions script
	 * this parser creates.
	 */
	private ScriptEngine scriptEngine;

	public ClipParser() {
		styleParser = new StyleParser();
		scriptEngine = ScriptEngine.getInstance();
	}

	/**
	 * Wraps any MarkupException in a DocumentError. IOException and DocumentError from nested
	 * parsers pass through unchanged.
	 */
	public final Document parseDocument(InputStream inputStream, String baseUrl)
			throws IOException, DocumentError {

		MarkupReader reader = new MarkupReader();
		try {
			// ISO-8859-1 maps every byte to exactly one char, so no byte sequence can fail
			// decoding.
			reader.open(new InputStreamReader(inputStream, "ISO-8859-1"));

			// Nos posicionamos en el nodo raíz
			reader.next();

			// Nodo raíz obligatorio es <clip-doc>
			reader.expect(XmlPullParser.START_TAG, null, "clip-doc");

			Document doc = new Document();
			doc.baseUrl = baseUrl;

			// Leemos atributos del tag <clip-doc>
			doc.name = reader.attribute(null, "name");

			// Transiciones
			doc.transitionName = reader.attribute(null, "transition");

			// These two attributes are read and lower-cased, but nothing is stored on the
			// document.
			String restart = reader.attribute(null, "restart");
			if (restart != null) "true".equals(restart.toLowerCase());

			String history = reader.attribute(null, "history");
			if (history != null) "true".equals(history.toLowerCase());

			// Load/Unload/Show/Hide event handlers
			parseEventHandler(doc, "Load", reader);
			// Handlers come from onLoad, onUnload, onShow and onHide attributes and are registered
			// on the Document, not on its root element.
			parseEventHandler(doc, "Unload", reader);
			parseEventHandler(doc, "Show", reader);
			parseEventHandler(doc, "Hide", reader);

			// The root element is supplied by the Document. It takes the clip-doc tag's own
			// element attributes, such as id, position and style.
			ClipElement root = doc.root;
			root.document = doc;

			this.readElementAttributes(root, reader);

			// Only the exact lower-case "true" sets locked, and an absent attribute sets it to
			// false.
			root.locked = "true".equals(reader.attribute(null, "releaseeagerly"));

			int type;
			String name;
			// The loop ends on the first node that is not a start tag, which must be </clip-doc>.
			while ((type = reader.next()) == XmlPullParser.START_TAG) {
				name = reader.name();

				if ("library".equals(name)) {
					this.parseLibrary(doc, reader);
				}
				else if ("script".equals(name)) {
					// An empty <script/> returns END_TAG here and is skipped. A text body is run
					// and the reader is moved to </script>.
					type = reader.next();
					if (type == XmlPullParser.TEXT) {
						String script = reader.text();
						if (script != null) {
							script = script.trim();
							if (script.length() > 0) {
								// Ejecutamos el script con el documento como ámbito
								ScriptEngine engine = ScriptEngine.getInstance();
								// The script runs at parse time with "document" bound to doc, so
								// it only sees root children parsed before it. Script errors are
								// swallowed and parsing continues.
								ScopeChain scope = engine.createScope(doc);
								try {
									scope.declare("document", doc);
									engine.evaluateWithBlock(script, scope);
								} catch (ScriptException e) {
								}
							}
						}
						reader.next();
					}
				}
				else if ("actions".equals(name)) {
					// An <actions> tag under the root goes to the root element itself, with the
					// root as the owner of the compiled function.
					this.parseEventActions(root, root, reader);
				}
				else {
					root.addChild(parseElement(doc, reader));
				}
				// Tag final ya leído por el metodo hijo
				reader.expect(XmlPullParser.END_TAG, null, name);
			}

			// The root is registered for animation only after all children and keyframes are
			// attached, because hasTimelines depends on them.
			if (root.hasTimelines())
				doc.addAnimated(root);

			reader.expect(XmlPullParser.END_TAG, null, "clip-doc");
			reader.next();
			reader.expect(XmlPullParser.END_DOCUMENT, null, null);
			return doc;
		}
		catch (MarkupException e) {
			throw new DocumentError("Error de parseo MCD: " + e.toString(), e);
		}
	}

	/**
	 * Appends the top-level tags of a fragment stream to an existing clip. The reader is not
	 * advanced first, so parseClipChildren begins at the start of the stream and stops at the
	 * first end tag or at end of document.
	 */
	public final ClipElement parseClip(ClipElement root, InputStream inputStream)
			throws IOException, DocumentError {

		try {
			MarkupReader reader = new MarkupReader();
			reader.open(new InputStreamReader(inputStream, "ISO-8859-1"));

			parseClipChildren(root, reader);

			return root;
		}
		catch (MarkupException e) {
			throw new DocumentError("Error when parsing clip: " + e.toString(), e);
		}
	}

	/**
	 * Called on the <library> start tag. Each child creates an entry and leaves the reader on its
	 * own end tag.
	 */
	private void parseLibrary(Document doc, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		while (reader.next() == XmlPullParser.START_TAG) {
			LibraryEntry entry = null;
			String tag = reader.name();

			// Inside a library, "image" and "video" mean resource entries, unlike in the element
			// tree, where parseElement makes display elements from the same tag names.
			if ("lib-image".equals(tag) || "image".equals(tag)) {
				entry = this.parseImage(doc, reader);
			}
			else if ("lib-audio".equals(tag) || "audio".equals(tag) ||
					"lib-video".equals(tag) || "video".equals(tag) ||
					"lib-media".equals(tag) || "media".equals(tag)) {
				// Audio/media
				entry = this.parseAudio(doc, reader);
			}
			else if ("lib-font".equals(tag) || "font".equals(tag)) {
				entry = this.parseFont(doc, reader);
			}
			else if (("lib-script".equals(tag) || "script".equals(tag))) {
				// Leemos atributos
				ScriptLoadHandler handler = new ScriptLoadHandler(doc.library);
				// A script entry takes only the shared resource attributes. The single next()
				// moves from the start tag to its end tag.
				readResourceAttributes(handler, reader);
				reader.next();
				entry = handler;
			}
			// Entries are added in document order. An unrecognized tag leaves entry null and adds
			// nothing.
			if (entry != null) doc.library.addEntry(entry);

			// Tag final ya leído por el metodo hijo
			reader.expect(XmlPullParser.END_TAG, null, tag);
		}
	}

	/**
	 * Text content is taken as inline base64 data and stored against doc.baseUrl. Without text,
	 * the entry keeps only its attributes and the reader is already on the end tag.
	 */
	private ImageElement2 parseImage(Document doc, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		ImageElement2 entry = new ImageElement2(doc.library);
		this.readMediaAttributes(entry, reader);

		int type;
		if ((type = reader.next()) == XmlPullParser.TEXT) {
			byte[] data = decodeBase64(reader.text());
			try {
				entry.storeData(data, doc.baseUrl);
			}
			catch (Exception te) {
				// Any failure while storing the decoded bytes becomes a DocumentError naming the
				// source, so one bad resource aborts the whole parse.
				throw new DocumentError("Error cargando imágen " + entry.source
						+ ": " + te);
			}
			reader.next();
		}
		return entry;
	}

	/**
	 * The same steps as parseImage, but with only the resource attributes. Audio, video and
	 * generic media tags all produce a LibraryVideo entry.
	 */
	private LibraryVideo parseAudio(Document doc, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		LibraryVideo entry = new LibraryVideo(doc.library);
		readResourceAttributes(entry, reader);

		int type;
		if ((type = reader.next()) == XmlPullParser.TEXT) {
			byte[] data = decodeBase64(reader.text());
			try {
				entry.storeData(data, doc.baseUrl);
			}
			catch (Exception te) {
				throw new DocumentError("Error cargando audio " + entry.source
						+ ": " + te);
			}
			reader.next();
		}
		return entry;
	}

	private LibraryFontNode parseFont(Document doc, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		LibraryFontNode entry = new LibraryFontNode(doc.library);
		this.readResourceAttributes(entry, reader);

		// Only the exact string "true" in "register" sets cached.
		String cache = reader.attribute(null, "register");

		entry.cached = "true".equals(cache);

		int type;
		if ((type = reader.next()) == XmlPullParser.TEXT) {
			byte[] data = decodeBase64(reader.text());
			try {
				entry.storeData(data, doc.baseUrl);
			}
			catch (Exception te) {
				throw new DocumentError("Error cargando fuente " + entry.source
						+ ": " + te);
			}
			reader.next();
		}
		return entry;
	}

	/**
	 * The id falls back to src, so <lib-image src="a.png"/> gets entryId "a.png". contentType
	 * takes priority over type. The cache flag is true when the attribute is absent, and otherwise
	 * only for the exact "true", so "TRUE" gives false.
	 */
	private static void readResourceAttributes(LibraryEntry entry, MarkupReader reader) {
		entry.source = reader.attribute(null, "src");
		String id = reader.attribute(null, "id");
		entry.entryId = id != null ? id : entry.source;

		String type = reader.attribute(null, "contentType");
		if (type == null) type = reader.attribute(null, "type");
		entry.mimeType = type;
		String cache = reader.attribute(null, "cache");
		entry.cacheable = (cache == null) || "true".equals(cache);
	}

	/**
	 * Adds the image-only attributes on top of the shared resource ones. keeptrans is passed
	 * through raw, and encoding is converted by ImageCodec.
	 */
	private void readMediaAttributes(AbstractImageElement entry, MarkupReader reader) {
		readResourceAttributes(entry, reader);

		String keeptrans = reader.attribute(null, "keeptrans");
		if (keeptrans != null) entry.setKeepTrans(keeptrans);

		String encoding = reader.attribute(null, "encoding");
		if (encoding != null) entry.encoding = ImageCodec.parseCodeName(encoding);
	}

	private static byte[] decodeBase64(String data) throws DocumentError {
		try {
			// Malformed base64 is reported as a DocumentError carrying the decoder message.
			return Base64.decode(data);
		}
		catch (IOException ioe) {
			throw new DocumentError("Error decodificación base 64: " + ioe.getMessage());
		}
	}

	/**
	 * Called on an element's start tag. The specific parser returns on that element's end tag, and
	 * the generic branch steps there with next(). Keyframe children are then collected before the
	 * final end-tag check.
	 */
	private UiElement parseElement(Document document, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		UiElement element;
		String name = reader.name();

		if ("clip".equals(name)) {
			element = this.parseClip(document, reader);
		}
		else if ("frame".equals(name)) {
			element = this.parseFrame(document, reader);
		}
		else if ("image".equals(name)) {
			element = this.parseImageElement(document, reader);
		}
		else if ("text".equals(name)) {
			element = this.parseText(document, reader);
		}
		else if ("text-input".equals(name)) {
			element = this.parseTextInput(document, reader);
		}
		else if ("video".equals(name)) {
			element = this.parseVideo(document, reader);
		}
		else { // UiElement genérico
			// Unknown tag names still become plain UiElements with the common attributes, so they
			// keep their id, geometry and handlers.
			element = new UiElement();
			element.document = document;
			readElementAttributes(element, reader);
			reader.next();
		}
		// keyframes de profundidad 1
		while (reader.peek() == XmlPullParser.START_TAG) {
			String childName = reader.name();

			if ("keyFrame".equals(childName)) {
				// Keyframes are numbered relative to the frame of the last keyframe already on the
				// timeline, and to 0 when there is none, so a "+" index counts from the preceding
				// keyframe.
				int base = (element.timeline != null && element.timeline.tail != null) ?
						element.timeline.tail.frame : 0;
				element.addKeyframe(parseKeyFrame(base, element, reader));
			}
			else {
				// Otros tags hijos se saltan
				reader.next();
			}
			// Tag final ya fué leído por el metodo hijo, nos aseguramos de ello
			reader.expect(XmlPullParser.END_TAG, null, childName);
			reader.next();
		}

		// reader debe estar sobre tag </element>, salimos sin leerlo
		reader.expect(XmlPullParser.END_TAG, null, name);

		return element;
	}

	/**
	 * Advances once. A text node is trimmed and the reader moves past it, so "<text>  Hola
	 * </text>" yields "Hola". An empty element yields "" with the reader already on its end tag.
	 */
	private static String readText(MarkupReader reader)
			throws IOException, MarkupException {

		int type = reader.next();
		String text = "";
		if (type == XmlPullParser.TEXT) {
			text = reader.text().trim();
			reader.next();
		}
		return text;
	}

	/**
	 * A frame takes all clip attributes plus its focus options, then parses its children exactly
	 * like a clip.
	 */
	private Frame parseFrame(Document document, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {
		Frame frame = new Frame();
		frame.document = document;

		readClipAttributes(frame, reader);

		String agf = reader.attribute(null, "autoGrabFocus");
		// autoGrabFocus is compared case-insensitively. boxedFocus can only be switched on here
		// and is never set to false.
		if (agf != null) frame.setAutoGrabFocus("true".equals(agf.toLowerCase()));

		String bf = reader.attribute(null, "boxedFocus");
		if (bf != null && "true".equals(bf.toLowerCase())) {
			frame.boxedFocus = true;
		}

		parseClipChildren(frame, reader);
		return frame;
	}

	private ImageElement parseImageElement(Document document, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {
		ImageElement image = new ImageElement();
		image.document = document;

		readElementAttributes(image, reader);

		image.ref = reader.attribute(null, "ref");

		String filter = reader.attribute(null, "filter");
		short filterValue = 0;
		// Example: filter="sepia" matches index 2 and stores 2. A missing or unknown filter keeps
		// 0. The value is stored in zOrder.
		for (int i = 0; i < filterNames.length; i++) {
			if (filterNames[i].equals(filter)) {
				filterValue = filterValues[i];
				break;
			}
		}
		image.zOrder = filterValue;

		String resize = reader.attribute(null, "resize");
		if (resize != null) image.smooth = "true".equals(resize.toLowerCase());

		// An image element has no body. This step moves the reader onto its end tag.
		reader.next();
		return image;
	}

	/**
	 * The common element attributes are read first, then the clip-only ones. The actions attribute
	 * is compiled with no parameter list and the clip as owner.
	 */
	private void readClipAttributes(ClipElement clip, MarkupReader reader)
			throws DocumentError {
		readElementAttributes(clip, reader);

		clip.link = reader.attribute(null, "href");
		clip.linkTarget = reader.attribute(null, "target");

		String layout = reader.attribute(null, "layout");
		if (layout != null) clip.setMask(layout);

		String actions = reader.attribute(null, "actions");
		if (actions != null && !actions.trim().equals("")) {
			ScriptFunction actionsFn = null;
			try {
				actionsFn = scriptEngine.createFunction(actions, null, clip);
			}
			catch (ScriptException se) {
				String msg = "Error parsing " + clip.toStringValue() + " actions";
				throw new DocumentError(msg, se);
			}
			clip.setActions(actionsFn);
		}

		String bubbles = reader.attribute(null, "bubbles");
		if (bubbles != null) clip.bubbles = "true".equals(bubbles.toLowerCase());

		// These flags use an exact, case-sensitive "true" match. An absent attribute resets them
		// to false, unlike bubbles, which is only changed when present.
		clip.locked = "true".equals(reader.attribute(null, "releaseeagerly"));

		clip.held = "true".equals(reader.attribute(null, "actionOnFireUp"));

		clip.actionOnTouchDown = "true".equals(reader.attribute(null, "actionOnTouchDown"));

		clip.scrollable = "true".equals(reader.attribute(null, "scrollable"));

		clip.scrollToFocus = "true".equals(reader.attribute(null, "scrollToFocus"));

		clip.interactive = "true".equals(reader.attribute(null, "rollover"));
	}

	private ClipElement parseClip(Document document, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {
		ClipElement clip = new ClipElement();
		clip.document = document;

		readClipAttributes(clip, reader);

		parseClipChildren(clip, reader);

		return clip;
	}

	/**
	 * Reads nodes until an end tag or end of document. Text nodes are skipped. Every start tag is
	 * handled by a method that returns on that tag's end tag, so the loop's next call moves past
	 * it.
	 */
	private void parseClipChildren(ClipElement clip, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {
		int type;
		String name;
		do {
			if ((type = reader.next()) == XmlPullParser.START_TAG) {
				name = reader.name();
				if ("keyFrame".equals(name)) {
					int base = (clip.timeline != null
						&& clip.timeline.tail != null) ?
						clip.timeline.tail.frame : 0;
					// Keyframe bases are computed as in parseElement, relative to the last
					// keyframe already added to this clip.
					clip.addKeyframe(parseKeyFrame(base, clip, reader));
				}
				else if ("actions".equals(reader.name())) {
					parseEventActions(clip, clip, reader);
				}
				else {
					clip.addChild(parseElement(clip.document, reader));
				}
				reader.expect(XmlPullParser.END_TAG, null, name);
			}
		} while (type != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Called on a <keyFrame> start tag. Each attribute is applied only when present, so absent
	 * values keep the Keyframe defaults. The method returns on </keyFrame>.
	 */
	private Keyframe parseKeyFrame(int base, UiElement element,
			MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		Keyframe keyframe = new Keyframe();

		String indexStr = reader.attribute(null, "index");
		if (indexStr != null) {
			// An empty index string throws StringIndexOutOfBoundsException, and a non-numeric one
			// throws NumberFormatException; neither becomes a DocumentError. Example: base 40 and
			// index "+5" gives 45.
			char firstChar = indexStr.charAt(0);
			int delta = 0;
			if (firstChar == '+') {
				indexStr = indexStr.substring(1);
				delta = base;
			}
			keyframe.frame = Integer.parseInt(indexStr) + delta;
		}
		keyframe.label = reader.attribute(null, "label");

		String xStr = reader.attribute(null, "x");
		if (xStr != null) keyframe.x = StyleParser.parsePixels(xStr);
		String yStr = reader.attribute(null, "y");
		if (yStr != null) {
			keyframe.y = StyleParser.parsePixels(yStr);
		}

		String widthStr = reader.attribute(null, "width");
		if (widthStr != null)
			keyframe.width = StyleParser.parsePixels(widthStr);
		String heightStr = reader.attribute(null, "height");
		if (heightStr != null) {
			keyframe.height = StyleParser.parsePixels(heightStr);
		}

		String alpha = reader.attribute(null, "alpha");
		if (alpha != null) {
			keyframe.alpha = StyleParser.parsePercent(alpha);
		}
		String visible = reader.attribute(null, "visible");
		if (visible != null) {
			// visible is stored as 1 or 0, compared case-insensitively.
			keyframe.visible = "true".equals(visible.toLowerCase()) ? 1 : 0;
		}

		String tween = reader.attribute(null, "tween");
		if (tween != null) {
			// Example: tween="ease-inout-cubic" gives 11. An unknown name gives 0.
			int type = 0x0;
			for (int i = 0; i < tweenNames.length; i++) {
				if (tweenNames[i].equals(tween)) {
					type = tweenValues[i];
					break;
				}
			}
			keyframe.tweenType = type;
		}

		String breakup = reader.attribute(null, "breakup");
		if (breakup != null) {
			keyframe.blank = "true".equals(breakup.toLowerCase());
		}

		// inline styles
		String styleStr = reader.attribute(null, "style");
		if (styleStr != null)
			styleParser.applyLayoutStyle(styleStr, keyframe);

		// onKeyframe = actions
		String actions = reader.attribute(null, "actions");
		if (actions != null && !actions.trim().equals("")) {
			ScriptFunction actionsFn = null;
			try {
				// The actions attribute compiles without parameters and is owned by the animated
				// element, not by the keyframe.
				actionsFn = scriptEngine.createFunction(actions, null, element);
			}
			catch (ScriptException se) {
				String msg = "Error parsing keyFrame " + keyframe.frame + "th actions for " + element.toStringValue();
				throw new DocumentError(msg, se);
			}
			keyframe.actions = actionsFn;
		}

		// Leemos los tags hijos (actions)
		String name;
		// A child <actions> without an event attribute replaces any function already set from the
		// actions attribute, because it is parsed afterwards.
		while (reader.next() == XmlPullParser.START_TAG) {
			name = reader.name();
			if ("actions".equals(name))
				parseEventActions(keyframe, element, reader);
			else
				reader.next();
			reader.expect(XmlPullParser.END_TAG, null, name);
		}
		return keyframe;
	}

	/**
	 * Reads the common attributes and fontRef, then the trimmed body text, and finishes on
	 * </text>.
	 */
	private TextElement parseText(Document document, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		TextElement text = new TextElement();
		text.document = document;

		this.readElementAttributes(text, reader);
		this.readFontRef(text, reader);
		text.text = readText(reader);
		return text;
	}

	private TextInputElement parseTextInput(Document document,
			MarkupReader reader)
			throws IOException, MarkupException, DocumentError {
		TextInputElement input = new TextInputElement();
		input.document = document;

		// The input is registered for animation before its attributes are read, and is registered
		// even when a later attribute throws.
		document.addAnimated(input);

		this.readElementAttributes(input, reader);
		this.readFontRef(input, reader);
		String ed = reader.attribute(null, "disabled");
		if (ed != null) input.disabled = "true".equals(ed.toLowerCase());
		String readOnly = reader.attribute(null, "readOnly");
		if (readOnly != null) input.readOnly = "true".equals(readOnly.toLowerCase());
		String maxLength = reader.attribute(null, "maxLength");
		if (maxLength != null) {
			// A non-numeric maxLength throws NumberFormatException; only negative numbers get a
			// DocumentError.
			int length = Integer.parseInt(maxLength);
			// A maxLength of 0 is accepted. Only negative values are rejected.
			if (length < 0)
				throw new DocumentError("Cannot assign negative maxlength");
			input.maxLength = length;
		}
		String pressToEdit = reader.attribute(null, "pressToEdit");
		if (pressToEdit != null) input.pressToEdit =
				"true".equals(pressToEdit.toLowerCase());
		String overwrite = reader.attribute(null, "overwrite");
		if (overwrite != null) input.overwrite =
				"true".equals(overwrite.toLowerCase());
		String inputModes = reader.attribute(null, "inputModes");
		if (inputModes != null) input.setInputModes(inputModes);
		String fastMode = reader.attribute(null, "fastMode");
		if (fastMode != null) input.setFastMode(fastMode);
		String lookAhead = reader.attribute(null, "lookAheadScroll");
		if (lookAhead != null) input.lookAheadScroll =
				"true".equals(lookAhead.toLowerCase());
		String echo = reader.attribute(null, "echoChar");
		if (echo != null) {
			// Example: echoChar="*" sets '*'. An empty or longer value is rejected.
			if (echo.length() == 1) input.echoChar = echo.charAt(0);
			else throw new DocumentError("echochar has to be one character long.");
		}
		String nativeEditor = reader.attribute(null, "native");
		if (nativeEditor != null) input.nativeEditor =
				"true".equals(nativeEditor.toLowerCase());
		String patterns = reader.attribute(null, "patterns");
		if (patterns != null) input.setPatterns(patterns);

		// These handlers are added on top of the focus and press handlers that
		// readElementAttributes already registered.
		parseEventHandler(input, "Change", reader);
		parseEventHandler(input, "Changed", reader);
		parseEventHandler(input, "KeyDown", reader);
		parseEventHandler(input, "KeyUp", reader);
		parseEventHandler(input, "Edit", reader);
		parseEventHandler(input, "Edited", reader);

		// The initial value is the trimmed body text, so leading and trailing spaces are dropped.
		String value = readText(reader);
		input.value = value;
		return input;
	}

	/**
	 * Each attribute overrides the element's field only when present. closeAtEnd is stored in
	 * autoPlay, and type in referrer.
	 */
	private VideoElement parseVideo(Document document, MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		VideoElement video = new VideoElement();
		video.document = document;

		this.readElementAttributes(video, reader);

		String libraryId = reader.attribute(null, "ref");
		if (libraryId != null) video.libraryId = libraryId;

		String src = reader.attribute(null, "src");
		if (src != null) video.sourceUrl = src;

		String type = reader.attribute(null, "type");
		if (type != null) video.referrer = type;

		String closeAtEnd = reader.attribute(null, "closeAtEnd");
		if (closeAtEnd != null) video.autoPlay =
				"true".equals(closeAtEnd.toLowerCase());

		String respectAspect = reader.attribute(null, "respectAspectRatio");
		if (respectAspect != null) video.keepAspectRatio =
				"true".equals(respectAspect.toLowerCase());

		// A video has no body. This step lands on its end tag.
		reader.next();

		return video;
	}

	private void readElementAttributes(UiElement element, MarkupReader reader)
			throws DocumentError {

		element.id = reader.attribute(null, "id");

		String key = reader.attribute(null, "key");
		// Two aliases are renamed before storing: key="up" becomes "release" and key="over"
		// becomes "focus". Any other value, or null, is stored as is.
		if ("up".equals(key)) key = "release";
		else if ("over".equals(key)) key = "focus";
		element.label = key;

		String x = reader.attribute(null, "x");
		if (x != null) element.explicitX = StyleParser.parsePixels(x);
		String y = reader.attribute(null, "y");
		if (y != null) element.explicitY = StyleParser.parsePixels(y);

		String anchor = reader.attribute(null, "anchor");
		if (anchor != null) {
			// The anchor may be split by "|", "-" or a space. Only the first two tokens count, so
			// "hcenter vcenter" gives 1 | 2 = 3, and an unknown token adds 0.
			String[] seps = {"|", "-", " "};
			String[] sep = StringUtil.splitInternal(anchor, seps, false, false);
			int anchorMask = 0 | anchorFlag(sep[0]);
			if (sep.length > 1) {
				anchorMask |= anchorFlag(sep[1]);
			}

			element.alignment = anchorMask;
		}

		String width = reader.attribute(null, "width");
		if (width != null) element.explicitWidth = StyleParser.parsePixels(width);
		String height = reader.attribute(null, "height");
		if (height != null) {
			element.explicitHeight = StyleParser.parsePixels(height);
		}
		String alpha = reader.attribute(null, "alpha");
		if (alpha != null) element.alpha = StyleParser.parsePercent(alpha);

		String visible = reader.attribute(null, "visible");
		if (visible != null) element.visible = "true".equals(visible.toLowerCase());
		String enabled = reader.attribute(null, "active");
		if (enabled != null) element.enabled = "true".equals(enabled.toLowerCase());

		String focusable = reader.attribute(null, "focusable");
		if (focusable != null) {
			element.focusable = "true".equals(focusable.toLowerCase());
		}

		String draggable = reader.attribute(null, "draggable");
		if (draggable != null) {
			element.overridesHitTest = "true".equals(draggable.toLowerCase());
		}

		String inlineStyle = reader.attribute(null, "style");
		if (inlineStyle != null && !inlineStyle.trim().equals("")) {
			// A blank style attribute is ignored. Otherwise its declarations are applied to the
			// element's own style object.
			styleParser.applyStyleDeclarations(inlineStyle, element.getStyle(true));
		}

		// Each call reads an on<Event> attribute, such as onFocus. Absent or blank attributes
		// register nothing.
		this.parseEventHandler(element, "Focus", reader);
		this.parseEventHandler(element, "Blur", reader);
		this.parseEventHandler(element, "Press", reader);
		this.parseEventHandler(element, "Release", reader);
		this.parseEventHandler(element, "Drag", reader);
		this.parseEventHandler(element, "Activate", reader);
		this.parseEventHandler(element, "Deactivate", reader);

		element.prevFocusId = reader.attribute(null, "prevFocus");
		element.nextFocusId = reader.attribute(null, "nextFocus");
	}

	private static void readFontRef(TextElement elem, MarkupReader reader) {
		elem.fontRef = reader.attribute(null, "fontRef");
	}

	/**
	 * Reads the script text of an <actions> tag.
	 */
	private void parseEventActions(Object actionsRoot, ScriptValue owner,
			MarkupReader reader)
			throws IOException, MarkupException, DocumentError {

		ScriptFunction actions;
		String eventType = reader.attribute(null, "event");

		if (reader.next() == XmlPullParser.TEXT) {
			String actionsScript = reader.text();
			if (actionsScript != null && !actionsScript.trim().equals("")) {
				try {
					actions = scriptEngine.createFunction(actionsScript, new String[] {"event"}, owner);
				}
				catch (ScriptException se) {
					String msg = "Error parsing " + owner.toStringValue()
							+ ((eventType != null) ? (" " + eventType) : "") + " actions";
					throw new DocumentError(msg, se);
				}

				if (eventType == null) {
					if (actionsRoot instanceof ClipElement)
						((ClipElement) actionsRoot).setActions(actions);
					else if (actionsRoot instanceof Keyframe)
						((Keyframe) actionsRoot).actions = actions;
				}
				else {
					// Se permiten varios eventos separados por ;
					String multipleEvents = eventType.trim();
					String[] eventTypes = StringUtil.split(multipleEvents, ';');

					for (int i = 0; i < eventTypes.length; i++) {
						String eventName = eventTypes[i].trim();
						String nameEvent = normalizeEventName(eventName);
						if (actionsRoot instanceof ClipElement)
							((ClipElement) actionsRoot).setEventHandler("on" + nameEvent, actions);
						else if (actionsRoot instanceof Keyframe)
							((Keyframe) actionsRoot).actions = actions;
					}
				}
			}
			// Skips the text node onto </actions>. An empty <actions/> is already on its end tag.
			reader.next();
		}
	}

	/**
	 * Compiles the script with an "event" parameter and the target as owner. Only UiElement and
	 * Document targets have the handler registered, under the same "on"-prefixed attribute name.
	 */
	private void parseEventHandler(ScriptValue scriptable, String event,
			MarkupReader reader)
			throws DocumentError {

		String eventName = "on" + event;
		String eventScript = reader.attribute(null, eventName);

		if (eventScript == null || eventScript.trim().equals("")) {
			return;
		}
		ScriptFunction handlerFn = null;
		try {
			handlerFn = scriptEngine.createFunction(eventScript, new String[] {"event"}, scriptable);
		}
		catch (ScriptException se) {
			String msg = "Error when parsing handler for '" + event + "' event defined by " + scriptable.toStringValue();
			throw new DocumentError(msg, se);
		}

		if (scriptable instanceof UiElement)
			((UiElement) scriptable).setEventHandler(eventName, handlerFn);
		else if (scriptable instanceof Document)
			((Document) scriptable).setEventHandler(eventName, handlerFn);
	}

	/**
	 * A linear search over anchorNames. Names are case-sensitive, and an unmatched name returns 0,
	 * so it adds no bit to the mask.
	 */
	private static int anchorFlag(String anchorName) {
		for (int i = 0; i < anchorNames.length; i++) {
			if (anchorNames[i].equals(anchorName)) {
				return anchorValues[i];
			}
		}
		return 0;
	}

	/**
	 * Normaliza un nombre de evento a la forma tipo:subtipo; los nombres de
	 * tecla se sustituyen por su código.
	 */
	private static String normalizeEventName(String eventName) {
		// Lower-casing first lets "KeyUp:Star" match "keyup" and "star", giving "keyup:42".
		eventName = eventName.toLowerCase();

		// Los eventos de teclado son keydown:code y keyup:code
		String eventType = null, subType = null;

		int pos = eventName.indexOf(':');
		// Without a colon the subtype is empty, as in the names dispatched. Example: "touchup"
		// becomes "touchup:".
		if (pos == -1) {
			eventType = eventName;
			subType = "";
		}
		else {
			eventType = eventName.substring(0, pos);
			subType = eventName.substring(pos + 1);
		}

		if (eventType.startsWith("key")) {
			// The bare "key" prefix is treated as keydown. Other key prefixes, such as "keyup",
			// are kept as written.
			if (eventType.equals("key")) eventType = keyDownEvent;

			int code = 0;
			int i;
			for (i = 0; i < keyNames.length; i++) {
				if (keyNames[i].equals(subType)) {
					code = keyCodes[i];
					break;
				}
			}
			// softKeyNames is searched only when keyNames gave no code. A subtype found in neither
			// table, such as "keyup:foo", keeps its text.
			if (code == 0) {
				for (i = 0; i < softKeyNames.length; i++) {
					if (softKeyNames[i].equals(subType)) {
						code = softKeyCodes[i];
						break;
					}
				}
			}
			if (code != 0) subType = String.valueOf(code);
		}

		// Normalizamos
		return eventType + ':' + subType;
	}

	/**
	 * Nombre normalizado de un evento de tecla: keydown:código o keyup:código.
	 */
	public static String eventKey(int type, int keyCode) {
		String eventType;
		switch (type) {
			case 1:
			case 3:
				eventType = keyDownEvent;
				break;
			case 2:
				eventType = keyUpEvent;
				break;
			default:
				eventType = null;
				break;
		}
		return eventType + ':' + keyCode;
	}

	public static String touchEventName(PointerEvent pe) {
		String eventType;
		// The touch event name is chosen by pe.type: 1 is down, 3 is move, 2 is up; anything
		// else gives "null:". The result always ends with a colon and an empty subtype.
		if (pe.type == 1)
			eventType = touchDownEvent;
		else if (pe.type == 3)
			eventType = touchMoveEvent;
		else if (pe.type == 2)
			eventType = touchUpEvent;
		else
			eventType = null;
		return eventType + ':';
	}
}
