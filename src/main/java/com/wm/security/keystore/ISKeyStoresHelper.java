package com.wm.security.keystore;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

/**
 * The passwords of keystore and truststore aliases, kept in the outbound password store under
 * "wm.security.keystore.&lt;alias&gt;" and "wm.security.truststore.&lt;alias&gt;" (a key alias's under
 * "wm.security.keystore.&lt;alias&gt;.&lt;key alias&gt;", as the dynamic variables processor names it).
 */
public class ISKeyStoresHelper {

    private static final ISKeyStoresHelper INSTANCE = new ISKeyStoresHelper();

    private ISKeyStoresHelper() {
    }

    public static ISKeyStoresHelper getInstance() {
        return INSTANCE;
    }

    /** The names of the server's truststore aliases. */
    public String[] listTrustStoreNames() throws com.wm.util.ServerException {
        return ISKeyStoreManager.getInstance().listTrustStoreNames();
    }

    public static String keystoreHandle(String alias) {
        return "wm.security.keystore." + alias;
    }

    public static String truststoreHandle(String alias) {
        return "wm.security.truststore." + alias;
    }

    private static WmSecureString get(String handle) {
        try {
            return OutboundPasswordManager.retrievePassword(handle);
        } catch (Exception e) {
            JournalLogger.logError(9998, 26, "Cannot read the password " + handle + ": " + e.getMessage());
            return null;
        }
    }

    /** The keystore's password, or null when none is kept. */
    public static WmSecureString getKeystorePassword(String alias) {
        return alias == null ? null : get(keystoreHandle(alias));
    }

    public static WmSecureString getTrustStorePassword(String alias) {
        return alias == null ? null : get(truststoreHandle(alias));
    }
}
