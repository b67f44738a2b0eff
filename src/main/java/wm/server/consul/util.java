package wm.server.consul;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import wm.server.remote;

import java.io.File;

/**
 * Services of the server's system package WmRoot (interface wm.server.consul.util) that the
 * deployer calls: the service registry aliases of registry.cnf in the microservices configuration
 * folder, kept as wm.server.remote keeps the remote server aliases.
 */
public final class util {

    private static File registry() {
        return new File(Server.getResources().getMicroservicesConfigDir(), "registry.cnf");
    }

    /** Inputs alias, host, port, user, pass and the alias's other settings: the alias added or replaced. */
    public static void addServer(IData pipeline) throws ServiceException {
        remote.saveAlias(registry(), ".registry.", pipeline);
    }

    /** Input alias: the alias and its password removed. */
    public static void deleteServer(IData pipeline) throws ServiceException {
        remote.deleteAlias(registry(), pipeline);
    }

    /** Input alias; output exists. */
    public static void aliasExists(IData pipeline) {
        remote.aliasExists(registry(), pipeline);
    }
}
