package unnamed;

/**
 * Propiedades del elemento HTML.
 */
public final class ElementWrapper extends ChildScope {
	/**
	 * Crea una nueva instancia de un ámbito de variables de un elemento.
	 */
	public ElementWrapper(Scope owner) {
		// The wrapper adds nothing of its own; the second argument is passed as null.
		super(owner, null);
	}
}
