/*
 * Signals a failure to start or use a listener as a ServiceException; every constructor passes its
 * arguments unchanged to the matching ServiceException constructor, adding no state or behaviour
 * of its own.
 */
package com.wm.app.b2b.server;

/**
 * The error raised when a listener cannot be started or used.
 */
public class ServerListenerException extends ServiceException {

    /**
     * Fixed serialization version, so serialized instances stay compatible while this class's
     * serializable form is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ServerListenerException() {
        super();
    }

    public ServerListenerException(String message) {
        super(message);
    }

    public ServerListenerException(Throwable t) {
        super(t);
    }

    public ServerListenerException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public ServerListenerException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public ServerListenerException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public ServerListenerException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
