/*
 * Reads two server settings through Config: whether TCDB caching is enabled, defaulting to false,
 * and the custom config store class name, defaulting to null.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.util.Config;

public class CacheManagerConfigBase {

	public static final String KEY_CACHE_TCDB_ENABLED = "watt.server.cache.TCDB.enabled";
	public static final String KEY_CACHE_CUSTOM_CONFIG_STORE = "watt.server.cache.custom.configStore.class";

	public static boolean isTCDB()
	{
		return Config.getBooleanProperty(false, KEY_CACHE_TCDB_ENABLED);
	}
	
	public static String getKeyCacheCustomConfigStore()
	{
		return Config.getProperty(null, KEY_CACHE_CUSTOM_CONFIG_STORE);
	}
}
