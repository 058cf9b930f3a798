/*
 * Abstract class-relative resource opener; getInstance returns the single ResourceLoader2 created
 * when the class loads.
 */
package unnamed;

import java.io.InputStream;

public abstract class ResourceLoader {
	public abstract InputStream openResource(Class clazz, String path);

	private static final ResourceLoader defaultLoader = new ResourceLoader2();

	private static ResourceLoader loader = defaultLoader;

	public static ResourceLoader getInstance() {
		return loader;
	}
}
