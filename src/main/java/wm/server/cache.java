package wm.server;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * Services of the server's system package WmRoot (interface wm.server.cache): the cached results of
 * services.
 */
public final class cache {

    /** Drops the cached results of the service "serviceName", or of every service when none is named. */
    public static void resetCache(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "serviceName");
        c.destroy();
        if (name != null) {
            ((BaseService) Namespace.current().getNode(NSName.create(name))).resetCache();
            return;
        }
        try {
            ServerCache.resetCache();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
