/*
 * Serves as the script engine's global scope. A fixed set of names maps to the player host and its
 * services, and every other name is read from the host's current document, giving null when no
 * document is loaded. Every write goes to the current document and is dropped when there is none.
 */
package unnamed;

public final class WindowScope extends BaseScriptObject {

    private PlayerCanvas host;
    private ScriptEnvironment config;

    public WindowScope(PlayerCanvas host) {
        // Created once per scope, so every "config" lookup returns the same object.
        config = new ScriptEnvironment();
        this.host = host;
    }

    public final ScriptValue get(String path) {
        if ("player".equals(path)) {
            return host;
        } else if ("application".equals(path)) {
            return host.appEngine.getHome();
        } else if ("document".equals(path)) {
            return host.getCurrentDocument();
        } else if ("KeyEvent".equals(path)) {
            return KeyCode.defaultValue;
        } else if ("appEngine".equals(path)) {
            return host.appEngine;
        } else if ("history".equals(path)) {
            return host.history;
        } else if ("config".equals(path)) {
            return config;
        } else if ("cache".equals(path)) {
            return host.cacheManager;
        } else if ("activator".equals(path)) {
            return host.activator;
        } else if ("media".equals(path)) {
            return host.media;
        } else {
            Document currentDoc = host.getCurrentDocument();
            if (currentDoc != null) {
                return currentDoc.get(path);
            }
        }
        return null;
    }

    /**
     * Writes never reach the fixed names: after put("player", x), get("player") still returns the
     * host, because the fixed names are checked before the document.
     */
    public final void put(String path, ScriptValue value) throws ScriptException {
        Document doc = host.getCurrentDocument();
        if (doc != null) {
            doc.put(path, value);
        }
    }

}
