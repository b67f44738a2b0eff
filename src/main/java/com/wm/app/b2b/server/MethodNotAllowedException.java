package com.wm.app.b2b.server;

/**
 * The error raised when a resource does not allow the requested method.
 */
public class MethodNotAllowedException extends AccessException {

    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException() {
        super();
    }

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
