package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.util.ServerException;
import com.wm.app.b2b.server.resources.MessagingBundle;

/**
 * Base of the messaging and dispatcher exceptions. The message is a key of a bundle class with
 * its substitutions; the short constructors resolve their key against MessagingBundle.
 */
public class CommException extends ServerException {

    private static final long serialVersionUID = 1L;

    public CommException() {
        super();
    }

    public CommException(Throwable t) {
        super(t);
    }

    public CommException(String message) {
        super(message);
    }

    public CommException(String bundleKey, String substitution) {
        this(MessagingBundle.class, bundleKey, null, new Object[] { substitution });
    }

    public CommException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public CommException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        this(bundleClass, bundleKey, sourceId, new Object[] { parameter });
    }

    public CommException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
