/*
 * Keeps one process-wide batch-service manager, created lazily on first access and chosen by the
 * cache configuration between two cache-backed subclasses. The subclasses store batch handles and
 * per-key service data, and must prepare their cache in initCacheManager before use.
 */
package com.wm.app.b2b.server.util.batchservice;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.util.batchservice.cachev2.BatchServiceManagerEhcacheV2;
import com.wm.app.b2b.server.util.batchservice.cachev3.BatchServiceManagerEhcacheV3;
import com.wm.data.IData;

/**
 * BatchServiceManager is a wrapper for a cache used to persist data
 * for the Batch Service methods.
 */
public abstract class BatchServiceManager {
	
	/**
	 * Names shared with the subclasses for locating the cache configuration, the cache, and its
	 * handle and result regions.
	 */
	protected static final String batchServiceCacheConfig = "ZallaDor-IS-Core";
	protected static final String batchServiceCache       = "ZallaDor.IS.Core";
	protected static final String batchHandles            = "IteratorHandles";
	protected static final String batchServices           = "IteratorResults";
	
	private static BatchServiceManager bsm = null;
	private static Object sync = new Object();
	
	protected BatchServiceManager() throws ServiceException {
	}
	
	
	public static void initBatchServiceManager() throws ServiceException { 
		// The lock on sync is reentrant, so the nested getCurrent call does not deadlock when
		// getCurrent already holds it.
		synchronized(sync) {
			getCurrent().initCacheManager();
		}
	}
	
	private static BatchServiceManager initInstance() throws ServiceException {
		return CacheManagerConfig.isTCDB() ? new BatchServiceManagerEhcacheV3() : new BatchServiceManagerEhcacheV2();
	}
	
	public static BatchServiceManager getCurrent() throws ServiceException {
		synchronized(sync) {
			if(bsm == null) {
				bsm = initInstance();
				boolean initialised = false;
				try {
					// bsm is already set here, so the nested getCurrent returns it and only
					// initCacheManager runs.
					initBatchServiceManager();
					initialised = true;
				} finally {
					// A failed initialisation clears bsm, so the next getCurrent retries instead
					// of returning a half-prepared manager.
					if(!initialised) {
						bsm = null;
					}
				}
			}
		}
		return bsm;
	}
	
	protected abstract void initCacheManager() throws ServiceException;
	
	public abstract BatchServiceHandle retrieveHandle(String key);
	
	public abstract void storeHandle(BatchServiceHandle handle);
	
	public abstract boolean isKeyInCache(String key);
	
	public abstract BatchServiceHandle initHandle(String serviceName, int batchSize, int timeToLive, String resultSetKey, IData pipeline) throws ServiceException;
	
	public abstract void removeHandle(String key);
	
	public abstract void removeHandle(BatchServiceHandle handles);
	
	public abstract IData retrieveServiceData(String key);
	
	public abstract void storeServiceData(String key, IData value);
	
	public abstract void removeServiceData(String key);
}
