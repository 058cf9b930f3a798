package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeración de nodos en una lista doblemente enlazada.
 */
final class ChainEnumeration implements Enumeration {
	/**
	 * Posición del iterador.
	 */
	private ChainNode currentNode;

	/**
	 * Crea un nuevo iterador para una lista enlazada.
	 * 
	 * @param dll
	 *            Lista de la cual se muestran los datos.
	 * @param first
	 *            Nodo desde el cual comienza la enumeración.
	 */
	public ChainEnumeration(DoublyLinkedList dll, ChainNode first) {
		this.currentNode = first;
	}

	/**
	 * Comprueba si hay más elementos en la lista.
	 * 
	 * @return <code>true</code> si hay más elementos o <code>false</code> si ya
	 *         se llegó a la posición final de la lista.
	 */
	public final boolean hasMoreElements() {
		return this.currentNode != null;
	}

	/**
	 * Obtiene el siguiente elemento de la lista.
	 * 
	 * @return El elemento correspondiente a la posición actual del iterador.
	 * @throws NoSuchElementException
	 *             Si se llegó a la posición final de la lista.
	 */
	public final Object nextElement() {
		if (this.currentNode == null) {
			throw new NoSuchElementException();
		}

		Object returnValue;

		returnValue = this.currentNode.value;
		// Previous links run toward the tail, so enumeration runs from first toward the tail; the
		// list argument is unused.
		this.currentNode = this.currentNode.previous;

		return returnValue;
	}
}
