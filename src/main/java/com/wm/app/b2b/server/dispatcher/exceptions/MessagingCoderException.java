/*
 * Signals that a message could not be encoded or decoded. It sits under
 * MessagingSubsystemException, so handlers of messaging subsystem failures also catch coder
 * failures.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;

/**
 * A message could not be encoded to or decoded from its wire form.
 */
public class MessagingCoderException extends MessagingSubsystemException {

    /**
     * Declared so serialization does not depend on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public MessagingCoderException() {
        super();
    }

    public MessagingCoderException(Throwable t) {
        super(t);
    }

    /**
     * Without a bundle class, keys resolve against MessagingBundle rather than
     * DispatchExceptionBundle, with a null source id.
     */
    public MessagingCoderException(String bundleKey) {
        super(MessagingBundle.class, bundleKey, (String) null);
    }

    public MessagingCoderException(String bundleKey, String substitution) {
        super(MessagingBundle.class, bundleKey, null, substitution);
    }

    public MessagingCoderException(String bundleKey, Object[] substitutions) {
        super(MessagingBundle.class, bundleKey, null, substitutions);
    }

    public MessagingCoderException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * Reaches CommException through MessagingSubsystemException, and CommException makes the
     * parameter the single substitution.
     */
    public MessagingCoderException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public MessagingCoderException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
