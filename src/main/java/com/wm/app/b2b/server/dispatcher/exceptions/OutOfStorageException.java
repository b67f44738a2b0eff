/*
 * Reports that a store is full for the message being delivered. It extends CommException directly,
 * so a catch of PersistenceException does not take it.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A store has no room left for the message being delivered.
 */
public class OutOfStorageException extends CommException {

    /**
     * Declared explicitly, so serialization keeps a fixed version id.
     */
    private static final long serialVersionUID = 1L;

    public OutOfStorageException() {
        super();
    }

    public OutOfStorageException(Throwable t) {
        super(t);
    }

    /**
     * A key on its own resolves against DispatchExceptionBundle, with no source id.
     */
    public OutOfStorageException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    /**
     * Same as the parameter form, with DispatchExceptionBundle and a null source id filled in.
     */
    public OutOfStorageException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public OutOfStorageException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public OutOfStorageException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * CommException turns the parameter into a one-element substitution array.
     */
    public OutOfStorageException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public OutOfStorageException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
