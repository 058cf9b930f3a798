/*
 * A script value that exposes only a readable "type" property: get returns it as a StringValue,
 * while writes, deletes and calls do nothing and the numeric and boolean conversions return zero
 * or false.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Base script event carrying a type.
 * 
 */
public class BaseEvent implements ScriptValue {

    protected String type;

    public BaseEvent() {
    }

    public BaseEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ScriptValue get(String name) {
        // Returns null both for any other name and when the type is still unset, as after the
        // no-argument constructor.
        if ("type".equals(name) && type!=null) {
           return new StringValue(type);
       }
        // other properties are silently ignored
        return null;
    }

    public void put(String name, ScriptValue value) {
        // properties are silently ignored
    }

    public ScriptValue invoke(String name, ScriptValue[] args, Scope scope) throws ScriptException {
        return null;
    }

    public void deleteProperty(String name) {
    }

    public Enumeration propertyNames() {
        return null;
    }

    public int toInt() {
        return 0;
    }

    public boolean toBoolean() {
        return false;
    }

    public double toNumber() {
        return 0;
    }

    public String toStringValue() {
        return "[DOMBaseEvent {type: " + type + "}]";
    }
}
