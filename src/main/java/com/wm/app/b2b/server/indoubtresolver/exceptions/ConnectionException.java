package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * No database connection for the message history could be had.
 */
public class ConnectionException extends InDoubtException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(Throwable t) {
        super(t);
    }

    public ConnectionException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }
}
