package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ServiceCacheImpl class is used to manage the CacheEntry and CacheEntryList instances
 * for a service in memory.
 * 
 */
public class ServiceCacheImpl implements ServiceCache {

    /**
     * Both values are read once when the class loads, so ServerCache must be initialized before
     * the first ServiceCacheImpl is created, or getCacheStore() returns null and this line throws.
     */
    private static CacheStore store = ServerCache.getCacheStore();
    private static boolean isPersistent = store.isPersistent();
    
    private static final long MS_PER_MIN = 1000*60;
    /**
     * 15 * 60000 = 900000 ms, used for any TTL of zero or less.
     */
    private static final long DEFAULT_TTL_MS = 15*MS_PER_MIN;
    
    /** Private fields */
    private ConcurrentHashMap<String, CacheEntryList> entryLists;
    private Hashtable<String, Integer> svcIpModel;	// hash table of input parameter
	private NSName svcName;
    private boolean enabled;
    private long    ttlInMillis;
    private int     prefetchThreshold;
    private ConcurrentHashMap<String, InvokeCounter> cacheEntryInvokes;
       
    /** Interior class impl*/
    private class InvokeCounter {
    	private long invokes;
    	
    	public InvokeCounter() {
    		invokes = 0;
    	}
    	
    	public long getInvokes() {
    		return invokes;
    	}
    
    	public void setInvokes( long cnt ) {
    		invokes = cnt;
    	}
    	
    	/** Simple increment */
    	public void increment() {
    		invokes++;
    	}
    	
   }
    
    /**
     * Construct the cache impl. to perform caching for a service and stores/adds those cache entries
     * with in a ConcurrentHashMap keyed by the entry id and classified again by the unique hex values
     * id generated from service's input values. 
     * @param svcName  The service to construct an instance for.
     */
    public ServiceCacheImpl( NSName svcName ) {
        this.svcName = svcName;
        enabled = false;
        // Starts at the default 15-minute TTL and with prefetch disabled.
        setTTL(0);
        prefetchThreshold = -1;
        // Create the top level concurrent hash map that holds lists of cache entries
        entryLists = new ConcurrentHashMap<String, CacheEntryList>(10);
        cacheEntryInvokes = new ConcurrentHashMap<String, InvokeCounter>();
    }

    /**
     * Is the cache entry enabled.
     * @return flag set to true if cache is on/enabled; false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the service cache enabled or disabled.
     * @param enabled flag set to true for caching to be enabled; false otherwise
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Return the number of milliseconds that determines the staleness of a cache entry.
     * @return number of milliseconds before cache entries become stale/invalid
     */
    public long getTTL() {
        return ttlInMillis;
    }

    /**
     * Set the cache entry time to live.
     * The inMins argument represents the number of minutes that should elapse before a
     * cache entry is determined to be stale and invalid.
     * @param inMins number of minutes before cache entries become state/become invalid
     */
    public final void setTTL(int inMins) {
        // Example: 5 minutes gives 300000 ms, and 0 or -3 gives 900000. The long cast keeps large
        // minute counts from overflowing int.
        ttlInMillis = (inMins <= 0) ? DEFAULT_TTL_MS : MS_PER_MIN * (long)inMins;
    }

    /**
     * The prefetch threshold determines the usage threshold that triggers a cache entry 
     * to be retrieved from a prefetch thread before it becomes stale.
     * @return prefetch threshold value
     */
    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }

    /**
     * Set the prefetch threshold, which determines the number of times a cache entry must be
     * accessed during a single cache time to live period to force a prefetch before the cache 
     * entry becomes stale.
     * @param threshold usage threshold that triggers prefetch
     */
    public void setPrefetchThreshold(int threshold) {
        prefetchThreshold = threshold;
    }

    /*
     * Sets the service input model for this cached service
     */
    public void setServiceInputModel(Hashtable<String, Integer> svcIpSig) {
    	svcIpModel = svcIpSig;
    }
    
    /*
     * Gets the service input types for this cached service
     */
    public Hashtable<String, Integer> getServiceInputModel() {
    	return svcIpModel;
    }

    public synchronized void clearEntries() {
    	clearEntries(true);
    }
    
    /** Clear all cache entries for this service */
    public synchronized void clearEntries(boolean clearCacheStore) {
    	// Make a copy and clear the orginal just in case we are asked to 
    	// reset the service during a sweep or when something is adding in another thread
    	ConcurrentHashMap<String, CacheEntryList> tmp = entryLists;
    	// The live map is swapped before the old lists are deleted, so concurrent puts and sweeps
    	// work on the new empty map.
    	entryLists = new ConcurrentHashMap<String, CacheEntryList>(10);
    	if (clearCacheStore) {
    		Enumeration<CacheEntryList> buckets = tmp.elements();
    		while( buckets.hasMoreElements() ) {
    			CacheEntryList bucket = (CacheEntryList)buckets.nextElement();
    			bucket.delete();
    		}
    		// Clean out cache store entries that are not loaded in this map yet
    		// This can occur if a service is on 2 or more nodes and one of the other nodes
    		// is the issuer of the clear
    		if( store.isDistributed() ) {
    			String[] keys = store.restore();
    		    if ( keys!=null && keys.length>0 ) {
    		    	// The result is "service:", so only keys of this service match.
    		    	String svcPrefix = makeKey("");
    		    	for ( int i = 0; i < keys.length; i++ ) {
    		    		String key = keys[i];
    		    		if( key.startsWith(svcPrefix) ) {
    		    	    	CacheEntryList bucket = new CacheEntryList(key, false);
    		    	    	bucket.delete();
    		    		}
    		    	}
    		    }
    		}
    	}
        svcIpModel = null;
        cacheEntryInvokes.clear();
    }
    
    public synchronized void clearEntry(String id) {
        if( !enabled )
           return;
		CacheEntryList entryList = entryLists.get(id);
		// If it is not loaded up memory, check the service cache store
		// if it has the entry
		String key = makeKey(id);
		// With no local list, only a distributed store may still hold the entry; otherwise nothing
		// is done.
		if( entryList==null ) {
	        // Check the store if we are some how are in distributed mode
	        if ( store.isDistributed() && store.cacheExists(key) ) {
	           	entryList = new CacheEntryList(key, false);
	           	entryList.delete();
	           	return;
	        }
		} else {
	       	Values values = store.load(key);
	       	if(values!=null) {
	       	    entryList.delete();
				CacheEntry cacheEntry = CacheEntryList.createCacheEntry(values);
				deleteCacheEntry(cacheEntry);
			}
		}
    }

    /**
     * Get the output from the service cache based upon the input values.
     * If a list of cache entries is not currently in memory for the service id, this method
     * will attempt to load the list from a distributed cache. 
     * If a CacheEntry is found but is in an invalid/stale state, this method will return null
     * unless prefetching is enabled.
     * If an entry with the supplied input values is not found null will be returned.
     * @param id  service id
     * @param input values
     * @return output values if found in cache, otherwise null
     */
    public Values get(String id, Values input) {
        if( !enabled )
           return null;
        
        CacheEntryList entryList = entryLists.get(id);
		String key = makeKey(id);
		if( entryList==null ) {
	        // Check the store if we are some how are in distributed mode
	        if ( !store.isDistributed() ) {
	           	logMessage("Cache Miss/ignored (hit list) for " + svcName + "(id=" + id + ")");
		    	return null;
	        }
	        // Check the store if we are some how are in distributed mode
	        if ( !store.cacheExists(key) ) {
	           	logMessage("Cache Miss (hit list) for " + svcName + "(id=" + id + ")");
		    	return null;
	        }
           	entryList = new CacheEntryList(key, false);
           	entryLists.put(id, entryList);
		}
        
        // A fresh list object is built from the store key, so the entries read may differ from the
        // local map's list when other nodes have written.
        CacheEntryList entryListCopy = new CacheEntryList(key, false);
        // Get a read lock, find the associated entry outside the lock, and return it
        entryListCopy.access();
        int len = entryListCopy.size();
        if( len<=0 ) {
            logMessage("Empty list for " + svcName + "(id=" + id + ")");
            return null;
        } else if( len>1 )
            logMessage("Get ListLen=" + len + " for " + svcName + "(id=" + id + ")");    
        CacheEntry entry = null;
        int i = 0;
        boolean isExpired = true;
        while( i < len ) {
            entry = entryListCopy.getAt(i++);
            // Only an entry that has not expired and has equal input is a hit; others are logged
            // and skipped.
            if( !entry.isExpired() && entry.equals(input)) {
            	isExpired = false;
            	break;
            }
            if( entry.isExpired() )
                logMessage("Cache Miss for " + svcName + "(id=" + id + "), ndx " + (i-1) + " is expired");
            else
                logMessage("Cache missed due to different inputs: " + input.toString() + " -- vs. -- " + entry.getInput().toString());
            entry = null;
        }
        if( entry==null ) {
            logMessage("Cache Miss(Idx, cache entry) for " + svcName + "(id=" + id + ")");
    		entryListCopy.release();
        	return null;
        } else if( prefetchThreshold < 0 ) {
            if( isExpired ) {
                logMessage("Cache Miss for " + svcName + "(id=" + id + ") is expired");
        		entryListCopy.release();
            	return null;
            }
        } 
        // Can return this entry but first increment its counter
        InvokeCounter invokeCounter = getInvokeCounter(entry.getId());
        logMessage("Cache Hit for " + svcName + "(id=" + id + ") [hits=" + (invokeCounter.getInvokes() + 1L) + "]" );
        // Update statistics
        Statistics.cacheHit( svcName );
        // Get the output and update the counter
        Values out = entry.getOutput();
        invokeCounter.increment();
        // Without persistence the cached output would be shared, so a deep clone is returned to
        // keep callers from changing it. If cloning fails the list is released and null returned.
        if( !isPersistent ) {
	        try {
	        	out = (Values) IDataUtil.deepClone(out);
	        } catch(IOException ioe) {
	            logMessage("Cloning failed for " + svcName + "(id=" + id + ")");
	            entryListCopy.release();
	            return null;
	        }
		}
		entryListCopy.release();
        return out;
    }

    /**
     * Returns the Invocation Counter associated with the cache entry.
     * @param id Id of the cache entry.
     * @return InvokeCounter associated with the cache entry
     */
    private InvokeCounter getInvokeCounter(String id) {
        // The check and insert are not atomic, so two threads may create separate counters and one
        // increment can be lost.
        InvokeCounter counter = cacheEntryInvokes.get(id);
        if (null == counter) {
            counter = addInvokeCounter(id);
        }
        return counter;
    }

    /**
     * Add a new Invocation Counter for the cache entry.
     * @param id Id of the cache entry.
     * @return InvokeCounter associate with the cache entry
     */
    private InvokeCounter addInvokeCounter(String id) {
        InvokeCounter counter = new InvokeCounter();
        cacheEntryInvokes.put(id, counter);
        return counter;
    }

    /**
     * Caches the output based upon the input values.
     * The entry is added to the list of cache entries for this service and stored in
     * the service cache store.
     * This method is synchronized as there can be multiple threads inserting/modifying
     * or deleting entries.
     * @param id  service id
     * @param input values
     * @param output values
     */
    public synchronized void put(String id, Values input, Values output) {
        if( !enabled )
           return;
        logMessage("Put id=" + id);
			CacheEntryList entryList = (CacheEntryList)entryLists.get(id);
			if( entryList==null ) {
			    entryList = new CacheEntryList(makeKey(id));
			    entryLists.put(id, entryList);
			}
			// Create a new entry and add it into the list making sure this is atomic
			CacheEntry entry = null;
			try {
				// The new entry gets the TTL in effect at the time of the put.
				entry = new CacheEntry(input,output,ttlInMillis);
				// Make sure we have a counter ready
				addInvokeCounter(entry.getId());
			} catch (NotPersistenceCapableException e) {
				logMessage("Cache Entry not cacheable for " + e.getMessage());
				return;
			}
			// Insure an atomic add here
			entryList.access();
			// An entry with equal input is replaced in place so each input has at most one entry;
			// statistics count only new inserts.
			for( int i = 0; i < entryList.size(); i++ ) {
				CacheEntry cex = (CacheEntry)entryList.getAt(i);
				if( cex.equals(input) ) { 
				    entryList.setAt(entry,i);
				    logMessage("Cache Update id=" + id + " for " + svcName);
				    entryList.release();
				    return;
				}
			}
			entryList.add(entry);
			entryList.release();
			// Update statistics
			Statistics.addCacheEntry( svcName );
				logMessage("Cache Insert id=" + id + " for " + svcName);
	}

    public String toString() {
        return svcName + " " + entryLists.toString();
    }

    private String makeKey( String id ) {
    	StringBuffer sb = new StringBuffer(svcName.toString()).append(":").append(id);
    	return sb.toString();
    }
    
    public static String getKeySvc( String key ) {
    	// The last colon is used, so colons in the service name do not affect the split. Example:
    	// "a:b:7" gives service "a:b" and id "7"; a key without a colon is returned whole.
    	int i = key.lastIndexOf(':');
    	if( i != -1 )
    		return key.substring(0, i);
    	return key;
    }
    
    public static String getKeyId( String key ) {
    	int i = key.lastIndexOf(':');
    	if( i != -1 )
    		return key.substring(i+1);
    	return key;
    }

    /**
     * Restores a service cache list entry from the service cache store.
     * The entry is added to the list of cache entries for this service.
     * This method is only used when restarting the server to reload cache
     * store entries.
     * @param key  cache store key
     * @param v  stored values of the entry list
     */    
    public void restore( String key, Values v ) {
		try {
	    	entryLists.put(getKeyId(key), new CacheEntryList(key,v));
		} catch( Exception e ) {
			logMessage("ServiceCacheImpl.restore is unable to put(" + key + ",vals); caught: " + e);
		}
    }
    
	////////////////////////////////////////////////////////////////////////
    // The following methods are added to support Sweeper functionality.
	////////////////////////////////////////////////////////////////////////

    /**
     * Sweep all cache entry lists for this service, removing stale cache entries and
     * triggering cache prefetching as required.
     */
	public void sweepEntries() {
		BaseService se = Namespace.getService(svcName);
		// With no lists left, counters and statistics for the service are cleared.
		if( entryLists.size()==0 ) {
	    	cacheEntryInvokes.clear();
			Statistics.clearCacheEntry(svcName);
		} else {
			Enumeration<String> ids = entryLists.keys();
			// Sweep all the entry lists for caches entries that are ready to prefetch
			while( ids.hasMoreElements() )
				sweepList(se, ids.nextElement(), entryLists);
		}
    }
	
	/**
	 * delete a cache entry from this service
	 * @param entry
	 */
	private void deleteCacheEntry(CacheEntry entry) {
		if (entry!=null) {
			String id = entry.getId();
			cacheEntryInvokes.remove(id);
			logMessage("[Cache Sweep] Remove CacheEntry id=" + id + " for " + svcName);
		}
		// Statistics are updated even when the entry is null.
		Statistics.delCacheEntry(svcName);
	}
	
	/**
	 * Prefetch a catch entry if it has reached the prefetch threshold and the service is still
	 * enabled for prefetch.
	 * If the prefetch exceptions, no update is applied to the cache.
	 * @param service  service to execute
	 * @param entry cache entry to prefetch
	 * @param id  service id
	 * @return boolean where the cache entry has reached its prefetch threshold and returned non-null data
	 */
	synchronized private boolean prefetchCachedEntry(BaseService service, CacheEntry entry, String id ) {
		CacheEntryList entryList = (CacheEntryList)entryLists.get(id);
		if( entryList==null )  {
	        return false;
		}
        InvokeCounter invokeCounter = getInvokeCounter(entry.getId());
		// Check to see if threshold is reached
		if( prefetchThreshold >=0 && entry.triggerPrefetch(prefetchThreshold, invokeCounter.getInvokes())) {
			// If no Cloning need to be performed, only invoke service
			Values output = CacheManager.prefetchInvoke(service, entry.getInput() != null ? (Values)entry.getInput().clone() : null);
			// Update the entry
			if( output!=null ) {
				// Make sure this is atomic
				try {
					entry.reset(output,ttlInMillis);
					// Reset prefetch counter
					invokeCounter.setInvokes(0);
			        // Mark dirty that we are changing data in cache
	                entryList.dirty();
				} catch( NotPersistenceCapableException e ) {
					logMessage("[Cache Sweep] Entry not cacheable for id=" + id + " for " + svcName + " and object " + e.getMessage());
					// Returns true even though the entry was not updated, so the sweep keeps it
					// instead of removing it.
					return true;
				}
			    Statistics.prefetch(svcName);
			    logMessage("[Cache Sweep] Reset id=" + id + " for " + svcName);
				return true;
			}
			logMessage("[Cache Sweep] Failed to prefetch id=" + id + " for " + svcName);
		}
		return false;
	}
	
	/**
	 * Performs cleanup only on cache entry that have been evicted due to low-memory limits.
	 * The given entry id is the id of the cached service; the
	 * Values param contains the evicted cache entries, if any.
	 * 
	 * @param inListId - The Id of the cache list
	 * @param inValues - The array of Values containing evicted cache entries. 
	 */
	public void performEvictedCachedEntry(String inListId, Values inValues) {
		CacheEntryList entryList = entryLists.get(inListId);
		if (null != entryList) {
			int entryNdx = 0;
			// inValues is read by index until the first null, so a gap in the indexes ends the
			// loop.
			while (true) {
				CacheEntry entry = null;
				Values cacheEntryValues = (Values)inValues.get(entryNdx);
				if (null == cacheEntryValues) {
					break;
				}
				entry = new CacheEntry(cacheEntryValues);
				entryList.removeCacheEntry(entry);
				deleteCacheEntry(entry);
				entryNdx++;
			}
			if (entryList.size() == 0) {
				entryLists.remove(inListId);
				logMessage("[Cache Sweep] Remove List for id=" + inListId + " for " + svcName);
			} else {
				// Releases the list here even though this method never calls access() on it.
				entryList.release();
			}
		}
	}
	
	/**
	 * Add an empty entry list to reserve an id, typically an encoded string, that is to be used as a key into the map.
	 * @param id
	 */
	public void addCacheEntry(String id) {
		if( !entryLists.containsKey(id) ) {
		    CacheEntryList entryList = new CacheEntryList(makeKey(id));
		    entryLists.put(id, entryList);
		}
    }

	 /**
	 * Sweep a list of entries; prefetch and cleanup entry list.
	 * This method is invoked by the cache sweeper thread.
	 * @param service  service to execute for prefetch
	 * @param id  service id
	 * @param entryLists  map keyed by unique service id string
	 */

	synchronized public void sweepList(BaseService service, String id, Map<String, CacheEntryList> entryLists ) {
		// The map passed in is used, not the field, so a clearEntries() swap during the sweep does
		// not change what is swept.
		CacheEntryList entryList = (CacheEntryList)entryLists.get(id);
		if( entryList==null ) 
			return;
	    // Delete expired entries that not prefetched
		entryList.access();
		List<CacheEntry> entryIds2Sweep = getExpiredEntryIds(entryList, service, id);
		for (CacheEntry  nextEntry : entryIds2Sweep) {
			entryList.removeCacheEntry(nextEntry);
			deleteCacheEntry( nextEntry );
		}
		if( entryList.size() == 0 ) {
			// An empty list is removed from the map and deleted from the store.
			entryLists.remove(id);
			entryList.delete();
	    	logMessage("[Cache Sweep] Remove List for id=" + id + " for " + svcName);
		} else {
			entryList.release();
	    }
	}
	
    /**
     * Save a message in the server journal log 
     * @param inMsg  message
     */
    private void logMessage( String inMsg ) {
        JournalLogger.logDebugPlus(3, 9999, 16, inMsg); 
    }
    
	/*
	 * Collects the expired entries of a list that could not be prefetched
	 * @return list of cache entries to remove
	 */
	private List<CacheEntry> getExpiredEntryIds(CacheEntryList inEntryList, BaseService inService, String inListId) {

		List<CacheEntry> returnList = new ArrayList<CacheEntry>();

		for (int i = 0; i < inEntryList.size(); i++) {
			CacheEntry entry = (CacheEntry)inEntryList.getAt(i);
			// Expired entries that are prefetched are refreshed and kept; only those that cannot
			// be prefetched are returned for removal.
			if (entry.isExpired() && !prefetchCachedEntry(inService, entry, inListId)) {
				returnList.add(entry);
			}
		}

		return returnList;
	}
}
