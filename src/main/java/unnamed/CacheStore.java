/*
 * Storage backend contract that CacheManager builds on: contexts by id, resources written by
 * putResource and later addressed through its Engine handle, and whole-store reset, clear, commit
 * and flush.
 */
package unnamed;

public interface CacheStore {
	void init();

	PropertyMap2 createContext();

	PropertyMap2 loadContext(int contextId);

	void reset();

	void saveContext(PropertyMap2 context);

	void removeContext(int contextId);

	PropertyMap2 peekContext(int contextId);

	Engine putResource(CacheEntry entry) throws CacheException;

	CacheEntry readResource(Engine engine);

	CacheEntry fetchResource(Engine engine);

	void clear();

	int size();

	void commit();

	void flushStore();
}
