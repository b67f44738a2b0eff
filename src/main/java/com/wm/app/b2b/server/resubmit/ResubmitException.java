package com.wm.app.b2b.server.resubmit;

/**
 * Raised when resubmission data cannot be stored for resubmission.
 */
public class ResubmitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResubmitException(String msg) {
        super(msg);
    }

    public ResubmitException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
