/*
 * Signals that a guaranteed send over several connection aliases cannot go ahead because a
 * resource is missing. It adds no state of its own. As a ResourceUnavailableException it keeps the
 * confirmed flag, which starts as true, and handlers for either parent type catch it. The short
 * constructors resolve keys against JMSBundle with no source id.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;

/**
 * A guaranteed send to several connection aliases cannot be made because a resource is unavailable.
 */
public class MultisendResourceUnavailableException extends ResourceUnavailableException {

    private static final long serialVersionUID = 1L;

    public MultisendResourceUnavailableException() {
        super();
    }

    public MultisendResourceUnavailableException(Throwable t) {
        super(t);
    }

    public MultisendResourceUnavailableException(String bundleKey) {
        // The cast selects the super constructor that takes a String source id, here null.
        super(JMSBundle.class, bundleKey, (String) null);
    }

    public MultisendResourceUnavailableException(String bundleKey, String substitution) {
        super(JMSBundle.class, bundleKey, null, substitution);
    }

    public MultisendResourceUnavailableException(String bundleKey, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, substitutions);
    }

    public MultisendResourceUnavailableException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public MultisendResourceUnavailableException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public MultisendResourceUnavailableException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
