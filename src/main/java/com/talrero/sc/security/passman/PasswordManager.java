package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;

/**
 * A store of passwords by handle, as the server's components use it: the encrypted store of a
 * package or the server (PassMan) and the server's outbound store (com.wm.passman.PasswordManager).
 */
public interface PasswordManager {

    boolean storePassword(String handle, WmSecureString password) throws com.wm.passman.PasswordManagerException;

    /** The password of the handle, or null. */
    WmSecureString retrievePassword(String handle) throws com.wm.passman.PasswordManagerException;

    boolean removePassword(String handle) throws com.wm.passman.PasswordManagerException;
}
