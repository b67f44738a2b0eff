/*
 * Gives failures of a service invocation their own ServiceException subtype; each constructor only
 * forwards its arguments to the matching ServiceException constructor, adding no state.
 */
package com.wm.app.b2b.server;

/**
 * Wraps a throwable that a service invocation raised, so that it travels as a ServiceException.
 */
public class InvokeException extends ServiceException {

    /**
     * An explicit value keeps the serialized form from depending on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public InvokeException() {
        super();
    }

    public InvokeException(String message) {
        super(message);
    }

    public InvokeException(Throwable t) {
        super(t);
    }

    /**
     * The bundle-based forms pass bundleClass, key and sourceId through in order, plus parameter,
     * subs or throwable where given.
     */
    public InvokeException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public InvokeException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public InvokeException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public InvokeException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
