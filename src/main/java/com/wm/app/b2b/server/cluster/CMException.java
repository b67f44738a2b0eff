package com.wm.app.b2b.server.cluster;

/**
 * Error of the cluster manager: a cluster operation or the cluster store failed.
 */
public class CMException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMException(String message) {
        super(message);
    }

    public CMException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
