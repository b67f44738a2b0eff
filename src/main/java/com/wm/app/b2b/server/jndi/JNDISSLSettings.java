/*
 * Validates the SSL settings of a JNDI alias, then resolves keystore and truststore aliases into
 * concrete JNDI property values. validateAndGetSSLSettings reads aliases and target property names
 * from a pipeline, checks them against the keystore manager unless isDeploy is "Yes", and returns
 * them as trimmed Properties under the KEY_* names; mergeSSLSettings copies those same nine keys
 * back into an IData. processJNDISSLSettings later consumes such Properties: for each alias it
 * looks up location, password and format and writes them under the property names held by the
 * *Prop entries, removing the alias and *Prop entries as it goes. The lookup helpers return null
 * rather than throw when a store cannot be read.
 */
package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import static com.wm.data.IDataUtil.getNonEmptyString;
import static com.wm.data.IDataUtil.put;
import static com.wm.util.ValidationsUtil.isNullOREmpty;

public class JNDISSLSettings {

    /**
     * Keys shared by the pipeline, the returned Properties and mergeSSLSettings; the three alias
     * keys hold keystore, truststore and key alias names, while each *Prop key holds the name of
     * the JNDI property that processJNDISSLSettings will fill in.
     */
    public static final String KEY_KS_ALIAS = "keyStoreAlias";
    public static final String KEY_TS_ALIAS = "trustStoreAlias";
    public static final String KEY_KS_KEY_ALIAS = "keyAlias";
    public static final String KEY_KS_PROP = "keyStoreProp";
    public static final String KEY_TS_PROP = "trustStoreProp";
    public static final String KEY_KS_KEY_PROP = "privateKeyProp";
    public static final String KEY_KS_PWD_PROP = "keyStorePwdProp";
    public static final String KEY_TS_PWD_PROP = "trustStorePwdProp";
    public static final String KEY_KS_FORMAT_PROP = "keyStoreFormatProp";

    /**
     * Validates in two stages, first the combination of aliases and then that each given store
     * alias comes with the property names it needs, and returns only the values present, trimmed;
     * for example keyStoreAlias " ks1 " with keyStoreProp and keyStorePwdProp set yields three
     * entries, one of them "ks1".
     */
    public static Properties validateAndGetSSLSettings(IData pipeline) throws JNDIConfigurationException, ServerException {

        IDataCursor inCur = pipeline.getCursor();
        String keyStoreAlias = getNonEmptyString(inCur, KEY_KS_ALIAS);
        String keyAlias = getNonEmptyString(inCur, KEY_KS_KEY_ALIAS);
        String trustStoreAlias = getNonEmptyString(inCur, KEY_TS_ALIAS);
        // Only when isDeploy is exactly "Yes" are the alias existence checks below skipped, so
        // aliases may name stores the local keystore manager does not list; the presence and
        // pairing rules still apply.
        String isDeploy = getNonEmptyString(inCur, "isDeploy");

        // At least one of keystore or truststore alias is required; a key alias given without a
        // keystore alias is rejected, but only after the truststore alias has been checked.
        if (isNullOREmpty(keyStoreAlias)) {
            if (isNullOREmpty(trustStoreAlias)) {
                throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_OR_TS_FND);
            } else {
                if((isDeploy == null || !isDeploy.equals("Yes")) && !isTruststoreAliasValid(trustStoreAlias))
                    throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_TS_ALIAS, new Object[] {trustStoreAlias});

                if (!isNullOREmpty(keyAlias)) {
                    throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_FOR_KEY);
                }
            }
        } else {
            if(isDeploy == null || !isDeploy.equals("Yes")) {
                if(!isKeystoreAliasValid(keyStoreAlias))
                    throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_KS_ALIAS, new Object[] {keyStoreAlias});

                // A key alias is optional alongside a keystore; when given it must appear in that
                // keystore's key alias list, and a ServerException from that lookup escapes to the
                // caller.
                if (!isNullOREmpty(keyAlias) && !isKeyAliasValid(keyStoreAlias, keyAlias)) {
                    throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_KEY_ALIAS, new Object[]{keyAlias, keyStoreAlias});
                }

                if(!isNullOREmpty(trustStoreAlias) && !isTruststoreAliasValid(trustStoreAlias))
                    throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_TS_ALIAS, new Object[] {trustStoreAlias});
            }
        }

        String trustStore = getNonEmptyString(inCur, KEY_TS_PROP);
        String trustStorePwd = getNonEmptyString(inCur, KEY_TS_PWD_PROP);

        // A truststore alias cannot be used without the names of the JNDI properties that will
        // receive its location and password, so both are required.
        if (!isNullOREmpty(trustStoreAlias)) {
            if (isNullOREmpty(trustStore)) {
                throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_TS_PROP);
            }
            if (isNullOREmpty(trustStorePwd)) {
                throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_TS_PWD_PROP);
            }
        }

        String keyStore = getNonEmptyString(inCur, KEY_KS_PROP);
        String keyStorePwd = getNonEmptyString(inCur, KEY_KS_PWD_PROP);

        if (!isNullOREmpty(keyStoreAlias)) {
            if (isNullOREmpty(keyStore)) {
                throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_PROP);
            }
            if (isNullOREmpty(keyStorePwd)) {
                throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_PWD_PROP);
            }
        }

        // Format and private-key property names are optional and are not validated.
        String keyStoreFormat = getNonEmptyString(inCur, KEY_KS_FORMAT_PROP);
        String privateKey = getNonEmptyString(inCur, KEY_KS_KEY_PROP);

        Properties sslProperties = new Properties();
        putIfNotNull(sslProperties, KEY_KS_ALIAS, keyStoreAlias);
        putIfNotNull(sslProperties, KEY_TS_ALIAS, trustStoreAlias);
        putIfNotNull(sslProperties, KEY_KS_KEY_ALIAS, keyAlias);
        putIfNotNull(sslProperties, KEY_KS_PROP, keyStore);
        putIfNotNull(sslProperties, KEY_TS_PROP, trustStore);
        putIfNotNull(sslProperties, KEY_KS_PWD_PROP, keyStorePwd);
        putIfNotNull(sslProperties, KEY_KS_FORMAT_PROP, keyStoreFormat);
        putIfNotNull(sslProperties, KEY_TS_PWD_PROP, trustStorePwd);
        putIfNotNull(sslProperties, KEY_KS_KEY_PROP, privateKey);

        return sslProperties;
    }

    /**
     * Skips nulls because Properties, being a Hashtable, rejects null values; values are trimmed
     * so stray whitespace from the pipeline does not reach processJNDISSLSettings.
     */
    static void putIfNotNull(final Properties p, final String key, final String value) {
        if (value != null) {
            p.put(key, value.trim());
        }
    }

    /**
     * Copies only the nine known keys into data under the same names; any other entry in p is
     * ignored.
     */
    public static void mergeSSLSettings(final Properties p, final IData data) {
        IDataCursor c = data.getCursor();
        p.forEach((k, v) -> {
            switch ((String) k) {
                case KEY_KS_ALIAS:
                    put(c, KEY_KS_ALIAS, v);
                    break;
                case KEY_TS_ALIAS:
                    put(c, KEY_TS_ALIAS, v);
                    break;
                case KEY_KS_KEY_ALIAS:
                    put(c, KEY_KS_KEY_ALIAS, v);
                    break;
                case KEY_KS_PROP:
                    put(c, KEY_KS_PROP, v);
                    break;
                case KEY_KS_FORMAT_PROP:
                    put(c, KEY_KS_FORMAT_PROP, v);
                    break;
                case KEY_KS_PWD_PROP:
                    put(c, KEY_KS_PWD_PROP, v);
                    break;
                case KEY_TS_PROP:
                    put(c, KEY_TS_PROP, v);
                    break;
                case KEY_TS_PWD_PROP:
                    put(c, KEY_TS_PWD_PROP, v);
                    break;
                case KEY_KS_KEY_PROP:
                    put(c, KEY_KS_KEY_PROP, v);
                    break;
            }
        });
    }

    /**
     * The goal is to read the given aliases from the properties and retrieve
     * the actual values from keystore and update the properties appropriately.
     *
     * @param p the JNDI properties holding the SSL alias settings
     */
    public static void processJNDISSLSettings(Properties p) {
        // computeIfPresent removes an entry when its function returns null, so each block writes
        // the resolved value under the property name held by the *Prop entry and deletes the alias
        // and *Prop entries; for example keyStoreAlias=ks1 with
        // keyStoreProp=javax.net.ssl.keyStore leaves javax.net.ssl.keyStore set to the location of
        // ks1 and neither original key.
        p.computeIfPresent(KEY_KS_ALIAS, (ksKey, ksVal) -> {
            p.computeIfPresent(KEY_KS_PROP, (ksPropKey, ksPropVal) -> {
                // If no location is found the target property is simply not set, yet keyStoreProp
                // is still removed.
                Optional.ofNullable(getKeyStoreLocation((String) ksVal))
                        .ifPresent((val) -> p.put(ksPropVal, val));
                return null;
            });
            p.computeIfPresent(KEY_KS_PWD_PROP, (ksPwdPropKey, ksPwdPropVal) -> {
                Optional.ofNullable(ISKeyStoresHelper.getKeystorePassword((String) ksVal))
                        .ifPresent(val -> p.put(ksPwdPropVal, val.toString()));
                return null;
            });
            p.computeIfPresent(KEY_KS_FORMAT_PROP, (ksFormatPropKey, ksFormatPropVal) -> {
                Optional.ofNullable(getKeyStoreFormat((String) ksVal))
                        .ifPresent((val) -> p.put(ksFormatPropVal, val));
                return null;
            });
            // Nested so the private-key property is filled only when a key alias exists; it
            // receives the key alias name itself, not key material.
            p.computeIfPresent(KEY_KS_KEY_ALIAS, (ksKeyKey, ksKeyVal) -> {
                p.computeIfPresent(KEY_KS_KEY_PROP, (ksKeyPropKey, ksKeyPropVal) -> {
                    p.put(ksKeyPropVal, ksKeyVal);
                    return null;
                });
                return null;
            });
            return null;
        });

        // Runs after the keystore block, so if a truststore *Prop names the same JNDI property as
        // a keystore one, the truststore value overwrites it.
        p.computeIfPresent(KEY_TS_ALIAS, (tsKey, tsVal) -> {
            p.computeIfPresent(KEY_TS_PWD_PROP, (tsPwdPropKey, tsPwdPropVal) -> {
                Optional.ofNullable(ISKeyStoresHelper.getTrustStorePassword((String) tsVal))
                        .ifPresent(val -> p.put(tsPwdPropVal, val.toString()));
                return null;
            });
            p.computeIfPresent(KEY_TS_PROP, (tsPropKey, tsPropVal) -> {
                Optional.ofNullable(getTrustStoreLocation((String) tsVal))
                        .ifPresent((val) -> p.put(tsPropVal, val));
                return null;
            });
            return null;
        });
    }

    /**
     * Returns null for a null or blank alias without consulting the manager; a ServerException
     * from the lookup is logged as a warning under facility 135 and also yields null.
     */
    public static String getKeyStoreLocation(String storeAlias) {
        String keyStoreLocation = null;
        try {
            keyStoreLocation = (storeAlias != null && storeAlias.trim().length() > 0) ?
                    getNonEmptyString(ISKeyStoreManager.getInstance().getKeyStoreAsIData(storeAlias).getCursor(), "keyStoreLocation") :
                    null;
        } catch (ServerException e) {
            JournalLogger.logWarning(JNDIBundle.STORE_ERROR, 135, e);
        }
        return keyStoreLocation;
    }

    /**
     * Same pattern as getKeyStoreLocation, but reads the keystore's keyStoreType field.
     */
    public static String getKeyStoreFormat(String storeAlias) {
        String keyStoreFormat = null;
        try {
            keyStoreFormat = (storeAlias != null && storeAlias.trim().length() > 0) ?
                    getNonEmptyString(ISKeyStoreManager.getInstance().getKeyStoreAsIData(storeAlias).getCursor(), "keyStoreType") :
                    null;
        } catch (ServerException e) {
            JournalLogger.logWarning(JNDIBundle.STORE_ERROR, 135, e);
        }
        return keyStoreFormat;
    }

    /**
     * Reads the truststore's IData, whose path field is also named keyStoreLocation.
     */
    public static String getTrustStoreLocation(String storeAlias) {
        String trustStoreLocation = null;
        try {
            trustStoreLocation = (storeAlias != null && storeAlias.trim().length() > 0) ?
                    getNonEmptyString(ISKeyStoreManager.getInstance().getTrustStoreAsIData(storeAlias).getCursor(), "keyStoreLocation") :
                    null;
        } catch (ServerException e) {
            JournalLogger.logWarning(JNDIBundle.STORE_ERROR, 135, e);
        } return trustStoreLocation;
    }

    /**
     * Exact, case-sensitive match against the aliases listed for the given keystore.
     */
    private static boolean isKeyAliasValid(String keyStoreAlias, String keyAlias) throws ServerException {
        ISKeyStoreManager ksManager = ISKeyStoreManager.getInstance();
        String[] keyAliasList = ksManager.listKeyAliases(keyStoreAlias);
        return Arrays.asList(keyAliasList).contains(keyAlias);
    }

    /**
     * Any exception, or a null list of names, counts as invalid, so a failing keystore manager
     * surfaces as an invalid-alias error instead of a ServerException.
     */
    private static boolean isKeystoreAliasValid(String aliasName)
    {
        try
        {
            String[] keystores = ISKeyStoreManager.getInstance().listKeyStoreNames();
            if (keystores == null) return false;

            for(String keystore : keystores)
            {
                if (keystore.equals(aliasName))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Mirrors isKeystoreAliasValid against the truststore names, with the same treatment of
     * exceptions and a null list.
     */
    private static boolean isTruststoreAliasValid(String aliasName)
    {
        try
        {
            String[] truststores = ISKeyStoreManager.getInstance().listTrustStoreNames();
            if (truststores == null) return false;

            for(String truststore : truststores)
            {
                if (truststore.equals(aliasName))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
