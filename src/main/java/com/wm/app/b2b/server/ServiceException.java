/*
 * Defines the checked error that services throw, carrying a plain message, a cause, or a
 * message-bundle key with a source id and substitution values; every constructor hands its
 * arguments unchanged to ServerException.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * The error a service reports to its caller; its text comes from a message bundle.
 */
public class ServiceException extends ServerException {

    private static final long serialVersionUID = 1L;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable t) {
        super(t);
    }

    /**
     * With no source id given, an empty string is passed as sourceId, so this matches the
     * three-argument form called with "".
     */
    public ServiceException(Class bundleClass, String key) {
        super(bundleClass, key, "");
    }

    public ServiceException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public ServiceException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public ServiceException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public ServiceException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
