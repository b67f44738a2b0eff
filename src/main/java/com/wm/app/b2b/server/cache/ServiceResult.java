package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.ostore.CacheEntry;

/**
 * One cached result of a service, as the cache lists it: the service, the key of the entry list
 * it is in and the entry.
 */
public class ServiceResult {

    private final String serviceName;
    private final String key;
    private final CacheEntry entry;

    public ServiceResult(String serviceName, String key, CacheEntry entry) {
        this.serviceName = serviceName;
        this.key = key;
        this.entry = entry;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getKey() {
        return key;
    }

    public CacheEntry getEntry() {
        return entry;
    }

    public String toString() {
        return serviceName + " " + key + " " + entry;
    }
}
