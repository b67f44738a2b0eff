package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.util.ServerException;

/**
 * Raised when a JNDI alias configuration cannot be read, written or validated. The message is
 * a JNDIBundle key, with its substitution values.
 */
public class JNDIConfigurationException extends ServerException {

    private static final long serialVersionUID = 1L;

    public JNDIConfigurationException(String bundleKey) {
        super(JNDIBundle.class, bundleKey, "", (Object[]) null);
    }

    public JNDIConfigurationException(String bundleKey, String parameter) {
        super(JNDIBundle.class, bundleKey, "", new Object[] {parameter});
    }

    public JNDIConfigurationException(String bundleKey, Object[] subs) {
        super(JNDIBundle.class, bundleKey, "", subs);
    }
}
