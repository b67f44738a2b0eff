/*
 * Gives static access to the server's outbound password store and to each package's own store. The
 * server store is held in one static field: init() sets it, or store() asks
 * OutboundPasswordAdministrator to open it on first use. The private helpers convert between this
 * API's WmSecureString and the library's secure string type, and wrap the library's exceptions in
 * this API's PasswordManagerException. getPasswordManager exposes the server-store methods through
 * the PasswordManager interface.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.security.passman.impl.PassMan;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * The server's outbound passwords: the store that OutboundPasswordAdministrator opened, and the
 * packages' own stores.
 */
public class OutboundPasswordManager {

    /**
     * Prefix of administrative handles; ListenerManager.keyToHandle builds "wm.is.admin.listener."
     * followed by the listener key from it.
     */
    public static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";

    /**
     * The server store; null until init() sets it or a lazy open in store() succeeds.
     */
    private static PassMan passman;

    private OutboundPasswordManager() {
    }

    /** Takes the store that OutboundPasswordAdministrator opened. */
    public static synchronized void init(PassMan pm) {
        passman = pm;
    }

    private static synchronized PassMan store() throws PasswordManagerException {
        // On first use, the administrator is asked to open the store. The method is synchronized,
        // so concurrent first calls run this check one at a time.
        if (passman == null) {
            OutboundPasswordAdministrator.init();
        }
        if (passman == null) {
            // If the administrator's init leaves no store set, callers get a
            // PasswordManagerException wrapping an IllegalStateException.
            throw new PasswordManagerException(new IllegalStateException("The outbound password store is not open"));
        }
        return passman;
    }

    private static boolean store(PassMan pm, String handle, WmSecureString pw) throws PasswordManagerException {
        try {
            // The characters are copied into the library's secure string; a null password is
            // passed on as null.
            return pm.storePassword(handle, pw == null ? null : new com.talrero.sc.WmSecureString(pw.getChars()));
        } catch (com.talrero.sc.security.passman.PasswordManagerException e) {
            // The library's checked exception becomes this API's PasswordManagerException, keeping
            // the original as its cause.
            throw new PasswordManagerException(e);
        }
    }

    private static WmSecureString retrieve(PassMan pm, String handle) throws PasswordManagerException {
        try {
            com.talrero.sc.WmSecureString s = pm.retrievePassword(handle);
            // Copies the characters back into this API's type; a missing password stays null.
            return s == null ? null : new WmSecureString(s.getChars());
        } catch (com.talrero.sc.security.passman.PasswordManagerException e) {
            throw new PasswordManagerException(e);
        }
    }

    private static boolean remove(PassMan pm, String handle) throws PasswordManagerException {
        try {
            return pm.removePassword(handle);
        } catch (com.talrero.sc.security.passman.PasswordManagerException e) {
            throw new PasswordManagerException(e);
        }
    }

    public static boolean storePassword(String handle, WmSecureString pw) throws PasswordManagerException {
        return store(store(), handle, pw);
    }

    public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        return retrieve(store(), handle);
    }

    public static boolean removePassword(String handle) throws PasswordManagerException {
        return remove(store(), handle);
    }

    public static boolean handleInUse(String handle) throws PasswordManagerException {
        // A handle counts as in use exactly when retrieving it returns a non-null password, so
        // this reads the password.
        return retrievePassword(handle) != null;
    }

    public static boolean storePassword(String pkgName, String handle, WmSecureString pw) throws PasswordManagerException {
        // The package variants use the store that OutboundPasswordAdministrator.getPkgPassMan
        // returns and do not go through store() or its lazy opening.
        return store(OutboundPasswordAdministrator.getPkgPassMan(pkgName), handle, pw);
    }

    public static WmSecureString retrievePassword(String pkgName, String handle) throws PasswordManagerException {
        return retrieve(OutboundPasswordAdministrator.getPkgPassMan(pkgName), handle);
    }

    public static boolean removePassword(String pkgName, String handle) throws PasswordManagerException {
        return remove(OutboundPasswordAdministrator.getPkgPassMan(pkgName), handle);
    }

    /** The server's store as a PasswordManager for the components that keep passwords. */
    public static PasswordManager getPasswordManager() {
        // A new adapter with no state of its own; every call goes to the server store through the
        // static methods above.
        return new PasswordManager() {
            public String adminHandlePrefix() {
                return ADMIN_HANDLE_PREFIX;
            }

            public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
                return OutboundPasswordManager.storePassword(handle, password);
            }

            public WmSecureString retrievePassword(String handle) throws PasswordManagerException {
                return OutboundPasswordManager.retrievePassword(handle);
            }

            public boolean removePassword(String handle) throws PasswordManagerException {
                return OutboundPasswordManager.removePassword(handle);
            }

            public boolean handleInUse(String handle) throws PasswordManagerException {
                return OutboundPasswordManager.handleInUse(handle);
            }
        };
    }
}
