package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Properties;

/**
 * The settings of the XA recovery store: the name and group (folder) of its data store, how
 * failures to open it are treated, and its size limits. The group also names the folder that
 * holds the log files of the active transactions; it lies in the server's home folder.
 */
public class Configurator {

    public static final String DEFAULT_DB_NAME = "DefaultXAStore";
    public static final String DEFAULT_DB_GROUP = "XAStore";

    private static Properties _xaStoreProps;

    /** Sets up the store's settings, once. */
    public static synchronized void init() {
        if (_xaStoreProps != null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("fsdata.dbName", DEFAULT_DB_NAME);
        p.setProperty("fsdata.dbGroup", new File(Server.getHomeDir(), DEFAULT_DB_GROUP).getPath());
        p.setProperty("failonopen", XARecoveryStore.FAIL);
        // a store left open by a stopped server is kept under another name and a new one made, so
        // that recovery (whose active records are in the log files) can run
        p.setProperty("warnonopen", XARecoveryStore.RENAME);
        p.setProperty("fsdata.dbSize", "-1");
        p.setProperty("fsdata.numObjects", "-1");
        _xaStoreProps = p;
    }

    /** A copy of the store's settings (init is called first when it was not). */
    public static synchronized Properties getXAStoreProps() {
        init();
        Properties copy = new Properties();
        copy.putAll(_xaStoreProps);
        return copy;
    }

    /** The group (folder) of the XA store. */
    public static synchronized String getDefaultStoreDBGroup() {
        init();
        return _xaStoreProps.getProperty("fsdata.dbGroup", DEFAULT_DB_GROUP);
    }

    /** The initial size of the XA store in MB; -1 when not limited. */
    public static synchronized String getDefaultStoreDBSize() {
        init();
        return _xaStoreProps.getProperty("fsdata.dbSize", "-1");
    }
}
