/*
 * Holds an owner block, an index and a count, all set by the constructor.
 */
package unnamed;

final class Slot implements Engine {

	Block owner;

	int index;

	int count;

	Slot(Block owner, int index, int count) {
		this.owner = owner;
		this.index = index;
		this.count = count;
	}
}
