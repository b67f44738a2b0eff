package com.talrero.sc.security.passman;

/**
 * A failure of the password store: a wrong master password, an unreadable store, ... It is a
 * kind of the server's com.wm.passman.PasswordManagerException, so the store can stand behind
 * the server's PasswordManager interfaces.
 */
public class PasswordManagerException extends com.wm.passman.PasswordManagerException {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message) {
        super(message, (Throwable) null);
    }

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
