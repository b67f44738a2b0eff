/*
 * Thrown when a document does not fit a publishable document type, e.g. when DESProducer lacks the
 * document type or event description it would publish with.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A document is not a publishable document type or does not match its type.
 */
public class InvalidDocumentException extends CommException {

    /**
     * Set explicitly, so the serialized form stays the same across builds.
     */
    private static final long serialVersionUID = 1L;

    public InvalidDocumentException() {
        super();
    }

    public InvalidDocumentException(Throwable t) {
        super(t);
    }

    /**
     * A key given alone is resolved against DispatchExceptionBundle, with a null source id.
     */
    public InvalidDocumentException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public InvalidDocumentException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public InvalidDocumentException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * Passed on to CommException, which wraps the parameter into a one-element substitution array.
     */
    public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
