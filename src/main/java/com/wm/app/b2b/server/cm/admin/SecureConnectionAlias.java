package com.wm.app.b2b.server.cm.admin;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.ValidationsUtil;
import com.wm.util.security.WmSecureString;

import java.util.Arrays;

/**
 * Base class holding common fields of <b>secured</b> connection aliases.
 * Secure providers have their aliases extending this class.
 *
 */
public abstract class SecureConnectionAlias extends ConnectionAlias {

    private ClientAuthType _clientAuth;
    private String _user;
    private String _pwd;
    private String _keyStoreAlias;
    private String _trustStoreAlias;
    private String _keyStoreKeyAlias;
    private String _isSSL;
    public static final String KEY_USER = "user";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_KS_ALIAS = "keystoreAlias";
    public static final String KEY_TS_ALIAS = "truststoreAlias";
    public static final String KEY_KS_KEY_ALIAS = "keystoreKeyAlias";
    public static final String KEY_CLIENT_AUTH = "clientAuthType";

    private static final String PW_HANDLE_PREFIX_CLIENT = "wm.is.admin.mqtt.client";
    public static final String PASSWORD_STRING = "*****";
    private static final String EXCEPTION_STRING = "MQTTClientAuthSettings";
    private static final String USE_SSL = "useSSL";

    /**
     * Enum for Client Authentication types used for connection aliases.
     *
     */
    public enum ClientAuthType {

        /**
         * USERNAME-PASSWORD auth.
         */
        BASIC("basic"),
        /**
         * SSL client auth.
         */
        SSL("ssl"),
        /**
         * DEFAULT - No authentication.
         */
        NONE("none");

        private final String type;

        /**
         * Constructor which acts as description
         *
         * @param name enum desc name
         */
        ClientAuthType(String name) {
            type = name;
        }

        /**
         * @return String representation of Auth type
         */
        @Override
        public String toString() {
            return type;
        }

        /**
         * Gets the constant specified by the input string or returns NONE as default auth.
         *
         * @param s auth type name
         * @return this enum
         */
        public static ClientAuthType create(String s) {
            // valueOf matches the constant name, so only "BASIC", "SSL" or "NONE" in that exact
            // case select a type; lowercase "basic", null or any other text falls back to NONE.
            try {
                return valueOf(s);
            } catch (Exception e) {
                return NONE;
            }
        }
    }

    /**
     * Constructor which constructs the alias from the data.
     *
     * @param data the data
     * @throws CommonMessagingException on errors.
     */
    public SecureConnectionAlias(IData data) throws CommonMessagingException {
        super(data);
    }

    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.cm.admin.ConnectionAlias#setFromData(com.wm.data.IData)
     */
    @Override
    public void setFromData(IData data) throws CommonMessagingException {

        super.setFromData(data);
        IDataCursor cr = data.getCursor();

        // auth specific properties
        _clientAuth = ClientAuthType.create(IDataUtil.getString(cr, KEY_CLIENT_AUTH));
        _user = getTrimmedString(IDataUtil.getString(cr, KEY_USER));
        String pw = IDataUtil.getString(cr, KEY_PASSWORD);
        // The mask string is what getAsData writes in place of a real password, so receiving it
        // back means "unchanged": the stored password is reused instead of saving the mask.
        if (pw != null && pw.equals(PASSWORD_STRING)) {
            _pwd = retrievePassword();
        } else {
            // Any other value, including null, overwrites the stored password; null is stored as
            // an empty string by savePassword.
            savePassword(pw);
            _pwd = pw;
        }

        // in case some one sets username, password and forgets to set ClientAuthType
        if ((_user != null && _user.length() > 0) || (_pwd != null && _pwd.length() > 0)) {
            _clientAuth = ClientAuthType.BASIC;
        }

        _isSSL = getTrimmedString(IDataUtil.getString(cr, USE_SSL));
        // Only a "Yes" (any case) keeps the store aliases; otherwise they are reset to empty
        // strings so stale SSL settings are never kept.
        if ("Yes".equalsIgnoreCase(_isSSL)) {
            _keyStoreAlias = getTrimmedString(IDataUtil.getString(cr, KEY_KS_ALIAS));
            _trustStoreAlias = getTrimmedString(IDataUtil.getString(cr, KEY_TS_ALIAS));
            _keyStoreKeyAlias = getTrimmedString(IDataUtil.getString(cr, KEY_KS_KEY_ALIAS));
        } else {
            _keyStoreAlias = "";
            _trustStoreAlias = "";
            _keyStoreKeyAlias = "";
        }

        // clean up incomplete basic auth data and drop stored password when no auth is used
        switch (_clientAuth) {
        case BASIC:
            // BASIC with only one of user and password clears both in the input data before
            // throwing, so the caller's data no longer carries half the credentials.
            if (ValidationsUtil.isNullOREmpty(_user) || ValidationsUtil.isNullOREmpty(_pwd)) {
                _user = "";
                _pwd = "";
                IDataUtil.put(cr, KEY_USER, _user);
                IDataUtil.put(cr, KEY_PASSWORD, _pwd);
                throw new CommonMessagingException(CommonMessagingBundle.UM_BA_NO_USER_PWD_FND);
            }
            break;
        case NONE:
            // With no auth, any password left from an earlier save is dropped from the password
            // store.
            removePassword();
            break;
        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.cm.admin.ConnectionAlias#getAsData(boolean)
     */
    @Override
    public IData getAsData(boolean includeRuntimeData) {
        IData data = super.getAsData(includeRuntimeData);
        if (data == null)
            return null;

        IDataCursor cr = data.getCursor();
        // name() gives the uppercase constant name, which is what ClientAuthType.create accepts on
        // the way back in.
        IDataUtil.put(cr, KEY_CLIENT_AUTH, _clientAuth.name());
        IDataUtil.put(cr, KEY_USER, _user);
        // The real password is never written out; the mask is added only when one exists, and an
        // absent key later reads as a null password.
        if (_pwd != null && _pwd.length() > 0) {
            IDataUtil.put(cr, KEY_PASSWORD, PASSWORD_STRING);
          }
        IDataUtil.put(cr, USE_SSL, _isSSL);
        if (_trustStoreAlias != null && _trustStoreAlias.length() > 0) {
            IDataUtil.put(cr, KEY_TS_ALIAS, _trustStoreAlias);
        }
        if (_keyStoreAlias != null && _keyStoreAlias.length() > 0) {
            IDataUtil.put(cr, KEY_KS_ALIAS, _keyStoreAlias);
            // The key alias is written only together with its keystore alias, matching validate,
            // which requires both or neither.
            IDataUtil.put(cr, KEY_KS_KEY_ALIAS, _keyStoreKeyAlias);
        }
        cr.destroy();
        return data;
    }

    private String getTrimmedString(final String value) {
        return (value != null) ? value.trim() : null;
    }

    /**
     * Gets username.
     *
     * @return username the user name
     */
    public String getUser() {
        return _user;
    }

    /**
     * Gets Key store Alias.
     *
     * @return store alias
     */
    public String getKeyStoreAlias() {
          return _keyStoreAlias;
    }

    /**
     * Gets Trust store Alias.
     *
     * @return store alias
     */
    public String getTrustStoreAlias() {
          return _trustStoreAlias;
    }

    /**
     * Gets Alias of the key stored in the key specified by keystore alias.
     *
     * @return key alias
     */
    public String getKeyAlias() {
          return _keyStoreKeyAlias;
    }

    /**
     * Removes a password stored in the Outbound Password Manager.
     */
    public void removePassword() {
        // An alias without a name has no handle, so there is nothing to remove; failures of the
        // password store are ignored.
        String aliasName = getName();
        if (aliasName == null)
            return;
        String handle = constructPasswordHandle(aliasName);
        try {
            if (OutboundPasswordManager.handleInUse(handle)) {
                OutboundPasswordManager.removePassword(handle);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads all stores before listing, so keys added since the last load are found; any failure,
     * including an unknown keystore, becomes a CommonMessagingException.
     */
    private static boolean isKeyAliasValid(String keyStoreAlias, String keyAlias) throws CommonMessagingException {
        try {
            ISKeyStoreManager ksm = ISKeyStoreManager.getInstance();
            ksm.loadAllStores();
            return Arrays.asList(ksm.listKeyAliases(keyStoreAlias)).contains(keyAlias);

        } catch (Exception ex) {
            throw new CommonMessagingException(ex);
        }
    }

    /**
     * Retrieves password from the Outbound PW Manager
     *
     * @return pwd the password
     */
    protected String retrievePassword() {
        // Returns null when the alias has no name, when no password is stored under the handle, or
        // when retrieval fails.
        String aliasName = getName();
        if (aliasName == null) {
            return null;
        }

        String handle = constructPasswordHandle(aliasName);

        String returnPass = null;
        try {
            WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
            if (secPw == null) {
                JournalLogger.logDebugPlus(1, 52, 173, handle);
            } else {
                returnPass = secPw.toString();
            }
        } catch (Exception e) {
            Object[] args = { EXCEPTION_STRING, handle, e.getMessage() };
            JournalLogger.logError(51, 173, args);
        }
        return returnPass;
    }

    /**
     * Saves password in the Outbound PW Manager
     *
     * @param pass the password to be stored
     */
    public void savePassword(String pass) {
        // Unlike retrievePassword this does not check for a null name, so the handle then ends in
        // "null".
        String handle = constructPasswordHandle(getName());
        try {
            String pw = (pass == null) ? "" : pass;
            WmSecureString secPw = new WmSecureString(pw);
            OutboundPasswordManager.storePassword(handle, secPw);
        } catch (Exception e) {
            Object[] args = { EXCEPTION_STRING, handle, e.getMessage() };
            JournalLogger.logError(50, 173, args);
        }
    }

    public static String getKeyStoreLocation(String storeAlias) throws ServerException {
        if (storeAlias != null && storeAlias.trim().length() > 0) {
            IData keyStore = ISKeyStoreManager.getInstance().getKeyStoreAsIData(storeAlias);
            // Returns null for a blank alias; both store types expose their path under the same
            // "keyStoreLocation" key.
            return IDataUtil.getNonEmptyString(keyStore.getCursor(), "keyStoreLocation");
        }
        return null;
    }

    public static String getTrustStoreLocation(String storeAlias) throws ServerException {
        if (storeAlias != null && storeAlias.trim().length() > 0) {
            IData trustStore = ISKeyStoreManager.getInstance().getTrustStoreAsIData(storeAlias);
            return IDataUtil.getNonEmptyString(trustStore.getCursor(), "keyStoreLocation");
        }
        return null;
    }

    public static String constructPasswordHandle(String aliasName) {
        // For an alias named "broker1" the handle is
        // "wm.is.admin.mqtt.client.CommonMessagingAlias.broker1".
        return PW_HANDLE_PREFIX_CLIENT + ".CommonMessagingAlias." + aliasName;
    }

    /**
     * Validates Common messaging connection alias.
     *
     * @throws CommonMessagingException on errors.
     */
    @Override
    public void validate() throws CommonMessagingException {
        super.validate();
        // User and password must be both set or both empty; either one alone is rejected.
        if ((ValidationsUtil.isNullOREmpty(getUser()) && !ValidationsUtil.isNullOREmpty(_pwd)) ||
                (!ValidationsUtil.isNullOREmpty(getUser()) && ValidationsUtil.isNullOREmpty(_pwd))) {
            throw new CommonMessagingException(CommonMessagingBundle.UM_BA_NO_USER_PWD_FND);
        }

        // with SSL the URI must start with ssl://
        if ("Yes".equalsIgnoreCase(_isSSL)) {
            if (!getHost().toLowerCase().startsWith("ssl://")) {
                throw new CommonMessagingException(CommonMessagingBundle.HOST_URI_WITH_SSL);
            }
            // iS Truststore must be provided with SSL
            if (ValidationsUtil.isNullOREmpty(getTrustStoreAlias())) {
                throw new CommonMessagingException(CommonMessagingBundle.TRUSTSTORE_NOT_PRESENT_WITH_SSL);
            }

            // iS Trust store alias should point to an existing trust store
            try {
                if (!Arrays.asList(ISKeyStoreManager.getInstance().listTrustStoreNames()).contains(getTrustStoreAlias()))
                {
                    throw new CommonMessagingException(CommonMessagingBundle.INVALID_TRUSTSTOREALIAS, new Object[] { getTrustStoreAlias() });
                }
            } catch (ServerException e) {
                throw new CommonMessagingException(e);
            }

            // if a keystore is specified then the key alias is mandatory
            // keyalias should point to an existing key in the keystore specified
            if (!ValidationsUtil.isNullOREmpty(getKeyStoreAlias())) {
                if (ValidationsUtil.isNullOREmpty(getKeyAlias())) {
                    throw new CommonMessagingException(CommonMessagingBundle.KEYALIAS_NOT_PRESENT_WITH_KEYSTORE);
                }
                try {
                    if (!Arrays.asList(ISKeyStoreManager.getInstance().listKeyStoreNames()).contains(getKeyStoreAlias())) {
                        throw new CommonMessagingException(CommonMessagingBundle.INVALID_KEYSTOREALIAS, new Object[] { getKeyStoreAlias() });
                    }
                } catch (ServerException e) {
                    throw new CommonMessagingException(e);
                }
                // alias keystorealias+keyalias should exist
                if (!isKeyAliasValid(getKeyStoreAlias(), getKeyAlias())) {
                    throw new CommonMessagingException(CommonMessagingBundle.UM_SSL_INVALID_KEY_ALIAS, new Object[] { getKeyAlias(), getKeyStoreAlias()});
                }
            }
        }

        // URI starting with ssl:// while useSSL is "No" means a wrong config
        if (getHost().toLowerCase().startsWith("ssl://") && "No".equalsIgnoreCase(_isSSL)) {
            throw new CommonMessagingException(CommonMessagingBundle.USESSL_IF_HOST_SSL);
        }
    }
}
