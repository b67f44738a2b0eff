package com.wm.app.log;

/**
 * Raised when a journal log manager cannot be created.
 */
public class JournalLogException extends Exception {

    private static final long serialVersionUID = 1L;

    public JournalLogException(String message) {
        super(message);
    }

    public JournalLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
