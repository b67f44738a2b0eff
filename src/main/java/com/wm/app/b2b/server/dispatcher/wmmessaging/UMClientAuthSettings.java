package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

import java.util.Arrays;

/**
 * Checks and keeps the authentication settings of messaging connection aliases: the password of
 * basic authentication goes to the outbound password store, under the alias' handle
 * (wm.is.admin.WmMessagingAlias.alias, where application.properties puts it too).
 */
public class UMClientAuthSettings {

    private UMClientAuthSettings() {
    }

    private static String passwordHandle(String aliasName) {
        return "wm.is.admin.WmMessagingAlias." + aliasName;
    }

    /** The stored password of the alias, or null. */
    public static String retrievePassword(String aliasName) {
        if (aliasName == null) {
            return null;
        }
        String handle = passwordHandle(aliasName);
        try {
            WmSecureString pw = OutboundPasswordManager.retrievePassword(handle);
            return pw == null ? null : pw.toString();
        } catch (Exception e) {
            JournalLogger.logError(998, 153, "Cannot read the password of " + handle + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks the settings (clientAuthType, umUser, umPassword, keyStoreAlias, keyAlias,
     * trustStoreAlias, alias) and stores the password of basic authentication.
     */
    public static void validateAndSaveAuthSettings(IData settings) throws MessagingSubsystemException {
        IDataCursor c = settings.getCursor();
        try {
            String auth = IDataUtil.getString(c, "clientAuthType");
            String alias = IDataUtil.getString(c, "alias");
            if (ClientAuthType.BASIC.toString().equals(auth)) {
                String user = IDataUtil.getString(c, "umUser");
                String pwd = IDataUtil.getString(c, "umPassword");
                if (isBlank(user) || pwd == null || pwd.length() == 0) {
                    throw new MessagingSubsystemException(MessagingBundle.UM_BA_NO_USER_PWD_FND);
                }
                if (alias != null) {
                    try {
                        OutboundPasswordManager.storePassword(passwordHandle(alias), new WmSecureString(pwd));
                    } catch (Exception e) {
                        throw new MessagingSubsystemException(e);
                    }
                }
            } else if (ClientAuthType.SSL.toString().equals(auth)) {
                String ks = IDataUtil.getString(c, "keyStoreAlias");
                String key = IDataUtil.getString(c, "keyAlias");
                String ts = IDataUtil.getString(c, "trustStoreAlias");
                if (isBlank(ks) && isBlank(ts)) {
                    throw new MessagingSubsystemException(MessagingBundle.UM_SSL_NO_KS_OR_TS_FND);
                }
                if (isBlank(ks) && !isBlank(key)) {
                    throw new MessagingSubsystemException(MessagingBundle.UM_SSL_NO_KS_FOR_KEY);
                }
                if (!isBlank(ks)) {
                    if (isBlank(key)) {
                        throw new MessagingSubsystemException(MessagingBundle.UM_SSL_NO_KEY_ALIAS_FND);
                    }
                    String[] keys;
                    try {
                        ISKeyStoreManager ksm = ISKeyStoreManager.getInstance();
                        ksm.loadAllStores();
                        keys = ksm.listKeyAliases(ks);
                    } catch (Exception e) {
                        throw new MessagingSubsystemException(MessagingBundle.INVALID_KEYSTOREALIAS, ks);
                    }
                    if (keys == null || !Arrays.asList(keys).contains(key)) {
                        throw new MessagingSubsystemException(MessagingBundle.UM_SSL_INVALID_KEY_ALIAS, new String[] { key, ks });
                    }
                }
            }
        } finally {
            c.destroy();
        }
    }

    public static String getTrustStoreLocation(String trustStoreAlias) throws ServerException {
        return SecureConnectionAlias.getTrustStoreLocation(trustStoreAlias);
    }

    public static String getKeyStoreLocation(String keyStoreAlias) throws ServerException {
        return SecureConnectionAlias.getKeyStoreLocation(keyStoreAlias);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
