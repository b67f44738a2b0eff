package com.wm.app.b2b.util.tx;

import com.wm.security.ISKeyAndCert;

/**
 * Keeps the key and certificate chain that outbound connections of the job manager present,
 * and makes the trust deciders that look them up.
 */
public class TxJobMgrTrustDeciderManager {

    private volatile ISKeyAndCert keyAndCert;

    public Object createTrustDecider() {
        return new TxJobMgrTrustDecider();
    }

    public void setKeyAndCert(ISKeyAndCert kac) {
        keyAndCert = kac;
    }

    public ISKeyAndCert getKeyAndCert() {
        return keyAndCert;
    }
}
