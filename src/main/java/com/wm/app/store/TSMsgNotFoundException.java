package com.wm.app.store;

/**
 * Thrown when no message with the given id is in the store.
 */
public class TSMsgNotFoundException extends TSException {

    public TSMsgNotFoundException(String key, String[] params, String defaultMessage) {
        super(key, params, defaultMessage);
    }

    public TSMsgNotFoundException(Throwable cause) {
        super(cause);
    }
}
