package com.zallador.is.scaffolding.cloud;

/** A request to the cloud instance failed. */
public class CloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloudException(String message) {
        super(message);
    }

    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
