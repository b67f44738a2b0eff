/*
 * Subclasses ServiceException without adding state, so failures while building a service can be
 * caught apart from other service errors while ServiceException handlers still receive them; each
 * constructor forwards its arguments unchanged.
 */
package com.wm.app.b2b.server;

/**
 * The error raised when a service cannot be set up from its definition.
 */
public class ServiceSetupException extends ServiceException {

    /**
     * A fixed serialization version, so serialized instances stay readable while the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    public ServiceSetupException() {
        super();
    }

    public ServiceSetupException(String message) {
        super(message);
    }

    public ServiceSetupException(Throwable t) {
        super(t);
    }

    public ServiceSetupException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public ServiceSetupException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public ServiceSetupException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public ServiceSetupException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
