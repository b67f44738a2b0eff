package com.zallador.eventstreaming.api.exceptions;

/**
 * Raised by a streaming provider when it cannot connect, send, receive or acknowledge. It is
 * unchecked, as providers may raise it from any call.
 */
public class StreamingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StreamingException(String msg) {
        super(msg);
    }

    public StreamingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
