package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This implements the standard methods of CacheStore.
 */
public abstract class CacheStoreImpl implements CacheStore {

    /* Map of service names (key) to ServiceCache objects (values).*/
    private final Hashtable<String, ServiceCache> svcNameToCache = new Hashtable<String, ServiceCache>(10);


    /**
     * Only subclasses can create instances.
     */
    protected CacheStoreImpl() {
    }


    /**
     * Performs an orderly shutdown of the store. A synchronized method.
     */
    @Override
    public synchronized void shutdown() {

    }

    /**
     * Returns the specified ServiceCache object from the cache. The
     * name corresponds to the name of the service being cached.
     *
     * @param name The name of the service for which the cache related to this
     * service will be returned. This can be null.
     *
     * @return The ServiceCache object associated with the service name.
     * Null if the service name is null or if it currently isn't cached.
     *
     * @throws OStoreException indicating the store isn't available for
     * servicing this request.
     *
     * @see #put
     */
    @Override
    public ServiceCache getForRead(String name) throws OStoreException {
         // A null name returns null without touching the table, because Hashtable throws
         // NullPointerException for a null key.
         return (name == null) ?  null : svcNameToCache.get(name);
    }


    /**
     * Returns the specified ServiceCache object from the cache. The
     * name corresponds to the name of the service being cached.
     *
     * @param name The name of the service for which the cache related to this
     * service will be returned. This can be null.
     *
     * @return The ServiceCache object associated with the service name.
     * Null if the service name is null or if it currently isn't cached.
     *
     * @throws OStoreException indicating the store isn't available for
     * servicing this request.
     *
     * @see #put
     */
    @Override
    public ServiceCache getForUpdate(String name) throws OStoreException {
        // This is the same lookup as getForRead. This store keeps no separate write view, so both
        // methods return the same shared ServiceCache instance.
        return (name == null) ? null : svcNameToCache.get(name);
    }

    /**
     * Puts the ServiceCache object into the cache under the name
     * of the service to which the cache is related.
     *
     * @param key The name of the service.
     * @param svcCache The ServiceCache object to be put into the
     * store.
     */
    @Override
    public void put(String key, ServiceCache svcCache) {
        // Any ServiceCache already held under the key is replaced. Hashtable throws
        // NullPointerException for a null key or a null value, and that exception reaches the
        // caller.
        svcNameToCache.put(key, svcCache);

    }


    /**
     * Removes the cache entry for the named service, if present.
     * @param key the name by which the cache entry is referenced
     */
    @Override
    public Object remove(String key) {

        try {
            // Returns the removed ServiceCache, or null when nothing was held under the key. A
            // failure such as a null key is logged and also yields null.
            return svcNameToCache.remove(key);
        } catch (Exception e) {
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
        // The enumeration reads the live table rather than a copy. Puts or removes made while it
        // is being walked may or may not be seen.
        return svcNameToCache.elements();
    }


    /**
     * Answers the keys of the store
     */
    @Override
    public Enumeration<String> keys() {
        return svcNameToCache.keys();
    }


    /**
     * Releases the recently "locked" entity. Does nothing in this store.
     */
    @Override
    public void release() {

    }


    /**
     * Performs garbage collection on the store. Does nothing in this store.
     */
    @Override
    public void gc() {

    }


    /**
     * Commits the store
     */
    @Override
    public void commit() {

    }


    /**
     * Checks for underflow and overflow of the store. Does nothing in this store.
     */
    @Override
    public void checkCapacity() {

    }

    @Override
    public void refresh() throws OStoreException  {
    }

    /**
     * List the cache.
     * @param nsName the service whose cache entries are listed
     * @return an empty list
     */
    @Override
    public List<ServiceResult> listCache(NSName nsName) {
        // A new list is built on each call, so callers may modify it. Subclasses that can search
        // their entries override this.
        return new ArrayList<ServiceResult>();
    }

    /**
     * Shutdown of the store.
     */
    @Override
    protected void finalize() throws IOException {
       // Runs shutdown once the store is collected. The base shutdown is empty, so this only has
       // an effect through a subclass override.
       shutdown();
    }

    /**
      * Return The ServiceCache based on the Service name, needed in subclass
      * @param inName the service name
      * @return the ServiceCache for the service, or null
      */
    protected ServiceCache getServiceCache(String inName){
        // Unlike getForRead, there is no null guard here. A null name reaches Hashtable.get and
        // throws NullPointerException.
        return svcNameToCache.get(inName);
    }
}
