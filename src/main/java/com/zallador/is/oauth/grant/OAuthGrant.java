package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.util.Strings;
import com.wm.util.text.UUID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;

/**
 * An abstract class which must implemented by all OAuth grants.  This abstract class declares abstract methods
 * for the approve() and getAccessToken() methods to be implemented by subclasses.  It also
 * implements a static method that is used to retrieve an implementation of an OAuthGrant (e.g. AuthorizationCodeGrant,
 * ImplicitGrant, ClientCredentialsGrant and ResourceOwnerPasswordGrant).
 *
 */
public abstract class OAuthGrant {
	/**
	 * String constants
	 */
	public static final String AUTHORIZATION_CODE_GRANT = "code";
	public static final String AUTHORIZATION_CODE2_GRANT = "authorization_code";
	public static final String IMPLICIT_GRANT = "token";
	public static final String CLIENT_CREDENTIALS_GRANT = "client_credentials";
	public static final String CLIENT_ID = "client_id";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String REDIRECT_URI = "redirect_uri";

    public static final String OWNER_PASSWORD_GRANT = "password";
    
    public static final String INVALID_REQUEST = "Invalid request";
    public static final String SCOPE = "scope";

    public static final String INVALID_SCOPE = "invalid_scope";
    public static final String INVALID_CLIENT = "invalid_client";
    public static final String INVALID_REQUEST_ERR = "invalid_request";
    public static final String GRANT_TYPE = "grant_type";
    		
    /**
     * Returns an OAuthGrant object whose type corresponds to the specified grant type.
     *
     * @param   grantType                       the requested grant type
     * @param   grantParamName                the request parameter from which grantType value was retrieved (i.e. grant_type or response_type)
     * @param   pipeline                        the pipeline specified to the authorize() or getAccessToken() method. This is needed
     *                                          in the event the value of grantType is invalid, so that we can redirect the client to the
     *                                          right location.
     * @return  an OAuthGrant object
     * @throws  OAuthClientException            if the specified grant type is not supported.
     * @throws  ServiceException                in case of error
     */
    public static OAuthGrant getOAuthGrant(String grantType, String grantParamName, IDataMap pipeline) throws OAuthClientException, ServiceException {
        return getOAuthGrant(grantType, grantParamName, pipeline, false);
    }

    /**
     * Returns an OAuthGrant object whose type corresponds to the specified grant type.
     *
     * @param   grantType                       the requested grant type
     * @param   grantParamName                the request parameter from which grantType value was retrieved (i.e. grant_type or response_type)
     * @param   pipeline                        the pipeline specified to the authorize() or getAccessToken() method. This is needed
     *                                          in the event the value of grantType is invalid, so that we can redirect the client to the
     *                                          right location.
     * @param doNotRedirect                     if true, do not attempt to redirect client if grantType is not supported.
     *                                          Will throw OAuthClientException on error.
     * @return  an OAuthGrant object, or null if the client was redirected with an error
     * @throws  OAuthClientException            if the specified grant type is not supported.
     * @throws  ServiceException                in case of error
     */
    public static OAuthGrant getOAuthGrant(String grantType, String grantParamName, IDataMap pipeline, boolean doNotRedirect) throws OAuthClientException, ServiceException {
        OAuthGrant grant;
        // "refresh_token" maps to the authorization-code grant because refreshAccessToken is
        // shared through this base class and the refresh flow is routed there.
        if (AUTHORIZATION_CODE_GRANT.equals(grantType) || AUTHORIZATION_CODE2_GRANT.equals(grantType) || REFRESH_TOKEN.equals(grantType)) {
            grant = new AuthorizationCodeGrant();
        }
        else if (IMPLICIT_GRANT.equals(grantType)) {
            grant = new ImplicitGrant();
        }
        else if (CLIENT_CREDENTIALS_GRANT.equals(grantType)) {
            grant = new ClientCredentialsGrant();
        }
        else if (OWNER_PASSWORD_GRANT.equals(grantType)) {
            grant = new ResourceOwnerPasswordGrant();
        }
        else if (doNotRedirect) {
            String errString = "unsupported_" + grantParamName;
            throw new OAuthClientException(INVALID_REQUEST, "400", errString, "ISS.0010.8070", new Object[] { grantType, grantParamName });
        }
        else {
            String redirectUri = pipeline.getAsNonEmptyString(REDIRECT_URI);
            if (redirectUri == null) {
                // Without an explicit redirect_uri, the client's registered URI is tried, so an
                // unknown grant is still reported by redirecting whenever a registered URI is known.
                redirectUri = GrantUtil.getRegisteredRedirectionUri(pipeline);
            } else {
                // An explicit redirect_uri is used only when it matches one of the client's registered URIs.
                String clientId = pipeline.getAsNonEmptyString(CLIENT_ID);
                ClientRegistration client = (clientId == null) ? null : ConfigStore.getInstance().getClientRegistration(clientId);
                String[] uris = (client == null) ? null : client.getRedirectURIs();
                boolean match = false;
                for (int i = 0; uris != null && i < uris.length && !match; i++) {
                    try {
                        match = urlsMatch(redirectUri, uris[i]);
                    } catch (URISyntaxException e) {
                        // a malformed URI matches none
                    }
                }
                if (!match) redirectUri = null;
            }

            if (redirectUri != null) {
                String msgString = grantParamName + " is invalid: " + grantType;
                String errString = "unsupported_" + grantParamName;
                String location = GrantUtil.appendQueryParams(redirectUri, new String[][]{{"error", errString}, {"error_description", msgString}});
                GrantUtil.redirectClient(location, pipeline);
            } else {
                throw new OAuthClientException(INVALID_REQUEST, "400", "unsupported_" + grantParamName,"ISS.0010.8070", new Object[] { grantType, grantParamName });
            }
            // Null tells the caller that the response was already sent as a redirect and that no
            // grant should run.
            grant = null; // client has been redirected with an error
        }

        return grant;
    }

    /**
     * Performs client validation and directs the user to the consent page.  Errors are returned to the client
     * by redirecting the user back to the client's redirect URI.
     *
     * Pipeline requirements:
     *
     *      client_id:  Required. The client ID as registered with this server.
     *      redirect_uri: Optional. The URI to which to redirect the user after consent.
     *      scope:          the expected scope (space-separated) for which access is requested.  Can be null.
     *      response_type:  required for authorization grants (i.e. code or token)
     *
     *  @param  pipeline        the pipeline.
     *  @throws ServiceException    in case of error
     */
    public void authorize(IDataMap pipeline) throws ServiceException {
    	
    	String clientId = pipeline.getAsNonEmptyString(CLIENT_ID);
    	String paramSetScopes = pipeline.getAsNonEmptyString(SCOPE);
        String responseType = pipeline.getAsNonEmptyString("response_type");
        // 0 = append to the query, 1 = append to the fragment
        int appendType = responseType.equals(AUTHORIZATION_CODE_GRANT)? 0 : 1;

        if (clientId == null) {
            GrantUtil.setErrorResponse(pipeline, "400", INVALID_REQUEST, "ISS.0010.8001", CLIENT_ID);
            return;
        }

        ConfigStore cfgStore = ConfigStore.getInstance();
        ClientRegistration reg = cfgStore.getClientRegistration(clientId);
        if (reg == null) {
            GrantUtil.setErrorResponse(pipeline, "400", INVALID_REQUEST, "ISS.0010.8002", CLIENT_ID);
            return;
        }

        // get client redirect URI - could be null
        String clientRedirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipeline, reg);
        if (clientRedirectUri == null) {
            return;  // error
        }
        // A redirect_uri supplied by the caller is kept here, but the line that sets the
        // approval-page fields later overwrites it with the validated URI.
        if (!pipeline.containsKey(REDIRECT_URI)) {
            pipeline.put(REDIRECT_URI, clientRedirectUri);
        }

        // Use the client's registered scopes unless scopes were requested. Requested scopes must be
        // supported and registered for the client.
        String[] scopes = reg.getScopes();
        boolean scopesAreDefault = true;
        if (paramSetScopes != null) {
            // Requested scopes are split on single spaces, so a double space produces an empty
            // entry that then fails the scope-mapping lookup.
            scopes = paramSetScopes.split(" ");
            scopesAreDefault = false;
        }
        if (scopes == null || scopes.length == 0) {
            // empty scope not allowed
            String msgString = OAuthUtil.formatMessage("ISS.0010.8086", null, true/*loc*/);
            sendErrorToClient(pipeline, clientRedirectUri, INVALID_SCOPE, msgString, appendType);
            return;
        }

        // Registered default scopes skip validation; each requested scope must both have a
        // server-side mapping and appear in the client's registered scopes, otherwise the first
        // failing scope is reported.
        if(!scopesAreDefault) {
            for (String scope : scopes) {
                if (cfgStore.getScopeMapping(scope) == null) {
                    // Scope name is not supported
                    String msgString = OAuthUtil.formatMessage("ISS.0010.8087", new String[] { scope }, true/*loc*/);
                    sendErrorToClient(pipeline, clientRedirectUri, INVALID_SCOPE, msgString, appendType);
                    return;
                } else {
                    boolean found = false;
                    if (reg.getScopes() != null)
                        for (String clientScope : reg.getScopes()) {
                            if (scope.equals(clientScope)) {
                                found = true;
                                break;
                            }
                        }

                    if (!found) {
                        // Requested scope is not among the scopes registered for this application.
                        String msgString = OAuthUtil.formatMessage("ISS.0010.8088", new String[] { scope }, true/*loc*/);
                        sendErrorToClient(pipeline, clientRedirectUri, INVALID_SCOPE, msgString, appendType);
                        return;
                    }
                }
            }
        }

        // handle PKCE
        String codeChallenge = pipeline.getAsNonEmptyString("code_challenge");
        if (!Strings.isEmpty(codeChallenge)) {
            // The challenge method defaults to "plain" when absent; only "S256" and "plain" are
            // accepted, matched case-sensitively.
            String codeMethod = pipeline.getAsString("code_challenge_method", "plain");
            if (!codeMethod.equals("S256") && !codeMethod.equals("plain")) {
                String msgString = OAuthUtil.formatMessage("ISS.0010.8084", new String[] { codeMethod }, true/*loc*/);
                sendErrorToClient(pipeline, clientRedirectUri, INVALID_REQUEST_ERR, msgString, appendType);
                return;
            }

            savePKCECodeChallenge(clientId, codeChallenge, codeMethod);            
        } else if (reg.getType().equals("public") && reg.isPkceRequired()) {
            // A public client that requires PKCE has to submit a code challenge.
            String msgString = OAuthUtil.formatMessage("ISS.0010.8084", new String[] { "code_challenge" }, true/*loc*/);
            sendErrorToClient(pipeline, clientRedirectUri, INVALID_REQUEST_ERR, msgString, appendType);
            return;
        }

        // Send an html page response to the user. The user will be asked to either authorize or deny the client's request
        // for authorization. An "approve" button is part of the html page returned. This "approve" button will trigger the
        // invocation of the approve flow for this grant type.
        pipeline.put("$template", "OAuth_Approval.html");
        pipeline.put("client_name", reg.getName());
        pipeline.put("version", reg.getVersion());
        pipeline.put(REDIRECT_URI, clientRedirectUri);
        // This holds only the explicitly requested scope string, which may be null when defaults
        // apply; the resolved list goes into "scopes".
        pipeline.put(SCOPE, OAuthUtil.encodeUrlUTF8(paramSetScopes));
        pipeline.put("scopes", scopes);

        // we need to add the csrf token
        boolean csrfEnabled = CSRFGuardManager.getInstance().isCSRFGuardEnabled();
        if (csrfEnabled) {
            Session session = InvokeState.getCurrentState().getSession();
            // The CSRF token is copied from the session into the page so that the approve form can
            // post it back.
            String csrfToken = (String) session.get("secureCSRFToken");
            pipeline.put("csrfToken", csrfToken);
        }

        OAuthUtil.getApprovalPageSettings(pipeline);
    }

    /**
     * Save the PKCE code challenge in the config store for later retrieval by the Get Access Token service.
     * @param clientId Client ID.
     * @param codeChallenge Client's code challenge.
     * @param codeMethod Client's code method. Can be 'plain' or 'S256'.
     */
    protected void savePKCECodeChallenge(String clientId, String codeChallenge, String codeMethod) {
        // save PKCE data
        PKCEData pkceData = new PKCEData(codeChallenge, codeMethod);
        ConfigStore.getInstance().storePKCEData(clientId, pkceData);
    }

    /**
     * Helper to send an error to client with given parameters. Could do a redirect or something else, depending on context.
     * @param pipeline Pipeline.
     * @param clientRedirectUri Client's redirect URI.
     * @param error Main error.
     * @param errorDesc Error description.
     * @param appendType Where to add the parameters (0 = query, 1 = fragment).
     * @throws ServiceException When a problem happens.
     */
    private void sendErrorToClient(IDataMap pipeline, String  clientRedirectUri, String error, String errorDesc, int appendType) throws ServiceException {
        String location = GrantUtil.appendToURI(clientRedirectUri, new String[][]{{"error", error}, {"error_description",errorDesc}}, appendType);
        // In the iLive runtime no HTTP redirect is sent; the error location is only placed in the
        // pipeline for the caller to act on.
        if (Server.inILive()) {
            // Just set the location as a parameter.
            pipeline.put("location", location);
        } else {
            // Do the redirection here.
            GrantUtil.redirectClient(location, pipeline);
        }
    }
    
    /**
     * Grants access based on whether resource owner approved or rejected the request.
     * 
     * @param   pipeline        the pipeline.
     * @throws  ServiceException    in case of error
     */
    public abstract void approve(IDataMap pipeline) throws ServiceException,OAuthClientException;

    /**
     * Generates an access token from the specified authorization code.
     *
     * @param   pipeline        the pipeline.
     * @throws ServiceException     in case of error
     */
    public abstract void getAccessToken(IDataMap pipeline) throws ServiceException, OAuthClientException;

    /**
     * Issues a new access token in exchange for a refresh token.
     *
     *  @param   pipeline        the pipeline.
     * @throws ServiceException     in case of error
     */
    public void refreshAccessToken(IDataMap pipeline) throws ServiceException, OAuthClientException {

        String grantType = pipeline.getAsNonEmptyString(GRANT_TYPE);
        String refreshTokenValue = pipeline.getAsNonEmptyString(REFRESH_TOKEN);
        String scope = pipeline.getAsNonEmptyString(SCOPE);
        if (grantType == null) {
            GrantUtil.setErrorResponse(pipeline, "400", INVALID_REQUEST , "ISS.0010.8001", GRANT_TYPE);
            return;
        }
        if (!REFRESH_TOKEN.equals(grantType)) {
            GrantUtil.setAccessTokenErrorResponse("400",  INVALID_REQUEST,  INVALID_REQUEST_ERR, "ISS.0010.8043", new Object [] { GRANT_TYPE, REFRESH_TOKEN });
            return;
        }
        if (refreshTokenValue == null) {
            GrantUtil.setErrorResponse(pipeline, "400", INVALID_REQUEST , "ISS.0010.8001", REFRESH_TOKEN);
            return;
        }
        
        RefreshToken refreshToken = null;
        try {
            refreshToken = ConfigStore.getInstance().getRefreshTokenFromAllStores(refreshTokenValue);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
         
        if (refreshToken == null) {
            GrantUtil.setErrorResponse(pipeline, "400", INVALID_REQUEST , "ISS.0010.8005", null);
            return;           
        }
      
        Token oldBaseToken = null;
		try {
			oldBaseToken = ConfigStore.getInstance().getTokenFromAllStores(refreshToken.getTokenId());
		} catch (Exception e1) {
			throw new ServiceException(e1);
		}
        // If no base token is found for the refresh token's token ID, an error response is returned.
        if (oldBaseToken == null) {
            GrantUtil.setErrorResponse(pipeline, "400", INVALID_REQUEST , "ISS.0010.8005", null);
            return;
        }
        String clientId = oldBaseToken.getClientId();
  
        ClientRegistration reg = ConfigStore.getInstance().getClientRegistration(clientId);
        // clientOkayForRefresh has already written the error response when it returns false; when
        // no registration is found, nothing is written to the pipeline before returning.
        if (reg == null || !clientOkayForRefresh(reg, pipeline)) {
            return;
        }
        
        if (!scopeOkayForRefresh(oldBaseToken, scope, pipeline)) {
            return;
        }

        AccessToken oldAccessToken = null;
		try {
			oldAccessToken = ConfigStore.getInstance().getAccessTokenFromAllStores(oldBaseToken.getAccessTokenId());
		} catch (Exception e1) {
			throw new ServiceException(e1);
		}
        String oldAccessTokenId = oldBaseToken.getAccessTokenId();
        String accessTokenId = generateTokenValue();
        AccessToken accessToken = new AccessToken();
        accessToken.setAccessTokenId(accessTokenId);
        accessToken.setTokenId(oldBaseToken.getTokenId());
        final long timeNow = System.currentTimeMillis();
        accessToken.setCreatedTime(timeNow);
        // Lifetime is in seconds and converted to milliseconds; for example, 3600 gives now +
        // 3,600,000 ms. A lifetime of zero or less yields -1, which marks a token that does not
        // expire.
        long expiryTime = (reg.getEffectiveTokenLifetime() > 0) ? System.currentTimeMillis() + (reg.getEffectiveTokenLifetime() * 1000L) : -1;
        accessToken.setExpireTime(expiryTime);
        oldBaseToken.setUpdate(true);
        accessToken.setUpdate(false); // insert
           
        int refreshesRemaining = refreshToken.getRemainingRefreshes();
        boolean deleteRefreshTokenFlag = false;
        // The count is decremented only while positive, so a stored count of zero or less is never
        // changed; a value of 1 becomes 0 and this refresh is the token's last. A negative count
        // never reaches zero here, so such a token is kept and can be refreshed any number of
        // times.
        if (refreshToken.getRemainingRefreshes() > 0) {
            refreshesRemaining--;
            refreshToken.setRemainingRefreshes(refreshesRemaining);
        }
        // On the last allowed refresh the base token drops its link to the refresh token, and the
        // refresh token itself is removed further down instead of being stored again.
        if (refreshesRemaining == 0) { 
            deleteRefreshTokenFlag = true;
            oldBaseToken.setRefreshTokenId(null);
        }
        int accessTokenTTL = ConfigStore.getInstance().getAccessTokenTTL(accessToken);
        // A negative TTL leaves the cached expiry unchanged; zero and positive values are applied
        // to both the base token and the refresh token.
        if (accessTokenTTL >= 0)
            oldBaseToken.setCacheExpireTime(accessTokenTTL);
        oldBaseToken.setAccessTokenId(accessTokenId);  // set newly-created access token ID
        oldBaseToken.setDbUpdatePending(true);
        // The base token is stored with the new access token ID before the new access token is
        // stored, and the old access token is only retired after the response fields are set, so
        // the base token never points at an access token ID that was never issued.
        ConfigStore.getInstance().storeToken(oldBaseToken.getTokenId(), oldBaseToken);
        refreshToken.setLastRefreshedTime(timeNow); 
        accessToken.setBaseToken(oldBaseToken);
        ConfigStore.getInstance().storeAccessToken(accessTokenId, accessToken);

        if (deleteRefreshTokenFlag) {
            ConfigStore.getInstance().removeRefreshToken(refreshTokenValue);
        }
        else {
            refreshToken.setUpdate(true); // update
            if (accessTokenTTL >= 0)
                refreshToken.setCacheExpireTime(accessTokenTTL);
            ConfigStore.getInstance().storeRefreshToken(refreshTokenValue, refreshToken);
        }
        
        pipeline.put("access_token", accessTokenId);
        pipeline.put("token_type", "Bearer");
        pipeline.put("expires_in", reg.getEffectiveTokenLifetime());

        InvokeState state = InvokeState.getCurrentState();
        state.setJsonPrettyPrint("true");
        OAuthUtil.setStandardOAuthResponseHeaders();

        if (oldAccessToken != null) {
        	oldAccessToken.setReplaced(true);  
        	
        	// put the replaced token to the cache before removing it from the store
        	ConfigStore.getInstance().putAccessTokenToCache(oldAccessTokenId, oldAccessToken);
            ConfigStore.getInstance().removeAccessToken(oldAccessTokenId);
        }

    } // refreshAccessToken


    /* Checks that the client is valid. */
    private boolean clientOkayForRefresh(ClientRegistration reg, IDataMap pipeline) throws ServiceException, OAuthClientException {
        boolean ok = true;
        String clientId = reg.getClientId();
        String clientSecret = pipeline.getAsNonEmptyString("client_secret");
        if ("confidential".equals(reg.getType())) {
            try {
                if (!clientAuthenticated(clientId, clientSecret)) {
                    ok = false;
                }
                else {
                    // verify that the client ID of the token's client matches the IS user ID of the current request.
                    String rclientId = reg.getClientId();
                    User user = InvokeState.getCurrentUser();
                    String clientIdFromBasicAuthCreds = (user == null) ? null : user.getName();
                    // For a confidential client, the authenticated IS user name must equal the
                    // token's client ID; this stops one client from refreshing another client's
                    // token with its own credentials.
                    if (!rclientId.equals(clientIdFromBasicAuthCreds)) {
                        OAuthUtil.securityLog(rclientId,"349", null);
                        GrantUtil.setAccessTokenErrorResponse("400",  INVALID_REQUEST,  "invalid_grant", "ISS.0010.8038", (String)null);
                        ok = false;
                    }
                }
            } catch (OAuthClientException oce) {
                // An OAuthClientException is rethrown unchanged so that its OAuth error code
                // reaches the caller; any other checked exception is wrapped in a
                // ServiceException.
                throw oce;
            } catch (Exception e) {
                if (e instanceof ServiceException)
                    throw (ServiceException) e;
                throw new ServiceException(e);
            }
        }
        return ok;
    }
    
    /* Checks that the 'scope' parameter in the refresh request does not include values missing from the original token's scope.
     * If no scope is given, the original scope is used. */
    private boolean scopeOkayForRefresh(Token oldToken, String scope, IDataMap pipeline) throws ServiceException {
        boolean ok = true;
        String scopeFromToken[] = oldToken.getScopes();
        StringBuilder oldScope = new StringBuilder();
        // Each scope is followed by a space, so "read write" becomes "read write "; split(" ")
        // later drops the trailing empty entry, leaving the same two values.
        for (String os : scopeFromToken)
            oldScope.append(os).append(' ');
        
        
        if (scope == null) {
            // use the original scope for the newly-created token
            scope = oldScope.toString();
            pipeline.put("scope", scope);
        } 
        else if (oldScope.length() > 0 && scopeHasExpanded(oldScope.toString(),scope)) {
            Object [] optionalTokens = { oldScope.toString(), scope };
            OAuthUtil.securityLog(oldToken.getClientId(),"349", optionalTokens);
            GrantUtil.setAccessTokenErrorResponse("400",  INVALID_REQUEST,  INVALID_SCOPE, "ISS.0010.8028", optionalTokens);
            ok = false;
        }
        return ok;
    }

    /* Determines if the new scope includes one or more values that were not included in the original. */
    protected static boolean scopeHasExpanded(String original, String newScope) {
        boolean result = false;

        if (original != null && newScope != null) {
            String [] oldScopes = original.split(" ");
            String [] newScopes = newScope.split(" ");

            // More requested entries than original entries are treated as an expansion without
            // checking membership, so a new scope that repeats an original value, such as "a a"
            // against "a", counts as expanded.
            if (newScopes.length > oldScopes.length)  // quick test
                result = true;
            else {
                HashSet<String> oldSet = new HashSet<String>(oldScopes.length);
                Collections.addAll(oldSet, oldScopes);

                for (String ns: newScopes) {
                    if (!oldSet.contains(ns)) {
                        result = true;  break;
                    }
                }
            }
        }
        return result;
    }
        

    /**
     * Checks whether the client of the current request is authenticated.
     *
     * Returns true if the current user is set and is not the Default user. Otherwise a Basic
     * WWW-Authenticate response header is set and false is returned.
     *
     *
     * @throws  Exception    in case of error
     */
    protected boolean clientAuthenticated(String clientId, String clientSecret) throws Exception {
        // For nested calls the client is not authenticated with Basic Auth (no Authorization header)
        // but by the credential parameters, if the property is set. The call stack is used to
        // differentiate between top-level and nested calls.
        if (InvokeState.getCurrentState().getCallStack().size() == 1) {
            // top-level call

            GrantUtil.getClientIdBasedOnTokenEndpointAuth();
        } else {
            // nested (local) call

            // require client credentials according to configuration
            boolean updateClientSecret = Boolean.getBoolean("watt.server.oauth.token.endpoint.local.requireSecret");
            if (updateClientSecret) {
                if (clientId == null || clientSecret == null)
                    throw new OAuthClientException(null, "400", INVALID_CLIENT, "ISS.0010.8075", new String[]{"client_id", "client_secret"});

                // Add clientId to the current user, once its secret matches, and check whether this exists in the system.
                ClientRegistration clientReg = ConfigStore.getInstance().getClientRegistration(clientId);
                if (clientReg == null) {
                    OAuthUtil.securityLog(clientId, "344", null);
                    throw new OAuthClientException(null, "400", INVALID_CLIENT, "ISS.0010.8002", new String[]{"client_id"});
                } else if (!Strings.equalsConstantTime(clientReg.getClientSecret(), clientSecret)) {
                    throw new OAuthClientException(null, "400", INVALID_CLIENT, "ISS.0010.8002", new String[]{"client_secret"});
                } else {
                    // Check if there is a local user.
                    User user = UserManager.getUser(clientId);
                    if (user == null)
                        throw new OAuthClientException(null, "400", INVALID_CLIENT, "ISS.0010.8002", new String[]{"client_id"});
                    else
                        InvokeState.setCurrentUser(user);
                }
            }
        }

        // Now actually do the client authentication. It can get the client name from the current user that was
        // set before.
        User user = InvokeState.getCurrentUser();
        // The "Default" user stands for an unauthenticated caller, so it fails the check just as a
        // missing user does, and a Basic challenge header is set for the client to retry with
        // credentials.
        if(user == null || "Default".equals(user.getName())) {
	        String realmName = System.getProperty("watt.server.http.securityRealm");
	        // A realm or encoding property that is blank or whitespace only falls back to its
	        // default, the same as one that is unset.
	        realmName = ((realmName == null) || (realmName.trim().length() == 0)) ? "Integration Server" : realmName;
	        String authEncoding = System.getProperty("watt.server.http.authorizationEncoding");
	        authEncoding = ((authEncoding == null) || (authEncoding.trim().length() == 0)) ? "UTF-8" : authEncoding;
			String basicRealmValue = "Basic realm=\"" + realmName+ "\" encoding=\"" +  authEncoding + "\"";
	        setResponseHeader("WWW-Authenticate", basicRealmValue);
	        return false;
	    }
        return true;
    } // clientAuthenticated


    /* Determines whether the specified URLs match.  Unlike url.equals(), this normalizes the URI prior to comparison. */
    protected static boolean urlsMatch(String url1, String url2) throws URISyntaxException {
        // normalize() only removes "." and ".." path segments; differences in case or in default
        // ports still make the URLs unequal. Malformed input throws URISyntaxException.
        URI u1 = new URI(url1).normalize();
        URI u2 = new URI(url2).normalize();
        return (u1.equals(u2));
    }

    protected void setResponseHeader(String name, String value) {
        InvokeState state = InvokeState.getCurrentState();
        // Outside an invocation context there is no response to hold the header, so the call does
        // nothing.
        if (state == null)
            return;

        ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
        // Headers can be set only when the protocol info is a ProtocolState; for any other kind
        // the header is silently dropped.
        if (protocolInfo instanceof ProtocolState) {
            ((ProtocolState)protocolInfo).setResponseFieldValue(name, value);
        }
    }

    /**
     * Generate a new token value for an Access Token or Refresh Token.
     *
     * @return  one UUID if "watt.server.oauth.token.short" is set, otherwise two concatenated UUIDs
     */
    protected String generateTokenValue() {
    	String tokenValue;
    	// The system property is false when unset, so the long form of two concatenated UUIDs is
    	// the default.
    	if (Boolean.getBoolean("watt.server.oauth.token.short")) {
            tokenValue = UUID.generate();
        } else {
            String part1 = UUID.generate();
            String part2 = UUID.generate();
            tokenValue = part1 + part2;
        }
        return tokenValue;
    }

}
