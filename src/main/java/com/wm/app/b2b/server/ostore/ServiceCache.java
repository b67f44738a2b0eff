package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.Hashtable;

/**
 * Service level caching. Implemented by the object store used for 
 * the service cache.
 */
public interface ServiceCache {
 
    /**
     * Disabled caches return null from get and ignore put and clearEntry.
     */
    public boolean isEnabled();
    
    public void setEnabled( boolean enable );
    
    public long getTTL();
    
    /**
     * A value of zero or less stands for the default TTL rather than no expiry.
     */
    public void setTTL( int TTLInMins );
    
    /**
     * A negative value means prefetch is disabled.
     */
    public int getPrefetchThreshold();
    
    public void setPrefetchThreshold( int threshold );
    
    /**
     * Get the entry from the cache based upon the input values 
     * given (e.g. equality based). If found, the matching 
     * output value is returned -- otherwise null. The input  
     * object must have a "cloneable" property.
     *  
     * @param id  numeric id of this entry  
     * @param input  service input to build key from
     * @return output to return from the cache or null otherwise
     */
    public Values get( String id, Values input );

    /**
     * An entry is added to the cache using the input values as keys
     * 
     * @param id  numeric id of this entry  
     * @param input  service input to build key from
     * @param output  service output to return as result
     */
    public void put( String id, Values input, Values output );
    
    /**
     * For a service, all entries are removed 
     */
    public void clearEntries();
    
    /**
     * When false, only the in-memory lists are dropped and the entries in the cache store are
     * kept.
     */
    public void clearEntries(boolean clearCacheStore);
    
    public void clearEntry(String id);
    
    public void sweepEntries();
    
    public String toString();

	public void setServiceInputModel(Hashtable<String, Integer> svcIpModel);

	public Hashtable<String, Integer> getServiceInputModel();

    public void performEvictedCachedEntry(String inListId, Values inValues);
    
    /**
     * Used when stored entries are reloaded at server start; the key has the form "service:id".
     */
    public void restore( String key, Values v );
}
