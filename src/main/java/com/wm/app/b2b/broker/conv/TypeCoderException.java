package com.wm.app.b2b.broker.conv;

import com.wm.util.LocalizedException;

/** Raised when a document type cannot be converted to or from a provider definition, or stored. */
public class TypeCoderException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public TypeCoderException(String message) {
        super(message);
    }

    public TypeCoderException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /** A message of the bundle class, with one parameter (e.g. the document type's name). */
    public TypeCoderException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }
}
