package com.wm.app.b2b.server.lic;

/**
 * Thrown by a component for a question that does not apply to it, such as the expiry of the
 * sales information.
 */
public class OperationNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationNotSupportedException() {
        super("Operation not supported by this licence component");
    }

    public OperationNotSupportedException(String msg) {
        super(msg);
    }
}
