package com.wm.app.b2b.server.jca.transactions;

/** The XA resource of a resource name that a recovery record lists could not be obtained. */
public class ResourceResolutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceResolutionException(String message) {
        super(message);
    }

    public ResourceResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
