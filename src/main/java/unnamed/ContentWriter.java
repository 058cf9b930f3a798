package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The "page" object of a script template: its output ("out") and the content type the script
 * gives it.
 */
public final class ContentWriter extends BaseScriptObject {
	public final OutputBuffer out;
	public String contentType;

	public ContentWriter(String encoding) throws ScriptException {
		try {
			out = new OutputBuffer(encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding is reported as a script error rather than an I/O one.
			throw new ScriptException(e);
		}
	}

	public final ScriptValue get(String key) {
		if ("out".equals(key)) return out;
		if ("contentType".equals(key)) return contentType == null ? null : new StringValue(contentType);
		// Other names read as null, not undefined.
		return null;
	}

	public final void put(String key, ScriptValue value) {
		// Only contentType can be written; writes to other names are ignored.
		if ("contentType".equals(key)) contentType = value.toStringValue();
	}
}
