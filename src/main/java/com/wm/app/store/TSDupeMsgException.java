package com.wm.app.store;

/**
 * Thrown when a message with the same id is already in the store.
 */
public class TSDupeMsgException extends TSException {

    public TSDupeMsgException(String key, String[] params, String defaultMessage) {
        super(key, params, defaultMessage);
    }

    public TSDupeMsgException(Throwable cause) {
        super(cause);
    }
}
