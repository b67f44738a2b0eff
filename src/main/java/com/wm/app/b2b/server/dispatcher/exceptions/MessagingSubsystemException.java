/*
 * Common parent of messaging subsystem failures such as MessagingCoderException and
 * ResourceUnavailableException; its short constructors default to MessagingBundle.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;

/**
 * A failure of the messaging subsystem (connection aliases, sending, client side queue).
 */
public class MessagingSubsystemException extends CommException {

    /**
     * Fixed, so the serialized form does not rest on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public MessagingSubsystemException() {
        super();
    }

    public MessagingSubsystemException(Throwable t) {
        super(t);
    }

    /**
     * Resolves the key in MessagingBundle with a null source id; ResourceUnavailableException's
     * one-argument constructor comes through here.
     */
    public MessagingSubsystemException(String bundleKey) {
        super(MessagingBundle.class, bundleKey, (String) null);
    }

    /**
     * Goes to CommException's four-argument form, which wraps the substitution into a one-element
     * array; e.g. DESProducer's disabled-alias error passes the alias name here.
     */
    public MessagingSubsystemException(String bundleKey, String substitution) {
        super(MessagingBundle.class, bundleKey, null, substitution);
    }

    public MessagingSubsystemException(String bundleKey, Object[] substitutions) {
        super(MessagingBundle.class, bundleKey, null, substitutions);
    }

    public MessagingSubsystemException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public MessagingSubsystemException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public MessagingSubsystemException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
