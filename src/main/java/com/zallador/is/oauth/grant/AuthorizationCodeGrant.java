package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.zallador.util.PKCE;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.util.text.Strings;
import com.wm.util.text.UUID;

import java.net.URLDecoder;
import java.util.ArrayList;

/** Handles the "authorization code" grant types.
 */
public class AuthorizationCodeGrant extends OAuthGrant {

    /* (non-Javadoc)
     * @see com.zallador.is.oauth.grant.OAuthGrant#authorize(com.zallador.util.IDataMap)
     */
    public void authorize(IDataMap pipe) throws ServiceException {

        // Only the authorization code flow is handled here; any other or missing response_type is
        // answered with an OAuth error and the shared authorization step is skipped.
        String responseType = pipe.getAsNonEmptyString("response_type");

        if (! "code".equals(responseType) ) {
            OAuthUtil.setOAuthErrorResponse(
                "400",
                "Invalid request",
                "invalid_request",
                "ISS.0010.8043",
                new Object[] { "response_type", "code" }
            );
            return;
        } 
        super.authorize(pipe);
    }
    
    /**
	 * Handles the approve page submission. 
	 * For the approve a new authorization code is generated and stored for later use in the token request,
	 * otherwise the "access denied" result is returned.
	 *
     * The generated authorization code is used as a key to store the authorization
     * data together with the resource owner for which the authorization was approved.
	 * Input parameters:
	 * <ul>
	 * <li>approved - "true" means approve flow, otherwise deny flow
	 * <li>client_id - the client identifier
	 * <li>response_type - reflected as the grant_type in the redirection ("code" or missing means "authorization_code")
	 * <li>state - the client's current state value, which is included in the redirection to the client
	 * <li>scope - the scopes, which represent the resource privileges, associated with the access token
	 * <li>redirect_uri - one of the client's redirect URIs registered with the OAuth authorization server (not required if only one is registered)
     * <li>code_challenge - the code challenge used to verify the PKCE code verifier (optional)
     * <li>code_challenge_method - the method used to generate the code challenge from the code verifier. Either
     * "S256", for SHA256 transform or "plain" (default) for no transform.
	 * </ul>
	 * If approved, build the redirection to the client with the following parameters:
	 * <ul>
	 * <li>code - the authorization code guid
	 * <li>grant_type - derived from response_type
	 * <li>redirect_uri - the encoded redirect URI
	 * <li>state - the client's current state value, which is included in the redirection (optional)
	 * <li>scope - the scopes, which represent the resource privileges, associated with the access token (optional)
	 * </ul>
	 * <p>
	 * If denied the redirection to the client is built with
	 * <ul>
	 * <li>error - "access_denied"
	 * <li>state - the client's current state value, which is included in the redirection
	 * </ul>
	 * If there is a failure, probably not due to a user data error but a problem with the configuration or the server, a
	 * ServiceException is thrown - may not reach the client.
	 */
    public void approve(IDataMap pipe) throws ServiceException {

		boolean approved = "true".equals(pipe.getAsNonEmptyString("approved"));
        String clientId = pipe.getAsNonEmptyString("client_id");
        String grantType = pipe.getAsNonEmptyString("response_type");
        String state = pipe.getAsNonEmptyString("state");
        String scope = pipe.getAsNonEmptyString("scope");
        String codeChallenge = pipe.getAsNonEmptyString("code_challenge");
        String codeChallengeMethod = pipe.getAsString("code_challenge_method", "plain");

        ConfigStore configStore = ConfigStore.getInstance();

        if (clientId == null) {
            OAuthUtil.securityLog(null, "342", null);
            GrantUtil.setErrorResponse(pipe, "400", "Invalid request", 
                    "ISS.0010.8001", "client_id");
            return;
        }
		
        // An unknown client_id is rejected before any redirect is built, so errors for
        // unregistered clients never go to a redirect URI.
        ClientRegistration client = configStore.getClientRegistration(clientId);
        if (client == null) {
            OAuthUtil.securityLog(clientId, "343", null);
            GrantUtil.setErrorResponse(pipe, "400", "Invalid request",
                    "ISS.0010.8008", "client_id");
            return;
        }

        // A null result means the error response was already set on the pipe, so the method only
        // returns.
        String redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
        if (redirectUri == null) return;
        String encodedRedirectUri = OAuthUtil.encodeUrlUTF8(redirectUri);

        // The redirect reports grant_type "authorization_code" when response_type is "code" or
        // absent; any other value is passed through unchanged.
        if (grantType == null || grantType.equals("code")) {
            grantType = "authorization_code";
        }
		
		String location;
		if (approved) {
            // Scopes are checked only on approval; a denial redirects without looking at them.
            GrantUtil.validateScopes(scope, client, pipe);
			String authCode = UUID.generate();

            ArrayList<String[]> params = new ArrayList<>();
            params.add(new String[] {"code", authCode});
            params.add(new String[] {"grant_type", grantType});
            params.add(new String[] {"redirect_uri", encodedRedirectUri});
            if (state != null) params.add(new String[] {"state", state});
			if (scope != null) params.add(new String[] {"scope", scope});
			
			// The success location is built first and is overwritten below by an invalid_request
			// redirect if a PKCE check fails.
			location = GrantUtil.appendQueryParams(redirectUri, params);
			
			// The resource owner is the user invoking the approval; with no current user the code
			// is stored without an owner.
			AuthCode authInfo = new AuthCode(pipe);
            authInfo.setAuthCode(authCode);
            User user = InvokeState.getCurrentUser();
            if (user != null) {
                authInfo.setResourceOwner(user.getName());
            }
			
            boolean okayToCacheAuthCode = true;
            // optional PKCE support
            // if PKCE data is already registered for the client ID, it is used
            PKCEData pkceData = configStore.getPKCEData(clientId);
            // Pre-registered PKCE data is used once: it is removed here whether or not the request
            // passes, and sending code_challenge as well is an error.
            if (pkceData != null) {
                // the other PKCE code_challenge* request parameters must not be specified
                configStore.removePKCEData(clientId);
                if (codeChallenge != null) {
                    String message = OAuthUtil.formatMessage(
                            "ISS.0010.8081", new String[] { "code_challenge"}, true);
                    location = GrantUtil.appendQueryParams(
                            redirectUri, 
                            new String[][] {{"error", "invalid_request"}, 
                                {"error_description", message}});
                    okayToCacheAuthCode = false;
                }
            } else {
                // Without a challenge the request passes, except for public clients marked as
                // PKCE-required.
                if (codeChallenge == null) {
                    // optional though if client is public and requires PKCE
                    if (client.getType().equals("public")
                            && client.isPkceRequired()) {
                        String message = OAuthUtil.formatMessage(
                                "ISS.0010.8082", new String[] { "code_challenge"}, true);
                        location = GrantUtil.appendQueryParams(
                                redirectUri, 
                                new String[][] {{"error", "invalid_request"}, 
                                    {"error_description", message}});
                        okayToCacheAuthCode = false;
                    }
                } else {
                    // Only "S256" and "plain" are accepted; the method defaults to "plain" when
                    // the parameter is absent.
                    if (! (codeChallengeMethod.equals("S256")
                            || codeChallengeMethod.equals("plain"))) {
                        String message = OAuthUtil.formatMessage(
                                "ISS.0010.8083", 
                                new String[] { "code_challenge_method", codeChallengeMethod }, true);
                        location = GrantUtil.appendQueryParams(
                                redirectUri, 
                                new String[][] {{"error", "invalid_request"}, 
                                    {"error_description", message}});
                        okayToCacheAuthCode = false;
                    } else {
                        pkceData = new PKCEData(codeChallenge, codeChallengeMethod);
                    }
                }
            }

            // The challenge is copied into the code so that the token request can check
            // code_verifier against it.
            if (pkceData != null) {
                authInfo.setCodeChallenge(pkceData.getCodeChallenge());
                authInfo.setCodeChallengeMethod(pkceData.getCodeChallengeMethod());
            }

            // On a PKCE error the code is never stored, so the code value never reaches the client
            // and could not be redeemed anyway.
            if (okayToCacheAuthCode) {
                configStore.storeAuthCode(authCode, authInfo);
            }

		} else {
			// appendQueryParams URL-encodes the state, as on approval.
			if (state != null) {
                location = GrantUtil.appendQueryParams(
                        redirectUri, 
                        new String[][] {{"error", "access_denied"}, 
                            {"state", state}});
			} else {
                location = GrantUtil.appendQueryParams(
                        redirectUri, 
                        new String[][] {{"error", "access_denied"}});
			}
            OAuthUtil.securityLog(clientId, "341", new Object[] { scope });
		}

        // In this mode the location is returned in the pipe rather than sent as an HTTP redirect.
        if (Server.inILive()){
            pipe.put("location",location);
        } else {
            GrantUtil.redirectClient(location, pipe);
        }
            
    }

    /* (non-Javadoc)
     * @see com.zallador.is.oauth.grant.OAuthGrant#getAccessToken(com.zallador.util.IDataMap)
     */
    public void getAccessToken(IDataMap pipe) throws ServiceException, OAuthClientException {
        String clientId = pipe.getAsNonEmptyString("client_id");
        String grantType = pipe.getAsNonEmptyString("grant_type");
        String code = pipe.getAsNonEmptyString("code");
        String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
        String codeVerifier = pipe.getAsNonEmptyString("code_verifier");

        ConfigStore configStore = ConfigStore.getInstance();
		
		if (grantType == null) {
            throw new OAuthClientException("Invalid request", "400", 
                    "invalid_request", "ISS.0010.8001", 
                    new Object[] { "grant_type" });
        } 
        if (!"authorization_code".equals(grantType)) {
            throw new OAuthClientException("Invalid request", "400", 
                    "invalid_request", "ISS.0010.8043", null); 
        } 
        if (code == null) {
            throw new OAuthClientException("Invalid request", "400", 
                    "invalid_request", "ISS.0010.8001", 
                    new Object[] { "code" });
        } 
		
        // A client_id, when given, must be registered; the client used from here on is the one the
        // code was issued to.
        if (! Strings.isEmpty(clientId)) {
            ClientRegistration client = configStore.getClientRegistration(clientId);
            if (client == null) {
                throw new OAuthClientException("Invalid request", "400", 
                        "invalid_request", "ISS.0010.8008", 
                        new Object[] { "clientId" });
            }
        }

        AuthCode authInfo = configStore.getAuthCode(code);
        // An unknown code may be a replay of one already redeemed, so tokens issued from it are
        // revoked. A failure to revoke is only logged, so the client still gets invalid_request.
        if (authInfo == null) {
            // revoke all previously issued tokens with the provided auth code
            try {
                configStore.removeAllTokensForAuthCode(code);
            } catch (Exception e) {
                Server.logError(e);
            }
            throw new OAuthClientException("Invalid request", "400", 
                    "invalid_request", "ISS.0010.8047", new Object[] { code });
        }

        ClientRegistration client = configStore.getClientRegistration(authInfo.getClientId());
        if (client == null) {
            throw new OAuthClientException("Invalid request", "400", 
                    "invalid_request", "ISS.0010.8008", 
                    new Object[] { authInfo.getClientId() });
        }

        // Grant type 1 must be enabled for the client that owns the code.
        if (! GrantUtil.isGrantAllowed(client, 1)) {
            throw new OAuthClientException(null, "400", "unauthorized_client", 
                    "ISS.0010.8073", new Object[] { client.getName() });
        }

        try {

            // Confidential clients must authenticate, and the authenticated user name must equal
            // the client the code was issued to. If authentication fails the method returns early,
            // relying on clientAuthenticated to have set the response.
            if ("confidential".equals(client.getType())) {
                // the authenticated client must be the one the code was issued to
                if (! clientAuthenticated(client.getClientId(), client.getClientSecret(true))) return;
                User user = InvokeState.getCurrentUser();
                String authenticatedClientId = user == null ? null : user.getName();
                if (! authInfo.getClientId().equals(authenticatedClientId)) {
                    throw new OAuthClientException("Invalid request", "400", 
                            "invalid_grant", "ISS.0010.8072", null);
                }
            } else
            if ("public".equals(client.getType())) {
                // public clients must identify themselves via client_id
                if (clientId == null) {
                    OAuthUtil.securityLog(null, "344", null);
                    GrantUtil.setAccessTokenErrorResponse(
                            "400", 
                            "Invalid request", "invalid_request", 
                            "ISS.0010.8077",
                            (String) null);
                    return;
                }
                // check that the client_id is the one the code was issued to
                if (! authInfo.getClientId().equals(clientId)) {
                    throw new OAuthClientException("Invalid request", "400", 
                            "invalid_grant", "ISS.0010.8039", null);
                }
                // PKCE is optional - check if a code challenge was specified
                String codeChallenge = authInfo.getCodeChallenge();
                String codeChallengeMethod = authInfo.getCodeChallengeMethod();
                if (codeChallenge != null) {
                    if (codeVerifier == null) {
                        throw new OAuthClientException(
                                "Invalid request", "401", 
                                "invalid_grant", "ISS.0010.8001", 
                                new Object[] { "code_verifier" });
                    }
                    // one was specified so check if it matches the given verifier
                    if (! PKCE.pkceMatch(codeVerifier, codeChallenge, codeChallengeMethod)) {
                        // A failed match with a verifier under 32 characters gets its own message
                        // so that a too-short verifier can be told apart from a wrong one.
                        if (codeVerifier.length() < 32) {
                            throw new OAuthClientException(
                                    "Invalid request", "401", 
                                    "invalid_grant", 
                                    "ISS.0010.8089", 
                                    new Object[] { "code_verifier" });
                        }
                        throw new OAuthClientException(
                                "Invalid request", "401", 
                                "invalid_grant", 
                                "ISS.0010.8080", 
                                new Object[] { "code_verifier" });
                    }
                }
            }

            // regardless of client role, the redirect_uri must match
            String originalRedirectUri = authInfo.getRedirectUri();
            // The redirect_uri arrives URL-encoded and is decoded before it is compared with the
            // stored one.
            String thisRedirectUri = 
                redirectUri == null ? null : URLDecoder.decode(redirectUri, "UTF-8");
            // A redirect_uri is required at this step exactly when one was stored with the code,
            // and then the two must match.
            if (originalRedirectUri == null && redirectUri != null) {
                throw new OAuthClientException("Invalid request", "400", 
                        "invalid_grant", "ISS.0010.8027", null);
            }
            if (originalRedirectUri != null
                    && (redirectUri == null ||
                        ! urlsMatch(originalRedirectUri, thisRedirectUri))) {
                throw new OAuthClientException("Invalid request", "400", 
                        "invalid_grant", "ISS.0010.8009", 
                        new Object[] { "redirect_uri" });
            }
        } catch (OAuthClientException oce) {
            throw oce;
        } catch (Exception e) {
            throw new ServiceException(e);
        }

		String tokenId = generateTokenValue();
		String accessTokenId = generateTokenValue();
		
        String refreshTokenId = null;
        // a refresh token is only issued when the client allows refreshes
		if (client.getTokenRefreshLimit() != 0) {
			refreshTokenId = generateTokenValue();
		} 
		
		try {
            pipe.put("access_token", accessTokenId);
            if (refreshTokenId != null) {
                pipe.put("refresh_token", refreshTokenId);
            }
            pipe.put("token_type", "Bearer");
            pipe.put("expires_in", Integer.valueOf(client.getEffectiveTokenLifetime()));
			long now = System.currentTimeMillis();

            // The token record starts as a copy of the response pipe, so it also carries the
            // access_token and expires_in values just put there.
            IDataMap tokenData = new IDataMap(pipe);
            tokenData.put("token_id", tokenId);
            tokenData.put("client_id", client.getClientId());
            tokenData.put("scope", authInfo.getScope());
            tokenData.put("owner_id", authInfo.getResourceOwner());
            tokenData.put("auth_code", code);
            tokenData.put("grant_type", "code");
            tokenData.put("created_time", Long.valueOf(now));
            tokenData.put("remaining_refreshes", Integer.valueOf(client.getTokenRefreshLimit()));
            long expireTime;
            if (client.getEffectiveTokenLifetime() > 0) {
                // The lifetime is in seconds; for example 3600 gives an expiry 3,600,000 ms after
                // now. A lifetime of 0 or less stores -1, meaning no expiry.
                expireTime = System.currentTimeMillis() + (client.getEffectiveTokenLifetime() * 1000L);
            } else {
                expireTime = -1;
            }
            tokenData.put("expire_time", Long.valueOf(expireTime));

            Token baseToken = new Token(tokenData);
            configStore.storeToken(tokenId, baseToken);

            AccessToken accessToken = new AccessToken(tokenData);
            accessToken.setBaseToken(baseToken);
            configStore.storeAccessToken(accessTokenId, accessToken);

            if (refreshTokenId != null) {
                RefreshToken refreshToken = new RefreshToken(tokenData);
                configStore.storeRefreshToken(refreshTokenId, refreshToken);
            }

            // optionally return the scope of the access token if it differs from
            // the requested scope
            String requestedScope = pipe.getAsNonEmptyString("scope");
            String actualScope = baseToken.getScopesAsString();
            // The scope is returned only when it differs from the requested one or none was
            // requested.
            if (requestedScope != null && requestedScope.equals(actualScope)) {
                pipe.remove("scope");
            } else {
                pipe.put("scope", actualScope);
            }
		} catch (Throwable t) {
			OAuthUtil.setOAuthErrorResponse(
				"500", 
				"Service Error", 
				"service_error", 
				"ISS.0010.8049",
				new String[] { client.getName(), client.getVersion(), t.getLocalizedMessage() });
			OAuthUtil.throwServiceException(t);
		} 
        // This point is reached only after the tokens are stored; any failure above was rethrown.
        InvokeState.getCurrentState().setJsonPrettyPrint("true");

        // these headers should be set according to the access token returned,
        // not for the initial, invalid access attempt
        OAuthUtil.setStandardOAuthResponseHeaders();

        // The code is removed only after the tokens are stored, so a second redemption finds no
        // code and triggers the revocation branch.
        configStore.removeAuthCode(code);

        // Request parameters are removed so they are not echoed in the token response.
        pipe.remove("code");
        pipe.remove("redirect_uri");
        pipe.remove("grant_type");
        pipe.remove("response_type");
        pipe.remove("client_id");
        pipe.remove("code_verifier");
        pipe.remove("username");
    }

}
