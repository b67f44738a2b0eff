package com.wm.app.b2b.server.util.batchservice.cachev2;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;
import com.wm.data.IData;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Batch-service manager backed by Ehcache 2: handles live in the "IteratorHandles" cache keyed by
 * handle string, result sets in "IteratorResults" keyed by the handle's cache key.
 */
public class BatchServiceManagerEhcacheV2 extends BatchServiceManager {

    private CacheManager cmgr;
    private Cache handles;
    private Cache services;

    public BatchServiceManagerEhcacheV2() throws ServiceException {
        super();
    }

    @Override
    protected void initCacheManager() throws ServiceException {
        // Both caches are looked up once here; every other method assumes these fields are
        // non-null.
        cmgr = getCacheManager();
        handles = cmgr.getCache("IteratorHandles");
        services = cmgr.getCache("IteratorResults");
    }

    public void removeBatchSvc(String handle) throws ServiceException {
        // The handle is read before removal because its cache key is the only link to the result
        // set in the second cache.
        if (handles.isKeyInCache(handle)) {
            // get the name of the results set before we delete the handle
            // from the cache
            Element ele = handles.get(handle);
            // The element can expire between the key check and the get, so a null element is
            // possible and then nothing is removed.
            if (ele != null) {
                BatchServiceHandle hnd = (BatchServiceHandle) ele.getObjectValue();
                handles.remove(handle);
                services.remove(hnd.getCacheKey());
            }
        }
    }

    /**
     * Loads the "ZallaDor.IS.Core" manager, reloading configuration first if it is not
     * registered, and ensures both iterator caches exist.
     */
    private CacheManager getCacheManager() throws ServiceException {
        CacheManager mgr = null;

        try {
            if (CacheManagerConfig.cacheManagerExists("ZallaDor.IS.Core") == false) {
                CacheManagerConfig.reloadConfiguration("ZallaDor.IS.Core");
            }

            mgr = CacheManagerConfig.getCacheManager("ZallaDor.IS.Core");
            if (mgr == null) {
                throw new ServiceException(BatchServiceExceptionBundle.class, BatchServiceExceptionBundle.CACHE_CACHE_MANAGER_NOT_INITIALIZED, "", new Object[] { "ZallaDor.IS.Core" });
            }

        } catch (Exception e) {
            // This catch also wraps the not-initialized ServiceException thrown just above, so
            // callers see it nested.
            throw new ServiceException(e);
        }

        // Caches are added only when absent, since adding an existing cache name is rejected by
        // Ehcache.
        if (!mgr.cacheExists("IteratorHandles")) {
            mgr.addCache("IteratorHandles");
        }

        if (!mgr.cacheExists("IteratorResults")) {
            mgr.addCache("IteratorResults");
        }

        return mgr;
    }

    /**
     *
     * Fetch a Iterator service Handle to a running IS iterator service from
     * cache.
     *
     * @param inContext
     *            String identifying the IS thread context that this retreival
     *            is executing in.
     * @return BatchServiceHandle associated to the IS service context
     */
    public BatchServiceHandle retrieveHandle(String inContext) {
        BatchServiceHandle returnHandle = null;
        Element elem = null;

        elem = handles.get(inContext);
        if (elem != null) {
            returnHandle = (BatchServiceHandle) elem.getObjectValue();
        }

        return returnHandle;
    }

    /**
     *
     * Store a Iterator service Handle to a running IS iterator service in
     * cache.
     *
     * @param inHandle
     *            BatchServiceHandle associated with a running iterator service
     */
    public void storeHandle(BatchServiceHandle inHandle) {
        if (inHandle != null) {
            // Keyed by the handle string, so a second store with the same handle replaces the
            // first.
            handles.put(new Element(inHandle.getHandle(), inHandle));
        }
    }

    /**
     *
     * Initialze a Iterator service by performing the query then return a Handle
     * to a running IS iterator service in cache.
     *
     * @param inSvcName
     * @param inBatchSize
     * @param inResultsKeyName
     * @return BatchServiceHandle associated with a running iterator service
     */
    public BatchServiceHandle initHandle(String inSvcName, int inBatchSize, int inTTL, String inResultsKeyName, IData inPipeline) throws ServiceException {
        // createBatches receives this manager, so it can store result data through
        // storeServiceData before the handle is returned.
        BatchServiceHandle returnHandle = new BatchServiceHandle(inSvcName, inBatchSize, inTTL);
        returnHandle.setResultSetKey(inResultsKeyName);
        returnHandle.createBatches(this, inPipeline);

        return returnHandle;
    }

    /**
     *
     * Check that a handle for a running Iterator service is still available in
     * cache.
     *
     * @param inContext
     * @return boolean true if available else false.
     */
    public boolean isKeyInCache(String inContext) {
        // Ehcache 2 may report a key that is present but already expired; callers should still
        // tolerate a null from retrieveHandle.
        return handles.isKeyInCache(inContext);
    }

    /**
     *
     * Expire a handle for a running Iterator service in cache.
     *
     * @param inHandleHandle
     */
    public void removeHandle(String inHandleHandle) {
        if (inHandleHandle != null) {
            handles.remove(inHandleHandle);
        }
    }

    /**
     *
     * Expire a handle for a running Iterator service in cache.
     *
     * @param inHandle
     */
    public void removeHandle(BatchServiceHandle inHandle) {
        if (inHandle != null) {
            handles.remove(inHandle.getHandle());
        }
    }

    /**
     *
     * Retrieve a results set from cache.
     *
     * @param inKey
     * @return IData.
     */
    public IData retrieveServiceData(String inKey) {
        IData returnData = null;
        Element elem = null;

        elem = services.get(inKey);
        if (elem != null) {
            returnData = (IData) elem.getObjectValue();
        }

        return returnData;
    }

    /**
     *
     * Store a results set in cache.
     *
     * @param inKey
     * @param inData
     */
    public void storeServiceData(String inKey, IData inData) {
        // Null keys or data are ignored silently rather than stored.
        if ((inKey != null) && (inData != null)) {
            services.put(new Element(inKey, inData));
        }
    }

    /**
     *
     * Expire the results set in cache.
     *
     * @param inKey
     */
    public void removeServiceData(String inKey) {
        if (inKey != null) {
            services.remove(inKey);
        }
    }
}
