package com.zallador.is.monitor.api;

/**
 * The monitoring engine could not store data.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }
}
