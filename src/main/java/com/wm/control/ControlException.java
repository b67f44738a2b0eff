package com.wm.control;

/**
 * Raised by a controlled object or strategy when a control operation cannot be carried out.
 */
public class ControlException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControlException() {
        super();
    }

    public ControlException(String msg) {
        super(msg);
    }

    public ControlException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
