/*
 * Signals that a wait for a message ended with none arriving. It extends CommException directly,
 * not RequestReplyException.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A wait for a message ended without one arriving.
 */
public class TimeoutException extends CommException {

    /**
     * Fixed explicitly, so the serialized form does not rest on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super();
    }

    public TimeoutException(Throwable t) {
        super(t);
    }

    /**
     * A key given alone resolves against DispatchExceptionBundle, with a null source id.
     */
    public TimeoutException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public TimeoutException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    /**
     * Several substitutions are passed on as given, with DispatchExceptionBundle and a null source
     * id.
     */
    public TimeoutException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public TimeoutException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * CommException turns the parameter into the single substitution of the message.
     */
    public TimeoutException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public TimeoutException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
