package com.wm.app.b2b.server.ostore;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.storage.IKVStore;
import com.wm.util.storage.KVStoreFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * RepoStore based on the KVStore
 */
public class RepoStore extends CacheStoreImpl {

    /**
     * Name associated with this store.
     */
    private String fileName;

    /**
     * The backing KVStore.
     */
    private IKVStore store;

    /**
     * Root context
     */
    private String rootCtx;


    /**
     * The default constructor for this store.
     */
    public RepoStore() throws OStoreException {
        // fileName is left null, so store, load, delete and restore do nothing. reopen and
        // cacheExists still use the "ServiceCache" context.
        this.rootCtx = "ServiceCache";
        this.store = KVStoreFactory.create();
    }


    /**
     * Creates a KVStore-backed store under the given name.
     *
     * @param fileName The base name for the repository to be used to persist
     * (write) the service cache. If null, the store is not persistent.
     *
     * @exception OStoreException
     */
    public RepoStore(String fileName) throws OStoreException {

        // set
        this.fileName = fileName;
        // create the store
        this.store = KVStoreFactory.create();

        // add in the file
        if (fileName != null) {
            // put together the context
            try {
                // For example, fileName "orders" gives the context "ServiceCache/orders".
                rootCtx = "ServiceCache/" + fileName;
            }
            catch (Exception e) {
                repoCleanup();
                JournalLogger.logDebugPlus(3, 9998, 16, e);
                throw new OStoreException(e.getMessage());
            }
        }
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

    private String[] getKeysStringArray() {
        ArrayList<String> keys = new ArrayList<String>();
        try {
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
     * Restores the in-memory index of keys.
     *
     * @return The restored set of keys stored persistently.
     */
    @Override
    public synchronized String[] restore() {

        // If there is no file name, there is nothing to restore
        if (fileName == null ) {
            // Returns null, not an empty array, when no file name was given, even though the store
            // may still hold data under its context.
            return null;
        }

        String[] keys = null;

        try {
            keys = getKeysStringArray();
        }
        catch (Exception e) {
            repoCleanup();
        }
        return keys;
    }


    /**
     * Stores the specified key/Values mapping. It is assumed that
     * the Values being stored can be saved, i.e., is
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
            return ;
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
        boolean status = false;
        try {
            // Any error is reported as the key being absent.
            status = store.contains(rootCtx, key);
        }
        catch (Exception ex) {
            status = false;
        }
        return status;
    }



    /**
     * Performs an orderly shutdown of the store.
     * A synchronized method.
     */
    @Override
    public synchronized void shutdown() {

        // The base shutdown is empty, so the inherited ServiceCache table stays usable after
        // shutdown, unlike in FileStore.
        super.shutdown();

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


    private void repoCleanup() {
    }

    /**
     * Shutdown of the store.
     *
     */
    @Override
    protected void finalize() throws IOException {
        shutdown();
    }
}
