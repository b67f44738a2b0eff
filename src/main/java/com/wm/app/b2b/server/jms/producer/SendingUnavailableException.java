/*
 * Signals a send the JMS provider could not accept right now, as a subtype of
 * ResourceUnavailableException, so code that catches the parent type also catches this one.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

/**
 * The JMS provider cannot take a message now (e.g. it is down), so the send may be retried later.
 */
public class SendingUnavailableException extends ResourceUnavailableException {

    private static final long serialVersionUID = 1L;

    public SendingUnavailableException() {
        super();
    }

    public SendingUnavailableException(Throwable t) {
        super(t);
    }

    /**
     * The bundle-key-only forms read their message from JMSBundle and pass null as the source id;
     * the cast picks the parent constructor whose third parameter is a String.
     */
    public SendingUnavailableException(String bundleKey) {
        super(JMSBundle.class, bundleKey, (String) null);
    }

    public SendingUnavailableException(String bundleKey, String substitution) {
        super(JMSBundle.class, bundleKey, null, substitution);
    }

    public SendingUnavailableException(String bundleKey, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, substitutions);
    }

    /**
     * These forms let the caller name a bundle other than JMSBundle and supply a source id, with
     * either one String parameter or an array of substitutions.
     */
    public SendingUnavailableException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public SendingUnavailableException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public SendingUnavailableException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
