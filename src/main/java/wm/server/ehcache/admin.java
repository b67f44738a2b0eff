package wm.server.ehcache;

import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.ehcache.admin) that the
 * deployer calls: the cache managers of this server.
 */
public final class admin {

    /** Input cacheManagerName: the cache manager shut down, its configuration file and store deleted; outputs message. */
    public static void deleteCacheManager(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "cacheManagerName");
        CacheManagerConfig.removeCacheManager(name);
        IDataUtil.put(c, "message", "Cache manager " + name + " deleted");
        c.destroy();
    }
}
