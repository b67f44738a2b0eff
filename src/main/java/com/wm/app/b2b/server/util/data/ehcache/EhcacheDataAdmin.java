/*
 * Supplies a single lazily resolved Ehcache 2 CacheManager for IData storage, whose name
 * CacheManagerConfig builds from "IS" and "IData", and builds unique cache keys.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.data.DataException;
import com.wm.util.text.UUID;

import net.sf.ehcache.CacheManager;

public class EhcacheDataAdmin {
	private static CacheManager cm = null;
	private static Object sync = new Object();
	
	private static String EHCACHE_DATA_CACHE_MANAGER = "IData";

	public static String DEFAULT_XA_STORE = "DefaultXAStore";
	public static String IS_RESUBMIT_STORE = "ISResubmitStore";
	public static String IS_TRANS_STORE = "ISTransStore";
	public static String TRIGGER_STORE = "TriggerStore";
	
	/**
	 * Returns the Ehcache CacheManager that manages all Ehcache.
	 * 
	 * @return CacheManager CacheManager for Ehcache
	 * @throws DataException
	 *             If there is an error creating the CacheManager
	 */
	public static CacheManager getCacheManager() throws DataException {
		
		// The null check and the lookup share one lock, so concurrent first callers resolve the
		// manager once. A failed lookup leaves cm null and the next call tries again, reloading
		// configuration if the name is not registered.
		synchronized (sync) {
			if (cm == null) {
				try {
					if (CacheManagerConfig.cacheManagerExists(CacheManagerConfig.generateCacheManagerName("IS", EHCACHE_DATA_CACHE_MANAGER)) == false) {
						CacheManagerConfig.reloadConfiguration(CacheManagerConfig.generateCacheManagerName("IS", EHCACHE_DATA_CACHE_MANAGER));
					}

					cm = CacheManagerConfig.getCacheManager(CacheManagerConfig.generateCacheManagerName("IS", EHCACHE_DATA_CACHE_MANAGER));
					if (cm == null) {
						throw new DataException("cache manager not found");
					}
				} catch (Exception e) {
					throw new DataException(e);
				}
			}
		}
		return cm;
	}
	
	public static String generateEhcacheKey(String key){
		// Each call gives a different result: "x" becomes "x-" followed by a generated UUID.
		return (key + "-" + UUID.generate());
	}
}
