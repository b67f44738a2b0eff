package com.wm.app.b2b.server.invoke;

/**
 * A hot deployment that cannot start or finish.
 */
public class HotDeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    public HotDeploymentException(String message) {
        super(message);
    }

    public HotDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
