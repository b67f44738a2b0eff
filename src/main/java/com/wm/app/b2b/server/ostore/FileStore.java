package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.storage.IKVStore;
import com.wm.util.storage.KVStoreFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This class implements an ObjectStore, where entities are identified
 * by <code>String</code> keys and the values are the entities themselves.
 * <p>
 * This store is backed by a "KVStore".
 * <p>
 */
public class FileStore implements CacheStore {

    /**
     * Name associated with this store.
     */
    private String fileName;

    /**
     * The root Hashtable.
     */
    protected Hashtable<String, ServiceCache> root;

    /**
     * Root context
     */
    private String rootCtx;

    /**
     * The backing KVStore.
     */
    private IKVStore store = KVStoreFactory.create();


    /**
     * Creates a store without a name, which is not persistent.
     */
    protected FileStore() {
        // fileName stays null, so the store is not persistent even though a KVStore was created.
        root = new Hashtable<String, ServiceCache>(10);
    }


    /**
     * Creates a KVStore-backed store under the given name.
     *
     * @param fileName The base name used to persist (write) the service cache.
     * If the fileName is null this store is not persistent and no
     * key/value data is read or written.
     *
     * @exception OStoreException
     */
    public FileStore(String fileName) throws OStoreException {

        // set
        this.fileName = fileName;

        // create the hash table
        root = new Hashtable<String, ServiceCache>(10);

        // add in the file
        if (fileName != null) {
            // put together the context
            try {
                // Every key lives under this context. For example, fileName "orders" gives
                // "ServiceCache/orders".
                rootCtx = "ServiceCache/" + fileName;
            }
            catch (Exception e) {
                repoCleanup();
                JournalLogger.logDebugPlus(3, 9998, 16, e);
                throw new OStoreException(e.getMessage());
            }
        }
    }

    private String[] getKeysStringArray() {
        ArrayList<String> keys = new ArrayList<String>();
        try {
            // Any failure, including a context that does not exist, produces an empty array.
            Values value = store.getAll(rootCtx);
            Enumeration e = value.keys();
            while (e.hasMoreElements()) {
                keys.add((String) e.nextElement());
            }
        } catch (Exception ignored) {
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Reinitializes the store by removing all prior key/value data.
     */
    @Override
    public synchronized void reopen() {

        try {
            // Keys are removed one at a time. An exception stops the loop, and the keys after it
            // remain.
            String[] keys = getKeysStringArray();
            for (int i = 0; i < keys.length; i++) {
                store.remove(rootCtx, keys[i]);
            }
        }
        catch (Exception e) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }


    /**
     * Restores the in-memory index of keys.
     *
     * @return The restored set of keys stored persistently.
     */
    @Override
    public synchronized String[] restore() {

        // If there is no file name, there is nothing to restore
        if (fileName == null ) {
            // Returns null, not an empty array, when the store is not persistent.
            return null;
        }

        String[] keys = null;

        try {
            // getKeysStringArray catches its own failures, so this normally returns an array,
            // possibly empty.
            keys = getKeysStringArray();
        }
        catch (Exception e) {
            repoCleanup();
        }
        return keys;
    }


    /**
     * Stores the specified key/Values mapping. It is assumed that
     * the Values object being stored can be saved, i.e., is
     * "immutable" or "copy on update" based upon code higher up the call stack.
     *
     * @param key The key associated with the specified Values.
     * @param v The Values being stored.
     *
     */
    @Override
    public synchronized void store(String key, Values v) {

        // If there is no file name, don't save
        if (fileName == null ) {
            return;
        }

        // add to store
        try {
            // The Values is handed to the KVStore as given; the caller contract above covers
            // mutation.
            store.put(rootCtx, key, v);
        }
        catch (Exception e) {
            // something went wrong
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }


    /**
     * Loads the Values associated with the specified key.
     *
     * @param key The key to be used to find the Values.
     *
     * @return The Values associated with the specified key. Null if the key
     * can't be found or loading fails.
     */
    @Override
    public synchronized Values load(String key) {

        // If there is no file name, don't load
        if (fileName == null ) {
            return null;
        }

        Values val = null;

        // try to load
        try {
            val = store.get(rootCtx, key);
        }
        catch (Exception e) {
            // something went wrong
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return val;
    }


    /**
     * Deletes the Values stored using the specified key.
     *
     * @param key The key associated with the Values to be deleted.
     */
    @Override
    public synchronized void delete(String key) {

        // If there is no file name, there is nothing to delete
        if (fileName == null ) {
            return;
        }

        // do the deed
        try {
            store.remove(rootCtx, key);
        }
        catch (Exception e) {
            // something went wrong
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }


    /**
     * Is this store persistent?
     *
     * @return true when a file name has been specified.
     */
    @Override
    public boolean isPersistent() {
        // shutdown clears fileName, so this becomes false afterwards.
        return (fileName != null);
    }


    /**
     * Is this store distributed?
     *
     * @return false
     */
    @Override
    public boolean isDistributed() {
        return false;
    }


    /**
     * Checks whether the given key already exists in the cache.
     *
     * @param key The key to check in the cache.
     */
    @Override
    public boolean cacheExists(String key) {
        boolean b = false;

        try {
            // Any error is reported as the key being absent.
            b = store.contains(rootCtx, key);
        }
        catch (Exception e) {
            b = false;
        }
        return b;
    }



    /**
     * Performs an orderly shutdown of the store.
     */
    @Override
    public synchronized void shutdown() {

        // in memory, don't do anything
        if (fileName != null ) {

            try {
                // Clearing fileName makes store, load, delete and restore return early after
                // shutdown.
                store = null;
                fileName = null;
            }
            catch (Exception e) {
                JournalLogger.logDebugPlus(3, 9998, 16, e);
            }
        }

        // After this, the root lookups, put, remove, elements and keys throw NullPointerException.
        root = null;
    }


    /**
     * Returns the specified ServiceCache object from the store. The
     * name corresponds to the name of the service being cached.
     *
     * @param name The name of the service for which the ServiceCache is to
     * be returned. This can be null.
     *
     * @return The ServiceCache object associated with the service name.
     * Null if the service name is null or if it currently isn't cached.
     *
     * @see #put
     */
    @Override
    public ServiceCache getForRead(String name) throws OStoreException {

        // The ServiceCache registry lives only in memory in root. It is kept apart from the
        // KVStore entries.
        return (name == null) ? null : root.get(name);
    }


    /**
     * Returns the specified ServiceCache object from the store. The
     * name corresponds to the name of the service being cached.
     *
     * @param name The name of the service for which the ServiceCache is to
     * be returned. This can be null.
     *
     * @return The ServiceCache object associated with the service name.
     * Null if the service name is null or if it currently isn't cached.
     *
     * @see #put
     */
    @Override
    public ServiceCache getForUpdate(String name) throws OStoreException {

        return (name == null) ? null : root.get(name);
    }


    /**
     * Puts the ServiceCache object into the store under the name
     * of the service to which it is related.
     *
     * @param key The name of the service.
     * @param svcCache The ServiceCache object to be put into the
     * store.
     */
    @Override
    public void put(String key, ServiceCache svcCache) {

        // Replaces any ServiceCache already held under the key. Hashtable rejects null keys and
        // values.
        root.put(key, svcCache);
    }


    /**
     * Removes the cache entry for the named service, if present.
     *
     * @param key the name by which the cache entry is referenced
     */
    @Override
    public Object remove(String key) {

        try {
            return root.remove(key);
        }
        catch (Exception e) {
            // bad removal
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return null;
    }


    /**
     * Answers the elements of the store
     */
    @Override
    public Enumeration<ServiceCache> elements() {

        return root.elements();
    }


    /**
     * Answers the keys of the store
     */
    @Override
    public Enumeration<String> keys() {

        return root.keys();
    }


    /**
     * Releases the recently "locked" entity. Does nothing in this store.
     */
    @Override
    public void release() { }


    /**
     * Performs garbage collection on the store. Does nothing in this store.
     */
    @Override
    public void gc() { }


    /**
     * Commits the store
     */
    @Override
    public void commit() { }


    /**
     * Checks for underflow and overflow of the store. Does nothing in this store.
     */
    @Override
    public void checkCapacity() { }


    /**
     * Refresh the store contents. Does nothing in this store.
     */
    @Override
    public void refresh()  { }

    private void repoCleanup() {
    }

    /**
     * Shutdown of the store.
     */
    @Override
    protected void finalize() throws IOException {
        shutdown();
    }

    /**
     * List the cache.
     * @param nsName the service whose cache entries are listed
     * @return an empty list
     */
    @Override
    public List<ServiceResult> listCache(NSName nsName){
        // This store does not list entries, so the list is always empty.
        return new ArrayList<ServiceResult>();
    }
}
