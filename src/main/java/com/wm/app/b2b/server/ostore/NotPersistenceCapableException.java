package com.wm.app.b2b.server.ostore;

/**
 * A value that is to be kept in a persistent or distributed cache store can't be serialized.
 */
public class NotPersistenceCapableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotPersistenceCapableException(String message) {
        super(message);
    }
}
