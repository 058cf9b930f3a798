package unnamed;

/**
 * One row of a context's saved index: uri, block type marker (type), date, state, tag revision,
 * block id, next URL, completed and the id of the block that owns the entry (ownerBlockId).
 */
final class ParsedRecord {
	String uri, type, date, blockId, nextUrl, ownerBlockId;
	short state;
	long revision;
	boolean completed;

	/**
	 * store is not kept; the fields start as null, zero or false.
	 */
	ParsedRecord(RmsCacheStore store) {
	}
}
