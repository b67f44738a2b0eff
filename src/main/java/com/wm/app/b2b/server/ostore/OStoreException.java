package com.wm.app.b2b.server.ostore;

/**
 * Error of the object store that holds the service results cache.
 */
public class OStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public OStoreException(String message) {
        super(message);
    }
}
