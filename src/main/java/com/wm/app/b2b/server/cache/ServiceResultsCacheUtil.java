package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;

/**
 * Helpers of the service results cache for the invoke path.
 */
public class ServiceResultsCacheUtil {

    /** The name of the cache manager that holds the service results. */
    public static String getServiceResultsCacheManagerName() {
        return ServiceResultsCacheConfig.getServiceResultsCacheManagerName();
    }
}
