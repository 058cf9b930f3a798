package unnamed;

/**
 * Storage backend for the cache; putResource throws CacheException with error code 1 when the
 * store is full.
 */
public interface CacheStore {
	void init();

	PropertyMap2 getCurrentBlock();

	PropertyMap2 readBlock(int blockId);

	void reset();

	void writeBlock(PropertyMap2 block);

	void removeBlock(int blockId);

	PropertyMap2 peekBlock(int blockId);

	Engine putResource(CacheEntry entry) throws CacheException;

	CacheEntry readResource(Engine engine);

	CacheEntry fetchResource(Engine engine);

	void clear();

	int size();

	void commit();

	void flushStore();
}
