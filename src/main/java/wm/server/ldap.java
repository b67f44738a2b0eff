package wm.server;

import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ldap.ConfiguredServer;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.ldap) that the server calls
 * by name: the LDAP directories of the LDAP user manager, kept in config/ldap.cnf.
 */
public final class ldap {

    /**
     * Adds the directory of the pipeline (its "url", "prin", "cred" and the rest, as
     * ConfiguredServer.setFromData reads them), or changes the one of the same URL.
     */
    public static void addConfiguredServer(IData pipeline) {
        LDAPUserManagerV2 manager = manager();
        String url = IDataUtil.getString(pipeline.getCursor(), "url");
        for (ConfiguredServer cs : manager.getConfiguredServers()) {
            if (cs.getURL() != null && cs.getURL().equals(url)) {
                cs.setFromData(pipeline);
                manager.updateConfiguredServer(cs);
                return;
            }
        }
        ConfiguredServer cs = new ConfiguredServer();
        cs.setFromData(pipeline);
        manager.addConfiguredServer(cs);
    }

    /** Removes the directory at "index" (0 the first). */
    public static void deleteConfiguredServer(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        int index = Integer.parseInt(IDataUtil.getString(c, "index"));
        c.destroy();
        manager().deleteConfiguredServer(index);
    }

    /** The LDAP user manager; the configured provider is started first when none runs yet. */
    private static LDAPUserManagerV2 manager() {
        if (!UserManager.isJndiInitialized()) {
            UserManager.jndiInit();
        }
        return LDAPUserManagerV2.getInstance();
    }
}
