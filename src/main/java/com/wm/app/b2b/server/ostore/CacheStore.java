package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.List;

/**
 * Store of the service results cache. It holds the ServiceCache of each cached service, in memory,
 * and the lists of cache entries, as Values under a key made of service name and id, in a store
 * that may be persistent (it keeps them over a restart) or distributed (other servers see them).
 */
public interface CacheStore {

    /** Reopens the store after a shutdown. */
    void reopen();

    /** @return the keys of the entry lists that the store holds */
    String[] restore();

    void store(String key, Values v);

    /** @return the entry list stored under the key, or null */
    Values load(String key);

    void delete(String key);

    boolean isPersistent();

    boolean isDistributed();

    boolean cacheExists(String key);

    void shutdown();

    ServiceCache getForRead(String name) throws OStoreException;

    ServiceCache getForUpdate(String name) throws OStoreException;

    void put(String key, ServiceCache svcCache);

    Object remove(String key);

    Enumeration<ServiceCache> elements();

    Enumeration<String> keys();

    /** Ends the use of a ServiceCache got from getForRead or getForUpdate. */
    void release();

    void gc();

    void commit();

    void checkCapacity();

    void refresh() throws OStoreException;

    /** @return the cached results of the service */
    List<ServiceResult> listCache(NSName nsName);
}
