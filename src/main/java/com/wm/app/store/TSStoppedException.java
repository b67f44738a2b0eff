package com.wm.app.store;

/**
 * Thrown when the store or one of its parts has been stopped.
 */
public class TSStoppedException extends TSException {

    public TSStoppedException(String key, String[] params, String defaultMessage) {
        super(key, params, defaultMessage);
    }

    public TSStoppedException(Throwable cause) {
        super(cause);
    }
}
