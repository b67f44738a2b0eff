package com.wm.app.b2b.broker.sync;

/** Raised when a document type cannot be synchronized with its provider definition. */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
