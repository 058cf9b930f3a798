package unnamed;

import java.io.InputStream;

/**
 * Opens resources bundled in the application jar; a missing resource gives null.
 */
final class ResourceLoader2 extends ResourceLoader {
	public final InputStream openResource(Class clazz, String path) {
		// Relative paths resolve against clazz's package; a leading '/' means the jar root.
		return clazz.getResourceAsStream(path);
	}
}
