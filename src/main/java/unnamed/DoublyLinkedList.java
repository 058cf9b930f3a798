/*
 * Linked list of values in ChainNode links, where head is the end whose next is null and each
 * previous link points toward tail. add puts a new value at the head end of a non-empty list, and
 * remove searches from head toward tail.
 */
package unnamed;

import java.util.Enumeration;

public final class DoublyLinkedList {
	public ChainNode head = null;
	public ChainNode tail = null;
	public int size = 0;

	public final void add(Object value) {
		if (this.size == 0) {
			ChainNode node = new ChainNode(this, value);
			if (this.head == null) {
				this.tail = node;
				this.head = node;
			} else {
				node.next = this.tail;
				this.tail.previous = node;
				this.tail = node;
			}

			++this.size;
			return;
		}

		// index is fixed at 0, so the bounds check passes for any non-empty list and the new node
		// goes in front of head and becomes the new head.
		int index = 0;
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException();
		}

		ChainNode current = this.head;

		while (index-- > 0) {
			current = current.previous;
		}

		// Insert the new node in front of the node at the index.
		ChainNode existingNode = current;
		ChainNode newNode = new ChainNode(this, value);
		if (existingNode.next == null) {
			this.head = newNode;
		} else {
			existingNode.next.previous = newNode;
			newNode.next = existingNode.next;
		}

		newNode.previous = existingNode;
		existingNode.next = newNode;
		++this.size;
	}

	public final Enumeration elements() {
		return new ChainEnumeration(this, this.head);
	}

	/**
	 * Matches the first stored value that equals the item and returns false when none does.
	 * Removing an end node moves head or tail.
	 */
	public final boolean remove(Object item) {
		ChainNode current;
		for (current = this.head; current != null; current = current.previous) {
			if (current.value.equals(item)) {
				break;
			}
		}

		if (current == null) {
			return false;
		} else {
			if (current.next == null) {
				this.head = current.previous;
			} else {
				current.next.previous = current.previous;
			}

			if (current.previous == null) {
				this.tail = current.next;
			} else {
				current.previous.next = current.next;
			}

			--this.size;
			return true;
		}
	}
}
