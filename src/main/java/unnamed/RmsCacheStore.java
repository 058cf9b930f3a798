/*
 * Keeps cache entries and per-context settings in MIDP record stores, one set of stores per
 * context named "ctx<id>". Settings live as one record in "ctx<id>.ini", entries live in block
 * stores "ctx<id>_<size>b<version>.dat" whose records are all padded to the same multiple of 512
 * bytes, and "ctx<id>.idx" holds a snapshot of the slot layout. loadContext must make a context
 * active before putResource, readResource, fetchResource or clear; commit and reset write the
 * snapshot, and the first change after that deletes it. A size-sorted list of Block objects, each
 * with its Slot vector, mirrors the records on disk and feeds four byte counters. Open record
 * stores are kept in a bounded list that evicts one store when it is full.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RmsCacheStore implements CacheStore {
    /**
     * Configuration keys read once by the constructor; each key that is absent leaves the matching
     * field's default in place.
     */
    private static String maxStorageSizeKey = "cache.maxStorageSize";

    private static String keepFreeMemorySizeKey = "cache.keepFreeMemorySize";

    private static String maxOpenStoresKey = "cache.maxOpenStores";

    private static String maxRecordStoreSizeKey = "cache.maxRecordStoreSize";

    private static String recordOverheadKey = "cache.recordOverhead";

    /**
     * Shared cache index that gets one resource per used slot when a context is loaded, and that
     * writeIndex reads back to build the snapshot.
     */
    private static CacheManager cacheIndex = CacheManager.getInstance();

    /**
     * Next id that createContext hands out; init sets it to one more than the highest id found
     * among "ctx<n>.ini" stores.
     */
    private int nextContextId;

    /**
     * True while a ".idx" snapshot is believed to exist on disk for the active context; the next
     * change to the block stores deletes that snapshot and clears the flag.
     */
    private boolean indexDirty = false;

    /**
     * Upper limit on the summed serialized length of stored entries, 0x200000 = 2097152 bytes
     * unless configured; putResource refuses entries that would pass it.
     */
    private int maxStorageBytes = 0x200000;

    /**
     * Bytes of record store space that putResource leaves unused: a store counts as full once its
     * available size minus this value is smaller than the block size.
     */
    private int keepFreeMemory = 0;

    /**
     * Capacity of openStores; opening one more store past this closes one listed store first.
     */
    private int maxOpenStores = 3;

    /**
     * Per-store byte limit on records; 0 turns the check off, and any positive value also makes
     * size() return -1.
     */
    private int maxRecordStoreSize = 0;

    /**
     * Extra bytes per record added to the block size when checking maxRecordStoreSize.
     */
    private int recordOverhead = 0;

    /**
     * Name prefix "ctx<id>" of the loaded context, or null when none is loaded.
     */
    private String activeContext;

    /**
     * Head of the singly linked block list, kept sorted by block size and then by version, so that
     * all blocks of one size sit next to each other.
     */
    private Block blocks;

    /**
     * Record stores currently held open, bounded by maxOpenStores.
     */
    private DoublyLinkedList openStores = new DoublyLinkedList();

    /**
     * Bytes taken by all records of the active context, counted as whole blocks.
     */
    private int allocatedBytes = 0;

    /**
     * Sum of the serialized lengths of the stored entries; this is the figure compared with
     * maxStorageBytes.
     */
    private int dataBytes = 0;

    /**
     * Bytes in records that are marked free and can be reused.
     */
    private int freeBytes = 0;

    /**
     * Padding inside used records, counted as the block size minus the entry length minus the 4
     * bytes reserved in each record.
     */
    private int wastedBytes = 0;

    /**
     * Creates a new instance of RMSCacheStore
     */
    public RmsCacheStore() {
        super();
        // Each setting is overwritten only when its key is present, so a partial configuration
        // keeps the defaults for the rest.
        AppConfig2 conf = AppConfig2.getInstance();
        if (conf.containsKey(maxStorageSizeKey)) {
            maxStorageBytes = conf.getIntValue(maxStorageSizeKey);
        }
        if (conf.containsKey(keepFreeMemorySizeKey)) {
            keepFreeMemory = conf.getIntValue(keepFreeMemorySizeKey);
        }
        if (conf.containsKey(maxOpenStoresKey)) {
            maxOpenStores = conf.getIntValue(maxOpenStoresKey);
        }
        if (conf.containsKey(maxRecordStoreSizeKey)) {
            maxRecordStoreSize = conf.getIntValue(maxRecordStoreSizeKey);
        }
        if (conf.containsKey(recordOverheadKey)) {
            recordOverhead = conf.getIntValue(recordOverheadKey);
        }
    }

    /**
     * Scans every record store name for "ctx<n>.ini" and sets nextContextId past the largest n.
     * For example, with ctx3.ini and ctx7.ini present the next id is 8, and with no such stores it
     * is 1. A name whose middle part does not parse, such as "ctx.ini", counts as -1 and never
     * raises the maximum.
     */
    public final void init() {
        nextContextId = 0;
        String stores[] = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                // Only settings stores are counted, so a context whose settings were never written
                // does not reserve its id here.
                if (stores[i].startsWith("ctx") && stores[i].endsWith(".ini")) {
                    String id = null;
                    int startAt = "ctx".length();
                    int endAt = stores[i].indexOf(".ini", startAt);
                    id = stores[i].substring(startAt, endAt);
                    int intId = -1;
                    if (id != null) {
                        try {
                            intId = Integer.parseInt(id);
                        } catch (NumberFormatException ex) {
                            // Cannot parse
                            intId = -1;
                        }
                        if (intId > nextContextId) {
                            nextContextId = intId;
                        }
                    }
                }
            }
        }
        // Moves one past the highest existing id so a new context never reuses the name of a
        // stored one.
        nextContextId++;
    }

    /* Storing context settings (PropertyMap)
     *
     */
    public final PropertyMap2 createContext() {
        // The new settings are written at once, so the ".ini" store exists and init sees this id
        // after a restart.
        PropertyMap2 ret = new PropertyMap2(allocateContextId());
        writeContext(ret);
        return ret;
    }

    /**
     * Makes context id active: it reads the settings, then rebuilds the block list and the
     * counters from the ".idx" snapshot when one can be read, and otherwise from the block stores'
     * records. Each used record is also added to the shared cache index. Any error inside
     * readIndex counts as a failed read and leads to the full scan.
     */
    public final synchronized PropertyMap2 loadContext(int id) {
        PropertyMap2 map = peekContext(id);

        // Reading map values
        String prefix = contextStoreName(id, null);
        boolean read = false;
        // readIndex may leave blocks and counters partly filled when it fails, which is why the
        // branch below clears them before scanning.
        try {
            read = readIndex(prefix);
        } catch (Throwable ex) {
            // Error reading index
            read = false;
        }
        if (!read) {
            // What a failed index read built is dropped, so the scan starts from nothing.
            clearBlocks();
            wastedBytes = 0;
            freeBytes = 0;
            dataBytes = 0;
            allocatedBytes = 0;
            // Only stores named "<prefix>_...dat" belong to this context's blocks; the '_' keeps
            // "ctx1" from picking up the stores of "ctx10".
            String stores[] = RecordStore.listRecordStores();
            if (stores != null) {
                String mapPrefix = prefix + '_';
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].startsWith(mapPrefix) && stores[i].endsWith(".dat")) {
                        RecordEnumeration re = null;
                        // parseBlock reads the block size and version out of the store name and
                        // inserts the block at its sorted place in the list.
                        Block block = parseBlock(stores[i], prefix);
                        RecordStore rs = openStore(stores[i], false);
                        try {
                            // Stores with no records are removed here rather than kept as blocks
                            // with no slots.
                            if (rs.getNumRecords() == 0) {
                                // Deleting empty store
                                deleteStore(stores[i]);
                            } else {
                                re = rs.enumerateRecords(null, null, false);
                                while (re.hasNextElement()) {
                                    try {
                                        int recordId = re.nextRecordId();

                                        // Every record gets a slot with count 0 first; the count
                                        // is raised below only when the record holds an entry.
                                        Slot slot = createSlot(block, recordId, 0);

                                        // A record whose first four bytes are zero was freed by
                                        // fetchResource; it stays allocated and is counted as free
                                        // space.
                                        byte[] recData = rs.getRecord(recordId);
                                        // Checking for free entry
                                        if (recData.length > 4 && (recData[0] | recData[1] | recData[2] | recData[3]) == 0) {
                                            // Free entry
                                            block.count++;
                                            // The block's free count was raised just above, so
                                            // this record can be reused by findFreeSlot.
                                            allocatedBytes += block.blockSize;
                                            freeBytes += block.blockSize;

                                            continue;
                                        }

                                        // A used record is parsed in full, both to learn its
                                        // serialized length for the counters and to list the entry
                                        // in the cache index.
                                        CacheEntry cacheEntry = new CacheEntry();
                                        cacheEntry.fromBytes(recData);

                                        slot.count = cacheEntry.serializedLength();

                                        allocatedBytes += block.blockSize;
                                        dataBytes += slot.count;
                                        // For example, an entry of 1000 bytes in a 1024-byte block
                                        // adds 1024 - 1000 - 4 = 20 wasted bytes.
                                        wastedBytes += block.blockSize - slot.count - 4;

                                        // Adding entry to the main index
                                        cacheIndex.addResource(cacheEntry, slot);
                                    } catch (IOException ex) {
                                    } catch (RecordStoreException ex) {
                                    }
                                }
                            }
                        } catch (RecordStoreException ex) {
                        } finally {
                            if (re != null) {
                                re.destroy();
                            }
                        }
                    }
                }
            }
        }

        // Set last, so activeContext names a context only once its blocks have been rebuilt.
        activeContext = prefix;
        return map;
    }

    /**
     * Writes the snapshot for the active context, then drops every in-memory trace of it: open
     * stores, blocks and counters. Any failure in writeIndex, including no active context, is
     * ignored so that the reset still happens.
     */
    public final synchronized void reset() {
        // Synchronize with disk
        try {
            writeIndex();
        } catch (Throwable t) {
        }

        closeAllStores();
        clearBlocks();
        wastedBytes = 0;
        freeBytes = 0;
        dataBytes = 0;
        allocatedBytes = 0;
        activeContext = null;
    }

    public final void saveContext(PropertyMap2 context) {
        writeContext(context);
    }

    /**
     * Deletes every store of context "ctx<id>", including ".ini" and ".idx". The context is reset
     * first when it is the active one, so no open store or slot points at deleted data.
     */
    public final void removeContext(int id) {
        String store = contextStoreName(id, null);
        if (store.equals(activeContext)) {
            reset();
        }
        String stores[] = RecordStore.listRecordStores();
        if (stores == null) {
            return;
        }
        for (int i = 0; i < stores.length; i++) {
            // The '_' or '.' after the prefix keeps "ctx1" from matching the stores of "ctx10".
            if (stores[i].startsWith(store + '_') || stores[i].startsWith(store + '.')) {
                deleteStore(stores[i]);
            }
        }
    }

    /**
     * Returns the settings of context id without loading its entries. A missing or empty ".ini"
     * store yields a map holding only the id; read failures become CacheException.
     */
    public final PropertyMap2 peekContext(int id) {
        PropertyMap2 map = new PropertyMap2(id);

        // Reading base values
        String store = contextStoreName(map.contextId, ".ini");
        // Opened without create, so peeking at an unknown id does not leave an empty settings
        // store behind.
        RecordStore rs = openStore(store, false);
        if (rs == null) {
            // Context has no stored settings
            return map;
        }
        int numRecords = 0;
        try {
            numRecords = rs.getNumRecords();
        } catch (RecordStoreException ex) {
            throw new CacheException("Error RMS getting number of records in store \""
                    + store + "\": " + ex, ex);
        }
        if (numRecords == 0) {
            // No settings
            return map;
        }
        try {
            // writeContext keeps the settings in one record, and RMS numbers the first record of a
            // fresh store as 1.
            byte[] baseValues = rs.getRecord(1);
            if (baseValues.length > 0) {
                map.readFrom(new ByteArrayInputStream(baseValues));
            }
        } catch (IOException ex) {
            throw new CacheException("Error I/O recovering context settings " + map.contextId
                    + ": " + ex, ex);
        } catch (RecordStoreException ex) {
            throw new CacheException("Error RMS recovering context settings " + map.contextId
                    + ": " + ex, ex);
        }

        return map;
    }

    /**
     * The settings store holds a single record. When one already exists, the whole store is
     * deleted and recreated instead of updated, so the new values land in record 1 again, which is
     * what peekContext reads.
     */
    private void writeContext(PropertyMap2 context) {
        String store = contextStoreName(context.contextId, ".ini");
        RecordStore rs = openStore(store, true);
        int numRecords = 0;
        try {
            numRecords = rs.getNumRecords();
        } catch (RecordStoreException ex) {
            throw new CacheException("Error RMS getting number of records in store \""
                    + store + "\": " + ex, ex);
        }
        if (numRecords > 0) {
            // Clear previous context values
            deleteStore(store);
            // The store was deleted just above, so it is opened again with create to get an empty
            // store whose next record is 1.
            rs = openStore(store, true);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            context.writeTo(buf);
            buf.close();
        } catch (IOException ex) {
            throw new CacheException("Error I/O serializing context settings "
                    + context.contextId + ": " + ex, ex);
        }
        byte[] baseValues = buf.toByteArray();
        if (baseValues.length > 0) {
            try {
                rs.addRecord(baseValues, 0, baseValues.length);
            } catch (RecordStoreException ex) {
                throw new CacheException("Error RMS saving context settings " + context.contextId
                        + ": " + ex, ex);
            }
        }
    }

    /**
     * Synchronized post-increment, so two callers never get the same id.
     */
    private synchronized int allocateContextId() {
        return nextContextId++;
    }

    /*
     * Entries
     *
     */
    public final synchronized Engine putResource(CacheEntry resource) {
        // Writes resource into the active context and returns its slot as the link used by
        // readResource and fetchResource. A free record of the matching block size is reused
        // first. Otherwise a block of that size with room is found or added; when the store runs
        // short of space, free records are compacted away and the search starts over. Errors that
        // mean "no room" carry code 1 in the CacheException.
        if (activeContext == null) {
            throw new CacheException("No active context");
        }
        // Any change on disk makes the saved index stale, so it is deleted before the first
        // change. Without this, the next loadContext would rebuild slots that no longer match the
        // records.
        if (indexDirty) {
            // Stored index is no longer valid
            deleteIndex(activeContext);
        }
        int size = resource.serializedLength();
        // The limit applies to entry bytes only, not to padded blocks. For example, with 2097000
        // bytes stored, an entry of 200 bytes gives 2097200 > 2097152 and is refused.
        if (dataBytes + size > maxStorageBytes) {
            throw new CacheException("Exceeded the maximum storage limit (" + (dataBytes + size)
                    + ">" + maxStorageBytes + ")", 1);
        }
        // Rounds the entry length plus 4 reserved bytes up to a multiple of 512. For example, 1000
        // + 4 = 1004 gives 1 with a remainder, so 2 blocks, or 1024 bytes; 508 + 4 = 512 stays
        // 512.
        int blockSize = size + 4;
        blockSize /= 512;
        if ((size + 4) % 512 > 0) {
            blockSize++;
        }
        blockSize *= 512;
        // Only blocks of exactly the same padded size are searched, so a reused record always has
        // the length its store expects.
        Slot slot = findFreeSlot(blockSize);
        if (slot != null) {
            // Using previously freed entry
            Block block = slot.owner;
            // The store name comes from the slot's own block, which may be any version of that
            // size.
            String storeName = blockStoreName(activeContext, block.blockSize, block.version);
            RecordStore rs = openStore(storeName, false);
            // DirectByteStream is given the block size, and exactly blockSize bytes are written,
            // so every record in a store has the same length.
            ByteArrayOutputStream out = new DirectByteStream(blockSize);
            try {
                resource.writeTo(out);
                // setRecord overwrites the record in place, so the record id held by the slot
                // stays valid.
                rs.setRecord(slot.index, out.toByteArray(), 0, blockSize);
                slot.count = size;
                // One fewer free record in this block; findFreeSlot and computeFreeBytes depend on
                // this count.
                block.count--;
                dataBytes += size;
                wastedBytes += blockSize - size - 4;
                freeBytes -= blockSize;
            } catch (IOException ex) {
                throw new CacheException("Error I/O serializing data of entry " + resource.uri
                        + ": " + ex, ex);
            } catch (RecordStoreFullException ex) {
                throw new CacheException("Error RMS, store full updating data of record "
                        + slot.index + " (" + storeName + "): " + ex, 1);
            } catch (RecordStoreException ex) {
                throw new CacheException("Error RMS updating data of record " + slot.index
                        + " (" + storeName + "): " + ex, ex);
            } finally {
                try {
                    out.close();
                } catch (IOException ex1) {
                }
            }

            return slot;
        }
        Block block = null;
        // Block size plus the per-record overhead
        int maxControlledBytes = blockSize + recordOverhead;
        int freeStorage = -1;
        RecordStore rs = null;
        // Finds a block with enough free space
        while (true) {
            if (block == null) {
                block = findBlock(blockSize);
                // With a per-store limit, the loop skips same-size blocks whose store would pass
                // the limit with one more record. For example, with a limit of 65536, a block size
                // of 1024 and no overhead, a block of 63 slots takes 64 * 1024 = 65536 and is
                // kept, while one of 64 slots is skipped.
                if (block != null && maxRecordStoreSize > 0) {
                    // Checking RMS max size
                    while ((block.slots.size() + 1) * maxControlledBytes > maxRecordStoreSize) {
                        block = block.next;
                        if (block == null || block.blockSize != blockSize) {
                            // Need to add a new block
                            block = null;
                            break;
                        }
                    }
                }
                if (block == null) {
                    block = addBlock(blockSize);
                }
            }
            // Check block free space
            String storeName = blockStoreName(activeContext, blockSize, block.version);
            try {
                rs = openStore(storeName, true);
                // Opening with create also makes the store of a block that addBlock has just
                // added.
                freeStorage = rs.getSizeAvailable();
            } catch (RecordStoreException ex) {
                String message = "Error RMS opening store \"" + storeName + "\": " + ex;
                if (ex instanceof RecordStoreFullException) {
                    throw new CacheException(message, 1);
                }
                throw new CacheException(message, ex);
            }
            // The store has less room than the block needs, once keepFreeMemory is set aside.
            if (freeStorage - keepFreeMemory < blockSize) {
                // With a per-store limit, a filled block moves the search on to the next same-size
                // block, or to a new version when none follows.
                if (maxRecordStoreSize > 0 && block.slots.size() > 0) {
                    block = block.next;
                    if (block == null || block.blockSize != blockSize) {
                        block = addBlock(blockSize);
                    }
                } else {
                    // Cannot allocate records any more
                    // Try to compact used entries
                    int maxFreeBytes = computeFreeBytes();
                    if (maxFreeBytes < blockSize) {
                        // Cannot find a big enough block of free space
                        throw new CacheException("Not enough space on cache RMS", 1);
                    }
                    // Compacting deletes free records from their stores; block is set to null so
                    // the next pass starts again from findBlock.
                    compact(0);
                    block = null;
                }
            } else {
                break;
            }
        }
        String storeName = blockStoreName(activeContext, block.blockSize, block.version);
        ByteArrayOutputStream out = new DirectByteStream(blockSize);
        try {
            resource.writeTo(out);
            // addRecord returns the new record id, which becomes the slot index that links back to
            // this record.
            slot = createSlot(block, rs.addRecord(out.toByteArray(), 0,
                    blockSize), size);
            allocatedBytes += blockSize;
            dataBytes += size;
            wastedBytes += blockSize - size - 4;
        } catch (IOException ex) {
            throw new CacheException("Error I/O serializing data of entry "
                    + resource.uri + ": " + ex, ex);
        } catch (RecordStoreFullException ex) {
            throw new CacheException("Error RMS, store full adding new record to store \""
                + storeName + "\" (" + out.size() + "/" + freeStorage + "): " + ex, 1);
        } catch (RecordStoreException ex) {
            throw new CacheException("Error RMS adding new record to store \""
                + storeName + "\" (" + out.size() + "/" + freeStorage + "): " + ex, ex);
        } finally {
            try {
                out.close();
            } catch (IOException ex1) {
            }
        }
        return slot;
    }

    /**
     * Reads the entry that link points at from its block store. The link must be a Slot from this
     * store; anything else, including null, raises CacheException. The record buffer has the
     * block's full size, the length every record of that store is written with.
     */
    public final synchronized CacheEntry readResource(Engine link) {
        if (activeContext == null) {
            throw new CacheException("No active context");
        }
        CacheEntry entry = null;
        if (link != null && (link instanceof Slot)) {
            Slot slot = (Slot) link;
            Block block = slot.owner;
            String storeName = blockStoreName(activeContext, block.blockSize, block.version);
            RecordStore rs = openStore(storeName, false);
            // Every record of a block store is written with exactly blockSize bytes, so this
            // buffer holds the whole record.
            byte[] record = new byte[block.blockSize];
            try {
                rs.getRecord(slot.index, record, 0);
            } catch (RecordStoreException ex) {
                throw new CacheException("Error RMS recovering data of record " 
                        + slot.index + ", store \"" + storeName + "\": " + ex, ex);
            }
            try {
                entry = new CacheEntry().fromBytes(record);
            } catch (IOException ex) {
                throw new CacheException("Error I/O deserializing data of entry ("
                        + storeName + "/" + slot.index + "): " + ex, ex);
            }
        } else {
            // The link check comes first so a foreign or null link never reaches the record store.
            throw new CacheException("Invalid store link (" + link + "), no instance"
                    + " of \"RMSCacheStore.RNode\".");
        }
        return entry;
    }

    /**
     * Reads an entry and then frees its slot. The first four bytes of the record are zeroed, which
     * is the free mark that loadContext looks for. The record itself is kept for reuse.
     */
    public final synchronized CacheEntry fetchResource(Engine link) {
        if (activeContext == null) {
            throw new CacheException("No active context");
        }
        if (indexDirty) {
            // Stored index is no longer valid
            deleteIndex(activeContext);
        }
        CacheEntry entry = null;
        if (link != null && (link instanceof Slot)) {
            Slot slot = (Slot) link;
            Block block = slot.owner;
            String storeName = blockStoreName(activeContext, block.blockSize, block.version);
            RecordStore rs = openStore(storeName, false);
            byte[] record = new byte[block.blockSize];
            try {
                rs.getRecord(slot.index, record, 0);
            } catch (RecordStoreException ex) {
                throw new CacheException("Error RMS recovering record to remove " 
                        + slot.index + ", store \"" + storeName + "\": " + ex, ex);
            }
            try {
                entry = new CacheEntry().fromBytes(record);
            } catch (IOException ex) {
                throw new CacheException("Error I/O deserializing data of entry to remove ("
                        + storeName + "/" + slot.index + "): " + ex, ex);
            }
            // Cleaning record
            ArrayUtils.clearBytes(record, 0, 4, (byte)0);
            try {
                // The whole record is written back with its first four bytes zeroed, so its length
                // stays equal to the block size.
                rs.setRecord(slot.index, record, 0, record.length);
            } catch (RecordStoreException ex) {
                throw new CacheException("Error RMS cleaning data of record " 
                        + slot.index + ", store \"" + storeName + "\": " + ex, ex);
            }
            // A slot count of 0 marks the slot as free for findFreeSlot, compact and writeIndex.
            slot.count = 0;
            block.count++;
            int size = entry.serializedLength();
            dataBytes -= size;
            // This undoes what putResource added for the entry; the block's bytes move from data
            // and padding to free.
            wastedBytes -= block.blockSize - size - 4;
            freeBytes += block.blockSize;
        } else {
            throw new CacheException("Invalid store link (" + link + "), no instance"
                    + " of \"RMSCacheStore.RNode\".");
        }
        return entry;
    }

    /**
     * Deletes every store of the active context except the ".ini" settings store, so the context
     * keeps its settings but loses its entries, blocks and snapshot. The context stays active,
     * with all counters at zero.
     */
    public final synchronized void clear() {
        if (activeContext == null) {
            throw new CacheException("No active context");
        }
        if (indexDirty) {
            // Stored index is no longer valid
            deleteIndex(activeContext);
        }
        clearBlocks();
        closeAllStores();
        String stores[] = RecordStore.listRecordStores();
        if (stores != null) {
            String prefix = activeContext;
            for (int i = 0; i < stores.length; i++) {
                // The '_' or '.' after the prefix keeps "ctx1" from matching the stores of
                // "ctx10", and ".idx" is removed along with the block stores.
                if ((stores[i].startsWith(prefix + '_') || stores[i].startsWith(prefix + '.'))
                        && !stores[i].endsWith(".ini")) {
                    try {
                        RecordStore.deleteRecordStore(stores[i]);
                    } catch (RecordStoreException ex) {
                    }
                }
            }
        }
        // The cache index is not touched here, and the slots it still holds have lost their owner
        // block through clearBlocks.
        wastedBytes = 0;
        freeBytes = 0;
        dataBytes = 0;
        allocatedBytes = 0;
    }

    /**
     * Estimates how many more entry bytes can be stored. It returns -1 when a per-store limit is
     * set. Otherwise it returns the smaller of the room left under maxStorageBytes and the space
     * an open record store reports plus the bytes in free records.
     */
    public final int size() {
        if (maxRecordStoreSize > 0) {
            return -1;
        }
        int storeRemaining = -1;
        RecordStore rs = null;
        if (openStores.size > 0) {
            if (openStores.size == 0) {
                throw new NoSuchElementException();
            }
            // Uses any open store to ask RMS for available space; when none is open, a store named
            // "empty" is opened and created if needed.
            rs = (RecordStore) openStores.head.value;
        } else {
            rs = openStore("empty", true);
        }
        try {
            if (rs != null) {
                storeRemaining = rs.getSizeAvailable();
                // Free records can be reused by putResource, so their bytes count as room. For
                // example, 50000 bytes available plus one free 1024-byte record gives 51024.
                storeRemaining += computeFreeBytes();
            }
        } catch (RecordStoreNotOpenException ex) {
        }
        int storageRemaining = maxStorageBytes - dataBytes;
        if (storeRemaining == -1) {
            return storageRemaining;
        }
        // For example, with 2097152 - 2000000 = 97152 left under the limit and 51024 in the store,
        // the result is 51024.
        return Math.min(storageRemaining, storeRemaining);
    }

    /**
     * With no active context there is nothing to write or close, so reset is skipped.
     */
    public final void flushStore() {
        if (activeContext != null) {
            reset();
        }
    }

    /*
     * Implementation
     *
     */
    private void clearBlocks() {
        // Walks the list and unlinks every block, its slot vector and its next pointer.
        Block block = blocks;
        while (block != null) {
            Block current = block;
            block = block.next;
            Vector vector = current.slots;
            if (vector.size() > 0) {
                Enumeration slots = vector.elements();
                while (slots.hasMoreElements()) {
                    Slot slot = (Slot) slots.nextElement();
                    // Slots may still be held as links by the cache index, so their owner is
                    // cleared to detach them from the dropped block.
                    slot.owner = null;
                }
            }
            vector.removeAllElements();
            current.slots = null;
            current.next = null;
        }
        blocks = null;
    }

    /**
     * Adds an empty block of blockSize to the sorted list, with the lowest version that is not yet
     * taken for that size. Same-size blocks are assumed to be in rising version order. For
     * example, with versions 1, 2 and 4 present, version 3 is chosen and inserted before 4; with
     * versions 1 and 2 present, version 3 goes after 2, ahead of any larger size.
     */
    private Block addBlock(int blockSize) {
        short blockVersion = 1;
        Block block = null;
        if (blocks != null) {
            Block current = blocks;
            Block previous = null;
            while (current != null) {
                // Blocks of larger sizes end the walk, so the new block lands at the end of its
                // size group or in a version gap.
                if (current.blockSize > blockSize) {
                    break;
                }
                // Each taken version pushes the candidate up by one, and a version above the
                // candidate marks a gap to insert into.
                if (current.blockSize == blockSize) {
                    if (current.version == blockVersion) {
                        blockVersion++;
                    } else if (current.version > blockVersion) {
                        break;
                    }
                }
                previous = current;
                current = current.next;
            }
            block = new Block(blockSize, blockVersion);
            if (previous == null) {
                blocks = block;
            } else {
                previous.next = block;
            }
            block.next = current;
        } else {
            blocks = block = new Block(blockSize, (short) 1);
        }
        return block;
    }

    /**
     * Parses a block store name "<prefix>_<size>b<version>.dat" and links a block of that size and
     * version into the sorted list. It returns null on a name that does not parse, or on a size
     * and version already in the list. For example, "ctx2_1024b3.dat" with prefix "ctx2" gives
     * size 1024 and version 3.
     */
    private Block parseBlock(String storeName, String prefix) {
        // The +1 skips the '_' after the prefix, so the search for 'b' starts at the size digits.
        int fromIndex = (prefix == null ? 0 : prefix.length()) + 1;
        int toIndex = storeName.indexOf("b", fromIndex);
        if (toIndex == -1) {
            return null;
        }
        String parseString = storeName.substring(fromIndex, toIndex);
        int blockSize = 0;
        try {
            blockSize = Integer.parseInt(parseString);
        } catch (NumberFormatException ex) {
            return null;
        }
        fromIndex = toIndex + 1;
        // The version runs from after 'b' up to the ".dat" suffix, which is assumed to end the
        // name.
        toIndex = storeName.length() - ".dat".length();
        parseString = storeName.substring(fromIndex, toIndex);
        short version = 0;
        try {
            version = Short.parseShort(parseString);
        } catch (NumberFormatException ex) {
            return null;
        }
        Block block = new Block(blockSize, version);
        if (blocks != null) {
            Block current = blocks;
            Block previous = null;
            while (current != null) {
                if (current.blockSize > blockSize) {
                    break;
                }
                if (current.blockSize == blockSize) {
                    // Check for versions
                    if (current.version == version) {
                        // A size and version that are already listed are not added twice.
                        return null;
                    }
                    if (current.version > version) {
                        break;
                    }
                }
                previous = current;
                current = current.next;
            }
            if (previous == null) {
                blocks = block;
            } else {
                previous.next = block;
            }
            block.next = current;
        } else {
            blocks = block;
        }
        return block;
    }

    /**
     * Returns the first block of blockSize; because the list is sorted, this is that size's lowest
     * version, or null when no block of that size exists.
     */
    private Block findBlock(int blockSize) {
        Block block = blocks;
        while (block != null && block.blockSize != blockSize) {
            block = block.next;
        }
        return block;
    }

    /**
     * Returns the first slot with count 0 in a block of blockSize that has free records, or null.
     * The beyond flag stops the walk as soon as it leaves the run of that size, since the sorted
     * list holds no more matches after it.
     */
    private synchronized Slot findFreeSlot(int blockSize) {
        Block block = blocks;
        boolean beyond = false;
        while (block != null) {
            if (block.blockSize == blockSize) {
                if (block.count > 0 && block.slots.size() > 0) {
                    Enumeration slots = block.slots.elements();
                    while (slots.hasMoreElements()) {
                        Slot slot = (Slot) slots.nextElement();
                        if (slot.count == 0) {
                            return slot;
                        }
                    }
                }
                // Set even when the block has no free slot, so that leaving the group of that size
                // ends the search.
                beyond = true;
            } else if (beyond) {
                return null;
            }
            block = block.next;
        }
        return null;
    }

    /**
     * Bytes held in free records across all blocks; for example, three free records of 512 and one
     * of 1024 give 2560.
     */
    private synchronized int computeFreeBytes() {
        Block block = blocks;
        int freeBytes = 0;
        while (block != null) {
            if (block.count > 0) {
                freeBytes += block.count * block.blockSize;
            }
            block = block.next;
        }
        return freeBytes;
    }

    /**
     * Moves all non-contiguos free entries on contiguous free speace.
     *
     */
    private synchronized boolean compact(int bytesNeeded) {
        // For each block with free records, it deletes the tail records of the block: free ones
        // are dropped, and used ones are first copied into the lowest free record and take over
        // that record id. The Slot object of a moved entry is kept, so links held by the cache
        // index stay valid. For example, slots [free, used, free] end as [used], with that entry
        // now in the first record. It returns whether at least bytesNeeded were freed; with 0, as
        // putResource passes, it returns true.
        Block block = blocks;
        int compactedBytes = 0;
        while (block != null) {
            if (block.count > 0) {
                String storeName = blockStoreName(activeContext, block.blockSize,
                        block.version);
                RecordStore rs = openStore(storeName, false);
                Vector slots = block.slots;
                // Holds the vector positions of the block's free slots in ascending order, at most
                // block.count of them.
                int[] freeRecords = new int[block.count];
                // Seek for all free records in current block
                int count = 0;
                for (int j = 0; j < slots.size() && count < block.count; j++) {
                    Slot slot = (Slot) slots.elementAt(j);
                    if (slot.count == 0) {
                        freeRecords[count++] = j;
                    }
                }
                count = 0;
                // Starts at the last record
                int initialIndex = slots.size() - 1;
                Slot slot = null;
                // Exactly block.count slots are taken off the end, one per loop pass, so the block
                // holds no free records afterwards.
                for (int j = initialIndex; j > initialIndex - freeRecords.length; j--) {
                    slot = (Slot) slots.elementAt(j);
                    if (slot.count == 0) {
                        try {
                            rs.deleteRecord(slot.index);
                        } catch (RecordStoreException ex) {
                            throw new CacheException("Error RMS deleting record " 
                                    + slot.index + ", store \"" + storeName + "\": " + ex, ex);
                        }
                    } else {
                        // Used slot, moving record
                        byte[] record = null;
                        try {
                            record = rs.getRecord(slot.index);
                        } catch (RecordStoreException ex) {
                            throw new CacheException("Error RMS getting data of record " 
                                    + slot.index + ", store \"" + storeName + "\": " + ex, ex);
                        }
                        // Overwrite the content of a free record
                        int freeIndex = freeRecords[count];
                        // Free positions are filled from the lowest up, one per moved entry, using
                        // count as the cursor.
                        Slot freeSlot = (Slot) slots.elementAt(freeIndex);
                        try {
                            // The whole record, reserved bytes and padding included, is copied, so
                            // the target record keeps the block's fixed length.
                            rs.setRecord(freeSlot.index, record, 0, record.length);
                        } catch (RecordStoreException ex) {
                            throw new CacheException("Error RMS overwriting data of record " 
                                    + freeSlot.index + ", store \"" + storeName + "\": " 
                                    + ex, ex);
                        }
                        try {
                            rs.deleteRecord(slot.index);
                        } catch (RecordStoreException ex) {
                            throw new CacheException("Error RMS deleting record " 
                                    + slot.index + ", store \"" + storeName + "\": " + ex, ex);
                        }
                        // The moved slot takes the surviving record id and the free slot's vector
                        // position; the old free Slot object drops out of the vector.
                        slot.index = freeSlot.index;
                        slots.setElementAt(slot, freeIndex);
                        count++;
                    }
                    // Each pass removes one record, whether deleted or vacated by a move, so the
                    // block, allocated and free counters each go down by one block.
                    slots.removeElementAt(j);
                    block.count--;
                    allocatedBytes -= block.blockSize;
                    freeBytes -= block.blockSize;
                    compactedBytes += block.blockSize;
                }
                slots.trimToSize();
            }
            block = block.next;
        }
        // All stores are closed once compacting is done, so the next openStore opens them again.
        closeAllStores();
        if (compactedBytes < bytesNeeded) {
            return false;
        }
        return true;
    }

    /**
     * Appends the slot to its block, so a block's slot order is the order in which records were
     * read or added.
     */
    private static Slot createSlot(Block block, int recordId, int count) {
        Slot slot = new Slot(block, recordId, count);
        block.slots.addElement(slot);
        return slot;
    }

    /**
     * For example, (5, ".ini") gives "ctx5.ini" and (5, null) gives the bare prefix "ctx5".
     */
    private static String contextStoreName(int id, String suffix) {
        StringBuffer sb = new StringBuffer("ctx").append(id);
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * For example, ("ctx5", 1024, 2) gives "ctx5_1024b2.dat", the format parseBlock reads back.
     */
    private static String blockStoreName(String prefix, int blockSize, int version) {
        StringBuffer sb = new StringBuffer();
        if (prefix != null) {
            sb.append(prefix);
        }
        sb.append("_").append(blockSize).append("b");
        sb.append(String.valueOf(version));
        sb.append(".dat");
        return sb.toString();
    }

    /**
     * Returns a store from openStores when it is already open, or opens it and adds it to the
     * list. It returns null when the store does not exist and create is false; any other open
     * failure becomes CacheException.
     */
    private synchronized RecordStore openStore(String name, boolean create) {
        RecordStore rs = findOpenStore(name);
        if (rs == null) {
            // At capacity, the store at the tail of the list is closed to make room.
            if (openStores.size + 1 > maxOpenStores) {
                if (openStores.size == 0) {
                    throw new NoSuchElementException();
                }
                // closeStore with true deletes the evicted store if it holds no records.
                rs = (RecordStore) openStores.tail.value;
                closeStore(rs, true);
            }

            try {
                // With create false a missing store raises RecordStoreNotFoundException, which
                // becomes the null result below.
                rs = RecordStore.openRecordStore(name, create);
            } catch (RecordStoreNotFoundException ex) {
                // Not found
                return null;
            } catch (RecordStoreException ex) {
                // Cannot open the store
                throw new CacheException("Error RMS opening store \"" + name + "\": " + ex, ex);
            }
            openStores.add(rs);
        }
        return rs;
    }

    /**
     * Closes rs and removes it from openStores. When willBeEmpty is true and the store had no
     * records before closing, it is also deleted, so empty stores do not pile up. A store that is
     * already closed is only taken off the list.
     */
    private void closeStore(RecordStore rs, boolean willBeEmpty) {
        String name = null;
        int numRecords = -1;
        try {
            name = rs.getName();
        } catch (RecordStoreNotOpenException ex1) {
            // Store already closed
            openStores.remove(rs);
            return;
        }

        // The record count has to be read before closing, since a closed store cannot report it.
        if (willBeEmpty) {
            try {
                numRecords = rs.getNumRecords();
            } catch (RecordStoreNotOpenException ex1) {
                // Already closed
            }
        }

        try {
            rs.closeRecordStore();
            openStores.remove(rs);
        } catch (RecordStoreNotOpenException ex) {
            // Already closed
            openStores.remove(rs);
        } catch (RecordStoreException ex) {
            throw new CacheException("Error RMS closing store \"" + name + "\": " + ex, ex);
        }

        // Deletion has to follow the close, because RMS refuses to delete a store that is still
        // open.
        if (numRecords == 0) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException ex) {
                // Cannot delete store
            }
        }
    }

    /**
     * Closes the store first if this class holds it open, since RMS will not delete an open store.
     * A store that cannot be deleted, or does not exist, is silently left as it is.
     */
    private synchronized void deleteStore(String name) {
        RecordStore rs = findOpenStore(name);
        if (rs != null) {
            closeStore(rs, false);
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Closes every listed store and then resets the list to empty.
     */
    private synchronized void closeAllStores() {
        Enumeration stores = openStores.elements();
        while (stores.hasMoreElements()) {
            RecordStore rs = (RecordStore) stores.nextElement();
            try {
                // getName fails on a store that is already closed, so that store is skipped
                // without trying to close it again.
                rs.getName();
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        for (ChainNode node = openStores.head; node != null; node = node.next) {
            node.next = null;
            node.previous = null;
            node.value = null;
        }
        // The list is reset by hand so that its head, tail and size all agree that it is empty.
        openStores.tail = null;
        openStores.head = null;
        openStores.size = 0;
    }

    /**
     * Finds an open store by name and moves it to the other end of the list, away from the tail
     * that openStore evicts. Stores that turn out to be closed are removed from the list as they
     * are met.
     */
    private synchronized RecordStore findOpenStore(String name) {
        Enumeration stores = openStores.elements();
        RecordStore rs = null;
        String storeName = null;
        while (stores.hasMoreElements()) {
            rs = (RecordStore) stores.nextElement();
            try {
                storeName = rs.getName();
            } catch (RecordStoreNotOpenException ex) {
                // Already closed
                openStores.remove(rs);
                rs = null;
                continue;
            }
            // Remove followed by add is what marks the store as just used.
            if (storeName.equals(name)) {
                // Promote to last used
                openStores.remove(rs);
                openStores.add(rs);
                return rs;
            }
        }
        return null;
    }

    /**
     * Writes the snapshot while keeping the context loaded; any failure, including no active
     * context, is ignored.
     */
    public final void commit() {
        // Synchronize with disk
        try {
            writeIndex();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Saves the current blocks and slots as "<activeContext>.idx" so that loadContext can rebuild
     * them without reading every record. It first builds one ParsedRecord per slot from the cache
     * index, then writes per block its size, version and slot count, and per slot its record id,
     * length and, for used slots, the entry details. A serialization failure returns without
     * touching the old snapshot.
     */
    private synchronized void writeIndex() {
        if (activeContext == null) {
            throw new CacheException("No active context");
        }
        // Building index
        Hashtable index = new Hashtable();
        Block block = blocks;
        ParsedRecord pr;
        while (block != null) {
            for (int i = 0; i < block.slots.size(); i++) {
                Slot slot = (Slot) block.slots.elementAt(i);
                // Every slot gets a record here, so the lookups below find one for each slot the
                // cache index refers to.
                index.put(slot, new ParsedRecord(this));
            }
            block = block.next;
        }
        // The cache index nodes carry the slot as owner, and that is how each uri and state is
        // matched to its record.
        LinkedNode node = cacheIndex.lruHead;
        while (node != null) {
            LinkedNode res = node;
            pr = (ParsedRecord) index.get(res.owner);
            pr.uri = res.getKey();
            pr.state = res.state;
            node = res.next;
        }
        // Block entries add their own fields, and each item they list gets the block's id as
        // ownerBlockId.
        for (Enumeration e = cacheIndex.blocks.elements(); e.hasMoreElements();) {
            FeedEntry entry = (FeedEntry) e.nextElement();
            if (entry.uri != null) {
                LinkedNode internNode = (LinkedNode) cacheIndex.findNode(entry.uri);
                pr = (ParsedRecord) index.get(internNode.owner);
                pr.uri = entry.uri;
                pr.type = "application/vnd.talvirix.blk";
                pr.date = entry.date;
                pr.state = internNode.state;
                pr.revision = entry.getTagValue();
                pr.blockId = entry.entryId;
                pr.nextUrl = entry.nextUrl;
                pr.completed = entry.completed;
            }
            for (Enumeration el = entry.items.elements(); el.hasMoreElements();) {
                LinkedNode res = (LinkedNode) el.nextElement();
                pr = (ParsedRecord) index.get(res.owner);
                pr.ownerBlockId = entry.entryId;
            }
        }

        // Serializing index
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        byte[] indexBytes = null;
        try {
            block = blocks;
            while (block != null) {
                // Layout per block: int size, short version, int slot count; readIndex reads the
                // same fields in the same order.
                out.writeInt(block.blockSize);
                out.writeShort(block.version);
                out.writeInt(block.slots.size());
                for (int i = 0; i < block.slots.size(); i++) {
                    Slot slot = (Slot) block.slots.elementAt(i);
                    // Free slots store only record id and count 0; readIndex treats count 0 as a
                    // free record and reads nothing more for it.
                    out.writeInt(slot.index);
                    out.writeInt(slot.count);
                    if (slot.count != 0) {
                        pr = (ParsedRecord) index.get(slot);
                        out.writeUTF(pr.uri);

                        // The type byte tells readIndex which record layout follows: 1 for block
                        // entries with the full fields, 0 for the owner block id and state only.
                        if (pr.type != null && "application/vnd.talvirix.blk".equals(pr.type)) {
                            // Save block data
                            out.writeByte(1);

                            // Save ParsedRecord
                            out.writeUTF(pr.ownerBlockId == null ? "" : pr.ownerBlockId);
                            out.writeShort(pr.state);
                            out.writeLong(pr.revision);
                            out.writeUTF(pr.date == null ? "" : pr.date);
                            out.writeUTF(pr.blockId == null ? "" : pr.blockId);
                            out.writeUTF(pr.nextUrl == null ? "" : pr.nextUrl);
                            out.writeBoolean(pr.completed);
                        } else {
                            // Entry has no data stored in the node
                            out.writeByte(0);

                            // Save ParsedRecord
                            out.writeUTF(pr.ownerBlockId == null ? "" : pr.ownerBlockId);
                            out.writeShort(pr.state);
                        }
                    }
                }
                block = block.next;
            }
            indexBytes = buf.toByteArray();
        } catch (IOException ex) {
            // Cannot write index
            return;
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }

        // Saving index to store
        String name = activeContext + ".idx";
        // The old snapshot store is deleted and recreated, so the new data is always record 1,
        // which readIndex reads.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(indexBytes, 0, indexBytes.length);
            // Set only after the new snapshot is stored, so the next change deletes it.
            indexDirty = true;
        } catch (RecordStoreException ex) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    /**
     * Rebuilds blocks, slots and counters from "<prefix>.idx" and adds each used slot to the cache
     * index. Returns false when the store is missing or empty or its data cannot be read, and
     * loadContext then scans the block stores instead. The field order must match writeIndex
     * exactly.
     */
    private synchronized boolean readIndex(String prefix) {
        // The snapshot is one record, written by writeIndex as record 1.
        String name = prefix + ".idx";
        RecordStore rs = null;
        byte[] indexBytes = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // The store is closed in the finally block whether or not reading succeeds.
            indexBytes = rs.getRecord(1);
        } catch (RecordStoreNotFoundException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
        if (indexBytes == null || indexBytes.length == 0) {
            return false;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(indexBytes);
        DataInputStream in = new DataInputStream(bais);
        boolean readError = false;
        Vector entries = new Vector();
        try {
            // Blocks follow one another until the bytes run out; a record that stops partway
            // raises an IOException and makes the read fail.
            while (in.available() > 0) {
                int blockSize = in.readInt();
                short version = in.readShort();
                // The block name is rebuilt from the stored size and version so that parseBlock
                // can insert the block in sorted order.
                Block block = parseBlock(blockStoreName(prefix, blockSize, version), prefix);
                int recordCount = in.readInt();
                for (int i = 0; i < recordCount; i++) {
                    int recordId = in.readInt();
                    int recordCapacity = in.readInt();
                    Slot slot = createSlot(block, recordId, recordCapacity);
                    allocatedBytes += block.blockSize;
                    // A stored length of 0 marks a free record, counted the same way as in the
                    // scan in loadContext.
                    if (recordCapacity == 0) {
                        block.count++;
                        freeBytes += block.blockSize;
                    } else {
                        dataBytes += recordCapacity;
                        wastedBytes += block.blockSize - recordCapacity - 4;
                        CacheEntry entry = new CacheEntry();
                        entry.uri = in.readUTF();
                        int readState = in.readByte();
                        // Type 0 holds the owner block id and state only; -1 fills the place of a
                        // revision that was not stored.
                        if (readState == 0) {
                            // Parsed record contains no data
                            entry.tag = new ModuleSpec(in.readUTF(), in.readShort(), -1L);
                        } else {
                            // Parsed record contains serialized data
                            entry.type = "application/vnd.talvirix.blk";
                            // Arguments are evaluated left to right, which matches the write
                            // order: owner block id, state, revision.
                            entry.tag = new ModuleSpec(in.readUTF(), in.readShort(), in.readLong());
                            entry.date = in.readUTF();
                            // The block id, next url and completed flag are packed again, in that
                            // order, into entry.data.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(baos);
                            out.writeUTF(in.readUTF());
                            out.writeUTF(in.readUTF());
                            out.writeBoolean(in.readBoolean());
                            entry.data = baos.toByteArray();
                            out.close();
                        }
                        entries.addElement(entry);
                        entries.addElement(slot);
                    }
                }
            }
            // The entries join the cache index only once the whole index is read, so a cut index
            // leaves none of them behind for the scan of the block stores.
            for (int i = 0; i < entries.size(); i += 2) {
                cacheIndex.addResource((CacheEntry) entries.elementAt(i),
                        (Slot) entries.elementAt(i + 1));
            }
            // A snapshot read in full stays on disk, so the next change has to delete it.
            indexDirty = true;
        } catch (IOException ex) {
            // Invalid index stream
            readError = true;
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
        if (readError) {
            return false;
        }

        return true;
    }

    /**
     * Deletes the snapshot of prefix and clears indexDirty. When the store is missing or cannot be
     * deleted, the flag stays set, so the next change tries again.
     */
    private synchronized void deleteIndex(String prefix) {
        String name = prefix + ".idx";
        try {
            RecordStore.deleteRecordStore(name);
            indexDirty = false;
        } catch (RecordStoreNotFoundException ex) {
            // no index
        } catch (RecordStoreException ex) {
            // Cannot delete index store
        }
    }

}
