package unnamed;

/**
 * Exposes a single size value for objects that report one.
 */
public interface Sizable {
	/**
	 * Gets the size of the object.
	 *
	 * @return the size
	 */
	int size();
}
