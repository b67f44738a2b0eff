package com.wm.app.b2b.client;

import com.wm.util.LocalizedException;

/**
 * A service invoked by a client failed, or the server could not be reached.
 */
public class ServiceException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable t) {
        super(t);
    }

    public ServiceException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }
}
