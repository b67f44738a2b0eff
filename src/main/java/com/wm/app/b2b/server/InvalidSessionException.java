package com.wm.app.b2b.server;

/**
 * A request named a session that does not exist or may not be restored: the caller must log on
 * again.
 */
public class InvalidSessionException extends AccessException {

    private static final long serialVersionUID = 1L;

    public InvalidSessionException(String message) {
        super(message);
    }
}
