package com.zallador.is.metadata.lang;

/**
 * Failure while filling a registry bean from an asset.
 */
public class BeanExtractionException extends APException {

    private static final long serialVersionUID = 1L;

    public BeanExtractionException(String message) {
        super(message);
    }

    public BeanExtractionException(Throwable cause) {
        super(cause);
    }
}
