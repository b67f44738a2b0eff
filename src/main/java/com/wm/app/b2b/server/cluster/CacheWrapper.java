package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.cache.CacheManagerUtil;

import java.util.Collection;

/**
 * Base for the cluster member cache used by CMStore. Subclasses create the cache from this
 * server's status and supply put, getValues, the cluster id and the URL lookup, while the base
 * generates the cache manager name and decides whether the server is clustered from clusterUUID.
 */
abstract class CacheWrapper {
    private final String APP_NAME = "webMethods Integration Server";
    protected String cacheMgrName;
    protected String clusterUUID;
    public static final int NEW_CLUSTERCACHE = 160;
    public static final int ERR_NOCLUSTERCACHE = 161;
    public static final int NOT_ADDED_TO_CLSTR = 104;
    public static final int COORDINATOR_ERROR = 187;
    public static final int CLSTRMEMBER_JOINED = 165;
    public static final int CLSTRMEMBER_LEFT = 166;
    public static final int TRACE = 4;
    public static final int DEBUG = 3;

    public final String CACHE_NAME = "ClusterMembers";
    protected CMServerStatus gServerClusterInfo;

    protected CacheWrapper() {
        cacheMgrName =  CacheManagerUtil.generateCacheManagerName("Core");
    }

    protected abstract void create(CMServerStatus ClusterInfo) throws CMException;

    protected abstract String getTSAURL();

    protected abstract String getClusterID();

    protected abstract void put(String key, Object value);

    /**
     * Does nothing by default; a subclass that can delete entries overrides it.
     */
    protected void remove(String key) {

    }

    protected boolean isClustered() {
        // Clustered only when a subclass has set a non-empty clusterUUID.
        return (clusterUUID != null && clusterUUID.length()>0);
    }

    protected abstract Collection<Object> getValues();

}
