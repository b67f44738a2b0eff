package com.wm.broker.coder;

/** Raised when an event body does not hold a document that can be decoded. */
public class BrokerCoderRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BrokerCoderRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
