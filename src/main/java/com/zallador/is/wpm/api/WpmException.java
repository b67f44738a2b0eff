package com.zallador.is.wpm.api;

/** A package could not be fetched, installed or updated. */
public class WpmException extends Exception {

    private static final long serialVersionUID = 1L;

    public WpmException(String message) {
        super(message);
    }

    public WpmException(String message, Throwable cause) {
        super(message, cause);
    }
}
