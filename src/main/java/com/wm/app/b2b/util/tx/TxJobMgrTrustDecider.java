package com.wm.app.b2b.util.tx;

import com.wm.security.ISKeyAndCert;
import com.wm.security.TrustManager;

/**
 * Decides which credentials (key and certificate chain) a connection presents; by default
 * those kept by the trust decider manager in force.
 */
public class TxJobMgrTrustDecider {

    protected ISKeyAndCert _credentials;

    /** Fills _credentials from the manager in force. */
    protected void getKeyAndChain() {
        _credentials = TrustManager.getManager().getKeyAndCert();
    }

    /** The credentials to present, looked up on first use; null when none are set. */
    public ISKeyAndCert getCredentials() {
        if (_credentials == null) {
            getKeyAndChain();
        }
        return _credentials;
    }
}
