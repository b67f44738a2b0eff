/*
 * Holds the configuration of one OpenID Connect identity provider and moves it to and from an
 * IData record through setIData and getIData. setIData first checks the userinfo_service entry
 * against the server namespace. It then copies each key found in the record into its field,
 * leaving fields whose key is absent at their current or default value. Last, it asks the lazily
 * created IdProviderCommunicator to reset its calculated query parameters. getIData writes the
 * fields back under the keys setIData reads, as strings where setIData parses them.
 * validatePrivateKeyJwtSettings is a separate check that the keystore and key named for
 * private_key_jwt can be found.
 */
package com.zallador.is.oidc;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.coder.IDataCodable;

import java.util.Arrays;

/**
 * Implements IDataCodable so the server can build this object from an IData record and turn it
 * back into one. The fields below hold the provider's discovery metadata, the client registration
 * and the request options chosen for this provider.
 */
public class IdProvider implements IDataCodable {
   public static final String SFDC_NAME = "salesforce.com";

   /**
    * Derived from SFDC_NAME, giving "salesforce.com_Test".
    */
   public static final String SFDC_TEST_NAME = SFDC_NAME + "_Test";

   public static final int OIDC_CODE_FLOW = 0;

   public static final int OIDC_IMPLICIT_FLOW = 1;

   /**
    * Mask that hideClientSecret writes over the client secret.
    */
   public static final String PASSWORD_ASTERISKS = "******";

   /**
    * Starts as the code flow constant; setIData and getIData never touch it, so it is not kept in
    * the record.
    */
   int oidcFlow = OIDC_CODE_FLOW;

   /**
    * The spaces between the three prompt values are URL-encoded as %20, so the string can go into
    * a query string as it stands.
    */
   public static final String DEFAULT_PROMPT = "login%20consent%20select_account";

   /**
    * Namespace service name; setIData assigns it only after checkUserInfoService has accepted it.
    */
   String userinfo_service = null;

   boolean userinfo_svc_async = false;

   /**
    * Not created by the constructors; getCommunicator builds it on first use.
    */
   private IdProviderCommunicator communicator = null;

   /**
    * Only used to name the configuration source in validation error messages; it is neither read
    * from nor written to the record.
    */
   private String configFileName = null;

   public IdProvider() {
   }

   /**
    * Loading goes through setIData, so this constructor throws whatever setIData throws on a bad
    * record: IllegalArgumentException, ClassCastException or NumberFormatException.
    */
   public IdProvider(IData value) {
      setIData(value);
   }

   /**
    * Builds one communicator bound to this provider on the first call and returns that same
    * instance afterwards. setIData calls this too, so any object loaded from a record already has
    * one.
    */
   public IdProviderCommunicator getCommunicator() {
      if (communicator == null) {
         communicator = new IdProviderCommunicator(this);
      }
      return communicator;
   }

   public String getName() {
      return name;
   }

   public String getIssuer() {
      return issuer;
   }

   public String getClientId() {
      return clientId;
   }

   public String getClientSecret() {
      return clientSecret;
   }

   /**
    * Overwrites the secret in place, so getClientSecret and getIData then return the six asterisks
    * instead of the real value; only loading a record again restores it.
    */
   public void hideClientSecret() {
      clientSecret = PASSWORD_ASTERISKS;
   }

   public String getAuthorizationEndpoint() {
      return authorization_endpoint;
   }

   /**
    * Combines the host and port strings exactly as they were read from the record, using
    * IPAddressUtil.
    */
   public String getRedirectionEndpointHostAndPort() {
      return IPAddressUtil.concatHostAndPortString(redirection_endpoint_host, redirection_endpoint_port);
   }

   public String getRedirectionEndpointURI() {
      return redirection_endpoint_uri;
   }

   public String getTokenEndpointAuthMethod() {
      return token_endpoint_auth_method;
   }

   public String getPrivateKeyJwtKeystoreAlias() {
      return private_key_jwt_keystore_alias;
   }

   public String getPrivateKeyJwtKeyAlias() {
      return private_key_jwt_key_alias;
   }

   /**
    * Package-private accessor for the private token_endpoint field; getIData also goes through it
    * to write the value out.
    */
   String getTokenEndpoint() {
      return token_endpoint;
   }

   /**
    * Returns null when no userinfo service is configured, and otherwise builds a new NSName on
    * each call.
    */
   public NSName getUserInfoService() {
      if (userinfo_service == null) {
         return null;
      }
      return NSName.create(userinfo_service);
   }

   /**
    * Runs at the start of setIData, before any field is assigned. A record naming a service that
    * does not exist therefore throws IllegalArgumentException with message ISS.0019.7031 and
    * leaves this object unchanged. An absent key or a null value passes without any check.
    */
   public void checkUserInfoService(IDataCursor cur) {
      String userInfoSvcName = null;
      if (cur.first("userinfo_service")) {
         userInfoSvcName = (String) cur.getValue();
         if (userInfoSvcName != null) {
            NSName.validateName(userInfoSvcName);
            NSName nsName = NSName.create(userInfoSvcName);
            if (!Namespace.current().nodeExists(nsName)) {
               String msg = IdProviderHelper.formatMessage("ISS.0019.7031", userInfoSvcName);
               throw new IllegalArgumentException(msg);
            }
         }
      }
   }

   public boolean isUserInfoServiceAsync() {
      return userinfo_svc_async;
   }

   /**
    * Alias built from the provider name: a provider named myIdp gives myIdp_ClientSecret, and a
    * null name gives null_ClientSecret.
    */
   public String getClientSecretPassmanAlias() {
      return getName() + "_ClientSecret";
   }

   /**
    * Prints only the name and issuer, so the client secret does not appear in text built from
    * this.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder("idProvider: name=");
      sb.append(getName()).append(", issuer_id=").append(getIssuer());
      return sb.toString();
   }

   String[] acr_values_supported;

   public String[] getAcr_values_supported() {
      return acr_values_supported;
   }

   public void setAcr_values_supported(String[] acr_values_supported) {
      this.acr_values_supported = acr_values_supported;
   }

   /**
    * Defaults to 0 and is set only from the max_age string in setIData.
    */
   long maxAge;

   public long getMaxAge() {
      return maxAge;
   }

   public void setMaxAge(long maxAge) {
      this.maxAge = maxAge;
   }

   /**
    * Set from the userReferencesUserInfo key, where only the exact string "true" makes it true.
    */
   boolean userReferencesUserInfo = false;

   public boolean userReferencesUserInfo() {
      return userReferencesUserInfo;
   }

   public void setUserReferencesUserInfo(boolean userReferencesUserInfo) {
      this.userReferencesUserInfo = userReferencesUserInfo;
   }

   String signedKeyAlias;

   public String getSignedKeyAlias() {
      return signedKeyAlias;
   }

   public void setSignedKeyAlias(String value) {
      this.signedKeyAlias = value;
   }

   String signedKeyStoreAlias;

   public String getSignedKeyStoreAlias() {
      return signedKeyStoreAlias;
   }

   public void setSignedKeyStoreAlias(String signedKeyStoreAlias) {
      this.signedKeyStoreAlias = signedKeyStoreAlias;
   }

   String decryptKeyAlias;

   public String getDecryptKeyAlias() {
      return decryptKeyAlias;
   }

   public void setDecryptKeyAlias(String decryptKeyAlias) {
      this.decryptKeyAlias = decryptKeyAlias;
   }

   String decryptKeyStoreAlias;

   public String getDecryptKeyStoreAlias() {
      return decryptKeyStoreAlias;
   }

   public void setDecryptKeyStoreAlias(String decryptKeyStoreAlias) {
      this.decryptKeyStoreAlias = decryptKeyStoreAlias;
   }

   String trustStoreAlias;

   public String getTrustStoreAlias() {
      return trustStoreAlias;
   }

   public void setTrustStoreAlias(String trustStoreAlias) {
      this.trustStoreAlias = trustStoreAlias;
   }

   public String getConfigFileName() {
      return configFileName;
   }

   public void setConfigFileName(String configFileName) {
      this.configFileName = configFileName;
   }

   /**
    * Does nothing unless token_endpoint_auth_method is exactly "private_key_jwt". The keystore
    * alias is checked and loaded first and the key alias second, so a missing keystore is reported
    * before a missing key. Both empty-alias cases throw IdProviderException with the same message
    * ISS.0019.7052, filled in with the config file name and the setting names.
    */
   public void validatePrivateKeyJwtSettings() throws ServerException {
      if ("private_key_jwt".equals(getTokenEndpointAuthMethod())) {
         if (Strings.isEmpty(private_key_jwt_keystore_alias)) {
            String msg = IdProviderHelper.formatMessage("ISS.0019.7052", getConfigFileName(),
                  "token_endpoint_auth_method", "private_key_jwt", "private_key_jwt_keystore_alias",
                  "private_key_jwt_keys_alias");
            throw new IdProviderException(msg);
         } else {
            // throws if the keystore cannot be loaded
            ISKeyStoreAccessorUtil.getKeyStore(private_key_jwt_keystore_alias);
         }
         // The private key lookup needs both aliases, which is why it only runs after the keystore
         // alias has passed its check.
         if (Strings.isEmpty(private_key_jwt_key_alias)) {
            String msg = IdProviderHelper.formatMessage("ISS.0019.7052", getConfigFileName(),
                  "token_endpoint_auth_method", "private_key_jwt", "private_key_jwt_keystore_alias",
                  "private_key_jwt_keys_alias");
            throw new IdProviderException(msg);
         } else {
            // throws if the private key entry cannot be found
            ISKeyStoreAccessorUtil.getPrivateKeyEntry(private_key_jwt_keystore_alias,
                  private_key_jwt_key_alias);
         }
      }
   }

   String name;

   String issuer;

   String authorization_endpoint;

   private String token_endpoint;

   String userinfo_endpoint;

   String registration_endpoint;

   String revocation_endpoint;

   String jwks_uri;

   /**
    * Kept only while the record has no scopes_supported key. If the key is present but its value
    * is not an array, getOptionalStringArray sets this to null; an empty array sets it to an empty
    * one.
    */
   String[] scopes_supported = new String[] { "openid" };

   /**
    * setIData casts this value straight to String[], so the record must hold a String[] here; an
    * Object[] throws ClassCastException.
    */
   String[] response_types_supported = new String[] { "code", "id_token", "token id_token" };

   String[] response_modes_supported = new String[] { "query", "fragment" };

   /**
    * Like response_types_supported, this is replaced through a direct String[] cast, not through
    * getOptionalStringArray.
    */
   String[] grant_types_supported = new String[] { "authorization_code", "implicit" };

   String[] display_values_supported;

   String[] subject_types_supported;

   String[] id_token_signing_alg_values_supported;

   String[] id_token_signing_enc_values_supported;

   String[] id_token_encryption_alg_values_supported;

   String[] id_token_encryption_enc_values_supported;

   String[] request_object_signing_alg_values_supported;

   String[] request_object_encryption_alg_values_supported;

   String[] request_object_encryption_enc_values_supported;

   /**
    * Holds only client_secret_basic until the record supplies
    * token_endpoint_auth_methods_supported.
    */
   String[] token_endpoint_auth_methods_supported = new String[] { "client_secret_basic" };

   String[] token_endpoint_auth_signing_alg_values_supported;

   String[] userinfo_signing_alg_values_supported;

   String[] claim_types_supported = new String[] { "normal" };

   String[] claims_supported;

   String service_documentation;

   boolean claims_parameter_supported = false;

   String[] claims_locales_supported;

   String[] ui_locales_supported;

   boolean request_parameter_supported = false;

   /**
    * The only flag here that defaults to true; loading the key with anything but "true" turns it
    * off.
    */
   boolean request_uri_parameter_supported = true;

   /**
    * Neither read from nor written to the record, so it stays false.
    */
   boolean require_request_uri_registration = false;

   String op_policy_uri;

   String op_tos_uri;

   String clientId;

   /**
    * getIData writes this out as it stands, unless hideClientSecret has replaced it.
    */
   String clientSecret;

   /**
    * Stays -1 until a minumum_acr key is loaded, and getIData then writes it back as "-1".
    */
   int minimumACR = -1;

   String display;

   String[] uiLocales;

   String[] claimsLocales;

   /**
    * Read from its own key, independently of the host, port and URI fields below.
    */
   String redirectionEndpoint;

   String prompt;

   String id_token_signing_alg;

   String id_token_signing_enc;

   String id_token_encryption_alg;

   String id_token_encryption_enc;

   String request_object_signing_alg;

   String request_object_encryption_alg;

   String request_object_encryption_enc;

   String token_endpoint_auth_signing_alg;

   String response_type;

   String response_mode;

   String subject_type;

   String token_endpoint_auth_method;

   String redirection_endpoint_host;

   /**
    * Kept as the string from the record and never parsed to a number.
    */
   String redirection_endpoint_port;

   String redirection_endpoint_uri;

   String private_key_jwt_keystore_alias;

   String private_key_jwt_key_alias;

   @Override
   public void setIData(IData value) {
      // checkUserInfoService and every lookup below share this cursor. Each first(key) call moves
      // it to the first entry with that key, so the order of keys in the record does not matter,
      // and of duplicate keys only the first is used.
      IDataCursor cur = value.getCursor();
      // Must stay ahead of the assignments so a rejected service name leaves every field
      // untouched.
      checkUserInfoService(cur);
      // Each block assigns only when its key is present. Fields missing from the record keep their
      // current values, so calling setIData on an object that is already loaded merges the new
      // record over the old values.
      if (cur.first("name")) {
         this.name = (String) cur.getValue();
      }
      if (cur.first("issuer")) {
         this.issuer = (String) cur.getValue();
      }
      if (cur.first("authorization_endpoint")) {
         this.authorization_endpoint = (String) cur.getValue();
      }
      if (cur.first("token_endpoint")) {
         this.token_endpoint = (String) cur.getValue();
      }
      if (cur.first("userinfo_endpoint")) {
         this.userinfo_endpoint = (String) cur.getValue();
      }
      if (cur.first("registration_endpoint")) {
         this.registration_endpoint = (String) cur.getValue();
      }
      if (cur.first("revocation_endpoint")) {
         this.revocation_endpoint = (String) cur.getValue();
      }
      if (cur.first("jwks_uri")) {
         this.jwks_uri = (String) cur.getValue();
      }
      if (cur.first("display")) {
         this.display = (String) cur.getValue();
      }
      if (cur.first("ui_locales")) {
         // Cast directly, so the value must already be a String[].
         this.uiLocales = (String[]) cur.getValue();
      }
      if (cur.first("claims_locales")) {
         this.claimsLocales = (String[]) cur.getValue();
      }
      if (cur.first("redirection_endpoint")) {
         this.redirectionEndpoint = (String) cur.getValue();
      }
      if (cur.first("client_id")) {
         this.clientId = (String) cur.getValue();
      }
      if (cur.first("client_secret")) {
         this.clientSecret = (String) cur.getValue();
      }
      if (cur.first("prompt")) {
         this.prompt = (String) cur.getValue();
      }
      if (cur.first("scopes_supported")) {
         // Converted so that a record holding an Object[], such as {"openid", "email"}, still
         // yields a String[].
         this.scopes_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("acr_values_supported")) {
         this.acr_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("grant_types_supported")) {
         this.grant_types_supported = (String[]) cur.getValue();
      }
      if (cur.first("claim_types_supported")) {
         this.claim_types_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("claims_supported")) {
         this.claims_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("claims_locales_supported")) {
         this.claims_locales_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("ui_locales_supported")) {
         this.ui_locales_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("service_documentation")) {
         this.service_documentation = (String) cur.getValue();
      }
      if (cur.first("claims_parameter_supported")) {
         // Only the String "true" sets the flag: a Boolean.TRUE object or "TRUE" gives false, as
         // does the "false" that getIData writes.
         this.claims_parameter_supported = "true".equals(cur.getValue());
      }
      if (cur.first("request_parameter_supported")) {
         this.request_parameter_supported = "true".equals(cur.getValue());
      }
      if (cur.first("request_uri_parameter_supported")) {
         this.request_uri_parameter_supported = "true".equals(cur.getValue());
      }
      if (cur.first("op_policy_uri")) {
         this.op_policy_uri = (String) cur.getValue();
      }
      if (cur.first("op_tos_uri")) {
         this.op_tos_uri = (String) cur.getValue();
      }
      if (cur.first("id_token_signing_alg_values_supported")) {
         this.id_token_signing_alg_values_supported = (String[]) cur.getValue();
      }
      if (cur.first("id_token_signing_enc_values_supported")) {
         this.id_token_signing_enc_values_supported = (String[]) cur.getValue();
      }
      if (cur.first("id_token_encryption_alg_values_supported")) {
         this.id_token_encryption_alg_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("id_token_encryption_enc_values_supported")) {
         this.id_token_encryption_enc_values_supported = (String[]) cur.getValue();
      }
      if (cur.first("request_object_signing_alg_values_supported")) {
         this.request_object_signing_alg_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("request_object_encryption_alg_values_supported")) {
         this.request_object_encryption_alg_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("request_object_encryption_enc_values_supported")) {
         this.request_object_encryption_enc_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("token_endpoint_auth_signing_alg_values_supported")) {
         this.token_endpoint_auth_signing_alg_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("userinfo_signing_alg_values_supported")) {
         this.userinfo_signing_alg_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("response_types_supported")) {
         this.response_types_supported = (String[]) cur.getValue();
      }
      if (cur.first("response_modes_supported")) {
         this.response_modes_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("display_values_supported")) {
         this.display_values_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("subject_types_supported")) {
         this.subject_types_supported = (String[]) cur.getValue();
      }
      if (cur.first("token_endpoint_auth_methods_supported")) {
         this.token_endpoint_auth_methods_supported = getOptionalStringArray(cur.getValue());
      }
      if (cur.first("minumum_acr")) { //$NON-NLS-1$
         // Parsed from a string, for example "2" gives 2. A non-numeric or null value throws
         // NumberFormatException after the earlier fields are already assigned, leaving the object
         // partly loaded.
         this.minimumACR = Integer.parseInt((String) cur.getValue());
      }
      if (cur.first("max_age")) { //$NON-NLS-1$
         // For example "3600" gives 3600; the value must be a String, or the cast throws
         // ClassCastException.
         this.maxAge = Long.parseLong((String) cur.getValue());
      }
      if (cur.first("id_token_signing_alg")) { //$NON-NLS-1$
         this.id_token_signing_alg = (String) cur.getValue();
      }
      if (cur.first("response_type")) { //$NON-NLS-1$
         this.response_type = (String) cur.getValue();
      }
      if (cur.first("subject_type")) { //$NON-NLS-1$
         this.subject_type = (String) cur.getValue();
      }
      if (cur.first("token_endpoint_auth_method")) { //$NON-NLS-1$
         this.token_endpoint_auth_method = (String) cur.getValue();
      }
      if (cur.first("response_type")) { //$NON-NLS-1$
         this.response_type = (String) cur.getValue();
      }
      if (cur.first("id_token_signing_enc")) { //$NON-NLS-1$
         this.id_token_signing_enc = (String) cur.getValue();
      }
      if (cur.first("id_token_encryption_alg")) { //$NON-NLS-1$
         this.id_token_encryption_alg = (String) cur.getValue();
      }
      if (cur.first("id_token_encryption_enc")) { //$NON-NLS-1$
         this.id_token_encryption_enc = (String) cur.getValue();
      }
      if (cur.first("request_object_signing_alg")) { //$NON-NLS-1$
         this.request_object_signing_alg = (String) cur.getValue();
      }
      if (cur.first("request_object_encryption_alg")) { //$NON-NLS-1$
         this.request_object_encryption_alg = (String) cur.getValue();
      }
      if (cur.first("request_object_encryption_enc")) { //$NON-NLS-1$
         this.request_object_encryption_enc = (String) cur.getValue();
      }
      if (cur.first("token_endpoint_auth_signing_alg")) { //$NON-NLS-1$
         this.token_endpoint_auth_signing_alg = (String) cur.getValue();
      }
      if (cur.first("redirection_endpoint_host")) { //$NON-NLS-1$
         this.redirection_endpoint_host = (String) cur.getValue();
      }
      if (cur.first("redirection_endpoint_port")) { //$NON-NLS-1$
         this.redirection_endpoint_port = (String) cur.getValue();
      }
      if (cur.first("redirection_endpoint_uri")) { //$NON-NLS-1$
         this.redirection_endpoint_uri = (String) cur.getValue();
      }
      if (cur.first("signedKeyAlias")) { //$NON-NLS-1$
         this.signedKeyAlias = (String) cur.getValue();
      }
      if (cur.first("signedKeyStoreAlias")) { //$NON-NLS-1$
         this.signedKeyStoreAlias = (String) cur.getValue();
      }
      if (cur.first("decryptKeyAlias")) { //$NON-NLS-1$
         this.decryptKeyAlias = (String) cur.getValue();
      }
      if (cur.first("decryptKeyStoreAlias")) { //$NON-NLS-1$
         this.decryptKeyStoreAlias = (String) cur.getValue();
      }
      // Safe to assign here only because checkUserInfoService has already accepted this same value
      // on entry.
      if (cur.first("userinfo_service")) {
         this.userinfo_service = (String) cur.getValue();
      }
      if (cur.first("userinfo_svc_async")) {
         this.userinfo_svc_async = "true".equals(cur.getValue());
      }
      if (cur.first("userReferencesUserInfo")) {
         this.userReferencesUserInfo = "true".equals(cur.getValue());
      }
      if (cur.first("trustStoreAlias")) {
         this.trustStoreAlias = (String) cur.getValue();
      }
      if (cur.first("private_key_jwt_keystore_alias")) {
         this.private_key_jwt_keystore_alias = (String) cur.getValue();
      }
      if (cur.first("private_key_jwt_key_alias")) {
         this.private_key_jwt_key_alias = (String) cur.getValue();
      }
      // Runs after every field is assigned, so the reset happens only once all the new values are
      // in place.
      getCommunicator().resetCalculatedQueryParams();
   }

   /**
    * Turns a record value into a String[] for the keys that accept more than one array type. A
    * String[] is returned as is, and any other object array is converted element by element.
    */
   private String[] getOptionalStringArray(Object value) {
      if (value instanceof String[]) {
         return (String[]) value;
      }
      if (value instanceof Object[]) {
         Object[] objArray = (Object[]) value;
         // An empty Object[] becomes an empty String[], not null.
         if (objArray.length == 0) return new String[] {};
         // Calls toString on each element, so {1, "x"} becomes {"1", "x"}; every element must be
         // non-null.
         return Arrays.stream(objArray).map(Object::toString).toArray(String[]::new);
      }
      // A single String, a null value or any non-array gives null, and the caller stores that null
      // over the field's default.
      return null;
   }

   /**
    * Writes the fields under the keys setIData reads, with booleans as "true" or "false" and
    * numbers as decimal strings, so feeding the result back to setIData restores the same values.
    * The client secret is included as currently held, so call hideClientSecret first to emit the
    * mask instead.
    */
   public IData getIData() {
      return IDataFactory.create(new Object[][] { { "name", name }, { "issuer", issuer },
            { "authorization_endpoint", authorization_endpoint }, { "token_endpoint", getTokenEndpoint() },
            { "userinfo_endpoint", userinfo_endpoint }, { "registration_endpoint", registration_endpoint },
            { "revocation_endpoint", revocation_endpoint }, { "jwks_uri", jwks_uri }, { "display", display },
            { "ui_locales", uiLocales }, { "claims_locales", claimsLocales },
            { "redirection_endpoint", redirectionEndpoint }, { "client_id", clientId },
            { "client_secret", clientSecret }, { "prompt", prompt }, { "scopes_supported", scopes_supported },
            { "grant_types_supported", grant_types_supported }, { "acr_values_supported", acr_values_supported },
            { "claim_types_supported", claim_types_supported }, { "claims_supported", claims_supported },
            { "claims_locales_supported", claims_locales_supported }, { "ui_locales_supported", ui_locales_supported },
            { "service_documentation", service_documentation },
            { "claims_parameter_supported", Boolean.toString(claims_parameter_supported) },
            { "request_parameter_supported", Boolean.toString(request_parameter_supported) },
            { "request_uri_parameter_supported", Boolean.toString(request_uri_parameter_supported) },
            { "op_policy_uri", op_policy_uri }, { "op_tos_uri", op_tos_uri },
            { "id_token_signing_alg_values_supported", id_token_signing_alg_values_supported },
            { "id_token_signing_enc_values_supported", id_token_signing_enc_values_supported },
            { "id_token_encryption_alg_values_supported", id_token_encryption_alg_values_supported },
            { "id_token_encryption_enc_values_supported", id_token_encryption_enc_values_supported },
            { "request_object_signing_alg_values_supported", request_object_signing_alg_values_supported },
            { "request_object_encryption_alg_values_supported", request_object_encryption_alg_values_supported },
            { "request_object_encryption_enc_values_supported", request_object_encryption_enc_values_supported },
            { "token_endpoint_auth_signing_alg_values_supported", token_endpoint_auth_signing_alg_values_supported },
            { "userinfo_signing_alg_values_supported", userinfo_signing_alg_values_supported },
            { "response_types_supported", response_types_supported },
            { "response_modes_supported", response_modes_supported },
            { "display_values_supported", display_values_supported },
            { "subject_types_supported", subject_types_supported },
            { "token_endpoint_auth_methods_supported", token_endpoint_auth_methods_supported },
            { "minumum_acr", Integer.toString(minimumACR) }, { "max_age", Long.toString(maxAge) },
            { "id_token_signing_alg", id_token_signing_alg }, { "response_type", response_type },
            { "subject_type", subject_type }, { "token_endpoint_auth_method", token_endpoint_auth_method },
            { "response_type", response_type }, { "id_token_signing_enc", id_token_signing_enc },
            { "id_token_encryption_alg", id_token_encryption_alg },
            { "id_token_encryption_enc", id_token_encryption_enc },
            { "request_object_signing_alg", request_object_signing_alg },
            { "request_object_encryption_alg", request_object_encryption_alg },
            { "request_object_encryption_enc", request_object_encryption_enc },
            { "token_endpoint_auth_signing_alg", token_endpoint_auth_signing_alg },
            { "redirection_endpoint_host", redirection_endpoint_host },
            { "redirection_endpoint_port", redirection_endpoint_port },
            { "redirection_endpoint_uri", redirection_endpoint_uri }, { "signedKeyAlias", signedKeyAlias },
            { "signedKeyStoreAlias", signedKeyStoreAlias }, { "decryptKeyAlias", decryptKeyAlias },
            { "decryptKeyStoreAlias", decryptKeyStoreAlias }, { "userinfo_service", userinfo_service },
            { "userinfo_svc_async", Boolean.toString(userinfo_svc_async) },
            { "userReferencesUserInfo", Boolean.toString(userReferencesUserInfo) },
            { "trustStoreAlias", trustStoreAlias },
            { "private_key_jwt_keystore_alias", private_key_jwt_keystore_alias },
            { "private_key_jwt_key_alias", private_key_jwt_key_alias } });
   }

}
