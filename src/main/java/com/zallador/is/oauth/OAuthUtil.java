/*
 * Static helpers for OAuth services: they copy server configuration into pipeline maps, read the
 * OAuth runtime data attached to the current invoke state, and build HTTP error responses by
 * invoking pub.flow services. They also format localized messages, decode HTTP response bodies and
 * write security audit entries. No state is kept in fields; the shared state is the current
 * InvokeState and Session, which most methods read and some change (securityLog,
 * checkAndCreateOAuthClientUser). Failures in response-building paths are funnelled through
 * throwServiceException, so callers only see ServiceException.
 */
package com.zallador.is.oauth;

import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.FacilityInfo;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

/**
 * Commonly used utility methods for OAuth services and policies.
 */
public class OAuthUtil {

	// -------------------------------------------------------------------------

	static ResourceBundle getBundle() {
		// Looked up on every call; formatMessage(key, args, includeKey) relies on a missing key
		// raising MissingResourceException so it can fall back to the key itself.
		return BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle");
	}

	// -------------------------------------------------------------------------

	/** Get global settings for OAuth service and policy settings */
	public static void getOAuthSettings(IDataMap pipe) {

		// Property values are copied unparsed, so the lifetimes arrive in the pipeline as strings,
		// unlike the int getters below.
		pipe.put("requireHTTPS", Config.getProperty("watt.server.oauth.requireHTTPS"));
		pipe.put("requirePKCE", Config.getProperty("watt.server.oauth.requirePKCE"));
		pipe.put("authCodeLifetime", Config.getProperty("watt.server.oauth.authCode.expirySeconds"));
		pipe.put("accessTokenLifetime", Config.getProperty("watt.server.oauth.token.defaultExpirySeconds"));
		pipe.put("authServerAlias", Config.getProperty("local", "watt.server.oauth.authServer.alias"));
		pipe.put("tokenEndpointAuth", Config.getProperty("session", "watt.server.oauth.token.endpoint.auth"));
	}

	/** Get the global default access token lifetime in seconds */
	public static int getGlobalAccessTokenLifetime() {
		// 3600 seconds (one hour) is passed as the default value for this property.
		return Config.getIntProperty(3600, "watt.server.oauth.token.defaultExpirySeconds");
	}

	/** Get the global default authorization code lifetime in seconds */
	public static int getGlobalAuthCodeLifetime() {
		// 600 seconds (ten minutes) is passed as the default value for this property.
		return Config.getIntProperty(600, "watt.server.oauth.authCode.expirySeconds");
	}

	/** Get settings for the approval page */
	public static void getApprovalPageSettings(IDataMap pipe) {
		pipe.put("approvalpg_title", Config.getProperty("watt.server.oauth.approvalpage.title"));
		// The logo path goes through makeAbsoluteURL, so a relative value such as "/img/logo.png"
		// becomes host and port followed by that path.
		pipe.put("approvalpg_logo_filename", makeAbsoluteURL(Config.getProperty("watt.server.oauth.approvalpage.logo")));
		pipe.put("approvalpg_heading", Config.getProperty("watt.server.oauth.approvalpage.header"));
		pipe.put("approvalpg_footer", Config.getProperty("watt.server.oauth.approvalpage.footer"));
		pipe.put("approvalpg_hostport", getHostAndPort());
	}

	/** Get the OAuth runtime data client ID for the current state */
	public static String getCurrentClientId() {
		// Null is returned when there is no invoke state or no runtime data attached; no exception
		// is raised.
		String clientId = null;
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
			if (oauthData != null) {
				clientId = oauthData.getClientId();
			}
		}
		return clientId;
	}

	/** Get the OAuth runtime data resource owner for the current state */
	public static String getCurrentResourceOwner() {
		// Same null chain as getCurrentClientId, returning the resource owner id instead.
		String currentUser = null;
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
			if (oauthData != null) {
				currentUser = oauthData.getResourceOwnerId();
			}
		}
		return currentUser;
	}

	/** Is the currently executing service request for an OAuth request */
	public static boolean isOAuthRequest() {
		boolean isOAuth = false;
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
			// Runtime data that is present but empty does not count, so the header check below
			// still runs.
			isOAuth = (oauthData != null && !oauthData.isEmpty());
		}
		if (!isOAuth) {
			// Check if authorization header is a Bearer or access_token scheme
			InvokeState istate = InvokeState.getCurrentState();
			if (null != istate) {
				ProtocolInfoIf pi = istate.getProtocolInfoIf();
				if (pi instanceof ProtocolState) {
					ProtocolState ps = (ProtocolState) pi;
					HttpHeader reqHdr = ps.getReqHdr();
					if (reqHdr != null) {
						String authHdr = reqHdr.getFieldValue("AUTHORIZATION");
						if (authHdr != null) {
							 // Only the first space-separated token is compared,
							 // case-insensitively: "Bearer abc" and "access_token abc" match,
							 // "Basic xyz" does not, and a bare "Bearer" still yields one token
							 // and matches.
							 String[] authHdrTokens = authHdr.split(" ");
							 if (authHdrTokens[0].equalsIgnoreCase("Bearer") || authHdrTokens[0].equalsIgnoreCase("access_token")) {
								 isOAuth = true;
							 }
						}
					}
				}
			}
		}
		return isOAuth;
	}

	// -------------------------------------------------------------------------

	/**
	 * Set error response. Response has Content-Type as a JSON value.
	 * <p>
	 * Optionally include X-OAuth-Error header if it is enabled.
	 * 
	 * @param pipe
	 *            the pipeline. Used to put output variables.
	 * @param code
	 *            the HTTP response code.
	 * @param reason
	 *            the HTTP reason phrase.
	 * @param msgKey
	 *            the localized error message key.
	 * @param args
	 *            the error message key arguments.
	 * @throws ServiceException
	 *             if an unhandled failure occurs.
	 */
	public static void setErrorResponse(IDataMap pipe, String code, String reason, String msgKey, Object[] args) throws ServiceException {
		// A null reason is replaced by the server's recommended phrase for the code.
		if (reason == null) {
			reason = HTTPServerUtil.getRecomendedReason(code);
		}
		// With includeKey true the message reads "[key] text"; an unknown key yields the bare key.
		String message = formatMessage(msgKey, args, true);
		try {
			IData responseCode = IDataFactory.create(new Object[][]{
				{"responseCode", code},
				{"reasonPhrase", reason}
			});
			// The status is set first, then headers, and the pipeline outputs last.
			Service.doInvoke("pub.flow", "setResponseCode", responseCode);
			
			String[][] headers;
			// Read from JVM system properties rather than Config; any case of "true" adds the
			// X-OAuth-Error header carrying the formatted message.
			if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
				headers = new String[][]{
						{"Content-Type", "application/json; charset=UTF-8"}, 
						{"X-OAuth-Error", message}
				};
			} else {
				headers = new String[][]{
						{"Content-Type", "application/json; charset=UTF-8"}
				};
			}
			HTTPServerUtil.setResponseHeaders(headers, false);
			pipe.put("code", code);
			pipe.put("reason", reason);
			// The message is added only when non-null.
			if (message != null) {
				pipe.put("message", message);
			}
		} catch (Exception e) {
			// Any failure becomes a ServiceException; the response code or headers may already
			// have been set by then.
			throwServiceException(e);
		}
	}

	/** Set OAuth JSON error response content. */
	public static void setOAuthErrorResponse(String code, String reason, String error, String errDescKey, Object[] errDescArgs) throws ServiceException {
		// The description is formatted with the "[key] " prefix before delegating.
		String errDescription = formatMessage(errDescKey, errDescArgs, true);
		setOAuthErrorResponse(code, reason, error, errDescription);
	}

	/** Set OAuth JSON error response content. */
	public static void setOAuthErrorResponse(String code, String reason, String error, String errorDescription) throws ServiceException {
		if (reason == null) {
			reason = HTTPServerUtil.getRecomendedReason(code);
		}
		try {
			IData responseCode = IDataFactory.create(new Object[][]{
				{"responseCode", code},
				{"reasonPhrase", reason}
			});
			Service.doInvoke("pub.flow", "setResponseCode", responseCode);
			
			// Same system-property switch as setErrorResponse; here the header value is the error
			// code and description joined by one space.
			if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
				IData header = IDataFactory.create(new Object[][]{
					{"fieldName", "X-OAuth-Error"},
					{"fieldValue", error + " " + errorDescription}
				});
				Service.doInvoke("pub.flow", "setResponseHeader", header);
			}
			
			// The body is built by hand, passing the strings through escapeJson. Example: error
			// "invalid_client" with a null description produces {\n  "error" :
			// "invalid_client"\n}.
			StringBuffer body = new StringBuffer();
			body.append("{\n");
			body.append("  \"error\" : \"").append(escapeJson(error)).append("\"");
			if (errorDescription != null) {
				body.append(",\n  \"error_description\" : \"").append(escapeJson(errorDescription)).append("\"");
			}
			body.append("\n}");

			IData response = IDataFactory.create(new Object[][]{
				{"responseString", body.toString()},
				{"contentType", "application/json"},
				{"encoding", "UTF-8"}
			});
			// The body is sent as the response string with content type application/json and UTF-8
			// encoding.
			Service.doInvoke("pub.flow", "setResponse", response);
		} catch (Exception e) {
			throwServiceException(e);
		}
	}

	/** Escape a value for use inside a JSON string literal */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and newlines are not
		// doubled again; a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/** Format a message using the OAuth error bundle */
	public static String formatMessage(String key, Object[] args) {
		// Formats without the "[key] " prefix.
		return formatMessage(key, args, false);
	}

	/** Format a message using the OAuth error bundle */
	public static String formatMessage(String key, Object[] args, boolean includeKey) {
		String resource = null;
		try {
			// When the key is absent, getString throws MissingResourceException and the result is
			// the bare key, with no prefix and no argument substitution.
			resource = getBundle().getString(key);
			StringBuffer sb = new StringBuffer();
			if (includeKey) {
				sb.append('[');
				sb.append(key);
				sb.append("] ");
			}
			// MessageFormat runs only when there are arguments, so a resource with {0} and no args
			// keeps its literal braces. Example: resource "Client {0} unknown", args ["abc"],
			// includeKey true gives "[E1] Client abc unknown" for key "E1".
			if (args != null && args.length > 0) {
				sb.append(MessageFormat.format(resource, args));
			} else {
				sb.append(resource);
			}
			resource = sb.toString();
		} catch (MissingResourceException mre) {
			resource = key;
		}
		return resource;
	}

	/** Throw a ServiceException from any Throwable */
	public static void throwServiceException(Throwable t) throws ServiceException {
		// An existing ServiceException is rethrown unchanged; anything else is wrapped with its
		// localized message and its stack trace copied over.
		if (t instanceof ServiceException) {
			throw (ServiceException) t;
		}
		ServiceException e = new ServiceException(t.getLocalizedMessage());
		e.setStackTrace(t.getStackTrace());
		throw e;
	}

	/**
	 * Creates a server user only when both values are non-empty and a confidential client
	 * registration exists for that id whose secret matches the password in constant time. The user
	 * name is the client id and the password is the secret. Returns true once the addUsers call
	 * returns without exception, otherwise false.
	 */
	public static boolean checkAndCreateOAuthClientUser(String user, String password) throws LoginException {
		if (!Strings.isEmpty(user) && !Strings.isEmpty(password)) {
			ClientRegistration clientreg = ConfigStore.getInstance().getClientRegistration(user);
			if (clientreg!=null&&"confidential".equals(clientreg.getType()) &&Strings.equalsConstantTime(clientreg.getClientSecret(), password)) {
				// The user name and password are joined by a semicolon in the "users" input of
				// addUsers.
				IData userIn = IDataFactory.create(new Object[][]{
					{"users", user + ";" + password},
					{"$bPR", "true"}});


				User stateUser = null;
				User sessionUser = null;
				// The session user and the invoke-state user are switched to Administrator only if
				// they are not administrators already; the originals are saved so the finally
				// block can put them back.
				Session session = InvokeState.getCurrentSession();
				if (session!=null) {
					sessionUser = session.getUser();
					if (sessionUser == null || !sessionUser.isAdministrator()) {
						session.setUser(UserManager.getUser("Administrator"));
					}
				}
				stateUser = InvokeState.getCurrentUser();
				if (stateUser == null || !stateUser.isAdministrator()) {
					InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
				}
				InvokeState invokeState = InvokeState.getCurrentState();
				boolean origAccessCheck = false;
				try {
					// Disable the access check for the addUsers call
					if (invokeState != null) {
						// The current access-check flag is saved so it can be restored after the
						// addUsers call.
						origAccessCheck = invokeState.needAccessCheck();
						invokeState.setCheckAccess(false);
					}

					// Create the client user
					Service.doInvoke("wm.server.access", "addUsers", userIn);
				} catch (Exception e) {
					// The failure is logged and rethrown as LoginException; the finally block
					// still restores the users and the access check.
					Server.logError(e);
					throw new LoginException(e.getMessage());

				} finally {
					// Restoration runs on both success and failure; the session user is set back
					// even when it was null.
					if (invokeState != null) {
						// Restore enforce state
						invokeState.setCheckAccess(origAccessCheck);
					}
					// Restore user credentials
					if (session != null) {
						session.setUser(sessionUser);
					}
					InvokeState.setCurrentUser(stateUser);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	// -------------------------------------------------------------------------

	/** Get the local host and port */
	private static String getHostAndPort() {
		// Expects a current invoke state; protocols other than HTTP yield an empty string.
		ProtocolInfoIf proto = InvokeState.getCurrentState().getProtocolInfoIf();
		if (proto instanceof HTTPState) {
			return ((HTTPState) proto).getHostAndPortInfo();
		}
		return ""; //$NON-NLS-1$
	}

	/** Make an absolute URL if necessary */
	private static String makeAbsoluteURL(String url) {
		if (Strings.isEmpty(url)) {
			return url;
		}
		if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("file")) { //$NON-NLS-1$ //$NON-NLS-2$
			return url;
		}
		return getHostAndPort() + url;
	}

	/** Encode the URL as UTF8 */
	public static String encodeUrlUTF8(String url) {
		String encodedURL = null;
		if (url != null) {
			try {
				// Java always supports UTF-8, so the catch is not reached in practice; a null url
				// returns null.
				encodedURL = URLEncoder.encode(url, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		return encodedURL;
	}

	/** Decode the URL as UTF8 */
	public static String decodeUrlUTF8(String url) {
		String decodedURL = null;
		if (url != null) {
			try {
				// Besides %XX sequences, decoding turns '+' into a space.
				decodedURL = URLDecoder.decode(url, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		return decodedURL;
	}

	/**
	 * Unwraps the map to IData, decodes it, and wraps the result again.
	 */
	public static IDataMap getJSONResponseContent(IDataMap httpResponse) throws InvalidDatatypeException, IOException {

		IData responseData = httpResponse.getIData();
		IData jsonData = getJSONResponseContent(responseData);
		
		return new IDataMap(jsonData);
	}
	
	public static IData getJSONResponseContent(IData httpResponse) throws InvalidDatatypeException, IOException {

		IData jsonData = null;
		if (httpResponse != null) {
			IDataMap responseMap = new IDataMap(httpResponse);

			// The raw bytes are expected under body/bytes; JSONCoder decodes them into Values,
			// which are returned as IData. A null response gives null.
			byte[] bytes = (byte[]) responseMap.getNested(new Object[]{"body", "bytes"});
			
			JSONCoder coder = new JSONCoder();
			Values jsonValues = coder.decodeFromBytes(bytes);
			jsonData = jsonValues.getIData();
		}
		return jsonData;
	}

	public static String getResponseContent(IData httpResponse) {

		String responseText = null;
		if (httpResponse != null) {
			IDataMap responseMap = new IDataMap(httpResponse);

			byte[] bytes = (byte[]) responseMap.getNested(new Object[]{"body", "bytes"});
			
			// The bytes are decoded with the platform default charset.
			responseText = new String(bytes);
		}
		return responseText;
	}	// -------------------------------------------------------------------------

	/** Set standard headers for an OAuth response */
	public static void setStandardOAuthResponseHeaders() throws ServiceException {
		try {
			// JSON content type plus no-store and no-cache, to keep OAuth responses out of caches.
			IData[] headers = new IData[]{
				IDataFactory.create(new Object[][]{
				{"fieldName", "Content-type"},
				{"fieldValue", "application/json;charset=UTF-8"}
			}),IDataFactory.create(new Object[][]{
				{"fieldName", "Cache-Control"},
				{"fieldValue", "no-store"}
			}),IDataFactory.create(new Object[][]{
				{"fieldName", "Pragma"},
				{"fieldValue", "no-cache"}
			})};

			IDataMap input = new IDataMap();
			input.put("headers", headers);
			// All three headers go to setResponseHeaders as a single "headers" list.
			Service.doInvoke("pub.flow", "setResponseHeaders", (IData)input.getIData());
		}
		catch (Exception e) {
			throwServiceException(e);
		}
	}

	// -------------------------------------------------------------------------

	private static final String secEventType = "AUTHENTICATION"; //$NON-NLS-1$
	/**
	 * Every entry written by the securityLog methods is recorded as an AUTHENTICATION event with a
	 * FAILURE outcome.
	 */
	private static final String FAILURE = "FAILURE"; //$NON-NLS-1$

	public static void securityLog(String clientId, String bundleKey, Object[] args) {
		// Replaces the current state's OAuth runtime data before logging. The change persists, so
		// later getCurrentClientId and isOAuthRequest calls on this state see this client.
		setOAuthRuntimeData(clientId);
		AuditLogManager.securityLog(secEventType, bundleKey, FAILURE, args);
	}

	public static void securityLog(String clientId, String message) {
		setOAuthRuntimeData(clientId);
		// The message is logged as given, with no substitution arguments.
		AuditLogManager.securityLog(secEventType, message, FAILURE);
	}

	/**
	 * Formats message id inKeyId from the bundle of facility 10, loaded with this class's class
	 * loader. It never throws: a missing facility or any exception yields a diagnostic string
	 * starting "OAUTH message lookup/format for (". Every path reassigns returnStr, so "UNKNOWN"
	 * is never returned.
	 */
	public static String formatMessage(int inKeyId, Object... inSubstitutions) {
		String returnStr = "UNKNOWN";
		
		try {
			FacilityInfo facInfo = FacilityInfo.lookup(10);
			if (facInfo != null) {
				ResourceBundle bundle = BundleUtil.getBundle(facInfo.getBundleName(), OAuthUtil.class.getClassLoader());
				MessageFormatter mf = new MessageFormatter(bundle);
				returnStr = mf.format(10, inKeyId, inSubstitutions);
			} else {
				StringBuilder buff = new StringBuilder("OAUTH message lookup/format for (");
				buff.append(inKeyId);
				buff.append(" failed, no ").append(10).append(" facility");
				returnStr = buff.toString();
			}
		} catch (Exception e) {
			StringBuilder buff = new StringBuilder("OAUTH message lookup/format for (");
			buff.append(inKeyId);
			buff.append(" in facility ").append(10).append(" failed; caught: ");
			buff.append(e.toString());
			returnStr = buff.toString();
		}
		
		return returnStr;
	}

	// -------------------------------------------------------------------------

	private static void setOAuthRuntimeData(String clientId) {
		// A new object replaces any runtime data already on the state. The code calls getName on
		// the current user and uses the current state directly, so both must be present.
		OAuthRuntimeData data = new OAuthRuntimeData();
		data.setClientId(clientId);
		data.setResourceOwnerId(InvokeState.getCurrentUser().getName());
		InvokeState.getCurrentState().setOAuthRuntimeData(data);
	}

	// -------------------------------------------------------------------------

}
