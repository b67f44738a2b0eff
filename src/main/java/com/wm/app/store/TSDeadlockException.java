package com.wm.app.store;

/**
 * Thrown when a transaction of the store ran into a deadlock and may be retried.
 */
public class TSDeadlockException extends TSException {

    public TSDeadlockException(String key, String[] params, String defaultMessage) {
        super(key, params, defaultMessage);
    }

    public TSDeadlockException(Throwable cause) {
        super(cause);
    }
}
