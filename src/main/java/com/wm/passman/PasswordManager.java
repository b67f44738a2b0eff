package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * The outbound passwords that a component keeps by handle (JDBC pools, remote servers, ...).
 */
public interface PasswordManager extends com.talrero.sc.security.passman.PasswordManager {

    /** The prefix of the handles of administration settings ("wm.is.admin"). */
    String adminHandlePrefix();

    boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException;

    /** Stores a secret given under the store's own string type. */
    default boolean storePassword(String handle, com.talrero.sc.WmSecureString password)
            throws PasswordManagerException {
        return storePassword(handle, password == null || password instanceof WmSecureString
                ? (WmSecureString) password : new WmSecureString(password.getChars()));
    }

    /** The password of the handle, or null. */
    WmSecureString retrievePassword(String handle) throws PasswordManagerException;

    boolean removePassword(String handle) throws PasswordManagerException;

    /** Whether a password is stored under the handle. */
    boolean handleInUse(String handle) throws PasswordManagerException;
}
