package com.wm.control;

import com.wm.util.LocalizedException;

/**
 * Raised by a controlled object or strategy when a control operation cannot be carried out; the
 * message may be a key of a resource bundle, with its substitution values.
 */
public class ControlException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ControlException() {
        super();
    }

    public ControlException(String msg) {
        super(msg);
    }

    public ControlException(Throwable cause) {
        super(cause);
    }

    public ControlException(String key, String bundleName, Object[] subs) {
        super(bundleName, key, subs, ControlException.class.getClassLoader());
    }
}
