package com.wm.app.b2b.server.quiesce.framework;

/**
 * Raised when the quiesce configuration cannot be read or saved.
 */
public class QuiesceException extends Exception {

    private static final long serialVersionUID = 1L;

    public QuiesceException(String msg) {
        super(msg);
    }

    public QuiesceException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
