package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UrlAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;

/**
 * Services of the server's system package WmRoot (interface wm.server.httpUrlAlias) that the REST
 * descriptor builders and the deployer call: the HTTP URL aliases of the packages and of the server.
 */
public final class httpUrlAlias {

    /**
     * Adds the URL alias (alias, urlPath) of the package and saves it with the package's other
     * aliases; message tells the outcome (an alias of a package that is missing or disabled is not
     * added). Without package, the alias (alias, urlPath, portMap) is the server's and is saved in
     * the server's urlalias.cnf.
     */
    public static void addAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String alias = IDataUtil.getString(c, "alias");
            if (IDataUtil.getString(c, "package") == null) {
                UrlAlias serverAlias = new UrlAlias(pipeline);
                serverAlias.setAssociation(UrlAlias.ASSOCIATION_SRVR);
                URLAliasAdmin.addServerAlias(serverAlias);
                IDataUtil.put(c, "message", "URL alias " + alias + " added");
                return;
            }
            UrlAlias urlAlias = new UrlAlias(alias, IDataUtil.getString(c, "urlPath"), UrlAlias.ASSOCIATION_PKG,
                    IDataUtil.getString(c, "package"));
            URLAliasAdmin.addUrlAlias(urlAlias);
            boolean added = URLAliasAdmin.getAlias(alias) != null;
            if (added) {
                URLAliasAdmin.updatePackage(urlAlias);
            }
            IDataUtil.put(c, "message", added ? "URL alias " + alias + " added" : "URL alias " + alias
                    + " not added: its package is missing or disabled");
        } catch (NSException e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Deletes the server's URL alias (alias) from the server's urlalias.cnf; message tells the
     * outcome.
     */
    public static void deleteAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String alias = IDataUtil.getString(c, "alias");
            URLAliasAdmin.removeServerAlias(alias);
            IDataUtil.put(c, "message", "URL alias " + alias + " deleted");
        } finally {
            c.destroy();
        }
    }
}
