package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;

/**
 * A resource (connection alias, session, client) is unavailable, e.g. disabled or not connected.
 */
public class ResourceUnavailableException extends MessagingSubsystemException {

    private static final long serialVersionUID = 1L;

    // Whether the exception has been logged yet or not
    private boolean _confirmed = true;

    public ResourceUnavailableException() {
        super();
    }

    public ResourceUnavailableException(Throwable t) {
        super(t);
    }

    public ResourceUnavailableException(String bundleKey) {
        super(bundleKey);
    }

    public ResourceUnavailableException(String bundleKey, String substitution) {
        super(bundleKey, substitution);
    }

    public ResourceUnavailableException(String bundleKey, Object[] substitutions) {
        super(bundleKey, substitutions);
    }

    public boolean isConfirmed() {
        return _confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        _confirmed = confirmed;
    }
}
