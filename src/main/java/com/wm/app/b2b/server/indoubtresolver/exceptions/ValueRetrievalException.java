package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * The value of a feature of the decision tree could not be got.
 */
public class ValueRetrievalException extends InDoubtException {

    private static final long serialVersionUID = 1L;

    public ValueRetrievalException(Throwable t) {
        super(t);
    }

    public ValueRetrievalException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }
}
