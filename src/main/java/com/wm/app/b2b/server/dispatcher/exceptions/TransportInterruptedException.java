/*
 * Defines the exception for an interrupted transport call. It subclasses TransportException, so
 * handlers for transport failures catch it too. Its constructors either pass a cause or build a
 * bundle-based message. The key-only forms fix the bundle to DispatchExceptionBundle and the
 * source id to null.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A transport call was interrupted before it completed.
 */
public class TransportInterruptedException extends TransportException {

    private static final long serialVersionUID = 1L;

    public TransportInterruptedException() {
        super();
    }

    public TransportInterruptedException(Throwable t) {
        super(t);
    }

    /**
     * Unlike TransportException's one-string constructor, this string is a bundle key, not
     * finished text. getMessage therefore resolves it through CommException rather than returning
     * it as given.
     */
    public TransportInterruptedException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public TransportInterruptedException(String bundleKey, String substitution) {
        // Because substitution is typed String, this call resolves to the four-argument
        // constructor that takes a single parameter, not the Object[] one.
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public TransportInterruptedException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public TransportInterruptedException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public TransportInterruptedException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public TransportInterruptedException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
