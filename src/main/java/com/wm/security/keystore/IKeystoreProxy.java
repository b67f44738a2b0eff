package com.wm.security.keystore;

import com.talrero.sc.security.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * What the keystore manager asks of the server: the outbound password store that holds the
 * keystore and key passwords (by package and handle) and the tenant of the current request.
 */
public interface IKeystoreProxy {

    void storePassword(String packageName, String handle, String password) throws PasswordManagerException;

    WmSecureString retrivePassword(String packageName, String handle) throws PasswordManagerException;

    void removePassword(String packageName, String handle) throws PasswordManagerException;

    PasswordManager getPackagePasswordManager(String packageName) throws PasswordManagerException;

    boolean inILive();

    String getTenantId();

    String getStageId();

    String getTenantPackageName();
}
