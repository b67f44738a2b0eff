package com.wm.app.b2b.server.ostore;

/**
 * The store is being cleaned up and can't be used for the moment; the operation is skipped.
 */
public class OStoreGCException extends OStoreException {

    private static final long serialVersionUID = 1L;

    public OStoreGCException(String message) {
        super(message);
    }
}
