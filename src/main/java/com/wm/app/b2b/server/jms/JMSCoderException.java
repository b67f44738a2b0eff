package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;

/**
 * A JMS message could not be encoded from or decoded to a pipeline.
 */
public class JMSCoderException extends JMSSubsystemException {

    private static final long serialVersionUID = 1L;

    public JMSCoderException() {
        super();
    }

    public JMSCoderException(Throwable t) {
        super(t);
    }

    public JMSCoderException(String bundleKey) {
        super(JMSBundle.class, bundleKey, (String) null);
    }

    public JMSCoderException(String bundleKey, String substitution) {
        super(JMSBundle.class, bundleKey, null, substitution);
    }

    public JMSCoderException(String bundleKey, Object[] substitutions) {
        super(JMSBundle.class, bundleKey, null, substitutions);
    }

    public JMSCoderException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public JMSCoderException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public JMSCoderException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
    }
}
