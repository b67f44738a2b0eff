package com.wm.app.b2b.server;

/**
 * The error raised when the requested resource does not exist.
 */
public class NotFoundException extends AccessException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
