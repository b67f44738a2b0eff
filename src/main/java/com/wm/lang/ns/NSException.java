package com.wm.lang.ns;

import com.wm.util.LocalizedException;

/**
 * A failure in the namespace: a node that exists or is missing, a bad name, a store error.
 */
public class NSException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public NSException() {
        super();
    }

    public NSException(String message) {
        super(message);
    }

    public NSException(Throwable t) {
        super(t);
    }

    public NSException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public NSException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public NSException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }
}
