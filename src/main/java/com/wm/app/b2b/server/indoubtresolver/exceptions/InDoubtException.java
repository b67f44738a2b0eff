/*
 * Parent of the connection, decision-tree and value-retrieval errors, so callers can catch them
 * all as one type; each constructor hands its arguments unchanged to LocalizedException.
 */
package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.util.LocalizedException;

/**
 * Error of the in-doubt resolution of redelivered messages.
 */
public class InDoubtException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public InDoubtException(String message) {
        super(message);
    }

    public InDoubtException(Throwable t) {
        super(t);
    }

    public InDoubtException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    /**
     * Like the three-argument form, with one parameter for the localized message.
     */
    public InDoubtException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }
}
