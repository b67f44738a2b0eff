package com.wm.app.b2b.broker.sync;

import com.wm.util.LocalizedException;

/** Raised when a document type cannot be synchronized with its provider definition. */
public class SyncException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /** The message of the key in the named bundle. */
    public SyncException(String key, String bundleName) {
        super(bundleName, key, (ClassLoader) null);
    }
}
