/*
 * Writes script values into a StringBuffer as JSON-style text, recursing through arrays and
 * objects with a depth count for indentation. Separately, it serves as a load listener that turns
 * ContentLoader state changes into progress, completion, error or reset calls on an AppEngine.
 * Format 1 adds spaces around items, format 2 also puts each item on its own tab-indented line,
 * and any other value is compact. Dates become a new Date call with their number.
 */
package unnamed;

import java.util.Enumeration;

public class JsonWriter implements LoadListener {
	private JsonWriter() {
	}

	public static StringBuffer appendValue(ScriptValue value, StringBuffer sb, short format, int tabs) {
		if (value instanceof NumberValue || value instanceof BooleanValue2) {
			sb.append(value.toStringValue());
		} else if (value instanceof StringValue) {
			// Backslashes are escaped before the other characters, so the backslashes those later
			// replacements insert are not escaped again; the slash is escaped too.
			String s = StringUtil.replace(
							StringUtil.replace(
							StringUtil.replace(
							StringUtil.replace(
							StringUtil.replace(
							StringUtil.replace(
							StringUtil.replace(
							StringUtil.replace(
							value.toStringValue(),
							"\\", "\\\\"),
							"\"", "\\\""),
							"/", "\\/"),
							"\b", "\\b"),
							"\f", "\\f"),
							"\n", "\\n"),
							"\r", "\\r"),
							"\t", "\\t");
			sb.append('\"').append(s).append('\"');
		} else if (value instanceof DateObject) {
			sb.append("new Date(").append((long)value.toNumber()).append(")");
		} else if (value instanceof ArrayValue) {
			ArrayValue array = (ArrayValue)value;
			char spaces[] = null;
			// format 2 is pretty printing with tab indentation
			if (format == 2) {
				// spaces holds tabs+1 tab characters: the closing bracket uses the first tabs of
				// them, and each item, one level deeper, uses all of them.
				ArrayUtils.fill(spaces = new char[tabs + 1], '\t');
			}
			sb.append('[');
			// An index with no stored entry still gets its separator and whitespace but no value,
			// so a hole yields [1,,3] in compact form.
			for(int j = 0; j < array.length; j++) {
				Integer key = new Integer(j);
				ScriptValue item = array.properties.get(key);
				
				if (j > 0) {
					sb.append(',');
				}
				if (format == 1 || format == 2) {
					sb.append(' ');
				}
				if (format == 2) {
					sb.append('\n').append(spaces, 0, tabs + 1);
				}
				if (item == null) {
					continue;
				}
				appendValue(item, sb, format, tabs + 1);
			}
			if (format == 1 || format == 2) {
				sb.append(' ');
			}
			if (format == 2) {
				sb.append('\n').append(spaces, 0, tabs);
			}
			sb.append("]");
		} else if (value instanceof ScriptObject) {
			appendObject((ScriptObject)value, sb, format, tabs);
		} else if (value instanceof NullValue || value instanceof UndefinedValue) {
			sb.append(value.toStringValue());
		}
		return sb;
	}

	private static StringBuffer appendObject(ScriptObject target, StringBuffer sb, short format, int tabs) {
		char spaces[] = null;
		if (format == 2) {
			ArrayUtils.fill(spaces = new char[tabs + 1], '\t');
		}
		sb.append('{');
		int itemI = 0;
		// Member order is whatever the map's key enumeration yields, and keys are written as-is
		// without escaping.
		for(Enumeration e = target.properties.map.keys(); e.hasMoreElements(); itemI++) {
			String key = (String)e.nextElement();
			ScriptValue value = target.properties.get(key);
			if (itemI > 0) {
				sb.append(',');
			}
			if (format == 1 || format == 2) {
				sb.append(' ');
			}
			if (format == 2) {
				sb.append('\n').append(spaces, 0, tabs + 1);
			}
			sb.append('\"').append(key).append("\":");
			if (format == 1 || format == 2) {
				sb.append(' ');
			}
			appendValue(value, sb, format, tabs + 1);
		}

		if (format == 1 || format == 2) {
			sb.append(' ');
		}
		if (format == 2) {
			sb.append('\n').append(spaces, 0, tabs);
		}
		sb.append("}");
		return sb;
	}

	public AppEngine context;

	public JsonWriter(AppEngine context) {
		this.context = context;
	}

	/**
	 * State codes: 512 means finished, 256 means progress, 4096 means failed and 4352 means reset.
	 * On success, the app's home URL, resolved against its base URL, takes precedence over the
	 * entry's next URL, which is resolved against entry.uri.
	 */
	public void onStateChanged(ContentLoader requester) {
		int state = requester.getState();
		String url;
		// loading finished
		if (state == ContentLoader.STATE_COMPLETED) {
			FeedEntry entry = (FeedEntry)requester.getResult();
			try {
				// The result is taken before the loader is reset, and an I/O failure during the
				// reset is ignored so completion still proceeds.
				requester.reset();
			} catch (ScriptIOException e) {
			}

			AppEngine.setProgress(context, AppEngine.getProgressBase(context) + AppEngine.getProgressRange(context));
			if ((url = AppEngine.getCurrentApp(context).getHomeUrl()) != null) {
				String prefix;
				if ((prefix = AppEngine.getCurrentApp(context).getBaseUrl()) != null) {
					url = UrlResolver.resolve(url, prefix);
				}
			} else if ((url = entry.nextUrl) != null) {
				url = UrlResolver.resolve(url, entry.uri);
			}

			AppEngine.finishLoad(context, url);
		// progress update
		} else if (state == ContentLoader.STATE_LOADING) {
			// Percent is scaled into this loader's share of progress; for base 20, range 50 and 40
			// percent it sets 40.
			AppEngine.setProgress(context, AppEngine.getProgressBase(context) + AppEngine.getProgressRange(context) * requester.getPercent() / 100);
			context.setState(6, 8);
		// loading failed
		} else if (state == ContentLoader.STATE_ERROR) {
			// A 404 reports the loader's own error with code 2; any other failure reports the
			// engine's stored cause with code 5.
			if (requester.getResponseCode() == 404) {
				context.setError((short) 2, requester.getError(), true);
			} else {
				context.setError((short) 5, AppEngine.getErrorCause(context), true);
			}
		} else if (state == ContentLoader.STATE_CANCELED) {
			context.reset();
		}
	}
}
