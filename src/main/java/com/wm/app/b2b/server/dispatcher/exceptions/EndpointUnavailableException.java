/*
 * Reports that the server a transport connects to cannot be reached. It extends
 * TransportException, so it can come from any transport method that declares TransportException,
 * such as publish or getEvents.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * The messaging endpoint (the server a transport connects to) cannot be reached.
 */
public class EndpointUnavailableException extends TransportException {

    /**
     * Declared explicitly, so serialized instances do not depend on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public EndpointUnavailableException() {
        super();
    }

    /**
     * Keeps the cause without any bundle key.
     */
    public EndpointUnavailableException(Throwable t) {
        super(t);
    }

    /**
     * Keys passed without a bundle class are looked up in DispatchExceptionBundle, with a null
     * source id.
     */
    public EndpointUnavailableException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public EndpointUnavailableException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public EndpointUnavailableException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public EndpointUnavailableException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public EndpointUnavailableException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public EndpointUnavailableException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
