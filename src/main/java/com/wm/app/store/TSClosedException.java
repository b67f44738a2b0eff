package com.wm.app.store;

/**
 * Thrown when the store or one of its parts has been closed.
 */
public class TSClosedException extends TSException {

    public TSClosedException(String key, String[] params, String defaultMessage) {
        super(key, params, defaultMessage);
    }

    public TSClosedException(Throwable cause) {
        super(cause);
    }
}
