/*
 * Adds no state of its own: every constructor passes its arguments to the matching ServerException
 * constructor. A validation failure therefore has the default ERROR severity, and its message
 * comes either from the given text or from a bundle key with its substitutions.
 */
package com.wm.util;

/**
 * The error raised when a value or a setting fails its checks.
 */
public class ValidationException extends ServerException {

    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Throwable t) {
        super(t);
    }

    public ValidationException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public ValidationException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public ValidationException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public ValidationException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
