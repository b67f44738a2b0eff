package com.wm.app.b2b.broker.conv;

/** Raised when a document type cannot be converted to or from a provider definition, or stored. */
public class TypeCoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypeCoderException(String message) {
        super(message);
    }

    public TypeCoderException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
