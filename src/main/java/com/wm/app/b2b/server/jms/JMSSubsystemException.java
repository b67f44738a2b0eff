/*
 * Carries a JMS subsystem failure as a localized message. Each constructor forwards to
 * CommException, and the short forms supply JMSBundle as the bundle class and null as the source
 * id, so callers pass only a key and optional substitutions. Subclasses for unavailable resources
 * extend it, so a catch of this type also catches them.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

/**
 * A failure of the JMS subsystem (aliases, sessions, triggers, sending). Messages are JMSBundle keys.
 */
public class JMSSubsystemException extends CommException {

    private static final long serialVersionUID = 1L;

    public JMSSubsystemException() {
        super();
    }

    public JMSSubsystemException(Throwable t) {
        super(t);
    }

    public JMSSubsystemException(String bundleKey) {
        // Casting null to String makes the call resolve to the three-argument super constructor
        // whose source id is a String.
        super(JMSBundle.class, bundleKey, (String) null);
    }

    public JMSSubsystemException(String bundleKey, String substitution) {
        super(JMSBundle.class, bundleKey, null, substitution);
    }

    public JMSSubsystemException(String bundleKey, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, substitutions);
    }

    public JMSSubsystemException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public JMSSubsystemException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public JMSSubsystemException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
