/*
 * Keeps OpenID provider client secrets in the server's outbound password manager, each under a
 * handle made of the manager's admin handle prefix, a fixed infix and the alias. Both public
 * methods reject a null alias and fetch the manager again on each call; with no manager they fail
 * with IllegalStateException.
 */
package com.zallador.is.oidc;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * Keeps the client secrets of OpenID providers in the outbound password store, each under its
 * alias.
 */
public final class OpenIDPasswordHelper {

    /**
     * Changing this infix changes every handle, so secrets saved under the old handles are no
     * longer found.
     */
    static final String HANDLE_INFIX = ".OpenIDProvider.";

    private OpenIDPasswordHelper() {
    }

    public static void savePassword(String alias, String password) throws PasswordManagerException {
        if (alias == null || password == null) {
            throw new IllegalArgumentException("alias and password are required");
        }
        manager().storePassword(handle(alias), new WmSecureString(password));
    }

    /** The password stored under alias, or null. */
    public static String getPassword(String alias) throws PasswordManagerException {
        if (alias == null) {
            throw new IllegalArgumentException("alias is required");
        }
        WmSecureString pw = manager().retrievePassword(handle(alias));
        // A missing entry gives null, not an exception.
        return (pw == null) ? null : pw.toString();
    }

    private static PasswordManager manager() {
        PasswordManager pm = OutboundPasswordManager.getPasswordManager();
        if (pm == null) {
            throw new IllegalStateException("No OutboundPasswordManager!");
        }
        return pm;
    }

    private static String handle(String alias) {
        // Alias "google" becomes the prefix followed by ".OpenIDProvider.google".
        return manager().adminHandlePrefix() + HANDLE_INFIX + alias;
    }
}
