package com.wm.security;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;

/**
 * Access to the server's outbound password store (the one OutboundPasswordAdministrator opens).
 */
public final class OutboundPasswordStore {

    private OutboundPasswordStore() {
    }

    /** The store, or null when it cannot be opened. */
    public static PasswordManager getStore() {
        try {
            OutboundPasswordManager.retrievePassword(OutboundPasswordManager.ADMIN_HANDLE_PREFIX);
        } catch (PasswordManagerException e) {
            return null;
        }
        return OutboundPasswordManager.getPasswordManager();
    }

    /** The store as the password manager of the server's own components. */
    public static PasswordManager getSCPasswordManager() throws PasswordManagerException {
        return OutboundPasswordManager.getPasswordManager();
    }
}
