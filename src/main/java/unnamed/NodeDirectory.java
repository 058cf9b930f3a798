package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Directorio de la caché.
 */
final class NodeDirectory extends PathNode {
	/**
	 * Objetos hijos de la carpeta.
	 */
	Hashtable children;

	/**
	 * Caché de la cual forma parte el directorio.
	 */
	private final CacheManager owner;

	/**
	 * Crea un nuevo directorio virtual principal para la caché.
	 *
	 * @param owner Propietario del directorio.
	 */
	NodeDirectory(CacheManager owner, Utf8Bytes name) {
		super(owner, null);
		this.owner = owner;
		this.children = new Hashtable();
	}

	/**
	 * Crea un nuevo directorio virtual para la caché.
	 *
	 * @param owner Propietario del directorio.
	 * @param name Nombre del directorio a crear.
	 * @param parent Directorio padre del que se va a crear.
	 */
	private NodeDirectory(CacheManager owner, Utf8Bytes name, NodeDirectory parent) {
		super(owner, name, parent);
		this.owner = owner;
		this.children = new Hashtable();
	}

	/**
	 * Crea un nuevo directorio o archivo en el directorio actual.
	 * 
	 * @param path Ruta del archivo o directorio a crear, relativa a la posición actual.
	 * @param engine Motor que identificará el nuevo elemento.
	 * @return El elemento creado e insertado.
	 */
	final LinkedNode createEntry(String path, Engine engine) {
		int pos;
		NodeDirectory current = this;

		while (true) {
			// Each segment before a slash becomes a directory and the remainder is processed in
			// the next loop pass.
			if ((pos = path.indexOf('/')) == -1) {
				// Ya no hay más directorios por crear, se crea el archivo final.

				LinkedNode ret;
				Utf8Bytes name = new Utf8Bytes(path);

				// An existing child with the same name is replaced by the new file node.
				current.children.put(name, ret = new LinkedNode(
						current.owner, name, current, engine));

				return ret;
			} else {
				// Obtiene o crea el siguiente directorio y lo marca como actual.

				String next = path.substring(pos + 1);
				Utf8Bytes name = new Utf8Bytes(path.substring(0, pos));
				PathNode dir;

				// A non-directory child with this name is overwritten by a new directory, dropping
				// that node.
				if ((dir = (PathNode) current.children.get(name))
						 instanceof NodeDirectory) {
					current = (NodeDirectory) dir;
				} else {
					// Si no existía el directorio, se crea.

					current.children.put(name,
							(current = new NodeDirectory(current.owner,
							name, current)));
				}

				path = next;
			}
		}
	}

	/**
	 * Obtiene una ruta específica de la caché a explorar.
	 *
	 * @param path Ruta relativa al objeto que se desea obtener.
	 * @return El objeto ubicado si se encontró éste, o <code>null</code> en cualquier otro caso.
	 */
	final PathNode lookup(String path) {
		int pos;
		NodeDirectory current = this;

		while (true) {
			String next = null;
			Utf8Bytes name;

			if ((pos = path.indexOf('/')) == -1) {
				// Buscando el archivo al final de la ruta.

				name = new Utf8Bytes(path);
			} else {
				// Se busca un subdirectorio.

				name = new Utf8Bytes(path.substring(0, pos));
				next = path.substring(pos + 1);
			}

			// Obtiene el elemento según estén organizados los datos.

			PathNode ret = (PathNode) current.children.get(name);
			// A trailing slash leaves an empty remainder, so the node for the last named segment
			// is returned.
			if (next == null || next.length() == 0) {
				return ret;
			}

			// A file in the middle of the path ends the lookup with null.
			if (ret instanceof NodeDirectory) {
				current = (NodeDirectory) ret;
			} else
				return null;

			path = next;
		}
	}

	/**
	 * Elimina todos los objetos del directorio.
	 */
	final void clearChildren() {
		if (this.children != null) {
			Enumeration keys;
			PathNode child;

			// Each child is reset before the table is cleared, so nested directories clear
			// recursively.
			for (keys = this.children.elements(); keys.hasMoreElements();
					(child = (PathNode) keys.nextElement()).reset());
			this.children.clear();
		}
	}

	protected final void reset() {
		super.reset();
		clearChildren();
		// After reset the directory has no table; clearChildren then does nothing.
		children = null;
	}
}
