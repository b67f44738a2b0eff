package com.zallador.eventstreaming.api.exceptions;

/** Raised when a consumer is asked for while every partition already has one. */
public class TooManyConsumersException extends StreamingException {

    private static final long serialVersionUID = 1L;

    public TooManyConsumersException(String msg) {
        super(msg);
    }
}
