package com.wm.app.store;

/**
 * Thrown when a thread was interrupted while waiting on the store.
 */
public class TSInterruptedException extends TSException {

    public TSInterruptedException(String key, String[] params, String defaultMessage) {
        super(key, params, defaultMessage);
    }

    public TSInterruptedException(Throwable cause) {
        super(cause);
    }
}
