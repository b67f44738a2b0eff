package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * The decision tree could not reach a decision.
 */
public class DecisionTreeException extends InDoubtException {

    private static final long serialVersionUID = 1L;

    public DecisionTreeException(Throwable t) {
        super(t);
    }

    public DecisionTreeException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }
}
