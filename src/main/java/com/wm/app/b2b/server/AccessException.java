/*
 * Passes every constructor's arguments unchanged to ServerException. The exception can carry
 * nothing, a message, a cause, or a bundle class, key and source id, with optional parameters or a
 * cause.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * The error raised when a user or client may not reach a resource.
 */
public class AccessException extends ServerException {

    private static final long serialVersionUID = 1L;

    public AccessException() {
        super();
    }

    public AccessException(String message) {
        super(message);
    }

    public AccessException(Throwable t) {
        super(t);
    }

    public AccessException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public AccessException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public AccessException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    /**
     * This is the fullest form: a bundle key together with both a cause and an array of
     * substitution values.
     */
    public AccessException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
