package com.talrero.lwq;

/**
 * A failure of the lightweight queue store: a queue that does not exist, a full queue, or an
 * error reading or writing the store.
 */
public class LwqException extends Exception {

    private static final long serialVersionUID = 1L;

    public LwqException(String message) {
        super(message);
    }

    public LwqException(String message, Throwable cause) {
        super(message, cause);
    }
}
