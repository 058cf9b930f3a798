package unnamed;

/**
 * Node of a DoublyLinkedList, holding one value.
 */
final class ChainNode {
	ChainNode next;
	ChainNode previous;
	Object value;

	/**
	 * The list is not stored, and next and previous start null.
	 */
	ChainNode(DoublyLinkedList list, Object value) {
		this.value = value;
	}
}
