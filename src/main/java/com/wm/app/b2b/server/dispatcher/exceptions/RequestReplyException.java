/*
 * Raised when a request/reply exchange fails or yields no usable reply. It extends CommException
 * directly and is separate from TimeoutException, so a handler of one does not catch the other.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A request/reply exchange failed or got no usable reply.
 */
public class RequestReplyException extends CommException {

    /**
     * Declared so the serialized form keeps a fixed version id.
     */
    private static final long serialVersionUID = 1L;

    public RequestReplyException() {
        super();
    }

    public RequestReplyException(Throwable t) {
        super(t);
    }

    /**
     * A key alone resolves against DispatchExceptionBundle, with no source id.
     */
    public RequestReplyException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public RequestReplyException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public RequestReplyException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public RequestReplyException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * CommException wraps the parameter as the single substitution.
     */
    public RequestReplyException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public RequestReplyException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
