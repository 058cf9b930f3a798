/*
 * Exposes one ContentLoader to scripts as an XMLHttpRequest object. Script calls arrive through
 * invoke, property reads through get, and the loader reports back through onStateChanged. That
 * method turns the loader's state into a readyState and calls onreadystatechange under
 * Document.lock only when the value differs from the last one seen. setRequestHeader and send act
 * on the loader installed by open or setRequest.
 */
package unnamed;

/**
 * The script XMLHttpRequest around one ContentLoader: open(method, url[, async]),
 * setRequestHeader(name, value), send([body]), abort(), getResponseHeader(name), and readyState
 * (0 unsent, 1 opened, 2 headers received, 3 loading, 4 done), status, statusText, responseText
 * and the onreadystatechange handler. library.load hands in a request it has set up and started.
 */
public final class XmlHttpRequest extends ScriptObject implements LoadListener {
	private ContentLoader request;
	/**
	 * The readyState last seen by onStateChanged, starting at 0, so repeated loader callbacks in
	 * one state fire the handler once.
	 */
	private int readyState;

	final void setRequest(ContentLoader request) {
		this.request = request;
		request.start();
	}

	public final void onStateChanged(ContentLoader loader) {
		int state = getReadyState();
		ScriptValue handler = properties.get("onreadystatechange");
		if (state != readyState && handler instanceof ScriptFunction) {
			readyState = state;
			synchronized (Document.lock) {
				try {
					((ScriptFunction) handler).invoke(new ScriptValue[0], this);
				} catch (ScriptException ignored) {
				}
			}
		}
		// Updated even with no handler set, so a handler added later fires only on the next real
		// change.
		readyState = state;
	}

	private int getReadyState() {
		if (request == null)
			return 0;
		int state = request.getState() & ContentLoader.STATE_MASK;
		if (state == ContentLoader.STATE_NONE)
			return 1;
		// Loading maps the loader's substate clamped to 1..3: substate 0 gives 1, 2 gives 2 and 7
		// gives 3. Any state other than NONE or LOADING counts as done (4).
		return state == ContentLoader.STATE_LOADING ? Math.min(3, Math.max(1, request.getSubState())) : 4;
	}

	public final ScriptValue get(String name) {
		if ("readyState".equals(name))
			return new NumberValue(getReadyState());
		if ("status".equals(name))
			return new NumberValue(getStatus());
		if ("statusText".equals(name))
			return new StringValue(request == null || request.getResponseMessage() == null ? "" : request.getResponseMessage());
		// Empty until the load is done and the handler produced a String.
		if ("responseText".equals(name))
			return new StringValue(getReadyState() == 4 && request.getResult() instanceof String ? (String) request.getResult() : "");
		return super.get(name);
	}

	/**
	 * A completed load served from the cache (no response, or a 304 revalidation) reports 200: the
	 * page got the content all the same.
	 */
	private int getStatus() {
		if (request == null)
			return 0;
		int code = request.getResponseCode();
		// For example, a done load with code 304 and a result reports 200. Code 0 while still
		// loading stays 0.
		return (code == 0 || code == 304) && getReadyState() == 4 && request.getResult() != null ? 200 : code;
	}

	public final ScriptValue invoke(String name, ScriptValue[] params, Scope scope) throws ScriptException {
		try {
			if ("open".equals(name) && params.length > 1) {
				Document owner = MediaPlayerFactory.findDocument(scope);
				request = LoaderConfig.newListenedRequest(UrlResolver.resolve(params[1].toStringValue(),
						owner == null ? null : owner.baseUrl), this);
				request.setMethod(params[0].toStringValue().toUpperCase());
				// Asynchronous unless a third argument is given and converts to false.
				request.setAsync(params.length < 3 || params[2].toBoolean());
				request.setHandler(new TextLoader());
				// Reported at once, so a handler set before open sees readyState 1.
				onStateChanged(request);
			} else if ("setRequestHeader".equals(name) && params.length > 1) {
				request.setRequestHeader(params[0].toStringValue(), params[1].toStringValue());
			} else if ("send".equals(name)) {
				// A null or undefined body, or none, sends no data; any other value is sent as the
				// UTF-8 bytes of its string form.
				request.startWithData(params.length > 0 && params[0] != ScriptValue.nullValue
						&& params[0] != ScriptValue.undefinedValue ? params[0].toStringValue().getBytes("UTF-8") : null);
			} else if ("abort".equals(name)) {
				if (request != null && request.isLoading())
					request.cancel();
			} else if ("getResponseHeader".equals(name) && params.length > 0) {
				String value = request == null ? null : request.getResponseHeader(params[0].toStringValue());
				return value == null ? ScriptValue.nullValue : new StringValue(value);
			} else
				return super.invoke(name, params, scope);
		} catch (ScriptException e) {
			throw e;
		} catch (Exception e) {
			// Other exceptions become ScriptException code 11, with the method name before the
			// message.
			throw new ScriptException((short) 11, name + ": " + e.getMessage());
		}
		return ScriptValue.nullValue;
	}

	public final String toStringValue() {
		return "[XMLHttpRequest]";
	}
}
