package com.zallador.is.oauth;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.ExternalAuthServer;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.security.ClientSecurityCredentials;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * The ResourceServer provides support for evaluating access scopes and generating the OAuth-specific error responses.
 * This class is also used to provide the implementation for wm.server.oauth:validateAccessToken which allows WmIS
 * resources to handle tokens issued by another Integration Server acting as an OAuth authorization server.
 * Tokens issued by external authorization servers are validated through their introspection endpoint.
 */
public class ResourceServer {
	/** The IS namespace name for validateAccessToken */
	private static final String VALIDATION_SVC = "wm.server.oauth:validateAccessToken";

	/** The event type and outcome for security logging, if enabled. */
	private static final String secEventType = "AUTHENTICATION", FAILURE = "FAILURE";

	private static ResourceServer _instance;
	
	/**
	 * Private constructor restricts access to singleton
	 */
	private ResourceServer() {
	}
	
	public static ResourceServer getInstance() {
		if (_instance == null)
			_instance = new ResourceServer();
		return _instance;
	}

	/**
	 * Convenience method to return the resource bundle for OAuth error messages
	 * @return the OAuth error message bundle for the current locale
	 */
	private static ResourceBundle getBundle() {
		return BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle", InvokeState.getCurrentLocale());
	}

	/**
	 * Validates that the OAuth token is valid and has the necessary scopes to grant access to the
	 * resource.
	 * @param accessTokenId - The ID of the access token to be validated
	 * @param requestedResource - The name of the requested resource
	 * @return the token information
	 * @throws LoginException if the token is invalid, its client is disabled or the resource is out of scope
	 */
	public Token validateToken(String accessTokenId, String requestedResource) throws LoginException {
		String errMsgKey = null;
		String[] args = null;

		//check to see if token is valid
		AccessToken accessToken;
		try {
			accessToken = ConfigStore.getInstance().getAccessTokenFromAllStores(accessTokenId);
		} catch (Exception e) {
			throw new LoginException(e.getLocalizedMessage());
		}
		
		Token tokenInfo = null;
		if (accessToken == null) {
			args = new String[] { accessTokenId };
			errMsgKey = "ISS.0010.8044";
			setError("401", null, "invalid_token", errMsgKey, args);
		} else {
			args = new String[] { accessTokenId };
			//check to see if token exists in stores
			tokenInfo = ConfigStore.getInstance().getToken(accessToken.getTokenId());
			if(tokenInfo == null){
				errMsgKey = "ISS.0010.8044";
				setError("401", null, "invalid_token", errMsgKey, null);
			}
			else {
				String checkClientEnabled_s = System.getProperty("watt.server.oauth.disableClient.disableTokens", "true");
				boolean checkClientEnabled_b = "true".equalsIgnoreCase(checkClientEnabled_s) ? true : false;		
				if(checkClientEnabled_b){
					ClientRegistration client = ConfigStore.getInstance().getClientRegistration(tokenInfo.getClientId());
					if (!client.isEnabled()) {
						errMsgKey = "ISS.0010.8045";
						setError("400", null, "invalid_request", errMsgKey, null);
					} else if (!isRequestInScope(tokenInfo.getScopes(), requestedResource)) {
						errMsgKey = "ISS.0010.8046";
						setError("403", null, "insufficient_scope", errMsgKey, null);
					}
				}
			
				else if (!isRequestInScope(tokenInfo.getScopes(), requestedResource)) {
					errMsgKey = "ISS.0010.8046";
					setError("403", null, "insufficient_scope", errMsgKey, null);
				}
			}
		}
		if (errMsgKey != null) {
			if (AuditLogManager.isSecurityLogEnabled()) {
				NSService svc = InvokeState.getCurrentService();
				if (svc == null || !svc.toString().equals(VALIDATION_SVC)) {
					String msg = OAuthUtil.formatMessage(errMsgKey, null);
					AuditLogManager.securityLog(secEventType, msg, FAILURE);
				}
			}
			// unknown tokens are only logged at debug level
			if (errMsgKey.equals("ISS.0010.8044"))
				JournalLogger.logDebugPlus(18, 10, args);
			throw new LoginException(OAuthUtil.formatMessage(errMsgKey, null, true));
		}

		return tokenInfo;
	}

	/**
	 * <p>
	 * This method is used by handleToken(String accessToken, String requestedResource, String authServerAlias)
	 * to handle processing when the relevant authorization server is configured as an external (i.e., non Software AG)
	 *  authorization server with an IntrospectionEndpoint.
	 * </p>
	 * @param authServer        - the relevant external authorization server to which to send the introspection request
	 * @param accessToken       - the access token to validate
	 * @param requestUri        - the requested resource
	 * @return an IData with the results of the introspection request
	 * @throws LoginException if the attempt to validate the token fails
	 */
	private static IData introspectExternalToken(ExternalAuthServer authServer, String accessToken, String requestUri) throws LoginException
	{
		IData introspectionData = null;

		try
		{
			IData response = sendIntrospectionRequest(accessToken, authServer);
			
			IDataMap data = new IDataMap(response);
			String status = (String) data.getNested("header", "status");
			int statusCode = Integer.parseInt(status);

			// Successful exchange should return a 2xx status code; otherwise, include the status message and
			// message data returned in the log message.
			if (statusCode <= 199 || statusCode >= 300)
			{
				String statusMsg = (String) data.getNested("header", "statusMessage");
				String responseBody = OAuthUtil.getResponseContent(response);
				String msg = BundleUtil.getString(  getBundle(), "ISS.0010.8071",
													new Object[] { status + " " + statusMsg, responseBody });
				JournalLogger.log(9999, 10, 4, msg);
				throw new LoginException(msg);
			}

			// success!
			introspectionData = OAuthUtil.getJSONResponseContent(response);
		}
		catch (LoginException le)
		{
			throw le;
		}
		catch (Exception e)
		{
			LoginException le = new LoginException(e.getLocalizedMessage());
			le.setStackTrace(e.getStackTrace());
			throw le;
		}

		return introspectionData;
	}
	
	private static IData sendIntrospectionRequest(String accessToken, ExternalAuthServer extAuthSrvr) throws Exception
	{
		// Preparing user identity for the invocation of pub:client:http service.
		User originalUser = InvokeState.getCurrentUser();
		if (originalUser == null || "Default".equals(originalUser.getName())) {
			User admin = UserManager.getUser("Administrator");
			InvokeState.setCurrentUser(admin);
		}

		InvokeState invokeState = InvokeState.getCurrentState();
		ClientSecurityCredentials originalCreds = InvokeState.getClientSecurityCredentials();
		IData authData = null;
		ClientSecurityCredentials creds = null;
		if ( extAuthSrvr.getKeystoreAlias() != null )
		{
			// using keystore credentials if available as primary client authentication method
			creds = new ClientSecurityCredentials(extAuthSrvr.getKeystoreAlias(), extAuthSrvr.getKeyAlias());
			InvokeState.setClientSecurityCredentials(creds);
			StringBuilder msg = new StringBuilder();
			msg.append("Sending introspection request to ").append(extAuthSrvr.getAuthServerName());
			msg.append(" using credentials from keystore alias ").append(creds.getKeystoreAlias()); 			
			msg.append(", key ").append(creds.getKeyAlias());
			JournalLogger.log(9999, 10, 5, msg.toString());
		}
		else
		{
			/*
			Using Basic authentication as client authentication method.
			We need to build our own IData structure to include in the http service invocation.
			*/
			authData = IDataFactory.create(	new Object[][] {{"type", "Basic"},
															{"user", extAuthSrvr.getClientId()},
															{"pass", extAuthSrvr.getUnencryptedClientSecret()}});
			StringBuilder msg = new StringBuilder();
			msg.append("Sending introspection request to ").append(extAuthSrvr.getAuthServerName());
			msg.append(" using basic auth: client_id=").append(extAuthSrvr.getClientId());
			JournalLogger.log(9999, 10, 5, msg.toString());
		}
		
		StringBuffer reqEntity = new StringBuffer();
		reqEntity.append("token=").append(URLEncoder.encode(accessToken, "UTF-8"));
		// adding token_type_hint
		reqEntity.append("&token_type_hint=access_token");

		// deactivate user template check before http service invocation
		boolean originalAccessCheckSetting = invokeState.needAccessCheck();
		IData response = null;
		try
		{
			// POST request with JSON response
			IData introspectionReq = IDataFactory.create(new Object[][] {
				{"url", extAuthSrvr.getIntrospectionEndpoint()},
				{"method", "post"},
				{"loadAs", "bytes"},
				{"auth", authData},
				{"headers", IDataFactory.create(new Object[][] {{"Accept", "application/json"},
																{"Content-type", "application/x-www-form-urlencoded"}})},
				{"trustStore", extAuthSrvr.getTruststoreAlias()},
				{"data", IDataFactory.create(new Object[][] {{"bytes", reqEntity.toString().getBytes()}})}
			});
			
			StringBuilder msg = new StringBuilder();
			msg.append("Sending introspection request to ").append(extAuthSrvr.getAuthServerName());
			msg.append(": ").append(extAuthSrvr.getIntrospectionEndpoint());
			JournalLogger.log(9999, 10, 5, msg.toString());
			
			invokeState.setCheckAccess(false);
			response = Service.doInvoke("pub.client", "http", introspectionReq);
			introspectionReq = null;
		}
		finally {
			
			// reactivate access check
			invokeState.setCheckAccess(originalAccessCheckSetting);
			// set back original user before exiting
			if (originalUser == null || !InvokeState.getCurrentUser().getName().equals(originalUser.getName()))
				InvokeState.setCurrentUser(originalUser);
			if ( creds != null ) InvokeState.setClientSecurityCredentials(originalCreds);
		}
		return response;
	}

	/**
	 * Determines whether requested resource (a URI) is within at least one of the scopes or the default scope of
	 * the external auth server.
	 * @param introspectionMap
	 * @param requestedResource
	 * @param extAuthServer
	 * @return true if the requested resource is in scope
	 * @throws LoginException
	 */
	private static boolean isRequestInScopeForExternalToken(IDataMap introspectionMap, String requestedResource, ExternalAuthServer extAuthServer) throws LoginException
	{
		boolean inScope = false;

		String scopeStr = introspectionMap.getAsString("scope");
		if (scopeStr != null)
			inScope = inActualOrDefaultScope(requestedResource, scopeStr);
		else
		{
			// no scope from introspection response; try default scope
			String defaultScope = extAuthServer.getDefaultScope();
			if (defaultScope != null)
				inScope = inActualOrDefaultScope(requestedResource, defaultScope);
		}

		if (!inScope)
		{
			String asName = extAuthServer.getAuthServerName();
			if (scopeStr == null)
				JournalLogger.log(17, 10, 4, new String[] {asName});
			else
				JournalLogger.log(16, 10, 4, new String[] {asName, scopeStr});
		}

		return inScope;
	}

	/**
	 * Determines if <I>requestedResource</I> is in (the list of) <I>scopeStr</I>.
	 * @param requestedResource, the resource being checked
	 * @param scopeStr, one or more (separated by spaces) possible scopes of <I>requestedResource</I>
	 * @return true if <I>requestedResource</I> is in at least one of the scopes in <I>scopeStr</I>
	 */
	private static boolean inActualOrDefaultScope(String requestedResource, String scopeStr)
	{
		String[] scopes = scopeStr.split(" ");
		for (String scopeName : scopes)
		{
			Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
			if (scope == null) continue;

			if (scope.getUrlTemplates() != null && scope.getUrlTemplates().length > 0)
			{
				for (String scopeValue : scope.getUrlTemplates())
				{
					if (scopeValue.equals(requestedResource))
					{
						return true;
					}
				}
			}

			if (scopeMatcher(scope.getValues(), requestedResource))
				return true;
		}

		return false;
	}
	
	/**
	 *   check if the requested uri starts with the pattern/scope
	 * @param values
	 * @param requestedResource
	 * @return true if any of the values matches the start of the requested uri
	 */
	private static boolean scopeMatcher(String[] values, String requestedResource) {
		boolean inScope = false;
		if (values != null) {
			for (String scopeValue : values) {
				if (scopeMatchesStartOfRequest(requestedResource, scopeValue, true)){
					inScope=true;
					break;
				}
			}
		}
		return inScope;
	}

	private boolean isRequestInScope(String[] scopes, String requestURI) throws LoginException {
		for (String scopeName : scopes) {
			Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
			if (scope == null) continue;
			// check url template matches at full length of the requested uri
			if (scope.getUrlTemplates() != null && scope.getUrlTemplates().length > 0) {
				for (String scopeValue : scope.getUrlTemplates()) {
					if (scopeValue.equals(requestURI)) {
						return true;
					}
				}
			}
			// check if requested uri starts in the pattern/scope
			if (scope.getValues() != null && scope.getValues().length > 0) {
				for (String scopeValue : scope.getValues()) {
					if (scopeValue.indexOf(':') > 0) {// this is not a regex pattern
						if (scopeValue.equals(requestURI)) {
							return true;
						}
					} else if (scopeMatchesStartOfRequest(requestURI, scopeValue, true)) {
							return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates a regex pattern from the scope and checks whether it matches the start of the requested URI.
	 * @param requestURI
	 * @param scope
	 * @param replace, flag to replace the '/' and ':' with '.'
	 * @return true if the scope pattern matches the start of the requested URI
	 */
	private static boolean scopeMatchesStartOfRequest(String requestURI, String scope, boolean replace) {

        String toMatch  = scope;
        if(replace) scope.replaceAll("/", ".").replaceAll(":", ".");
        
        Pattern pattern = Pattern.compile(toMatch);
        Matcher matcher = pattern.matcher(requestURI);
        
        return matcher.lookingAt();
	}

	
	/**
	 * This method sets the OAuth error response in the HttpHeader/HttpResponse.
	 */
	public void setOAuthError(HttpHeader respHdr, HTTPResponse response,  IData oauthError, boolean sagNoAuth) {		
		//retrieve the error state
		IDataMap pipe = new IDataMap(oauthError);
		int code = pipe.getAsInteger("code");
		String reason = pipe.getAsString("reason");
		String error = pipe.getAsString("error");
		Object args = pipe.get("msgArgs");
		String msg = OAuthUtil.formatMessage(pipe.getAsString("msgKey"),
									args == null ? null : (Object[]) args, true);
		respHdr.setResponse(code, reason);
		
		if (code == 400 || code == 500) {
			//no WWW-Authenticate header for these status codes
		} else {
			StringBuilder sb = new StringBuilder("Bearer");
			sb.append(" realm=\"").append(Config.getHttpSecurityRealm());
			sb.append("\" encoding=\"").append(Config.getHttpAuthEncoding());
			
			sb.append("\", error=\"").append(error);
			sb.append("\", error_description=\"").append(msg).append("\"");
			
			if(!sagNoAuth)
				respHdr.setField("WWW-Authenticate", sb.toString());
			
			if(InvokeState.getCurrentState().getProtocolInfoIf() instanceof ProtocolState)
				((ProtocolState)InvokeState.getCurrentState().getProtocolInfoIf()).clearCookieID();
		}
		String sagErrSetting = System.getProperty("watt.server.oauth.custom.responseHeader");
		if("true".equalsIgnoreCase(sagErrSetting))
		{
			respHdr.setField("X-OAuth-Error", msg);
		}
		
		respHdr.addField("Content-Type", "text/html; charset=" + EncodingNames.getIANAName("UTF-8"));
		//build response body
		StringBuffer body = new StringBuffer();
		body.append("<!DOCTYPE HTML PUBLIC>\n");
		body.append("<html><body>");
		body.append("<h3>").append(code).append(" ").append(reason).append("</h3>");
		body.append("<br>error=");
		body.append(error);
		if (msg != null) {
			body.append("<br><br>error_description=");
			body.append(msg);
		}
		body.append("</body></html>");
		try {		
			response.write(EncUtil.getNetBytes(body.toString()));
		} catch (IOException e) {
			//do nothing
		}
	}

	/**
	 * Stores the OAuth error state in the current InvokeState.
	 * @param code
	 * @param reason
	 * @param error
	 * @param msgKey
	 * @param args
	 */
	private static void setError(String code, String reason, String error, String msgKey, String[] args) {
		if (reason == null) {
			reason = HTTPServerUtil.getRecomendedReason(code);
		}
		InvokeState.getCurrentState().setOAuthError(IDataFactory.create(new Object[][] {
			{ "code", code }, { "reason", reason }, { "error", error },
			{ "msgKey", msgKey }, { "msgArgs", args } }));
	}

	
	/**
	 * <p>
	 * Validates an OAuth access token using the authorization server specified by the property
	 * "watt.server.oauth.authServer.alias". If no value is set for this property, the specified
	 * access token will be verified locally.
	 * </p>
	 * @param accessToken - The ID of the access token to be validated
	 * @param requestedResource - The name of the requested resource
	 * @return The owner of the access token
	 * @throws LoginException if the access token is found to be invalid
	 */
	public static String handleToken(String accessToken, String requestedResource) throws LoginException
	{
		String authServerAlias = Config.getProperty("local", "watt.server.oauth.authServer.alias");
		return handleToken(accessToken, requestedResource, authServerAlias);
	}
	
	/**
	 * <p>
	 * Validates the access token of an inbound request.
	 * </p>
	 * <p>
	 * If <tt>authServerAlias</tt> is "local", the token is validated on this IS. If it names an external
	 * authorization server, the token is validated through that server's introspection endpoint. Otherwise
	 * wm.server.oauth:validateAccessToken is invoked using pub.remote:invoke on the Integration Server
	 * identified by the alias.
	 * </p>
	 * <p>
	 * Call the method getOAuthRuntimeData() on InvokeState to get more information about the
	 * validated token.
	 * </p>
	 * @param accessToken       - The ID of the access token to be validated
	 * @param requestedResource - The name of the requested resource
	 * @param authServerAlias   - "local", an external authorization server or the alias of the IS which issued the token
	 * @return The owner of the access token.  Null if there is no owner found.
	 * @throws LoginException if the token is not valid
	 */
	public static String handleToken(String accessToken, String requestedResource, String authServerAlias) throws LoginException
	{
		try {
			if ("local".equals(authServerAlias)) {
				Token token = ResourceServer.getInstance().validateToken(accessToken, requestedResource);
				if (token != null)
				{
					IDataMap map = new IDataMap();
					token.getAsMap(map);
					updateOAuthRuntimeData(token.getOwnerId(), OAuthRuntimeData.AuthServerType.THIS_IS, map);
					return token.getOwnerId();
				}
				else return null;
			}

			// validate the token using the introspection endpoint of an external authorization server
			ExternalAuthServer extAuthServer = ExternalAuthServer.getAuthorizationServer(authServerAlias);
			if (extAuthServer != null)
			{
				IData introspectionData = introspectExternalToken(extAuthServer, accessToken, requestedResource);
				return checkExternalTokenActiveAndInScope(accessToken, requestedResource, introspectionData, extAuthServer);
			}

			//remote IS is acting as an authorization server, so validateAccessToken service is used on remote IS.
			IData input = IDataFactory.create(new Object[][] {
				{ "token", accessToken }, { "request_uri", requestedResource }});
			IDataMap pipe = new IDataMap(input);

			// Ensure the session (if it exists) and Thread user are set to Administrator
			// (after saving their original values).
			User stateUser = null, sessionUser = null;
			Session session = InvokeState.getCurrentSession();
			if (session != null)
			{
				sessionUser = session.getUser();
				if (sessionUser == null || !sessionUser.isAdministrator()) {
					session.setUser(UserManager.getUser("Administrator"));
				}
			}

			stateUser = InvokeState.getCurrentUser();
			if (stateUser == null || !stateUser.isAdministrator()) {
				InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
			}

			pipe.put("$close", "true");
			pipe.put("$alias", authServerAlias);
			pipe.put("$service", VALIDATION_SVC);
			pipe.put("$scope", "SESSION");
			//invoke service on remote IS
			IData output = null;
			try {
				output = Service.doInvoke("pub.remote", "invoke", pipe.getIData());
			} catch (Throwable t) {
				setError("500", null, "28", "ISS.0010.8050", new String[] { authServerAlias, t.getLocalizedMessage()});
				String message = OAuthUtil.formatMessage("ISS.0010.8050", new String[] { authServerAlias, t.getLocalizedMessage()}, true);
				Server.logError(Server.getErrorText(t), message);
				throw new OAuthLoginException(message);
			} finally {
				// restore session and Thread user back to original values
				if (session != null)
					session.setUser(sessionUser);
				InvokeState.setCurrentUser(stateUser);
			}

			//if response returned is null, return null owner
			if (output == null) {
				return null;
			}
			IDataMap outpipe = new IDataMap(output);
			//If there was an error during service invocation, store the error state and throw
			IData oauthError = outpipe.getAsIData("oauth_error");
			if (oauthError != null) {
				InvokeState.getCurrentState().setOAuthError(oauthError);
				IDataMap err = new IDataMap(oauthError);
				Object args = err.get("msgArgs");
				String msg = OAuthUtil.formatMessage(err.getAsString("msgKey"),
						args == null ? null : (Object[]) args, true);
				AuditLogManager.securityLog(secEventType, msg, FAILURE);
				throw new OAuthLoginException(msg);
			}
			//get owner and store relevant state
			String ownerId = outpipe.getAsString("resource_owner");
			outpipe.getAsString("client_id");
			outpipe.getAsString("scopes");
			updateOAuthRuntimeData(ownerId, OAuthRuntimeData.AuthServerType.ANOTHER_IS, outpipe);
			return ownerId;
		} catch (LoginException e) {
			if (Boolean.getBoolean("watt.server.oauth.log.authErrors")) {
				Server.logError(e);
			}
			throw e;
		}
	}

	/**
	 * @param accessToken       - The access token being validated
	 * @param requestUri        - The request uri of the HTTP request
	 * @param introspectionData - data returned by external auth server
	 * @return the configured user of the external auth server if the token is active and in scope, otherwise null
	 * @throws LoginException
	 */
	private static String checkExternalTokenActiveAndInScope(String accessToken, String requestUri, IData introspectionData, ExternalAuthServer extAuthServer) throws LoginException
	{
		String ownerId = null;
		IDataMap introspectionMap = new IDataMap(introspectionData);

		// checking the "active" flag
		// if not active, nothing to do
		String activeStr = introspectionMap.getAsString("active");
		if ("true".equals(activeStr))
		{
			if (isRequestInScopeForExternalToken(introspectionMap, requestUri, extAuthServer))
			{
				ownerId = extAuthServer.getUserName();
				updateOAuthRuntimeData(ownerId, OAuthRuntimeData.AuthServerType.EXTERNAL, introspectionMap);
			}			
		}
		else
		{
			String asName = extAuthServer.getAuthServerName();
			JournalLogger.log(15, 10, 4, new String[] {asName, accessToken});			
		}

		return ownerId;
	}
	
	/**
	 * Stores the resource owner, client id, scope and introspection response of the validated token
	 * in the OAuthRuntimeData of the current InvokeState.
	 * @param ownerId
	 * @param asType
	 * @param introspectionResponse
	 */
	private static void updateOAuthRuntimeData(String ownerId, OAuthRuntimeData.AuthServerType asType, IDataMap introspectionResponse)
	{
		InvokeState state = InvokeState.getCurrentState();
		OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
		if (oauthData == null) oauthData = new OAuthRuntimeData();

		String scopeKey = (asType == OAuthRuntimeData.AuthServerType.EXTERNAL ? "scope" : "scopes");
		oauthData.setScope(introspectionResponse.getAsString(scopeKey));
	
		oauthData.setResourceOwnerId(ownerId);
		oauthData.setClientId(introspectionResponse.getAsString("client_id"));
		oauthData.setAuthServerType(asType);
		oauthData.setIntrospectionResponse(introspectionResponse);

		// clear the session cookie of this request
		if (state.getProtocolInfoIf() instanceof ProtocolState)
		((ProtocolState)state.getProtocolInfoIf()).clearCookieID();
		
		state.setOAuthRuntimeData(oauthData);
	}
}
