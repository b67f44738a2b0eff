/*
 * Signals a duplicate delivery of an already stored message. Because it extends
 * PersistenceException, a handler for storage failures also catches duplicates unless it catches
 * this type first.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A message with the same id was already stored; it is a duplicate delivery.
 */
public class DupeMsgException extends PersistenceException {

    /**
     * Fixed explicitly, so the serialized form does not rest on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public DupeMsgException() {
        super();
    }

    public DupeMsgException(Throwable t) {
        super(t);
    }

    /**
     * Short constructors resolve their key against DispatchExceptionBundle with no source id; the
     * longer ones take the bundle class explicitly.
     */
    public DupeMsgException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public DupeMsgException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public DupeMsgException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public DupeMsgException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public DupeMsgException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public DupeMsgException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
