/*
 * Signals an expired password as a kind of AccessException, so a handler for that base type also
 * catches it. Each constructor passes its arguments unchanged to the matching superclass
 * constructor: nothing, a message, a cause, or a resource-bundle class and key with a source id,
 * optional substitution values and an optional cause.
 */
package com.wm.app.b2b.server;

/**
 * The error raised when a user's password has expired.
 */
public class PasswordExpiredException extends AccessException {

    private static final long serialVersionUID = 1L;

    public PasswordExpiredException() {
        super();
    }

    public PasswordExpiredException(String message) {
        super(message);
    }

    public PasswordExpiredException(Throwable t) {
        super(t);
    }

    public PasswordExpiredException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public PasswordExpiredException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public PasswordExpiredException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public PasswordExpiredException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }
}
