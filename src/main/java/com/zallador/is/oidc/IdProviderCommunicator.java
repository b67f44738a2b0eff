/*
 * Talks to an OpenID Connect identity provider over HTTP. It builds authorization-endpoint URLs,
 * exchanges an authorization code for tokens, fetches userinfo, and downloads and indexes the
 * provider's JSON Web Key set. Every outbound call goes through invokeServiceWithAdminAccount,
 * which runs pub.client:http, if needed as an administrator, and then restores the caller's user.
 * Instance state holds the lazily built acr_values string and the key map, which is refreshed when
 * a key id is missing. A static cache shared by all instances stores pending requests under the
 * state value that getAuthorizationEndpointParams sends and getActiveRequest reads back. Failures
 * surface as OpenIDRedirectionException objects built by createException.
 */
package com.zallador.is.oidc;

import com.zallador.is.jwt.JWTUtil;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oidc.cachev2.IdProviderEhcacheV2;
import com.zallador.is.oidc.cachev3.IdProviderEhcacheV3;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfigBase;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.text.Strings;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class IdProviderCommunicator
{
	/**
	 * Content type of the token request body, and of the error bodies that createException
	 * attaches.
	 */
	public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * Default redirect path used when the provider has no redirection URI and oidcFlow is 0; the
	 * implicit path below is used for any other flow value.
	 */
	public static final String CODE_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.security.openid/codeCallback";
	public static final String IMPLICIT_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.security.openid/implicitCallback";

	// indexes into the array returned by requestUserInfoToken
	public static final int USERINFO_TOKEN = 0;
	public static final int USERINFO_CONTENTTYPE = 1;
	public static final int USERINFO_ERROR = 2;


	/**
	 * Supplies the endpoints, client id and options for every request; it is set once in the
	 * constructor.
	 */
	private IdProvider provider;

	private String     redirectionEndpoint = null;
	/**
	 * Computed on first use by buildAcrValues and kept until resetCalculatedQueryParams clears it.
	 */
	private String     acrValues = null;
	/**
	 * Maps key id to that key's JSON text; it starts empty, so the first getProviderKey call
	 * triggers a fetch.
	 */
	private HashMap<String,String> providerKeys = new HashMap<String,String>();

	/**
	 * Shared by all instances and created on first access by getProviderCache.
	 */
	private static IdProviderCache provCache;


	public IdProviderCommunicator(IdProvider idProvider)
	{
		provider = idProvider;
	}


	/**
	 * Picks the V3 Ehcache implementation when CacheManagerConfigBase.isTCDB() is true and V2
	 * otherwise, then reuses that instance on later calls.
	 */
	private static IdProviderCache getProviderCache()
	{
		if (provCache == null) {
			provCache = CacheManagerConfigBase.isTCDB() ? new IdProviderEhcacheV3() : new IdProviderEhcacheV2();
		}
		return provCache;
	}

	/**
	 * Posts a form body of grant_type, code, redirect_uri and method-specific credentials to the
	 * token endpoint, then returns the JSON response body decoded into IData. The redirect_uri is
	 * the same value getAuthorizationEndpointParams sends.
	 */
	public IData requestAccessAndIdTokens(String authCode) throws Exception
	{
		
		StringBuilder body = new StringBuilder();
		body.append("grant_type=authorization_code");
		body.append("&code=").append(URLEncoder.encode(authCode, "UTF-8"));
		
		// Already URL-encoded by getURLEncodedRedirectionEndpoint, so it is appended without
		// further encoding.
		body.append("&redirect_uri=").append(getURLEncodedRedirectionEndpoint());

		// Must run before buildIdTokenRequestInputs, which copies the finished body string into
		// the request.
		appendCredentialsToTokenRequest(body);

		IData request = buildIdTokenRequestInputs(body);
		// the request carries client credentials, so only the endpoint is logged
		String logMsg = IdProviderHelper.formatMessage("ISS.0019.7045", "token", provider.getTokenEndpoint());
		JournalLogger.logDebugPlus(3, 9999,
				12,
				logMsg);
		IData response = invokeServiceWithAdminAccount("pub.client", "http", request);
		IData responseBody = OAuthUtil.getJSONResponseContent(response);
		logMsg = IdProviderHelper.formatMessage("ISS.0019.7046", "token", response);
		JournalLogger.logDebugPlus(3, 9999,
				12,
				logMsg);

		return responseBody;
	}


	/**
	 * Adds body credentials only for client_secret_post and private_key_jwt. A null method or
	 * client_secret_basic adds nothing here, because buildIdTokenRequestInputs sends those as
	 * basic auth; any other value throws a 500 configuration error.
	 */
	private void appendCredentialsToTokenRequest(StringBuilder body)
			throws PasswordManagerException, IOException, ServiceException
	{
		if (!"client_secret_basic".equals(provider.token_endpoint_auth_method) && null != provider.token_endpoint_auth_method) {
			if ("client_secret_post".equals(provider.token_endpoint_auth_method)) {
				// The client id and secret are URL-encoded because they go into a form-urlencoded
				// body.
				body.append("&client_id=").append(URLEncoder.encode(provider.getClientId(), "UTF-8"));
				body.append("&client_secret=").append(URLEncoder.encode(getUnencryptedClientSecret(), "UTF-8"));
			} else if ("private_key_jwt".equals(provider.token_endpoint_auth_method)) {
				// The assertion expires one hour from now: 3600 × 1000 ms added to the current
				// time.
				Date expiresAt = new Date(System.currentTimeMillis() + 3600L*1000);
				// Signs an RS256 JWT using the provider's keystore and key aliases, with the token
				// endpoint as the single-element array argument, clientId passed twice, and a
				// fresh UUID.
				String jwt = JWTUtil.generateSignedJWT("RS256", 
						provider.private_key_jwt_keystore_alias, 
						provider.private_key_jwt_key_alias, false, 
						new String[] {provider.getTokenEndpoint()}, 
						provider.clientId,
						provider.clientId, 
						expiresAt, 
						false, null, UUID.generate2(), null);
				body.append("&client_id=").append(provider.getClientId());
				body.append("&client_assertion_type=").append("urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
				body.append("&client_assertion=").append(jwt);
			} else {
				String msg = IdProviderHelper.formatMessage("ISS.0019.7042", provider.getName());
				throw createException("500", "Configuration Error", "invalid_request", msg, null);
			}
		}
	}


	/**
	 * Builds the pub.client:http inputs: a POST to the token endpoint, the response loaded as
	 * bytes, and the body sent as data/string with a form content type. It adds a trustStore only
	 * for a non-empty alias, and basic auth only in the two cases appendCredentialsToTokenRequest
	 * leaves alone.
	 */
	private IData buildIdTokenRequestInputs(StringBuilder body) throws Exception
	{
		// Logs only the auth method name, never the secret.
		JournalLogger.logDebugPlus(3, 9999,
				12,
				"buildIdTokenRequestInputs: " + "token_endpoint_auth_method="+provider.token_endpoint_auth_method);

		Object[][] commonInputs = {
				{"url", provider.getTokenEndpoint()},
				{"method", "post"}, 
				{"loadAs", "bytes"}, 
				{"data", IDataFactory.create(new String[][] { {"string", body.toString()} })},
				{"headers", IDataFactory.create(new String[][] { {"Content-type", FORM_URLENCODED} })}
		};
		IData inputs = IDataFactory.create(commonInputs);

		// A truststore alias goes under "trustStore"; the basic-auth block below goes under "auth".
		if (!Strings.isEmpty(provider.getTrustStoreAlias())) {
			IDataCursor cur = inputs.getCursor();
			cur.insertAfter("trustStore", provider.getTrustStoreAlias());
			cur.destroy();
		}

		if (provider.token_endpoint_auth_method == null || "client_secret_basic".equals(provider.token_endpoint_auth_method)) {
			// The secret is read from the password manager on each call;
			// getUnencryptedClientSecret audit-logs a failure and rethrows it.
			String clientSecret = getUnencryptedClientSecret();
			IData authData = IDataFactory.create(new String[][] { 
				{"type", "BASIC"}, 
				{"user", provider.getClientId()}, 
				{"pass", clientSecret},});
			IDataCursor cur = inputs.getCursor();
			cur.insertAfter("auth", authData);
			cur.destroy();
		}
		return inputs;
	}



	/**
	 * Calls the userinfo endpoint with the access token as a bearer credential. It returns three
	 * slots indexed by the USERINFO_* constants: the token (a String for application/jwt, an IData
	 * for application/json), the content type, and error details. A non-2xx status only fills the
	 * error slot, and the body is still parsed; a missing or other content type throws a 401
	 * invalid_grant exception.
	 */
	public Object[] requestUserInfoToken(String accessToken) throws Exception
	{
		Object[] returnData = new Object[3];
		String contentType = null;
		IData tokenData = null;
		Object[][] inputs = { 
				{"url", provider.userinfo_endpoint},
				{"method", "get"}, 
				{"loadAs", "bytes"},
				{"auth", IDataFactory.create(new Object[][] { 
					{"type", "BEARER"}, 
					{"token", accessToken},})}
		};
		IData request = IDataFactory.create(inputs);
		// the request carries the access token, so only the endpoint is logged
		String logMsg = IdProviderHelper.formatMessage("ISS.0019.7045", "userInfo", provider.userinfo_endpoint);
		JournalLogger.logDebugPlus(3, 9999,
				12,
				logMsg);

		IData response = invokeServiceWithAdminAccount("pub.client", "http", request);
		IDataMap responseMap = new IDataMap(response);
		logMsg = IdProviderHelper.formatMessage("ISS.0019.7046", "userInfo", response);
		JournalLogger.logDebugPlus(3, 9999,
				12,
				logMsg);
		String statusStr = (String)responseMap.getNested(new Object[] { "header", "status" });
		// A missing or non-numeric status makes parseInt throw NumberFormatException.
		int status = Integer.parseInt(statusStr);
		// For example, 204 passes, while 401 records the WWW-Authenticate error fields.
		if ((status < 200) || (status > 299)) {
			returnData[2] = getErrorInfo(responseMap);
			JournalLogger.logDebugPlus(3, 9999,
					12,
					"UserInfo response error: "+returnData[2]);
		}

		byte[] tokenBytes = null;
		contentType = getContentType(responseMap);
		returnData[1] = contentType;
		// startsWith lets values with parameters, such as "application/jwt; charset=UTF-8", still
		// match.
		if ((contentType != null) && contentType.startsWith("application/jwt")) {
			tokenBytes = getJWTResponseContent(response);
			// If the body has no bytes, the token slot stays null.
			if (tokenBytes != null) {
				returnData[0] = new String(tokenBytes, StandardCharsets.UTF_8);
				JournalLogger.logDebugPlus(3, 9999,
						12,
						"UserInfo response token data: "+returnData[0]);
			}
		} else if ((contentType != null) && contentType.startsWith("application/json")) {
			tokenData = getJSONResponseContent(response);
			returnData[0] = tokenData;
			JournalLogger.logDebugPlus(3, 9999,
					12,
					"UserInfoToken response token data: "+returnData[0]);
		} else {
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7033", "userinfo_endpoint", contentType);
			throw createException("401", "Unauthorized", 
					"invalid_grant", errDesc, null);
		}
		
		return returnData;
	}


	// runs the service as an administrator when the caller is anonymous or the default user
	private IData invokeServiceWithAdminAccount(String intrfc, String svc, IData inputs) throws Exception {
		IData result = null;
		// Saved so the finally block can restore it; a named user other than Default keeps its own
		// identity for the call.
		User origUser = InvokeState.getCurrentUser();
		if ((origUser == null) || "Default".equals(origUser.getName())) {
			User admin = getAdminUser();
			// If no admin user can be found, the service runs as the original caller.
			if (admin != null) {
				InvokeState.setCurrentUser(admin);
			}
		}
		try {
			result = Service.doInvoke(intrfc, svc, inputs);
			return result;
		} finally {
			// Restores the caller even when the invoke throws, so the elevated user does not
			// remain set on this invocation state.
			InvokeState.setCurrentUser(origUser);
		}
	}
	
	/**
	 * Looks up the user "Administrator". Failing that, it uses the first member of the
	 * "Administrators" group, and returns null if neither yields a user.
	 */
	public static User getAdminUser() {
		User adminUsr = UserManager.getUser("Administrator");
		if (adminUsr == null) {
			Group adminGrp = UserManager.getGroup("Administrators");
			if (adminGrp != null) {
				Vector<String> admins = adminGrp.membershipNames();
				if (!(admins == null || admins.isEmpty())) {
					adminUsr = UserManager.getUser(admins.elementAt(0));
				}
			}
		}
		return adminUsr;
	}


	/**
	 * Splits WWW-Authenticate on commas and keeps error, error_description and error_uri; the
	 * substring offsets 6, 18 and 10 are the prefix lengths. For example, `Bearer realm="r",
	 * error="invalid_token"` gives error `"invalid_token"` with its quotes kept. With no header,
	 * it returns an empty IData.
	 */
	private IData getErrorInfo(IDataMap httpResponse) {
		IDataMap errorInfo = new IDataMap();
		String wwwAuth = (String)httpResponse.getNested(new Object[] {"header", "lines", "WWW-Authenticate"});
		if (wwwAuth != null) {
			String[] tokens = wwwAuth.split(",");
			for (String token : tokens) {
				if (token.trim().startsWith("error=")) {
					errorInfo.put("error", token.trim().substring(6));
				} else if (token.trim().startsWith("error_description=")) {
					errorInfo.put("error_description", token.trim().substring(18));
				} else if (token.trim().startsWith("error_uri=")) {
					errorInfo.put("error_uri", token.trim().substring(10));
				}
			}
		}
		return errorInfo.getIData();
	}


	/**
	 * Compares header names case-insensitively, so "content-type" also matches; if several keys
	 * match, the last one seen wins, and the result is null when none match.
	 */
	private String getContentType(IDataMap responseMap) {
		String contentType = null;
		IData hdr = (IData)responseMap.getNested(new Object[] {"header", "lines"});
		IDataMap hdrMap = new IDataMap(hdr);
		for (String key : hdrMap.keySet()) {
			if ("Content-type".equalsIgnoreCase(key)) {
				contentType = hdrMap.getAsNonEmptyString(key);
			}
		}
		return contentType;
	}


	/**
	 * Returns null for a null response; otherwise it decodes body/bytes as JSON with JSONCoder.
	 */
	private IData getJSONResponseContent(IData response) throws InvalidDatatypeException, IOException
	{
		IData tokenData = null;
		if (response == null)
			return tokenData;
		IDataMap data = new IDataMap(response);
		byte[] bytes = (byte[])data.getNested(new Object[] {"body", "bytes"});
		JSONCoder coder = new JSONCoder();
		Values tokenValues = coder.decodeFromBytes(bytes);
		tokenData = tokenValues.getIData();
		return tokenData;
	}

	/**
	 * Returns the raw body/bytes unparsed, or null for a null response.
	 */
	private byte[] getJWTResponseContent(IData response)
	{
		byte[] tokenBytes = null;
		if (response == null)
			return tokenBytes;
		IDataMap data = new IDataMap(response);
		tokenBytes = (byte[])data.getNested(new Object[] {"body", "bytes"});
		return tokenBytes;
	}


	/**
	 * Appends the query string only when requestMethod is 0 or 6; any other value returns the bare
	 * endpoint. Building the query also registers requestURI in the provider cache.
	 */
	public String getAuthorizationEndpointURI(String requestURI, int requestMethod)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(provider.authorization_endpoint);

		if (requestMethod == 0 || requestMethod == 6) {
			sb.append('?');
			sb.append(getAuthorizationEndpointParams(requestURI, true));
		}

		return sb.toString();		
	}

	/**
	 * Chooses response_type "code" when oidcFlow is 0 and "id_token token" otherwise. Every call
	 * saves requestURI in the provider cache and sends back the returned state value.
	 */
	public String getAuthorizationEndpointParams(String requestURI, boolean urlEncode)
	{
		StringBuilder sb = new StringBuilder();

		if (provider.oidcFlow == 0) {
			sb.append("response_type=code");
		} else {
			sb.append("response_type=id_token token");
		}

		sb.append("&client_id=").append(provider.clientId);

		// With urlEncode false, the encoded endpoint is decoded back to plain text; if decoding
		// fails, redirect_uri is left out.
		if (urlEncode) {
			sb.append("&redirect_uri=").append(getURLEncodedRedirectionEndpoint());
		} else {
			try {
				String redirEndpt = URLDecoder.decode(getURLEncodedRedirectionEndpoint(), "UTF-8");
				sb.append("&redirect_uri=").append(redirEndpt);
			} catch (UnsupportedEncodingException e) {
				;
			}
		}

		sb.append("&scope=").append(getAuthorizationEndpointScopes(urlEncode));

		// Checked before anything is saved, so an empty URI never reaches the cache; a null
		// requestURI throws NullPointerException here.
		if (requestURI.isEmpty()) {
			throw new IllegalStateException("Requested resource is unknown while assembling authentication endpoint URI.");
		}
		// The state value lets the provider's callback find requestURI again through
		// getActiveRequest.
		String stateValue = getProviderCache().saveActiveRequest(requestURI, provider.getName());
		sb.append("&state=").append(stateValue);

		if (provider.display != null && !provider.display.isEmpty()) {
			sb.append("&display=").append(provider.display);
		}
		if (provider.prompt != null && !provider.prompt.isEmpty()) {
			sb.append("&prompt=").append(provider.prompt);
		} else {
			sb.append("&prompt=login%20consent%20select_account");
		}
		// A max_age of zero or less is omitted.
		if (provider.maxAge > 0) {
			sb.append("&max_age=").append(Long.toString(provider.maxAge));
		}
		if (provider.uiLocales != null && provider.uiLocales.length > 0) {
			sb.append("&ui_locales=").append(Strings.cat(provider.uiLocales, " "));
		}
		if (provider.claimsLocales != null && provider.claimsLocales.length > 0) {
			sb.append("&claims_locales=").append(Strings.cat(provider.claimsLocales, " "));
		}
		// A minimumACR of -1 or lower leaves acr_values out, so buildAcrValues never sees those
		// values from here.
		if (provider.minimumACR > -1) {
			sb.append("&acr_values=").append(buildAcrValues());
		}

		return sb.toString();		
	}


	/**
	 * "openid" always comes first. Other scopes_supported entries are added only when a userinfo
	 * endpoint is set, skipping a repeated openid and joining with '+' when encoding or a space
	 * otherwise. For example, [openid, email, profile] with encoding gives "openid+email+profile".
	 */
	private String getAuthorizationEndpointScopes(boolean urlEncode)
	{
		StringBuilder scopes = new StringBuilder();

		scopes.append("openid");

		if (provider.userinfo_endpoint != null) {

			for (String supportedScope : provider.scopes_supported) {
				if ("openid".equals(supportedScope))
					continue;
				if (urlEncode) {
					scopes.append('+');
				} else {
					scopes.append(' ');
				}
				scopes.append(supportedScope);
			}

		}
		return scopes.toString();
	}




	private String getURLEncodedRedirectionEndpoint()
	{
		if (redirectionEndpoint == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("https://");
			String hostPort = provider.getRedirectionEndpointHostAndPort();
			sb.append(hostPort);
			String uri = provider.getRedirectionEndpointURI();
			if (uri == null || uri.isEmpty()) {
				if (provider.oidcFlow == 0) {
					sb.append(CODE_FLOW_REDIRECTION_ENDPOINT);
				} else {
					sb.append(IMPLICIT_FLOW_REDIRECTION_ENDPOINT);
				}
			} else {
				sb.append(uri);
			}
			try {
				provider.redirectionEndpoint = URLEncoder.encode(sb.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				;
			}
		}
		return provider.redirectionEndpoint;
	}


	/**
	 * Maps minimumACR to a space-separated list running from "4" down to the minimum; for example,
	 * 2 gives "4 3 2". Values outside 0–4 fall to the default, "4 3 2".
	 */
	private String buildAcrValues()
	{
		if (acrValues == null) {
			switch (provider.minimumACR) {
			case 0:
				acrValues = "4 3 2 1 0";
				break;
			case 1:
				acrValues = "4 3 2 1";
				break;
			case 2:
				acrValues = "4 3 2";
				break;
			case 3:
				acrValues = "4 3";
				break;
			case 4:
				acrValues = "4";
				break;
			default:
				acrValues = "4 3 2";
			}
		}
		return acrValues;
	}


	/**
	 * Forces the next buildAcrValues call to recompute from the provider's current minimumACR.
	 */
	void resetCalculatedQueryParams()
	{
		acrValues = null;
	}


	/**
	 * Resolves the secret through the provider's password manager alias. On failure, it writes an
	 * audit error naming the provider and rethrows the same exception.
	 */
	private String getUnencryptedClientSecret() throws PasswordManagerException
	{
		try {
			String pwAlias = provider.getClientSecretPassmanAlias();
			return OpenIDPasswordHelper.getPassword(pwAlias);
		} catch (PasswordManagerException e) {
			StringBuilder msg = new StringBuilder();
			msg.append(IdProviderHelper.formatMessage("ISS.0019.7004", provider.getName()));
			msg.append(": ").append(e.getLocalizedMessage());
			AuditLogManager.errorLog(msg.toString(), e);
			throw e;
		}		
	}

	/**
	 * Fetches the JWKS with a GET request. A non-2xx status, a non-JSON content type, or a missing
	 * or empty "keys" array each throws a 401 invalid_grant exception. Each key is re-encoded to
	 * JSON text and stored under its kid; for a duplicate kid, the last one wins.
	 */
	private void loadProviderKeys() throws Exception
	{
		Object[][] inputs = { 
				{"url", provider.jwks_uri},
				{"method", "get"},
				{"loadAs", "bytes"}
		};
		IData request = IDataFactory.create(inputs);
		JournalLogger.logDebugPlus(3, 9999,
				12,
				"JWKS request: "+request);

		IData response = invokeServiceWithAdminAccount("pub.client", "http", request);
		IDataMap responseMap = new IDataMap(response);
		JournalLogger.logDebugPlus(3, 9999, 
				12, "JWKS response: "+response);
		String statusStr = (String)responseMap.getNested(new Object[] { "header", "status" });
		int status = Integer.parseInt(statusStr);
		if ((status < 200) || (status > 299)) {
			String reason = (String)responseMap.getNested(new Object[] { "header", "statusMessage" });
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7036", "jwks_uri", status, reason);
			throw createException("401", "Unauthorized", 
					"invalid_grant", errDesc, null);
		}

		String contentType = getContentType(responseMap);
		if ((contentType != null) && contentType.startsWith("application/json")) {
			IData idPKeys = getJSONResponseContent(response);
			JournalLogger.logDebugPlus(3, 9999, 
					12, "JWKS response body: "+idPKeys);
			IDataMap idPKeyMap = new IDataMap(idPKeys);
			IData[] keys = idPKeyMap.getAsIDataArray("keys");
			if ((keys != null) && (keys.length != 0) ) {
				JSONCoder jcoder = new JSONCoder();
				HashMap<String,String> localMap = new HashMap<String,String>();
				for(IData key : keys) {
					IDataMap keyMap = new IDataMap(key);
					String kid = keyMap.getAsNonEmptyString("kid");
					String jwk = new String(jcoder.encodeToBytes(Values.use(key)));
					localMap.put(kid, jwk);
				}
				// The map is replaced only after every key is processed, so a failure earlier
				// leaves the previous keys in place.
				providerKeys = localMap;
			} else {
				String errDesc = IdProviderHelper.formatMessage("ISS.0019.7034");
				throw createException("401", "Unauthorized", 
						"invalid_grant", errDesc, null);
			}
		} else {
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7033", "jwks_uri", contentType);
			throw createException("401", "Unauthorized", 
					"invalid_grant", errDesc, null);
		}
	}


	/**
	 * On a miss, the whole key set is reloaded once and the lookup retried, so a key published
	 * after the last load is found. A kid still absent after the reload throws a 401 exception.
	 */
	public String getProviderKey(String kid) throws Exception
	{
		String jwk = providerKeys.get(kid);
		if (jwk == null) {
			loadProviderKeys();

			jwk = providerKeys.get(kid);
			if (jwk == null) {
				String errDesc = IdProviderHelper.formatMessage("ISS.0019.7035", kid);
				throw createException("401", "Unauthorized", 
						"invalid_grant", errDesc, null);
			}
		}

		return jwk;
	}

	/**
	 * Returns the request saved under this state id by getAuthorizationEndpointParams.
	 */
	public static OpenIDRequest getActiveRequest(String id)
	{
		return getProviderCache().getActiveRequest(id);
	}

	/**
	 * Uses errDesc as the message unless a cause is given, and defaults a null status to 401. The
	 * body holds the form-encoded error fields. A 401 adds headers that clear the ssnid cookie and
	 * close the connection, and the system property watt.server.oauth.custom.responseHeader set to
	 * true adds X-OAuth-Error with errDesc, or err when errDesc is null.
	 */
	public static OpenIDRedirectionException createException(Throwable cause,
			String statusCode, 
			String reason, 
			String err, 
			String errDesc, 
			String errURI
			) 
	{
		OpenIDRedirectionException redirEx = null;
		if (cause == null) {
			redirEx = new OpenIDRedirectionException(errDesc);
		} else {
			redirEx = new OpenIDRedirectionException(cause);
		}
		if (statusCode == null) {
			statusCode = "401";
		}
		redirEx.setStatusCode(statusCode);
		redirEx.setReasonPhrase(reason);
		redirEx.setBody(buildErrorBody(err, errDesc, errURI));
		redirEx.setContentType(FORM_URLENCODED);
		ArrayList<String[]> hdrs = new ArrayList<String[]>();
		if ("401".equals(statusCode)) {
			hdrs.add(new String[] {"Set-Cookie", "ssnid=; path=/; HttpOnly"});
			hdrs.add(new String[] {"Connection", "Close"});
		}
		if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
			hdrs.add(new String[] {"X-OAuth-Error", (errDesc==null ? err : errDesc)});
		} 
		// Headers are set only when at least one was added.
		if (!hdrs.isEmpty()) {
			String[][] hdrArray = new String[hdrs.size()][2];
			hdrs.toArray(hdrArray);
			redirEx.setHeaders(hdrArray);
		}
		return redirEx;
	}

	public static OpenIDRedirectionException createException(String statusCode, 
			String reason, 
			String err, 
			String errDesc, 
			String errURI) 
	{
		return createException((Throwable)null, statusCode, reason, err, errDesc, errURI);
	}


	/**
	 * Values are appended without encoding; for example, ("invalid_grant", "bad", null) gives
	 * "error=invalid_grant&error_description=bad".
	 */
	public static String buildErrorBody(String error, String errDesc, String errURI)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("error=").append(error);
		if (errDesc != null) {
			sb.append('&').append("error_description=").append(errDesc);
		}
		if (errURI != null) {
			sb.append('&').append("error_uri=").append(errURI);
		}
		return sb.toString();
	}
}
