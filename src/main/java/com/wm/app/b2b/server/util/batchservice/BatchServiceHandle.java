/*
 * Splits the record array stored in a pipeline under resultSetKey into blocks of batchSize and
 * stores each block in a BatchServiceManager cache, then hands the blocks back one at a time. Each
 * stored block is a clone of the whole pipeline with only the resultSetKey entry replaced by that
 * block. The serializable handle holds the cursor state (currentIndex, numBlocks) that
 * createBatches resets and next advances. createBatches must run before next and hasMore give
 * meaningful results.
 */
package com.wm.app.b2b.server.util.batchservice;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.text.UUID;

import java.io.Serializable;

public class BatchServiceHandle implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The handle and cacheKey are separate UUIDs; cacheKey is only the base of the per-block keys.
	 */
	private String handle;
	private String cacheKey;
	private int  batchSize;
	private String resultSetKey;
	private int    currentIndex;
	private int    numBlocks;
	private int    timeToLive;
	private String serviceName;
	
	
	public BatchServiceHandle(String serviceName, int batchSize, int timeToLive) {
		super();
		this.serviceName = serviceName;
		this.batchSize = batchSize;
		this.timeToLive = timeToLive;
		this.handle = UUID.generate();
		this.cacheKey = UUID.generate();
		this.currentIndex = 0;
		this.numBlocks = 0;
	}
	
	
	public String getHandle() {
		return handle;
	}
	
	/**
	 * Key of the block at the cursor, such as base "_2" when currentIndex is 2.
	 */
	public String getCacheKey() {
		return getCacheKey(currentIndex);
	}
	
	private String getCacheKey(int inNdx) {
		return cacheKey + "_" + inNdx;
	}
	
	public int getBatchSize() {
		return batchSize;
	}
	
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	public String getResultSetKey() {
		return resultSetKey;
	}
	
	public void setResultSetKey(String resultSetKey) {
		this.resultSetKey = resultSetKey;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}


	public String getServiceName() {
		return serviceName;
	}


	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	
	void setNumBlocks(int inBlocks) {
		numBlocks = inBlocks;
	}
	
	/**
	 * For 10 records and batchSize 4, the loop stores blocks of 4, 4 and 2 under indexes 0 to 2
	 * and sets numBlocks to 3. With an empty array nothing is stored, numBlocks becomes 0 and
	 * hasMore reports false.
	 */
	public void createBatches(BatchServiceManager cacheMgr, IData pipeline) throws ServiceException {
		IDataMap    in        = new IDataMap(pipeline);
		IData[]     resultSet = in.getAsIDataArray(getResultSetKey());
		int         i         = 0;
		int         blksize   = batchSize;
		int         blkNdx    = 0;
		IData       data;
		
		if(resultSet != null) {
			while(i < resultSet.length) {
				int remaining  = resultSet.length - i;
				
				// Only the last block shrinks to the leftover count, so every earlier block holds
				// exactly batchSize records.
				if(remaining < blksize) {
					blksize = remaining;
				}
				IData[]   block = new IData[blksize];
				System.arraycopy(resultSet, i, block, 0, blksize);
				i += blksize;
				
				data = buildBlock(pipeline, block);
				cacheMgr.storeServiceData(getCacheKey(blkNdx), data);
				++blkNdx;
			}
			numBlocks    = blkNdx;
			currentIndex = 0;
		} else {
			throw new ServiceException(BatchServiceExceptionBundle.class,
				BatchServiceExceptionBundle.BATCH_SERVICE_RESULTSETKEY_MISSING,"",getResultSetKey());
		}		
	}
	
	/**
	 * Cloning keeps every other pipeline value in each block, so each block can be used as a full
	 * pipeline on its own.
	 */
	private IData buildBlock(IData in, IData[] block) {
		IData out  = IDataUtil.clone(in);
		IDataMap pipe = new IDataMap(out);
		pipe.put(resultSetKey, block);
		
		return out;
	}
	
	
	public IData next(BatchServiceManager cacheMgr) {
		// The end check applies only once blocks exist; while numBlocks is 0 the lookup still
		// runs.
		if(numBlocks > 0 && currentIndex >= numBlocks)
			return null;
		
		String cacheKey = getCacheKey();
		IData  returnData = cacheMgr.retrieveServiceData(cacheKey);
		
		// The cursor advances only when a block is found, so a missing entry returns null without
		// skipping ahead; removing it ensures each block is served once.
		if(returnData != null) {
			// data has been retrieved - remove it from the cache
			cacheMgr.removeServiceData(cacheKey);
			++currentIndex;
		}
		
		return returnData;
		
	}
	
	public boolean hasMore() {
		return numBlocks > 0 && currentIndex < numBlocks ? true : false;
	}
}
