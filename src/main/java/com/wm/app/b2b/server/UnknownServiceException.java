/*
 * Subclasses ServiceException without adding state, so this case can be caught on its own while
 * handlers of ServiceException still receive it; every constructor forwards its arguments
 * unchanged to the matching ServiceException constructor.
 */
package com.wm.app.b2b.server;

/**
 * The error raised when no service of the requested name exists.
 */
public class UnknownServiceException extends ServiceException {

    /**
     * A fixed serialization version, so serialized instances stay readable while the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    public UnknownServiceException() {
        super();
    }

    public UnknownServiceException(String message) {
        super(message);
    }

    public UnknownServiceException(Throwable t) {
        super(t);
    }

    public UnknownServiceException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public UnknownServiceException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public UnknownServiceException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public UnknownServiceException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
