package com.wm.security;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDeciderManager;

/**
 * Holds the trust decider manager in force: the one that knows which key and certificate chain
 * the current thread presents when it connects out. The server puts its own in place at start.
 */
public class TrustManager {

    private static volatile TxJobMgrTrustDeciderManager manager = new TxJobMgrTrustDeciderManager();

    private TrustManager() {
    }

    public static void setManager(TxJobMgrTrustDeciderManager m) {
        manager = m == null ? new TxJobMgrTrustDeciderManager() : m;
    }

    public static TxJobMgrTrustDeciderManager getManager() {
        return manager;
    }
}
