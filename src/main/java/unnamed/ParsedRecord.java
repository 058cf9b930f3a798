package unnamed;

/**
 * One row of a context's saved index: uri (scheme), block type marker (host), date (type), state
 * (port), tag revision (size), block id (charset), next URL (label), completed (isFinal) and the
 * id of the block that owns the entry (path).
 */
final class ParsedRecord {
	String scheme, host, type, charset, label, path;
	short port;
	long size;
	boolean isFinal;

	ParsedRecord(RmsCacheStore store) {
	}
}
