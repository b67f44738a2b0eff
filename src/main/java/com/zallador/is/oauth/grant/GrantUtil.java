package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.util.text.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * This class is an internal class meant for utility/helper methods needed by
 * the subsequent classes extending the OAuthGrant class.
 *
 */

public class GrantUtil {

	/**
	 * Selector for appendToURI: TYPE_QUERY appends after '?', and any other value, including
	 * TYPE_FRAGMENT, appends after '#'.
	 */
	public static final int TYPE_QUERY = 0;
	public static final int TYPE_FRAGMENT = 1;

	private GrantUtil() {
	}

	/**
	 * This method adds k,v parameter pairs to the fragment portion of the URI
	 * passed in as a string.
	 * 
	 * @param uri input URI to which the k,v parameter pairs are to be added
	 * @param params array of k,v parameter pairs specifying keys and values to
	 *            be added to the URI
	 */
	protected static String appendFragment(String uri, String[][] params) throws ServiceException {
		return appendToURI(uri, params, TYPE_FRAGMENT);
	}

	/**
	 * This method adds k,v parameter pairs to the fragment portion of the URI
	 * passed in as a string.
	 * 
	 * @param uri input URI to which the k,v parameter pairs are to be added
	 * @param params list of k,v parameter pairs specifying keys and values to
	 *            be added to the URI
	 */
	protected static String appendFragment(String uri, List<String[]> params) throws ServiceException {
		return appendToURI(uri, params, TYPE_FRAGMENT);
	}

	/**
	 * This method adds k,v parameter pairs to the query portion of the URI
	 * passed in as a string.
	 * 
	 * @param uri input URI to which the k,v parameter pairs are to be added
	 * @param params array of k,v parameter pairs specifying keys and values to
	 *            be added to the URI
	 */
	protected static String appendQueryParams(String uri, String[][] params) throws ServiceException {
		return appendToURI(uri, params, TYPE_QUERY);
	}

	/**
	 * This method adds k,v parameter pairs to the query portion of the URI
	 * passed in as a string.
	 * 
	 * @param uri input URI to which the k,v parameter pairs are to be added
	 * @param params list of k,v parameter pairs specifying keys and values to
	 *            be added to the URI
	 */
	protected static String appendQueryParams(String uri, List<String[]> params) throws ServiceException {
		return appendToURI(uri, params, TYPE_QUERY);
	}

	/**
	 * This method adds k,v parameter pairs to the URI passed in as a string,
	 * either in the query portion or fragment portion depending on type.
	 * 
	 * @param uri input URI to which the k,v parameter pairs are to be added
	 * @param params array of k,v parameter pairs specifying keys and values to
	 *            be added to the URI
	 * @param type an integer specifying the type ({@code GrantUtil#TYPE_QUERY)}
	 *            or {@code GrantUtil#TYPE_FRAGMENT}) of URI portion to which to
	 *            add the parameters (query or fragment)
	 * @return a new URI string with the appended key value pairs
	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static String appendToURI(String uri, String[][] params, int type) throws ServiceException {
		// A null array returns null, without even copying the uri, while the List overload treats
		// null as "no parameters" and returns the uri unchanged.
		String result = null;
		if (params != null) {
			ArrayList<String[]> paramList = new ArrayList<>(params.length);
			for (String[] param : params)
				paramList.add(param);

			result = appendToURI(uri, paramList, type);
		}
		return result;
	}

	/**
	 * This method adds k,v parameter pairs to the URI passed in as a string,
	 * either in the query portion or fragment portion depending on type.
	 * 
	 * @param uri input URI to which the k,v parameter pairs are to be added
	 * @param params list of k,v parameter pairs specifying keys and values to
	 *            be added to the URI
	 * @param type an integer specifying the type ({@code GrantUtil#TYPE_QUERY)}
	 *            or {@code GrantUtil#TYPE_FRAGMENT}) of URI portion to which to
	 *            add the parameters (query or fragment)
	 * @return a new URI string with the appended key value pairs
	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static String appendToURI(String uri, List<String[]> params, int type) throws ServiceException {
		// A uri that already has a query gets '&' instead of a second '?'. The fragment separator
		// is always a fresh '#', so a uri that already has a fragment ends up with a second one.
		StringBuilder uriBuffer = new StringBuilder(uri);
		if (params != null && params.size() > 0) {
			if (type == TYPE_QUERY)
				uriBuffer.append(uri.indexOf('?') >= 0 ? '&' : '?');
			else
				uriBuffer.append('#');

			try {
				for (String[] param : params) {
					// Pairs with a null or empty key or value are skipped silently, so an optional
					// value such as a missing expires_in just drops out of the URI.
					if (param[0] != null && !param[0].isEmpty() && param[1] != null && !param[1].isEmpty()) {
						// Form encoding turns spaces into '+', so a scope "a b" is sent as "a+b".
						uriBuffer.append(URLEncoder.encode(param[0], "UTF-8"));
						uriBuffer.append('=');
						uriBuffer.append(URLEncoder.encode(param[1], "UTF-8"));
						uriBuffer.append('&');
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new ServiceException(e);
			}
			// Drops the last character: normally the trailing '&', but if every pair was skipped
			// it removes the '?' or '#' added above, giving back the original uri.
			uriBuffer.setLength(uriBuffer.length() - 1);
		}

		return uriBuffer.toString();
	}

	/**
	 * This method sets the HTTP error response in the pipeline as per the input
	 * values.
	 * 
	 * @param pipe a reference to the service's input/output pipeline from which
	 *            the input parameters are obtained and in which the output
	 *            parameters are set.
	 * @param code HTTP response code
	 * @param reason HTTP response reason string
	 * @param msgKey a string specifying the key of the message string to be
	 *            used.
	 * @param arg a string specifying the single argument to be inserted into
	 *            the message string
	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static void setErrorResponse(IDataMap pipe, String code, String reason, String msgKey, String arg) throws ServiceException {
		OAuthUtil.setErrorResponse(pipe, code, reason, msgKey, new Object[] { arg });
	}

	/**
	 * This method sets the OAuth layer specific error response in the pipeline
	 * as per the input values.
	 * 
	 * @param code HTTP response code
	 * @param reason HTTP response reason string
	 * @param error OAuth-spec-listed error string
	 * @param msgKey a string specifying the key of the message string to be
	 *            used.
	 * @param arg a string specifying the single argument to be inserted into
	 *            the message string
	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static void setAccessTokenErrorResponse(String code, String reason, String error, String msgKey, String arg) throws ServiceException {
		OAuthUtil.setOAuthErrorResponse(code, reason, error, msgKey, new Object[] { arg });
	}

	/**
	 * This method sets the OAuth layer specific error response in the pipeline
	 * as per the input values.
	 * 
	 * @param code HTTP response code
	 * @param reason HTTP response reason string
	 * @param error OAuth-spec-listed error string
	 * @param msgKey a string specifying the key of the message string to be
	 *            used.
	 * @param args an array of objects providing the arguments to be inserted
	 *            into the message string
	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static void setAccessTokenErrorResponse(String code, String reason, String error, String msgKey, Object[] args) throws ServiceException {
		OAuthUtil.setOAuthErrorResponse(code, reason, error, msgKey, args);
	}

	/**
	 * This method sets the HTTP redirect response in the pipeline as per the
	 * input values and redirects the client to the input URI.
	 * 
	 * @param location a URI string specifying where the client should be
	 *            redirected.
	 * @param pipe a reference to the service's input/output pipeline in which
	 *            the output parameters are set, and from which the input
	 *            parameters are obtained.
	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static void redirectClient(String location, IDataMap pipe) throws ServiceException {
		try {
			// setup to redirect to the given location
			IData responseCode = IDataFactory.create(new Object[][] { { "responseCode", "302" }, { "reasonPhrase", "Found" } });
			Service.doInvoke("pub.flow", "setResponseCode", responseCode);

			IData header = IDataFactory.create(new Object[][] { { "fieldName", "Location" }, { "fieldValue", location } });
			Service.doInvoke("pub.flow", "setResponseHeader", header);

			// Clearing the pipeline keeps its values out of the redirect response body.
			pipe.clear();

		} catch (Exception e) {
			OAuthUtil.throwServiceException(e);
		}
	}

	/**
	 * This method retrieves the single registered redirect URI from the pipe's
	 * client_id.
	 * 
	 * @param pipe the pipeline containing the client_id from which to
	 *            retrieve the registered redirect URI.
	 * @return the single registered redirect URI, or null if one cannot be
	 *         determined from the input (could be more than one, or zero, or
	 *         the client_id is invalid).
	 */
	protected static String getRegisteredRedirectionUri(IDataMap pipe) {

		String clientId = pipe.getAsNonEmptyString("client_id");
		if (clientId == null)
			return null;

		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
		if (client == null)
			return null;

		String[] uris = client.getRedirectURIs();
		// A single registered URI is the only case where the redirect target is unambiguous; zero
		// or several give null.
		if (uris != null && uris.length == 1)
			return uris[0];

		return null;
	}

	/**
	 * This method returns the redirect_uri to use as per user input and the
	 * registered redirect_uris, or sets an error response and returns null if
	 * no such redirect_uri can be determined.
	 * 
	 * @param pipe the pipeline that contains the redirect_uri input parameter.
	 * @param client the ClientRegistration against which to validate the input
	 *            redirect_uri.
	 * @return the redirect_uri to use.

	 * @throws ServiceException for invalid input parameters or other errors
	 */
	protected static String getRedirectionUriOrSetErrorResponse(IDataMap pipe, ClientRegistration client) throws ServiceException {

		String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
		String[] uris = client.getRedirectURIs();
		// Without an input redirect_uri, the registered one is used only if it is the only one.
		// With several, an error is set. With none, the result stays null and no error response is
		// set here.
		if (redirectUri == null || redirectUri.isEmpty()) {
			if (uris != null) {
				if (uris.length == 1)
					// get the registered redirectURI
					redirectUri = uris[0];

				else if (uris.length > 1) {
					// can't construct redirect URI
					// appears in body => can't use "redirect to error uri"
					setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8003", "redirect_uri");
					// The error goes in the response body rather than to a redirect, because there
					// is no agreed URI to redirect to.
					redirectUri = null;
				}
			}
		} else {
			boolean match = false;
			try {
				// Both sides are normalized before the exact equals, so "/a/./b" matches "/a/b",
				// while differences in case or a trailing slash still fail.
				URI inputURI = (new URI(redirectUri)).normalize();
				if (uris != null)
					for (String uri : uris) {
						URI registeredURI = (new URI(uri)).normalize();
						if (inputURI.equals(registeredURI)) {
							match = true;
							break;
						}
					}
			} catch (URISyntaxException e) {
				String msg = OAuthUtil.formatMessage("ISS.0010.8011", new Object[] { redirectUri, e.getLocalizedMessage() });
				OAuthUtil.securityLog(client.getClientId(), msg);
				OAuthUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8011", new Object[] { redirectUri, e.getLocalizedMessage() });
				// Removing the rejected redirect_uri stops later steps from redirecting to it.
				pipe.remove("redirect_uri");
				redirectUri = null;
			}

			// match is still false after a syntax error, so this branch also runs then and
			// overwrites the 8011 error response with 8004; redirectUri is already null by that
			// point.
			if (!match) {
				// can't use "redirect to error uri" if input not matching
				// registered one
				OAuthUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8004", new Object[] { "redirectUri", redirectUri });
				pipe.remove("redirect_uri");
				redirectUri = null;
			}
		}

		return redirectUri;
	}

	/**
	 * Utility method to verify that the client requested scope is in the
	 * registered scope of the client. It also sets the error response in the
	 * pipeline in case of invalid scopes.
	 * 
	 * @param scopes the space-separated list of requested scopes, as an input
	 *            string.
	 * @param client the client for which to validate the scopes.
	 * @param pipe the service pipeline in which to set error response in case
	 *            of invalid input parameters.
	 * @return true if scope is specified and is valid.
	 * @throws ServiceException if the scope is invalid.
	 */
	protected static boolean validateScopes(String scopes, ClientRegistration client, IDataMap pipe) throws ServiceException {
		// A missing scope both sets the error response and throws, so callers must not keep going
		// after the exception.
		if (scopes == null) {
			setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8001", "scope");
			String msg = OAuthUtil.formatMessage("ISS.0010.8001", new String[] { "scope" });
			throw new ServiceException(msg);
		}

		String decodedScope = OAuthUtil.decodeUrlUTF8(scopes);
		// The split happens after URL decoding, so the space-separated scope list has to arrive
		// encoded. Each token, including empty ones from double spaces, must pass isScopeAllowed.
		String[] scopeArray = decodedScope.split(" ");
		for (String scope : scopeArray) {
			if (!client.isScopeAllowed(scope)) {
				OAuthUtil.securityLog(client.getClientId(), "348", null);
				setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8048", new Object[] { scope, client.getName(), client.getVersion() });
				String msg = OAuthUtil.formatMessage("ISS.0010.8048", new Object[] { scope, client.getName(), client.getVersion() });
				throw new ServiceException(msg);
			}
		}

		return true;
	}

	protected static boolean isGrantAllowed(ClientRegistration client, int grant) {
		AllowedGrants allowed = client.getAllowedGrants();
		return allowed.isAllowed(grant); 
	}

	/**
	 * 
	 * @return Returns the value of a request header attribute from the
	 * InvokeState of the current service. If the header attribute is not 
	 * present in the request or invalid, null is returned.
	 */
	private static String getRequestHeaderAttrib(String headerName) {
		String requestHdrValue = null;
		HttpHeader rqstHdr = getRequestHeader();
		if(rqstHdr != null) {
			requestHdrValue = rqstHdr.getFieldValue(headerName);
		}
		
		return requestHdrValue;
	}
	
	/**
	 * 
	 * @return Returns the HttpHeader of the servlet request from the current
	 * InvokeState. If there is no header or it is invalid, null is returned.
	 */
	private static HttpHeader getRequestHeader() {
		HttpHeader rqstHdr = null;
		InvokeState invokeState = InvokeState.getCurrentState();
		Object protocolInfo = invokeState.getProtocolInfoIf();
		
		// Requests that did not arrive over HTTP have no request header, and null is returned for
		// them.
		if(protocolInfo != null && protocolInfo instanceof HTTPState) {
			HTTPState httpState = (HTTPState) protocolInfo;
			rqstHdr = httpState.getReqHdr();
		}
		
		return rqstHdr;
	}
	
	/**
	 * 
	 * @return Returns the client credentials (id and secret) obtained from the
	 * authentication header in the request. If a valid authentication header 
	 * was not present in the request, null is returned.
	 */
	private static String[] getClientCredentialsFromAuthHeader() {
		String[] clientCreds = null;
		String authHdr = getRequestHeaderAttrib("Authorization");
		if(authHdr != null) {
			// parse the authorization field to decipher the client id
			String[] authTokens = authHdr.split(" ");
			if (authTokens.length == 2) {
				Base64.Decoder urlDec = Base64.getDecoder();
				// Throws IllegalArgumentException on invalid Base64, and the caller does not catch
				// it.
				byte[] b64decBytes = urlDec.decode(authTokens[1]);
				try {
					String b64decCreds = new String(b64decBytes, "UTF-8");
					// A secret that itself contains ':' splits into more than two parts and is
					// rejected.
					String[] creds = b64decCreds.split(":");
					if(creds != null && creds.length == 2) {
						clientCreds = new String[2];
						clientCreds[0] = creds[0];
						clientCreds[1] = creds[1];
					}
				} catch (UnsupportedEncodingException e) {
					// ignored; no credentials are returned
				}
			}
		}
		return clientCreds;
	}

	
	/**
	 * 
	 * @return Returns the string encoding of the passed-in string array of scope names.
	 */
	public static String getScopesAsString(String[] scopes) {
		String scopesString = null;
		if (scopes != null && scopes.length > 0) {
			StringBuilder sb = new StringBuilder();
        	for (String scope : scopes) {
        		sb.append(scope);
        		sb.append(' ');
        	}
        	// Removes the trailing space, so {"a","b"} becomes "a b". A null or empty array gives
        	// null.
        	sb.setLength(sb.length()-1);
        	scopesString = sb.toString();
        }
		return scopesString;
	}

	
	/**
	 * 
	 * @param grant
	 * @param pipe
	 * @throws OAuthClientException
	 */
	protected static ClientRegistration getValidatedClient(int grant, IDataMap pipe) 
			throws ServiceException, OAuthClientException {
		// 1. Get client id and ensure given grant is allowed for that client.
		//    client_id is read from the pipeline only for grant 8.
		String client_id = null;
		// For grant 8 the pipeline client_id is used unless the client is confidential; every
		// other grant always takes the id from the session or the Authorization header.
		if (8 == grant)
			client_id = pipe.getAsString("client_id");
		if (Strings.isEmpty(client_id)) { 
			// client_id was not taken from the pipeline, so retrieve it
			// from session or authorization header.
			client_id = getClientIdBasedOnTokenEndpointAuth();
		} else {
			ClientRegistration client = ConfigStore.getInstance().getClientRegistration(client_id);
			if (client != null && "confidential".equals(client.getType())) {
				// confidential clients are identified from session or
				// authorization header instead of the pipeline
				client_id = getClientIdBasedOnTokenEndpointAuth();
			}
		}
		
		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(client_id);
		
		if (client == null)
			throw new OAuthClientException(null, "400", "invalid_client", "ISS.0010.8002", new String[] {client_id});
			
		if (!GrantUtil.isGrantAllowed(client, grant)) {
			String msgId = "ISS.0010.8064";
			if (grant == 8)
				msgId = "ISS.0010.8068";
			
			throw new OAuthClientException(null, "400", "unauthorized_client", msgId, new String[] {client.getClientId()});
		}

		// Grant 4 also requires a confidential client, and this check runs after the general
		// allowed-grant check.
		if (4 == grant && !"confidential".equals(client.getType())) {
			throw new OAuthClientException(null, "400", "invalid_client", "ISS.0010.9019", (Object[]) null);
		}
		
		return client;
	}
	
	/**
	 * Validates the scope and throws an invalid scope error if:
	 * 1. It is null or empty and the Relying Application has no scopes registered.
	 * 2. It is not empty and any scope in it has no scope mapping or is not
	 *    among the registered scopes of the Relying Application.
	 * @param pipe
	 * @param client
	 * @throws OAuthClientException
	 */
	protected static void validateTheScopes(IDataMap pipe, ClientRegistration client) 
	throws OAuthClientException {
		String scope = pipe.getAsNonEmptyString("scope");
		String[] clientScopes = client.getScopes();
		
		// Check if scope is null or empty
		
		if (Strings.isEmpty(scope)) {
			// An empty scope is accepted only when the client has registered scopes; no default is
			// applied here.
			if (clientScopes == null || clientScopes.length == 0)
				throw new OAuthClientException(null, "400", "invalid_scope", "ISS.0010.8062", new String[] {"scope"});
		} 
		else {
		
			// scope is non-empty in this branch, so the null case never happens.
			String[] requestedScopes = (scope == null) ? null : scope.split(" ");
			for (String requestedScope : requestedScopes) {
				// Check that there is a scope mapping with the input scope value
				if (ConfigStore.getInstance().getScopeMapping(requestedScope) == null)
					throw new OAuthClientException(null, "400", "invalid_scope", "ISS.0010.8065", new String[] {requestedScope});
				
				// Check that the client has this scope
				boolean clientHasThisScope = false;
				if (clientScopes != null) {
					for (String clientScope : clientScopes) {
							if (clientScope.equals(requestedScope)) {
								clientHasThisScope = true;
								break;
							}
					}
				}			
				if (!clientHasThisScope)
					throw new OAuthClientException(null, "400", "invalid_scope", "ISS.0010.8048", new String[] {requestedScope, client.getName(), client.getVersion()});
			}
		}
	}
	
	/**
	 * Retrieves the client_id from session or from the authorization header
	 * depending upon the value of the system property
	 * "watt.server.oauth.token.endpoint.auth".
	 * 
	 * @return String representing the client_id
	 * @throws OAuthClientException if unable to retrieve session or unable to 
	 * retrieve client_id from Authorization header.
	 */
	public static String getClientIdBasedOnTokenEndpointAuth() throws OAuthClientException {
		String client_id = null;
		// Defaults to "session". Only "credentials", in any case, switches to the Authorization
		// header.
		String tokenEndpointAuth = System.getProperty("watt.server.oauth.token.endpoint.auth", "session");
		
		if (tokenEndpointAuth.equalsIgnoreCase("credentials")) {
			// parse the authorization field to decipher the client id
			String[] clientCreds = GrantUtil.getClientCredentialsFromAuthHeader();
			if (clientCreds == null || clientCreds.length <= 0)
				throw new OAuthClientException(null, "400", "invalid_client", 
						"ISS.0010.8063", (Object[]) null);
			// Only the id is used; the secret from the header is not checked here.
			client_id = clientCreds[0];
		} else {
			client_id = InvokeState.getCurrentUser().getName();
			// The "Default" user marks a request with no authenticated session.
			if ("Default".equals(client_id)) // Default user implies no session
				throw new OAuthClientException(null, "400", "invalid_client", 
						"ISS.0010.8063", (Object[]) null);
		}
		return client_id;
	}

}
