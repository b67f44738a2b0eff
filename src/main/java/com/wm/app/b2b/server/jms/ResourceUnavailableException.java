/*
 * Signals that a JMS connection, session or producer cannot be obtained. It adds one mutable flag,
 * confirmed, which callers read and reset through the accessor pair. The constructors only forward
 * to JMSSubsystemException, and the key-only forms use JMSBundle as the bundle class.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;

/**
 * A JMS resource (connection, session, producer) is unavailable.
 */
public class ResourceUnavailableException extends JMSSubsystemException {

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
        super(JMSBundle.class, bundleKey, (String) null);
    }

    public ResourceUnavailableException(String bundleKey, String substitution) {
        super(JMSBundle.class, bundleKey, null, substitution);
    }

    public ResourceUnavailableException(String bundleKey, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, substitutions);
    }

    public ResourceUnavailableException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public ResourceUnavailableException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ResourceUnavailableException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }

    /**
     * True from construction until setConfirmed(false) is called; the flag is not synchronized.
     */
    public boolean isConfirmed() {
        return _confirmed;
    }

    /**
     * No constructor sets the flag, so a caller that needs false must call this after creating the
     * exception.
     */
    public void setConfirmed(boolean confirmed) {
        _confirmed = confirmed;
    }
}
