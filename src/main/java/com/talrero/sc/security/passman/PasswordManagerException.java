package com.talrero.sc.security.passman;

/**
 * A failure of the password store: a wrong master password, an unreadable store, ...
 */
public class PasswordManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message) {
        super(message);
    }

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
