package com.wm.app.b2b.server.jca.transactions.recovery.store;

import java.util.Properties;

/**
 * The settings of the XA recovery store: the name and group (folder) of its data store, how
 * failures to open it are treated, and its size limits. The group also names the folder that
 * holds the log files of the active transactions.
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
        p.setProperty("fsdata.dbGroup", DEFAULT_DB_GROUP);
        p.setProperty("failonopen", XARecoveryStore.FAIL);
        p.setProperty("warnonopen", XARecoveryStore.FAIL);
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
