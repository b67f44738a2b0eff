/*
 * Keeps iterator-service handles and their result sets in two typed Ehcache 3 caches.
 * "IteratorHandles" is keyed by each handle's getHandle value and "IteratorResults" by the
 * result-set key. Both cache fields stay null until initCacheManager has run, so every other
 * method depends on it having been called. removeBatchSvc ties the two caches together by reading
 * a handle to find its result set.
 */
package com.wm.app.b2b.server.util.batchservice.cachev3;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.data.IData;

import org.ehcache.Cache;
import org.ehcache.CacheManager;

public class BatchServiceManagerEhcacheV3 extends BatchServiceManager {

	private CacheManager cmgr;
	private Cache<String, BatchServiceHandle> handles;
	private Cache<String, IData> services;

	public BatchServiceManagerEhcacheV3() throws ServiceException {
		super();
	}

	@Override
	protected void initCacheManager() throws ServiceException {
		// The caches are only looked up here, not created, so they must already exist under these
		// aliases in the manager named from "Core". Ehcache 3 also checks the requested key and
		// value classes against each cache's configuration.
		String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		cmgr = SAGCMManager.getInstance().getCacheManager(cacheMgrName);

		this.handles = cmgr.getCache("IteratorHandles", String.class, BatchServiceHandle.class);
		this.services = cmgr.getCache("IteratorResults", String.class, IData.class);
	}

	public void removeBatchSvc(String inHandle) throws ServiceException {
		// The handle is read before anything is removed because its getCacheKey value locates the
		// result set; if no handle is cached, the result set is left untouched.
		BatchServiceHandle cachedHandle = handles.get(inHandle);
		if (cachedHandle != null) {
			handles.remove(inHandle);
			services.remove(cachedHandle.getCacheKey());
		}
	}

	@Override
	public BatchServiceHandle retrieveHandle(String inContext) {
		return handles.get(inContext);
	}

	@Override
	public void storeHandle(BatchServiceHandle inHandle) {
		if (inHandle != null) {
			handles.put(inHandle.getHandle(), inHandle);
		}
	}

	@Override
	public BatchServiceHandle initHandle(String inSvcName, int inBatchSize, int inTTL, String inResultsKeyName,
									     IData inPipeline) throws ServiceException {
		BatchServiceHandle returnHandle = new BatchServiceHandle(inSvcName, inBatchSize, inTTL);
		returnHandle.setResultSetKey(inResultsKeyName);
		// createBatches is given this manager and the pipeline; the new handle is returned but not
		// stored, so storeHandle is a separate step for the caller.
		returnHandle.createBatches(this, inPipeline);

		return returnHandle;
	}

	@Override
	public boolean isKeyInCache(String inContext) {
		BatchServiceHandle cachedHandle = handles.get(inContext);
		return cachedHandle != null;
	}

	@Override
	public void removeHandle(String inHandleHandle) {
		if (inHandleHandle != null) {
			handles.remove(inHandleHandle);
		}
	}

	@Override
	public void removeHandle(BatchServiceHandle inHandle) {
		if (inHandle != null) {
			handles.remove(inHandle.getHandle());
		}
	}

	@Override
	public IData retrieveServiceData(String inKey) {
		return services.get(inKey);
	}

	@Override
	public void storeServiceData(String inKey, IData inData) {
		if ((inKey != null) && (inData != null)) {
			services.put(inKey, inData);
		}
	}

	@Override
	public void removeServiceData(String inKey) {
		if (inKey != null) {
			services.remove(inKey);
		}
	}

}
