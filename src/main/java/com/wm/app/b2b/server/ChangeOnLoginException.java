/*
 * Signals a change-on-login condition as a kind of AccessException. Each constructor hands its
 * arguments unchanged to the matching AccessException constructor, so message text and
 * resource-bundle lookup behave exactly as they do for the superclass.
 */
package com.wm.app.b2b.server;

/**
 * The exception thrown when a change on login is detected.
 */

public class ChangeOnLoginException extends AccessException {
    public ChangeOnLoginException() {
        super();
    }

    public ChangeOnLoginException(String msg) {
        super(msg);
    }

    public ChangeOnLoginException(Class bundleClass, String bundleKey,
                                  String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ChangeOnLoginException(Class bundleClass, String bundleKey,
                                  String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public ChangeOnLoginException(Class bundleClass, String bundleKey,
                                  String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
