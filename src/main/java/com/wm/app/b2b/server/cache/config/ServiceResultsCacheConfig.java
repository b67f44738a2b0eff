package com.wm.app.b2b.server.cache.config;

import com.wm.util.Config;
import com.wm.util.Strings;

import java.io.IOException;

/**
 * Static config for ServiceResults EhCache datasets.  
 */
public class ServiceResultsCacheConfig {
	
	// built-in installation default values
	public static final String CACHE_MGR_NAME = "ZallaDor.IS.Services";
	public static final String CACHE_NAME = "ServiceResults";
	
	// server properties
	public static final String SERVICE_RESULTS_CACHE_MANAGER_NAME_PROP = "watt.server.serviceResults.cacheManager";
	public static final String SERVICE_RESULTS_CACHE_NAME_PROP = "watt.server.serviceResults.cache";
	public static final String SERVICE_RESULTS_CACHE_COPY_ON_READ_PROP = "watt.server.serviceResults.copyOnRead";
	public static final String SERVICE_RESULTS_CACHE_COPY_ON_WRITE_PROP = "watt.server.serviceResults.copyOnWrite";
	public static final String SERVICE_RESULTS_CACHE_ENCODE = "watt.server.serviceResults.cache.encode";
	
	/**
	 * Gets name of the CacheManager. 
	 * Note: Add a xml config file to the a cache manager location. 
	 *		 Set the property "watt.server.serviceResults.cacheManager" with name of the cache manager.  
	 * @return Name of CacheManager
	 */
	public static String getServiceResultsCacheManagerName(){
		// A blank or missing property falls back to the built-in name, so the result is never
		// null.
		String cmName = Config.getProperty(SERVICE_RESULTS_CACHE_MANAGER_NAME_PROP);
		if( Strings.isBlank(cmName)) {
			cmName = CACHE_MGR_NAME;
		}
		return cmName;
	}
	
	/**
	 * Gets name of the Cache belonging to CacheManager that is to be used as a dataset for storing Service Results.
	 * Note: Add the cache to the xml config file that is mapped to CacheManager.
	 *		 Set the property "watt.server.serviceResults.cache" with name of the cache.
	 * @return
	 */
	public static String getServiceResultsCacheName(){
		String cacheName = Config.getProperty(SERVICE_RESULTS_CACHE_NAME_PROP);
		if( Strings.isBlank(cacheName)) {
			cacheName = CACHE_NAME;
		}
		return cacheName;
	}
	
	/**
	 * Gets symbolic name of ServiceResults DatasetManager.
	 * @return
	 */
	public static String getServiceResultsDatasetManagerName(){
		return CACHE_MGR_NAME;
	}
	
	/**
	 * Gets symbolic name of ServiceResults Dataset.
	 * @return
	 */
	public static String getServiceResultsDatasetName(){
		return CACHE_NAME;
	}
	
	/**
	 * Determines whether this is the default ServiceResults cache. 
	 * @return whether <cacheManager+cache> is default ServiceResults cache.
	 */
	public static boolean isDefaultServiceResultsCache(){
		String cmName = getServiceResultsCacheManagerName();
		String cacheName = getServiceResultsCacheName();
		
		// if the chosen cache is NOT the default cache
		if( cmName == null || !CACHE_MGR_NAME.equals(cmName) || cacheName == null || !CACHE_NAME.equals(cacheName)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Update copyOnRead, copyOnWrite based on server properties
	 * @param cmName
	 * @param cacheName
	 * @throws IOException
	 */
	public static boolean updateCopyOnReadWrite(String cmName, String cacheName) throws IOException{
		// Both flags default to true when the property is absent.
		boolean copyOnRead = Config.getBooleanProperty(true, SERVICE_RESULTS_CACHE_COPY_ON_READ_PROP);
		boolean copyOnWrite = Config.getBooleanProperty(true, SERVICE_RESULTS_CACHE_COPY_ON_WRITE_PROP);

		return EhcacheConfigUtil.updateCacheConfigForCopyOnReadWrite(cmName, cacheName, copyOnRead, copyOnWrite);
	}

	/**
	 * Returns true if encoding is enabled for the 'ServiceResults' cache
	 * default: false
	 * 
	 */
	public static boolean isServiceResultsCacheEncodeEnabled(){
		String cacheEncode = Config.getProperty(SERVICE_RESULTS_CACHE_ENCODE);
		// Only the exact text "true", in any case, enables encoding; a missing value or anything
		// else means false.
		return "true".equalsIgnoreCase(cacheEncode);
	}

}
