/*
 * Base for failures of the dispatcher's persistent stores. DupeMsgException extends it, so a catch
 * of this type also takes duplicate deliveries.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A message could not be stored in or read from the dispatcher's persistent stores.
 */
public class PersistenceException extends CommException {

    /**
     * Fixed, so serialized instances do not depend on a computed default.
     */
    private static final long serialVersionUID = 1L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(Throwable t) {
        super(t);
    }

    /**
     * A key given alone is resolved against DispatchExceptionBundle, with a null source id.
     */
    public PersistenceException(String bundleKey) {
        super(DispatchExceptionBundle.class, bundleKey, (String) null);
    }

    public PersistenceException(String bundleKey, String substitution) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitution);
    }

    public PersistenceException(String bundleKey, Object[] substitutions) {
        super(DispatchExceptionBundle.class, bundleKey, null, substitutions);
    }

    public PersistenceException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * CommException wraps the parameter into a one-element substitution array; DupeMsgException's
     * single-substitution constructor ends here too.
     */
    public PersistenceException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public PersistenceException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
