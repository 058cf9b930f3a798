package unnamed;

/**
 * Library entry that holds a loaded script and runs it.
 */
public final class ScriptLoadHandler extends LibraryEntry {

    private String script;

    public ScriptLoadHandler(Library parent) {
        super(parent);
        this.script = null;
    }

    /**
     * null data leaves the script unset, so isLoaded stays false.
     */
    protected final void onDataLoaded(final Object data) {
        if (data != null) {
            if (data instanceof String)
                script = ((String) data).trim();
            else
                throw new IllegalArgumentException("Loaded object is not JavaScript code. (An String was expected, but the loaded object is a " + data.getClass().getName() + ")");
        }
    }

    public final boolean isLoaded() {
        if (script != null) return true;
        else return false;
    }

    /**
     * The script runs once and is then discarded, with the page that owns the library as "this"
     * and "document". Script errors are swallowed, so later loads still proceed.
     */
    final void notifyLoaded() {
        try {
            ScopeChain scope = ScriptEngine.getInstance().createScope(super.library.document);
            scope.declare("document", super.library.document);
            ScriptEngine.getInstance().evaluateWithBlock(script, scope);
        } catch (ScriptException ignored) {
        } finally {
            script = null;
            System.gc();
        }
    }

    public final void dispose() {
        script = null;
        super.dispose();
    }

    public final String toStringValue() {
        // The id gives a double space: "[lib-script  x]".
        return "[lib-script " + (super.entryId == null ? "" : " " + super.entryId) + "]";
    }

}
