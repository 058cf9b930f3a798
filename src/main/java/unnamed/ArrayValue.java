/*
 * Stores array elements in the inherited property map under Integer keys and other names under
 * String keys. get, put and deleteProperty turn index-like names into those keys, and put keeps
 * length one past the highest index written. push, pop and join work through the same get and put
 * paths.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Script array: the elements are properties under Integer keys, "length" is one past the last.
 */
public class ArrayValue extends ScriptObject {
	public int length;

	public ArrayValue() {
	}

	public ArrayValue(ScriptValue[] items) {
		for (int i = 0; i < items.length; i++) {
			properties.put(new Integer(i), items[i]);
		}
		length = items.length;
	}

	/** The index a property name stands for, or -1. */
	private static int index(String name) {
		int n = name.length();
		// Only canonical decimal names count as indices: "10" gives 10, while "", "07" and names
		// over nine digits give -1. The nine-digit limit also keeps parseInt from overflowing.
		if (n == 0 || n > 9 || (name.charAt(0) == '0' && n > 1)) return -1;
		for (int i = 0; i < n; i++) {
			if (name.charAt(i) < '0' || name.charAt(i) > '9') return -1;
		}
		return Integer.parseInt(name);
	}

	public ScriptValue get(String name) {
		if ("length".equals(name)) return new NumberValue(length);
		int i = index(name);
		return i < 0 ? super.get(name) : properties.get(new Integer(i));
	}

	public void put(String name, ScriptValue value) {
		int i = index(name);
		if ("length".equals(name)) {
			int n = value.toInt();
			// Shrinking length drops every element at or past the new length: setting length from
			// 5 to 2 removes keys 2, 3 and 4. Growing it removes nothing.
			for (int j = n; j < length; j++) properties.remove(new Integer(j));
			length = n;
		} else if (i < 0) {
			properties.put(name, value);
		} else {
			properties.put(new Integer(i), value);
			if (i >= length) length = i + 1;
		}
	}

	public void deleteProperty(String name) {
		int i = index(name);
		if (i < 0) super.deleteProperty(name);
		else properties.remove(new Integer(i));
	}

	/** The indices in order, then the other names. */
	public Enumeration propertyNames() {
		Vector names = new Vector();
		for (int i = 0; i < length; i++) {
			if (properties.containsKey(new Integer(i))) names.addElement(new Integer(i));
		}
		for (Enumeration e = properties.map.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (key instanceof String) names.addElement(key);
		}
		return names.elements();
	}

	public ScriptValue invoke(String name, ScriptValue[] args, Scope scope) throws ScriptException {
		if ("push".equals(name)) {
			// Each put at index length appends the item and lets put raise length by one.
			for (int i = 0; i < args.length; i++) put(String.valueOf(length), args[i]);
			return new NumberValue(length);
		}
		if ("pop".equals(name)) {
			if (length == 0) return ScriptValue.nullValue;
			ScriptValue last = get(String.valueOf(length - 1));
			// The last element is read first, then setting length one lower through put removes
			// it.
			put("length", new NumberValue(length - 1));
			return last;
		}
		if ("join".equals(name)) return new StringValue(join(args.length > 0 ? args[0].toStringValue() : ","));
		if ("toString".equals(name)) return new StringValue(toStringValue());
		return super.invoke(name, args, scope);
	}

	private String join(String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (i > 0) sb.append(separator);
			ScriptValue item = properties.get(new Integer(i));
			// A missing element, null or undefined joins as empty text, so only its separators
			// appear.
			if (item != null && !(item instanceof NullValue) && !(item instanceof UndefinedValue)) {
				sb.append(item.toStringValue());
			}
		}
		return sb.toString();
	}

	public String toStringValue() {
		return join(",");
	}
}
