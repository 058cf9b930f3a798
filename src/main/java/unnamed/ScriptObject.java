/*
 * Represents a generic script object with own properties in a PropertyMap, an optional prototype
 * and constructor reference, and an optional parent. When a parent is set, it takes precedence for
 * lookups, number and string conversions, and method calls, and this object's own data serves as
 * the fallback. Writes always go to this object, never to the parent.
 */
package unnamed;

import java.util.Enumeration;

public class ScriptObject implements ScriptValue {

    public PropertyMap properties;
    private ScriptValue prototype;
    private ScriptValue constructorRef;
    public ScriptValue parent;

    public ScriptObject() {
		this.properties = new PropertyMap();
		this.prototype = null;
                this.constructorRef = null;
		this.parent = null;
	}

    /**
     * Builds a wrapper whose reads and calls try the given parent first.
     */
    public ScriptObject(ScriptValue parent) {
        this.properties = new PropertyMap();
		this.prototype = null;
                this.constructorRef = null;
		this.parent = parent;
    }

    /**
     * Takes the prototype from the constructor at creation time, so the constructor must be
     * non-null.
     */
    public ScriptObject(ScriptFunction constructor) {
        this.properties = new PropertyMap();
		this.prototype = null;
		this.parent = null;
        this.constructorRef = constructor;
        prototype = constructor.getPrototype();
    }

    /**
     * A parent value that is neither null nor undefinedValue shadows everything here, including
     * constructor and __proto__.
     */
    public ScriptValue get(String name) {
        ScriptValue inherited;
        // The parent lookup runs once, and its result is kept through the assignment inside the
        // condition.
        if (parent != null && (inherited = parent.get(name)) != null && inherited != ScriptValue.undefinedValue) {
            return inherited;
        }

        if ("constructor".equals(name)) {
            return constructorRef;
        }

        if ("__proto__".equals(name)) {
            return prototype;
        }

		// Own properties win over the prototype; a name found nowhere returns plain null, not
		// undefinedValue.
		ScriptValue value = properties.get(name);

		if (value == null && prototype != null) {
			// A prototype that is itself a ScriptObject repeats this lookup, so the search walks
			// the whole prototype chain.
			value = prototype.get(name);
		}

		return value;
	}

    /**
     * The two special names update both their field and the stored property. For example, after
     * put("__proto__", p), later lookups of missing names go to p.
     */
    public void put(String name, ScriptValue value) throws ScriptException {
        if ("constructor".equals(name)) {
            constructorRef = value;
        }

        if ("__proto__".equals(name)) {
            prototype = value;
        }

        properties.put(name, value);
	}

    /**
     * Conversions defer to the parent when one is set, while toBoolean is true for every object.
     */
    public int    toInt()   {
        if (parent != null) return parent.toInt();
        return 0;
    }
    public boolean toBoolean() {
        return true;
    }
    public String toStringValue() {
         if (parent != null) return parent.toStringValue();
         return "[Object]";
    }
    public double toNumber(){
         if (parent != null) return parent.toNumber();
         return Double.NaN;
    }

    /**
     * Lists only own properties, not those from the prototype or the parent.
     */
    public Enumeration propertyNames() {
		return properties.map.keys();
	}

    public boolean hasProperty(Object name) {
        return properties.containsKey(name);
    }

    public void deleteProperty(String name) {
        properties.remove(name);
    } 
 
    public ScriptValue invoke(String name, ScriptValue[] params, Scope scope) throws ScriptException {
        if (parent != null) {
            try {
                // A ScriptException from the parent is swallowed, and the call then falls back to
                // this object's own functions.
                return parent.invoke(name, params, scope);
            } catch (ScriptException e) {
                // ignore it
            }
        }
        ScriptValue f = properties.get(name);

        if (f == null) {
            if (prototype != null) {
                f = prototype.get(name);
                if (f != null && f instanceof ScriptFunction) {
                    // Prototype functions run with this object as the receiver, not the prototype.
                    return ((ScriptFunction) f).invoke(params, this);
                }
            }
        } else if (f instanceof ScriptFunction) {
            return ((ScriptFunction) f).invoke(params, this);
        }

        // Reached when the name is missing, when the own property is not a function (the prototype
        // is not consulted then), or when the prototype's value is not a function.
        throw new ScriptException((short) 14, name + ": " + ScriptException.messageFor(14));
    }

    public String toString() {
        return this.toStringValue();
    }

    /**
     * Compares structurally: the parents must be equal, the own property counts must match, and
     * each key must exist on both sides. Function-valued entries only need their key to be
     * present, and the prototype and constructor are not compared.
     */
    public boolean equals(Object obj) {

        if (!ScriptObject.class.isInstance(obj)) {
            return false;
        }

        ScriptObject otherObject = (ScriptObject)obj;

        if ((parent == null && otherObject.parent != null) ||
            (parent != null && !parent.equals(otherObject.parent))) {
            return false;
        }

        if (otherObject.properties.map.size() != properties.map.size()) {
            return false;
        }

        Enumeration keys = properties.map.keys();

        while (keys.hasMoreElements()) {
            Object key   = keys.nextElement();
            ScriptValue otherValue;
            ScriptValue myValue;

            if ((otherValue = otherObject.properties.get(key)) == null) {
                return false;
            } else if ((myValue = properties.get(key)) instanceof ScriptFunction) {
                // ignore the function
            } else if (!myValue.equals(otherValue)) {
                return false;
            }
        }

        return true;
    }

}
