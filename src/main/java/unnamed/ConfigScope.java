/*
 * A script object with a read-only "config" property: reading it returns AppEngine.getCurrentApp
 * for the owner, writing it throws error 10, and every other name falls through to ScriptObject's
 * storage, which clear empties.
 */
package unnamed;

public final class ConfigScope extends ScriptObject {

    private final AppEngine owner;

    ConfigScope(AppEngine owner) {
        this.owner = owner;
    }

    public final ScriptValue get(final String property) {
        if ("config".equals(property))
            return AppEngine.getCurrentApp(owner);
        return super.get(property);
    }

    public final void put(final String property, final ScriptValue value) throws ScriptException {
        if ("config".equals(property))
            throw new ScriptException((short) 10, property + ": " + ScriptException.messageFor(10));
        else
            super.put(property, value);
    }

    final void clear() {
        super.properties.map.clear();
    }

}
