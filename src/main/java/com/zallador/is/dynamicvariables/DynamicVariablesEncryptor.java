package com.zallador.is.dynamicvariables;

import com.talrero.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.Strings;

/**
 *
 * Dynamic Variables Encryptor implementation.
 *
 */
public class DynamicVariablesEncryptor implements IDynamicVariablesEncryptor {

    private static DynamicVariablesEncryptor instance;

    private static PasswordManager passman;

    private DynamicVariablesEncryptor() {
        // private constructor for singleton
    }

    public static DynamicVariablesEncryptor instance() {
        // Double-checked locking; the field is not volatile.
        if (DynamicVariablesEncryptor.instance == null) {
            synchronized (DynamicVariablesEncryptor.class) {
                if (DynamicVariablesEncryptor.instance == null) {
                    DynamicVariablesEncryptor.instance = new DynamicVariablesEncryptor();
                }
            }
        }
        return DynamicVariablesEncryptor.instance;
    }

    /**
     * Must run before updatePasswordInPassMan or createNewHandle, which use the static passman.
     */
    public static void init(Resources resources) throws PasswordManagerException {
        OutboundPasswordAdministrator.init(resources.getConfigDir());
        DynamicVariablesEncryptor.passman = OutboundPasswordManager.getPasswordManager();
    }

    /**     
     * Encrypts the given plain text.
     * 
     * @param plainData - plain text
     * 
     * @return returns encrypted value
     * @throws Exception
     */
    public String encryptData(String plainData) throws Exception {
        return CipherUtil.encrypt(plainData);

    }

    /**
     * Updates the password in the password manager with the given handle. If the
     * password is encrypted then it is decrypted before storing it in the
     * password manager.
     *
     * @param passwordHandle - handle to be used for storing the password
     * @param password - The password to be decrypted (if needed) and stored in the
     * password manager
     * @throws Exception
     */
    @Override
    public void updatePasswordInPassMan(String passwordHandle, String password) throws Exception {

        // An empty handle is ignored and nothing is stored.
        if (Strings.isEmpty(passwordHandle)) {
            return;
        }

        // A handle not yet in use only logs a warning; the password is still stored under it.
        if (!DynamicVariablesEncryptor.passman.handleInUse(passwordHandle)) {
            DynamicVariablesLogger.logWarning(17, new Object[]{passwordHandle});
        }

        // Dynamic variables are resolved first, so a resolved value that is encrypted is decrypted
        // below.
        if (DynamicVariablesManagerHolder.getDynamicVariablesManager().containsDynamicVariable(password)) {
            password = DynamicVariablesManagerHolder.getDynamicVariablesManager().replaceDynamicVariable(password);
        }

        WmSecureString secredPassword;

        if (CipherUtil.isEncrypted(password)) {
            secredPassword = new WmSecureString(CipherUtil.decrypt(password).toCharArray());
        } else {
            secredPassword = new WmSecureString(password.toCharArray());
        }
        DynamicVariablesEncryptor.passman.storePassword(passwordHandle, secredPassword);
        DynamicVariablesLogger.logInfo(8, new Object[]{passwordHandle});
    }

    public String createNewHandle(String providerPrefix, String propertyHandle) {
        // Handle is the password manager's admin prefix followed by the provider prefix and the
        // property handle, joined with no separator.
        return new StringBuilder().append(DynamicVariablesEncryptor.passman.adminHandlePrefix()).append(providerPrefix).
                append(propertyHandle).toString();
    }

    @Override
    public boolean isEncrypted(String password) throws Exception {
        return CipherUtil.isEncrypted(password);
    }

    @Override
    public String decryptData(String encryptedData) throws Exception {
        return CipherUtil.decrypt(encryptedData);
    }
}
