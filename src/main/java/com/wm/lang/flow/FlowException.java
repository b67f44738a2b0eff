package com.wm.lang.flow;

/**
 * A flow that cannot be read, or a step of it that failed.
 */
public class FlowException extends Exception {

    private static final long serialVersionUID = 1L;

    public FlowException(String message) {
        super(message);
    }

    public FlowException(Exception cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public FlowException(String message, Exception cause) {
        super(message, cause);
    }
}
