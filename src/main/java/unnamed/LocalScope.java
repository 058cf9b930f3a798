package unnamed;

/**
 * The scope an object literal's properties are declared in; they land in result.
 */
final class LocalScope extends ChildScope {
	final ScriptObject result = new ScriptObject();

	LocalScope(Scope parent) {
		super(parent, null);
		// The map is shared, so a declared variable becomes a property of result at once.
		variables = result.properties.map;
	}
}
