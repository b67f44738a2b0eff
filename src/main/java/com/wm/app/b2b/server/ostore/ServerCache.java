package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** 
 * This class operates on the cache for the Integration Server.
 */
public class ServerCache {
	
	final static int FILE_STORE = 1;
	private static int storeType;
	
    /** The pointer to the cache data store. */
	private static CacheStore cacheStore;
    private static boolean initialized;
    final transient static String storePath = "datastore/ServiceCache";

	/**
	 * Initializes the cache.
	 */
    public static void init() {
        // init() may be called more than once, but only the first successful call builds a store.
        if( initialized ) {
            logMessage("Already initialized");
            return;
        }
        // Are the cache entries persistent?
        String s = Config.getProperty("true", "watt.server.cache.isPersistent");
        // Any value other than a case-insensitive "true" turns persistence off; an unset property
        // defaults to persistent.
        boolean isPersistent = Boolean.valueOf(s).booleanValue();
        logMessage("isPersistent=" + isPersistent);
        cacheStore = initCacheStore(isPersistent);
        // A failed store creation leaves initialized false, so every later call stays a no-op and
        // a later init() or refreshCacheStore() may retry.
        initialized = (cacheStore != null);
    }
    
    /**
     * Returns null when construction throws; the Throwable is logged, not rethrown, so init()
     * never fails with an exception.
     */
    private static CacheStore initCacheStore( boolean inPersistFlag ) {
        CacheStore returnStore = null;
        try {
            if( CacheManagerConfig.isTCDB() ) {
                returnStore = new TCStoreCacheStore();
            } else {
                // The persist flag only affects the repository store; a null path is passed when
                // entries are not persistent.
                String repoStorePath = inPersistFlag ? storePath : null;
                // Default to ehcache
                String storeCacheType = Config.getProperty("ehcache", "watt.server.cache.storeType");
                if( "ehcache".equalsIgnoreCase(storeCacheType) ) {
                    returnStore = new EhcacheStore();
                } else {
                // Default to repo store if anything else in config property
                    returnStore = new RepoStore(repoStorePath);
                    // storeType is set only for the repository store, so load() restores entries
                    // only for it; the TC and ehcache stores leave it at 0.
                    storeType = FILE_STORE;
                }
            }
        } catch( Throwable e ) {
            logException(Server.getErrorText(e));
        }
        
        return returnStore;
    }

    public static boolean isInitialized() {
        return initialized;
    }

	/**
	 * Restores the persisted cache entries of a file based store.
	 */
     public static void load() {
    	// load() requires init() to have run first, because it reads storeType and cacheStore.
    	if( !initialized ) {
    		logMessage("Not initialized");
    		return;
    	}

    	if( storeType != FILE_STORE )
            return;
         
        String[] keys = cacheStore.restore();
        if( keys == null )
            return;
        // Each key is handled in its own try block so one bad entry does not stop the rest from
        // being restored.
        for ( int i = 0; i < keys.length; i++ ) {
            ServiceCache fc = null;
            try {
                Values v = cacheStore.load(keys[i]);
                String svcName = ServiceCacheImpl.getKeySvc(keys[i]);
                // The service cache is fetched for update by service name; a null result means the
                // service no longer has a cache, so the stored entry is dropped.
                fc = cacheStore.getForUpdate(svcName);
                if( fc != null ) {
                    fc.restore(keys[i], v);
                    NSName name = NSName.create(svcName);
                    if( name != null )
                        Statistics.addCacheEntry(name);
                } else {
                    // Service has been removed
                    cacheStore.delete(keys[i]);
                }
            } catch( IllegalArgumentException e ) {
                cacheStore.delete(keys[i]);
            } catch( OStoreException e ) {
                logException(e);
                // After a store failure the store is reopened and the loop goes on with the next
                // key.
                cacheStore.reopen();
            } finally {
           		// Every getForRead/getForUpdate must be paired with release(), even when the
           		// lookup failed or returned null.
           		cacheStore.release();
            }
        }
    }
    
    /**
     * What kind of cache entry do I make when a new service is
     * encountered. This should be a ServiceCache.
     * @return ServiceCache
     */
    private static ServiceCache makeServiceCache( NSName svc ) {
        return new ServiceCacheImpl(svc);
    }
    
    /**
     * GC the cache store
     */
    static public void gc() {
    	if( initialized )
    		cacheStore.gc();
    }	

    /**
     * Let other threads know that caching may terminate.
     */
    public static void shutdown() {
    	if( initialized ) {
    		cacheStore.shutdown();
    	}
    	// Cleared even when the store was never created, so later calls return early.
    	initialized = false;
    }

    /**
     * Get the cache store.
	 * @return CacheStore, or null if the cache is not initialized
	 */
    public static CacheStore getCacheStore() {
    	// Callers get null rather than a store that was never created or has been shut down.
    	return initialized ? cacheStore : null;
    }
	    
    /**
	 * Is the cache entry enabled for the given service?
	 * @param name  Service to check
	 * @return true/false if the service is enabled/disabled  
	 * @exception OStoreException  if the cache store access fails
	 */
    public static boolean isEnabled( NSName name ) throws OStoreException {
    	if( !initialized )
        	return false;
        try {
            ServiceCache sc = cacheStore.getForRead(name.toString());
            return ( sc!=null && sc.isEnabled() );
        } finally {
        	cacheStore.release();
        }            
    }

    /**
	 * Is the prefetch feature enabled for the given service?.
	 * @param name  Service to check
	 * @return true/false if the prefetch feature is enabled/disabled  
	 * @exception OStoreException  if the cache store access fails
	 */
    public static boolean isPrefetch( NSName name ) throws OStoreException {
    	if( !initialized )
        	return false;
        try {
            ServiceCache sc = cacheStore.getForRead(name.toString());
            // A negative threshold means prefetch is off; zero counts as enabled.
            return ( sc!=null && sc.getPrefetchThreshold()>=0 );
        } finally {
        	cacheStore.release();
        }            
    }
    
    /**
	 * Return the prefetch threshold for the given service
	 * @param name  Service to check
	 * @return prefetch rate, if defined, 0 otherwise
	 * @exception OStoreException  if the cache store access fails
	 */
	public static int getPrefetchThreshold( NSName name ) throws OStoreException {
	    if( !initialized )
	    	return 0;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForRead(name.toString());
	        return ( sc!=null ? sc.getPrefetchThreshold() : 0 );
	    } finally {
	    	cacheStore.release();
	    }
	}
    
    /**
	 * Return the time to live for the cache for a given service
	 * @param name  Service to check
	 * @return duration, if defined, 0 otherwise
	 * @exception OStoreException  if the cache store access fails
	 */
	public static long getTTLInMillis( NSName name ) throws OStoreException {
	    if( !initialized )
	    	return 0L;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForRead(name.toString());
	        return ( sc!=null ? sc.getTTL() : 0L );
	    } finally {
	    	cacheStore.release();
	    }
	}

	/**
	 * Set the time-to-live for the cache for the given service.
	 * @param name  Service to set
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void setTTLInMins( NSName name, int minutes ) throws OStoreException {
	    if( !initialized )
	    	return;
	    try {
	        ServiceCache sc = cacheStore.getForUpdate(name.toString());
	        if( sc != null )
	        	sc.setTTL(minutes);
	    } finally {
	    	cacheStore.release();
	    }
	}
	
	/**
	 * Enable the caching of a service.
	 * @param name  Service to enable
	 * @param TTLInMins  Time-to-live for cache entries (in minutes)
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void enableCache( NSName name, int TTLInMins ) throws OStoreException {
	    if( !initialized )
	    	return;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForUpdate(name.toString());
	        if( sc == null )
	            sc = makeServiceCache(name);
	        // The TTL is applied even when caching is already enabled, so calling this again only
	        // changes the TTL.
	        sc.setTTL(TTLInMins);
	        if( sc.isEnabled() )
	            return;
	        // Only a new or disabled cache is put into the store; the flag is set after the put.
	        cacheStore.put(name.toString(), sc);
	        sc.setEnabled(true);
	    } finally {
	    	cacheStore.release();
	    }
	    // Update stats best effort
	    Statistics.setCacheParams( name, true, false );
    	logMessage("Cache Enabled (" + name + ") TTL=" + TTLInMins + " minutes");
	}

	/**
	 * Disable the caching of a service.
	 * @param name  Service to disable
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void disableCache( NSName name ) throws OStoreException {
	    if( !initialized )
	    	return;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForUpdate(name.toString());
	        if( sc == null )
	            return;
	        // The cache is marked disabled before it is removed, so a reader that still holds it
	        // sees it as disabled and returns a miss.
	        sc.setEnabled(false);
	    	cacheStore.remove(name.toString());
	        sc.setPrefetchThreshold(-1);
	        sc.clearEntries();
	    } finally {
	    	cacheStore.release();
	    }
	    // Update stats best effort
	    Statistics.setCacheParams( name, false, false );
    	logMessage("Cache Disabled (" + name.toString() + ")");
	}

	/**
	 * Enable prefetch for a service. If this service caching is disable
	 * than nothing is done.
	 * @param name  Service to change the prefetch for
	 * @param Threshold  Prefetch threshold rate
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void enablePrefetch( NSName name, int Threshold ) throws OStoreException {
	    if( !initialized )
	    	return;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForUpdate(name.toString());
	        if( sc==null || !sc.isEnabled() )
	            return;
	        // A negative threshold is ignored and the current setting is kept; use disablePrefetch
	        // to turn prefetch off.
	        if( Threshold >= 0 )
	        	sc.setPrefetchThreshold(Threshold);
	    } finally {
	    	cacheStore.release();
	    }
	    // Update stats best effort
	    Statistics.setCacheParams( name, true, true );
	}
    
	/**
	 * Disable prefetching for a service. This does not affect the
	 * enabling of caching.
	 * @param name  Service to change the prefetching for
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void disablePrefetch( NSName name ) throws OStoreException {
	    if( !initialized )
	    	return;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForUpdate(name.toString());
	        if( sc == null || !sc.isEnabled() )
	            return;
	        sc.setPrefetchThreshold(-1);
	    } finally {
	    	cacheStore.release();
	    }
	    // Update stats best effort
	    Statistics.setCacheParams( name, true, false );
	}

    /** Refresh the cache from the store, if enabled */
    public static void refreshCacheStore() throws OStoreException {
    	// When not initialized, this attempts a fresh init() instead of refreshing a store that
    	// does not exist.
    	if( !initialized )
        	init();
        else {
	        cacheStore.refresh();
	        initialized = true;
        }
    }
    /** Reset all cache entries from all services. */
    public static void resetCache() throws OStoreException {
		resetCache(true);
    }
	
    /** Reset all cache entries from all services. */
    public static void resetCache(boolean clearCacheStore) throws OStoreException {
        if( !initialized )
            return;
        // Each key is turned back into a service name; resetting a service without an enabled
        // cache does nothing.
        Enumeration<String> names = cacheStore.keys();
        while( names.hasMoreElements() )
            resetCache(NSName.create(names.nextElement()), clearCacheStore);
    }

	/**
	 * Clears all entries of the cache for the given
	 * service. 
	 * @param name  Service to reset
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void resetCache( NSName name ) throws OStoreException {
		resetCache(name, true);
	}
	
	/**
	 * Clears all entries of the cache for the given
	 * service. 
	 * @param name  Service to reset
	 * @exception OStoreException  if the cache store access fails
	 */
	public static void resetCache( NSName name, boolean clearCacheStore ) throws OStoreException {
	    if( !initialized )
	    	return;
	    ServiceCache sc = null;
	    try {
	        sc = cacheStore.getForUpdate(name.toString());
	        // Disabled services are skipped; their entries were already cleared when caching was
	        // disabled.
	        if( sc==null || !sc.isEnabled() )
	            return;
	        sc.clearEntries(clearCacheStore);
	        Statistics.clearCacheEntry(name);
	        JournalLogger.logDebug(5, 16, name.toString());
	    } finally {
	    	cacheStore.release();
	    }
	}
	
    /**
	 * List cache entries
	 * @param nsName  Service to list entries for
	 * @return List of cache entries
	 */
    public static List<ServiceResult> listCache( NSName nsName ) throws OStoreException {
    	if( !initialized )
    		return new ArrayList<ServiceResult>();
    	return cacheStore.listCache(nsName);
    }

    /**
	 * Returns a cached entry
	 * @param name  Service to check
	 * @param id  numeric-string id for this entry
	 * @param input  Input to service
	 * @return Output of that service
	 */
	public static Values get( NSName name, String id, Values input ) {
	    ServiceCache sc = null;
	    Values out = null;
	    // Returns null both on a miss and when the cache is not initialized, so callers cannot
	    // tell the two apart.
	    if( !initialized )
	    	return null;
	    try {
	        sc = cacheStore.getForRead(name.toString());
	        // A null ServiceCache here means the service has no cache and is treated as a miss.
	        if( sc != null )
	            out = sc.get(id, input);
	        cacheStore.release();
	    } catch( OStoreGCException e ) {
	        logMessage("[Get/GC] " + e.getMessage());
	    } catch( OStoreException e ) {
	        logException(e);
	        cacheStore.release();
	    }
	    return out;
	}

    /**
	 * Delete a cache entry
	 * @param name  Service to check
	 * @param id  numeric-string id for this entry
	 */
	public static void delete( NSName name, String id ) {
		// Unlike get and put, there is no initialized check before the store is used.
		ServiceCache sc;
		try {
			sc = cacheStore.getForRead(name.toString());
		    sc.clearEntry(id);
		    cacheStore.release();
		} catch (Exception ex) {
            logException(ex);
            cacheStore.release();
		}
	}

	/**
	 * Puts an entry in the cache
	 * @param name  Service to check
	 * @param id  numeric-string id for this entry
	 * @param input  Input to service
	 * @param output  Service result to cache
	 */
	public static void put( NSName name, String id, Values input, Values output ) {
		ServiceCache sc = null;
	    if( !initialized )
	    	return;
	    try {
	        sc = cacheStore.getForRead(name.toString());
	        if( sc != null )
	            sc.put(id, input, output);   
	    	cacheStore.release();
	    } catch( OStoreGCException e ) {
	        logMessage("[Put/GC] " + e.getMessage());
	    } catch( OStoreException e ) {
	        logException(e);
	        cacheStore.release();
	    }	    
	}

	/**
	 * Sweep the cache and remove old entries. Also prefetch entries.
	 */
	static public void sweep() {
	    if( !initialized )
	    	return;
		logMessage("[Cache Sweep] Executing sweeper to delete expired cache entries.");
		long startTime = System.currentTimeMillis();
		// Every service cache is swept, then all changes are committed in one step.
		Enumeration<ServiceCache> caches = cacheStore.elements();
		while( caches.hasMoreElements() )
			caches.nextElement().sweepEntries();
		cacheStore.commit();
		long endTime = System.currentTimeMillis();
		// Whole minutes, rounded down; for example 125000 ms gives 2, and runs under a minute are
		// not logged.
		long minsToRun = ( ( endTime - startTime ) / 1000 ) / 60;
		if( minsToRun > 0 )
			logMessage("Cache Sweep minutes=" + minsToRun);
	}
	
	/**
	 * Save exception information into Exception Log
	 * @param inExcept  exception object
	 */
	static private void logException( Throwable inExcept ) { 
	    JournalLogger.logDebugPlus(3, 9998, 16, inExcept); 
	}

	/**
	 * Save exception information into Exception Log
	 * @param inMsg  exception text
	 */
	static private void logException( String inMsg ) { 
	    // String exceptions are logged under message id 9998 and plain messages under 9999.
	    logMessage(9998, inMsg); 
	}

	/**
     * Save a message in the server journal log
     * @param inMsg  message text for journal log
     */
    static private void logMessage( String inMsg ) { 
        logMessage(9999, inMsg); 
    }

    /**
     * Save a message in the server journal log
     * @param inMsgId  id of the message
     * @param inMsg  text for journal log
     */
    static private void logMessage( int inMsgId, String inMsg ) { 
        JournalLogger.logDebugPlus(3, inMsgId, 16, inMsg); 
    }
}
