/*
 * Holds every OpenID provider configuration in memory, in two static maps: one keyed by provider
 * name and one keyed by issuer, always rebuilt from the first. init loads all config files through
 * StoreUtil, moves any plain-text client secret into the password store, rebuilds the issuer map,
 * and ensures the default provider entry exists. saveProvider and deleteProvider change the name
 * map, mirror the change to the config file, and then rebuild the issuer map so the two lookups
 * agree. Callers read through getProvider, getProviderByIssuerId, hasProvider and
 * getProviderNames.
 */
package com.zallador.is.oidc.store;

import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.OpenIDPasswordHelper;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdProviderStore {
    /**
     * Primary store keyed by provider name; loadProviders clears and refills it, and saveProvider
     * and deleteProvider modify it.
     */
    private static HashMap<String, IdProvider> providers = new HashMap<String, IdProvider>();
    /**
     * Derived from providers by issuer; it is replaced wholesale rather than edited, so readers
     * see either the old or the new map.
     */
    private static HashMap<String, IdProvider> providersByIssuerId = new HashMap<String, IdProvider>();
    /**
     * Matches any string with at least one character other than '*': "abc" and "ab*" match, "****"
     * does not, so a secret made only of asterisks is treated as already hidden.
     */
    private static Pattern pattern = Pattern.compile(".*[^\\*].*");


    static ResourceBundle getBundle() {
        return BundleUtil.getBundle("com.zallador.is.resources.OIDCResourceBundle");
    }

    /**
     * Looks the key up in the OIDC bundle and formats it without arguments; a missing key throws
     * from ResourceBundle.getString.
     */
    static String formatMessage(String key) {
        String msg = getBundle().getString(key);
        return MessageFormatter.format(msg);
    }

    static String formatMessage(String key, Object... args) {
        String msg = getBundle().getString(key);
        return MessageFormatter.format(msg, args);
    }


    /**
     * Returns the status from loadProviders, which is false when any file failed to load or when
     * loading threw before returning.
     */
    public static boolean init() throws IOException {
        boolean status = false;
        try {
            status = StoreUtil.loadProviders(providers);
            // Secret migration runs before the issuer map is built; each migrated provider is
            // saved, which also rebuilds that map.
            handleClientSecretUpdates(providers);
            updateProvidersByIssuerIdMap(providers);
        } catch (Exception e) {
            // Errors from loading or secret migration are printed, not rethrown, so init still
            // continues to the default-provider check.
            e.printStackTrace();
        }
        // Runs even after a failed load, so the default entry is recreated if it was not loaded.
        ensureMinimumConfiguration();
        return status;
    }

    /**
     * Walks every provider; for one whose client secret matches the pattern, stores the secret
     * under the alias "<name>_ClientSecret" (e.g. "myidp_ClientSecret"), hides it in the provider,
     * and rewrites its config file.
     */
    private static void handleClientSecretUpdates(HashMap<String, IdProvider> providerMap) throws Exception {
        Set<String> providerNames = providerMap.keySet();
        for (String name : providerNames) {
            IdProvider provider = providerMap.get(name);
            String secret = provider.getClientSecret();
            // check to see if there is a plain-text secret in the provider object
            if (secret != null) {
                Matcher matcher = pattern.matcher(secret);
                if (matcher.matches()) {
                    // has plain-text value, so save it to the password store
                    String pwAlias = name + "_ClientSecret";
                    OpenIDPasswordHelper.savePassword(pwAlias, secret);
                    // hide secret inside provider and save the provider config file
                    provider.hideClientSecret();
                    // saveProvider puts the same key back into providers, which replaces the value
                    // without changing the key set being iterated.
                    saveProvider(provider, name);
                }
            }
        }
    }

    /**
     * Providers with a null issuer are left out; if two providers share an issuer, the one visited
     * last in the HashMap's unspecified order wins.
     */
    private static void updateProvidersByIssuerIdMap(HashMap<String, IdProvider> providersByName) {
        HashMap<String, IdProvider> tempMap = new HashMap<String, IdProvider>();
        Set<String> providerNames = providersByName.keySet();
        for (String name : providerNames) {
            IdProvider provider = providersByName.get(name);
            String issuer = provider.getIssuer();
            if (issuer != null) {
                tempMap.put(issuer, provider);
            }
        }
        // replace the whole map in one step
        providersByIssuerId = tempMap;
    }

    /**
     * Checks only the name map, so a config file for the default name that failed to load is set
     * aside as a .bak before a fresh default is written over its name.
     */
    private static void ensureMinimumConfiguration() throws IOException {
        // add salesforce config, if not already there
        IdProvider sfdc = getProvider("salesforce.com");
        if (sfdc == null) {
            // if a config file exists that could not be loaded, move it to the backup
            if (StoreUtil.configExists("salesforce.com")) {
                StoreUtil.renameConfigBackup("salesforce.com");
            }
            sfdc = createSalesforceConfig(false);
            saveProvider(sfdc, "salesforce.com");
        } else {
            // The default loaded fine, so any backup left from an earlier failed load is deleted.
            StoreUtil.removeBackup("salesforce.com");
        }
    }

    /**
     * The test flag picks the test host for every endpoint and the "_Test" suffix for the name;
     * false gives the production endpoints used by ensureMinimumConfiguration.
     */
    private static IdProvider createSalesforceConfig(boolean test) {
        String name = test ? "salesforce.com_Test" : "salesforce.com";
        String issuer = test ? "https://test.salesforce.com" : "https://login.salesforce.com";
        String authEndpoint = test ? "https://test.salesforce.com/services/oauth2/authorize" : "https://login.salesforce.com/services/oauth2/authorize";
        String tokenEndpoint = test ? "https://test.salesforce.com/services/oauth2/token" : "https://login.salesforce.com/services/oauth2/token";
        String revocationEndpoint = test ? "https://test.salesforce.com/services/oauth2/revoke" : "https://login.salesforce.com/services/oauth2/revoke";
        String userinfoEndpoint = test ? "https://test.salesforce.com/services/oauth2/userinfo" : "https://login.salesforce.com/services/oauth2/userinfo";
        String jwksUri = test ? "https://test.salesforce.com/id/keys" : "https://login.salesforce.com/id/keys";
        // Uses the system property watt.server.port, or "5555" when it is unset.
        String port = System.getProperty("watt.server.port", "5555");
        String host = null;
        try {
            // If the local host cannot be resolved the error is logged and host stays null, so
            // redirection_endpoint_host is stored as null.
            host = Config.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            Server.logError(e, formatMessage("ISS.0019.7004"));
        }

        // client_id and client_secret hold placeholder values that are expected to be replaced by
        // an administrator before the provider is used.
        IData data = IDataFactory.create(
                new Object[][]{
                        { "name", name },
                        { "issuer", issuer },
                        { "client_id", "0" },
                        { "client_secret", "" },
                        { "authorization_endpoint", authEndpoint },
                        { "token_endpoint", tokenEndpoint },
                        { "revocation_endpoint", revocationEndpoint },
                        { "userinfo_endpoint", userinfoEndpoint },
                        { "jwks_uri", jwksUri },
                        { "scopes_supported", new String[]{
                                "id", "api", "web", "full", "chatter_api", "visualforce",
                                "refresh_token", "openid", "profile", "email", "address",
                                "phone", "offline_access", "custom_permissions" } },
                        { "response_types_supported", new String[]{
                                "code", "token", "token id_token" } },
                        { "grant_types_supported", new String[]{
                                "authorization_code", "implicit" } },
                        { "claim_types_supported", new String[]{ "normal" } },
                        { "claims_parameter_supported", false },
                        { "request_parameter_supported", false },
                        { "request_uri_parameter_supported", true },
                        { "subject_types_supported", new String[]{ "public" } },
                        { "id_token_signing_alg_values_supported", new String[]{ "RS256" } },
                        { "display_values_supported", new String[]{
                                "page", "popup", "touch" } },
                        { "token_endpoint_auth_methods_supported", new String[]{
                                "client_secret_post", "private_key_jwt" } },
                        { "response_modes_supported", new String[]{ "query", "fragment" } },
                        { "id_token_signing_alg", "RS256" },
                        { "response_type", "code" },
                        { "display", "page" },
                        { "prompt", "login" },
                        { "subject_type", "public" },
                        { "token_endpoint_auth_method", "client_secret_post" },
                        { "redirection_endpoint_host", host },
                        { "redirection_endpoint_port", port }
                }
        );

        return new IdProvider(data);
    }


    // **********************************************************************
    //
    // *************** public methods for accessing configs from the Map ****
    //
    // **********************************************************************

    public static void saveProvider(IdProvider provider, String name) throws IOException {
        // update map and persist to file
        providers.put(name, provider);
        // The map entry is replaced before the file is written; if the write throws, the map keeps
        // the new provider but the issuer map is not rebuilt.
        StoreUtil.write(name, provider.getIData());
        // update providersByIssuerId Map
        updateProvidersByIssuerIdMap(providers);
    }


    /**
     * Returns null when no provider has that name.
     */
    public static IdProvider getProvider(String name) {
        IdProvider provider = providers.get(name);
        return provider;
    }

    /**
     * The argument is an issuer value as stored in the config, not a provider name; null when
     * unknown.
     */
    public static IdProvider getProviderByIssuerId(String id) {
        IdProvider provider = providersByIssuerId.get(id);
        return provider;
    }

    private static IdProvider providerFromIData(IData data) {
        IdProvider p = null;
        if (data != null) {
            p = new IdProvider();
            p.setIData(data);
        }
        return p;
    }

    /**
     * The file is deleted even when no provider of that name was in the map; the return value
     * reports only whether the map held one.
     */
    public static boolean deleteProvider(String name) throws IOException {
        Object provider = providers.remove(name);
        StoreUtil.deleteFile(name);
        updateProvidersByIssuerIdMap(providers);
        return provider != null;
    }

    public static boolean hasProvider(String name) {
        return providers.containsKey(name);
    }


    /**
     * Returns a fresh array copy of the names, in the HashMap's unspecified order; empty when no
     * providers are loaded.
     */
    public static String[] getProviderNames() {
        Set<String> names = providers.keySet();
        String[] array = new String[names.size()];
        names.toArray(array);
        return array;
    }
}
