/*
 * Signals a request refused by its port as a kind of AccessException, so a handler for that base
 * type also catches it. Each constructor passes its arguments unchanged to the matching superclass
 * constructor: nothing, a message, a cause, or a resource-bundle class and key with a source id,
 * optional substitution values and an optional cause.
 */
package com.wm.app.b2b.server;

/**
 * The error raised when a request reaches a port that does not allow it.
 */
public class PortAccessException extends AccessException {

    private static final long serialVersionUID = 1L;

    public PortAccessException() {
        super();
    }

    public PortAccessException(String message) {
        super(message);
    }

    public PortAccessException(Throwable t) {
        super(t);
    }

    public PortAccessException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public PortAccessException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public PortAccessException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public PortAccessException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
