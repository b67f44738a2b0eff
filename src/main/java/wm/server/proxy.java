package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.ISProxyManager;

import java.io.File;

/**
 * Services of the server's system package WmRoot (interface wm.server.proxy) that the deployer
 * calls: the proxy server aliases of config/proxy.cnf, one record per alias keyed by its name
 * (proxyAlias), its password kept as an outbound password under the record's handle, as the
 * dynamic variables write them and ISProxyManager reads them.
 */
public final class proxy {

    private static File proxyCnf() {
        return new File(Server.getConfDir(), ISProxyManager.PROXY_CONFIG);
    }

    /**
     * Inputs the alias's record (proxyAlias, protocol, host, port, username, handle, status,
     * isDefault) and pass: the record added or replaced, pass under its handle; outputs message.
     */
    public static void addProxyServer(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "proxyAlias");
        remote.saveAlias(proxyCnf(), alias, IDataUtil.getString(c, "handle"), pipeline);
        IDataUtil.put(c, "message", "Proxy server alias " + alias + " saved");
        c.destroy();
    }

    /** Input alias: the alias and its password removed; outputs message. */
    public static void deleteProxyServer(IData pipeline) throws ServiceException {
        boolean deleted = remote.deleteAlias(proxyCnf(), pipeline);
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", "Proxy server alias " + IDataUtil.getString(c, "alias") + (deleted ? " deleted" : " does not exist"));
        c.destroy();
    }
}
