/*
 * Turns a caller's auth record into credentials for an outgoing consumer request.
 * AuthBuilder.buildAuth reads the type string and fills username, password, token, headers or a
 * query string from the matching nested record, then build hands the builder to the Auth
 * constructor. API keys are matched by scheme name against the consumer descriptor's security
 * schemes, and each key's declared location decides whether it becomes a header, a query parameter
 * or a cookie. getAsData passes only the type and the credential strings back on as IData.
 */
package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.rest.openapi.exception.InvalidInputException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.models.APIKeyDefinition;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

public class Auth {

	/**
	 * Supplies the "166.105" message, formatted with the name of the missing auth key.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	public static final String INPUT_KEY_AUTH = "auth";
	public static final String INPUT_KEY_AUTH_TYPE = "type";
	public static final String INPUT_KEY_AUTH_HTTP = "http";
	public static final String INPUT_KEY_AUTH_BASIC = "basic";
	public static final String INPUT_KEY_AUTH_DIGEST = "digest";
	public static final String INPUT_KEY_AUTH_OAUTH = "oauth2";
	public static final String INPUT_KEY_AUTH_OPENIDCONNECT = "openIdConnect";
	public static final String INPUT_KEY_AUTH_BEARER = "bearer";
	public static final String INPUT_KEY_AUTH_APIKEY = "apiKey";
	public static final String INPUT_KEY_AUTH_USER = "user";
	public static final String INPUT_KEY_AUTH_PASS = "pass";
	public static final String INPUT_KEY_AUTH_TOKEN = "token";
	public static final String INPUT_KEY_AUTH_APIKEY_VALUE = "api_key";
	
	public static final String AUTH_TYPE_BASIC = "BASIC";
	public static final String AUTH_TYPE_DIGEST = "DIGEST";
	public static final String AUTH_TYPE_OAUTH = "OAUTH2";
	public static final String AUTH_TYPE_BEARER = "BEARER";
	public static final String AUTH_TYPE_OPENID = "OPENID";
	public static final String AUTH_TYPE_APIKEY = "APIKEY";
	
	/**
	 * Holds the lowercase input key of the chosen scheme ("basic", "digest" or "bearer"), not one
	 * of the upper-case AUTH_TYPE constants.
	 */
	String type;
	String username;
	String password;
	String token;
	Map<String, String> headers = new HashMap<>();
	/**
	 * API key query parameters joined with "&", such as "k1=v1&k2=v2"; null when no query key was
	 * added.
	 */
	String apiKeyQueryString;

	public Auth(AuthBuilder builder) {
		this.type = builder.type;
		this.username = builder.username;
		this.password = builder.password;
		this.token = builder.token;
		// The builder's map is assigned, not copied, so this Auth and its builder share one
		// headers map.
		this.headers = builder.headers;
		this.apiKeyQueryString = builder.apiKeyQueryString;
	}

	/**
	 * Returns null when no branch in buildAuth set a type. Headers and the API key query string
	 * are not carried into the returned IData.
	 */
	public IData getAsData() {
		IData authData = null;
		if (this.type != null) {
			authData = IDataFactory.create();
			IDataUtil.put(authData.getCursor(), Auth.INPUT_KEY_AUTH_TYPE, type);
			if (this.username != null) {
				IDataUtil.put(authData.getCursor(), Auth.INPUT_KEY_AUTH_USER, username);
			}
			if (this.password != null) {
				IDataUtil.put(authData.getCursor(), Auth.INPUT_KEY_AUTH_PASS, password);
			}
			if (this.token != null) {
				IDataUtil.put(authData.getCursor(), Auth.INPUT_KEY_AUTH_TOKEN, token);
			}
		}
		return authData;
	}

	static class AuthBuilder {
		String type;
		String username;
		String password;
		String token;
		Map<String, String> headers = new HashMap<>();
		String apiKeyQueryString;

		Auth build() {
			return new com.zallador.is.rest.openapi.consumer.Auth(this);
		}

		AuthBuilder buildAuth(Optional<IData> auth, NSConsumerDescriptor rad) {
			// An absent auth record or a missing type becomes "", so no branch below matches and
			// type stays null.
			String authType = auth.map(authData -> IDataUtil.getString(authData.getCursor(), INPUT_KEY_AUTH_TYPE)).orElse("");
			// Matches by substring and the branches are independent, so a type such as "BASIC
			// BEARER" sets username and password, then sets type to "bearer" and fills token. The
			// last matching branch decides type.
			if(authType.contains(AUTH_TYPE_BASIC)) {
				Optional<IData> http = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_HTTP));
				Optional<IData> basic = http.map(httpData -> IDataUtil.getIData(httpData.getCursor(), INPUT_KEY_AUTH_BASIC));
				type = INPUT_KEY_AUTH_BASIC;
				// orElseThrow fires both when the http or basic record is missing and when user is
				// absent, since each missing step leaves the Optional empty.
				this.username = basic.map(basicData -> IDataUtil.getString(basicData.getCursor(), INPUT_KEY_AUTH_USER)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_USER })));
				this.password = basic.map(basicData -> IDataUtil.getString(basicData.getCursor(), INPUT_KEY_AUTH_PASS)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_PASS })));
			}
			if(authType.contains(AUTH_TYPE_DIGEST)) {
				Optional<IData> http = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_HTTP));
				Optional<IData> digest = http.map(httpData -> IDataUtil.getIData(httpData.getCursor(), INPUT_KEY_AUTH_DIGEST));
				type = INPUT_KEY_AUTH_DIGEST;
				this.username = digest.map(digestData -> IDataUtil.getString(digestData.getCursor(), INPUT_KEY_AUTH_USER)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_USER })));
				this.password = digest.map(digestData -> IDataUtil.getString(digestData.getCursor(), INPUT_KEY_AUTH_PASS)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_PASS })));
			}
			if(authType.contains(AUTH_TYPE_BEARER)) {
				Optional<IData> http = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_HTTP));
				Optional<IData> bearer = http.map(httpData -> IDataUtil.getIData(httpData.getCursor(), INPUT_KEY_AUTH_BEARER));
				type = INPUT_KEY_AUTH_BEARER;
				this.token = bearer.map(bearerData -> IDataUtil.getString(bearerData.getCursor(), INPUT_KEY_AUTH_TOKEN)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_TOKEN })));
			}
			
			if(authType.contains(AUTH_TYPE_OAUTH)) {
				Optional<IData> oauth = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_OAUTH));
				// OAuth2 tokens are sent with the bearer type, taken from the "oauth2" record
				// rather than under "http".
				type = INPUT_KEY_AUTH_BEARER;
				this.token = oauth.map(oauthData -> IDataUtil.getString(oauthData.getCursor(), INPUT_KEY_AUTH_TOKEN)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_TOKEN })));
			}
			if(authType.contains(AUTH_TYPE_OPENID)) {
				Optional<IData> openId = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_OPENIDCONNECT));
				// OpenID Connect also maps to bearer, reading its token from the "openIdConnect"
				// record.
				type = INPUT_KEY_AUTH_BEARER;
				this.token = openId.map(openIdData -> IDataUtil.getString(openIdData.getCursor(), INPUT_KEY_AUTH_TOKEN)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_TOKEN })));
			}
			if(authType.contains(AUTH_TYPE_APIKEY)) {
				// API key params are only added to headers and apiKeyQueryString; type is not
				// changed, so an API-key-only request leaves getAsData returning null.
				buildAPIKeyParams(auth,rad);
			}
			return this;
		}
		
		/**
		 * Each key in the apiKey record is a security scheme name and its value is the key value.
		 * A name with no matching scheme in the descriptor gives an empty definition, and nothing
		 * is added for it.
		 */
		private void buildAPIKeyParams(Optional<IData> auth, NSConsumerDescriptor rad) {
			Optional<IData> apiKey = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), Auth.INPUT_KEY_AUTH_APIKEY));
			Optional<Map<String, AbstractSecuritySchemeDefinition>> schemes = Optional.ofNullable(rad.getComponents())
											.map(Components::getSecuritySchemes);
			if (apiKey.isPresent()) {
				IDataCursor cur = apiKey.get().getCursor();
				while (cur.next()) {
					String schemeName = cur.getKey();
					// Each value is cast to String.
					Optional<String> keyValue = Optional.ofNullable(cur.getValue()).map(String.class::cast);
					Optional<APIKeyDefinition> apiKeyDef = schemes.map(schm -> schm.get(schemeName))
							.map(APIKeyDefinition.class::cast);
					Optional<String> keyName = apiKeyDef.map(APIKeyDefinition::getKeyName);
					Optional<String> location = apiKeyDef.map(APIKeyDefinition::getIn);

					// A header key goes in under the scheme's key name; a second scheme with the
					// same key name replaces the earlier value.
					location.filter(loc -> SecurityScheme.In.HEADER.toString().equals(loc)).ifPresent(
							loc -> keyValue.ifPresent(val -> keyName.ifPresent(key -> headers.put(key, val))));

					/*
					 * We append multiple query parameters to the query string. We use
					 * apiKeyQueryString for this to avoid overwriting of same
					 * query parameter names
					 */
					location.filter(loc -> SecurityScheme.In.QUERY.toString().equals(loc))
							.ifPresent(loc -> addAPIKeyToQuery(keyName, keyValue));

					// Cookie keys are merged into one "cookie" header by addAPIKeyToCookie.
					location.filter(loc -> SecurityScheme.In.COOKIE.toString().equals(loc))
							.ifPresent(loc -> addAPIKeyToCookie(keyName, keyValue));
				}
			}
		}

		/**
		 * Adds a parameter only when both the name and the value are present.
		 */
		private void addAPIKeyToQuery(Optional<String> keyName, Optional<String> keyValue) {
			keyValue.ifPresent(val -> {
				keyName.ifPresent(key -> {
					// Worked example: the first call sees null, resets to "" and appends "k1=v1".
					// The second sees "k1=v1", so the string becomes "k1=v1&" and then
					// "k1=v1&k2=v2".
					apiKeyQueryString = (apiKeyQueryString == null || apiKeyQueryString.isEmpty()) ? "" : apiKeyQueryString + "&";
					apiKeyQueryString += key + "=" + val;
				});
			});
		}
		
		/**
		 * Example: key a=1 gives "a=1"; a later key b=2 gives "a=1; b=2".
		 */
		private void addAPIKeyToCookie(Optional<String> keyName, Optional<String> keyValue) {
			keyValue.ifPresent(val -> {
				keyName.ifPresent(key -> {
					StringBuilder cookiesSb = new StringBuilder();
					cookiesSb.append(key);
					cookiesSb.append("=");
					cookiesSb.append(val);
					// Keep cookies added for earlier API keys
					Optional<String> cookies = Optional.ofNullable(headers.get("cookie"));
					String cookieValue = cookies
												.map(cookie -> cookie + "; " + cookiesSb.toString())
												.orElse(cookiesSb.toString());
					// Uses the lowercase "cookie" key, which is also the key read back above, so
					// later keys join the same entry.
					headers.put("cookie", cookieValue);									
				});
			});
		}
		
	}

}
