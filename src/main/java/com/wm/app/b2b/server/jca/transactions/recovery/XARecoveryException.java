package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.util.LocalizedException;

/** A failure of the XA recovery store or of the recovery of a transaction. */
public class XARecoveryException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public XARecoveryException(String message) {
        super(message);
    }

    public XARecoveryException(Throwable t) {
        super(t);
    }

    public XARecoveryException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public XARecoveryException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public XARecoveryException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }
}
