package com.wm.passman;

import com.wm.util.LocalizedException;

/**
 * A failure of the server's outbound password store, with a localized message.
 */
public class PasswordManagerException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(Throwable cause) {
        super(cause);
    }

    /** A plain message, for the exceptions of the password store itself. */
    protected PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message of the key in the named bundle. */
    public PasswordManagerException(String key, String bundleName) {
        super(bundleName, key, PasswordManagerException.class.getClassLoader());
    }

    public PasswordManagerException(String key, String bundleName, String[] subs) {
        super(bundleName, key, subs, PasswordManagerException.class.getClassLoader());
    }
}
