/*
 * Serves as the store ParsingManager builds when caching is off: it hands out increasing ids and
 * keeps the big-memory, cache, overflow and peak-usage settings pushed into it before
 * initialization. put, getAndRemove and peek throw NotOperationalCachingEcxception while
 * cacheEnabled is false and UnsupportedOperationException otherwise, while remove returns quietly
 * when it is false. The big-memory and cache setters are ignored once the store is initialized.
 */
package com.wm.app.b2b.server.parsing;

import com.wm.cacheddom.NotOperationalCachingEcxception;
import com.wm.cacheddom.XMLStoreThrottledBase;

import java.util.concurrent.Semaphore;

public class XMLStoreBaseImpl extends XMLStoreThrottledBase
{
    // simple access counters: how may times documents came in and went out.
    protected int getCount = 0;
    protected int putCount = 0;

    /**
     * -1 marks the value as unset; getMaxBigMemoryBytes replaces any negative value with one
     * gibibyte.
     */
    protected long maxBigMemoryBytes = -1l;
    protected boolean useBigMemory;
    protected boolean shutdownInProgress;

    /**
     * Binary units, so GIGABYTES is 1073741824.
     */
    protected static final long KILOBYTES = 1024;
    protected static final long MEGABYTES = KILOBYTES * KILOBYTES;
    protected static final long GIGABYTES = KILOBYTES * MEGABYTES;

    Semaphore localBytes;
    Semaphore activeDocCount;
    static int diskpathCount = 0;

    protected long peakBigMemoryUsage;

    /**
     * Incremented before use, so the first id handed out is 1.
     */
    protected int curStoreId = 0;
    protected boolean cacheEnabled = false;
    protected boolean useCache = false;

    protected boolean overflowToDisk = false; // allows to start writing docs to disk
    
    public static boolean traceAccess = false; // for debugging only
    public static void setTraceAccess(boolean b) { 
    	traceAccess = b; 
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Ignored once the store is initialized, so the limit has to be set before initialize.
     */
    public void setBigMemoryBytes(long bytes) {
        if (initialized)
            return;
        maxBigMemoryBytes = bytes;
    }
    
    /**
     * The default is written into the field on first read, so later reads return it without the
     * check.
     */
    public long getMaxBigMemoryBytes () {
    	if (maxBigMemoryBytes < 0)
    		maxBigMemoryBytes = GIGABYTES;
    	return maxBigMemoryBytes;
    }

	public void setOverflowToDisk(boolean b) {
		overflowToDisk = b;
	}
    
	public boolean isOverflowToDisk() {
		return overflowToDisk;
	}
	
    /**
     * Synchronized so concurrent callers never receive the same id.
     */
    public synchronized Object getXMLStoreId() {
        curStoreId++;
        return new Integer(curStoreId);
    }

    /**
     * The trace output is printed before the check, so it appears even when the call then throws.
     */
    public synchronized void put(Object xstoreId, Object payload) {
    	if (traceAccess) {
    		System.out.println("+++ XMLStoreBaseImpl about to put: " + xstoreId);
        	System.out.println("    free memory: " + (Runtime.getRuntime().freeMemory()/1000000) + "M");
    	}
        
        if (!cacheEnabled)
            throw new NotOperationalCachingEcxception();
        throw new UnsupportedOperationException("'put' not supported by XMLStoreBaseImpl");
    }

    public synchronized Object getAndRemove(Object xstoreId) {
    	if (traceAccess) {
    		System.out.println("+++ XMLStoreBaseImpl getAndRemove: " + xstoreId);
    		System.out.println("    free memory: " + (Runtime.getRuntime().freeMemory()/1000000) + "M");
    	}
        if (!cacheEnabled)
            throw new NotOperationalCachingEcxception();
        throw new UnsupportedOperationException("'getAndRemove' not supported by XMLStoreBaseImpl");
    }

    /**
     * Unlike the other accessors this is not synchronized and does not throw while caching is
     * disabled.
     */
    public void remove(Object xstoreId) {
        if (!cacheEnabled)
            return;
        throw new UnsupportedOperationException("'remove' not supported by XMLStoreBaseImpl");
    }

    public synchronized Object peek(Object xstoreId) {
    	if (traceAccess)
    		System.out.println("+++ XMLStoreBaseImpl peek: " + xstoreId);
        if (!cacheEnabled)
            throw new NotOperationalCachingEcxception();
        throw new UnsupportedOperationException("'peek' not supported by XMLStoreBaseImpl");        
    }

    /**
     * The no-argument form waits for shutdown to finish.
     */
    public void shutdown()
    {
        shutdown(true);
    }
    
    @Override
    public void shutdown(boolean wait)
    {
		super.shutdown(wait);
    }

    public int getWriteCount() {
        return putCount;
    }

    public int getReadCount() {
        return getCount;
    } 

	String initFailureMessage;
	public String getInitializationFailureMessage() {
		return initFailureMessage;
	}	

	/**
	 * Both flag setters return early after initialization, so the flag has to be set first.
	 */
	public void setUseBigMemory(boolean use) {
        if (isInit())
            return;
        useBigMemory = use;
    }

    public void setUseCache(boolean use) {
        if (isInit())
            return;
        useCache = use;
    }

    public synchronized boolean isShuttingDown() {return shutdownInProgress;}
    public synchronized void setShuttingDown() {shutdownInProgress = true;}

    /**
     * Always 0 for any id in this store.
     */
    public int getStatus(Object id) {
    	return 0;
    }

	public synchronized long getPeakBigMemoryUsage() { return peakBigMemoryUsage;}
	public synchronized void setPeakBigMemoryUsage(long pm) { peakBigMemoryUsage = pm;}
	
	/**
	 * This store has no usage source, so it always returns 0.
	 */
	public synchronized long getCurrentBigMemoryUsage() {
		return 0l;
	}
	
    /**
     * The peak only ever rises; with usage fixed at zero here, a non-negative peak is left
     * unchanged.
     */
    public synchronized void updatePeakBigMemoryUsage() {
    	long x = 0l; // no usage lookup in the base store
    	if (x > peakBigMemoryUsage) {
    		peakBigMemoryUsage = x;
    	}
    }
}
