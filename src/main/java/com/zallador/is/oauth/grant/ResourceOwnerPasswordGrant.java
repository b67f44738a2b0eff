/*
 * Implements the OAuth resource owner password grant: after validating the client and requested
 * scopes, it reads the owner's username and password from the pipeline and, unless
 * Server.inILive() is true, authenticates them against the server. It then creates token
 * identifiers and stores a base token, an access token and, optionally, a refresh token in the
 * ConfigStore. All three are built from one copy of the request. Finally it replaces the pipeline
 * contents with the token response. approve does nothing, because this grant needs no owner
 * consent step.
 */
package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;

public class ResourceOwnerPasswordGrant extends OAuthGrant {
    
    /**
     * No approval required for ROPC grant type.
     */
    @Override
    public void approve(IDataMap pipe) throws com.wm.app.b2b.server.ServiceException {
        // NO-OP
    }

    /**
     * Returns an access token to client if resource owner'sIS credentials are valid.
     * 
     */
    @Override
    public void getAccessToken(IDataMap pipe) throws com.wm.app.b2b.server.ServiceException, OAuthClientException {
        // Client and scope validation run before the credentials are read, so a bad client fails
        // before any owner authentication is attempted.
        ClientRegistration client = GrantUtil.getValidatedClient(8, pipe);
        GrantUtil.validateTheScopes(pipe, client);
        String requestedScope = pipe.getAsNonEmptyString("scope");
        String username = pipe.getAsNonEmptyString("username");
        String password = pipe.getAsNonEmptyString("password");
        String scope = pipe.getAsNonEmptyString("scope");
        // getAsNonEmptyString yields null for a missing or empty value; the rejected field's name
        // is passed as the error argument.
        if(username == null)
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8001", new Object[] { "username" });
        if(password == null)
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8001", new Object[] { "password" });
        User user = null;
        // When Server.inILive() is true, no authentication happens, user stays null, and owner_id
        // later falls back to the raw username.
        if (!Server.inILive()) {
            user = validateResourceOwnerCreds(username, password);
        }
        String tokenId = generateTokenValue();
        String accessTokenId = generateTokenValue();
        String refreshTokenId = null;
        // A refresh limit of zero means no refresh token id is created, so no refresh token is
        // stored or returned.
        if (client.getTokenRefreshLimit() != 0) {
            refreshTokenId = generateTokenValue();
        }
        ConfigStore configStore = ConfigStore.getInstance();
        try {
            long now = System.currentTimeMillis();
            // The token data is copied from the pipeline before it is cleared, so request fields
            // travel into every stored token object.
            IDataMap tokenData = new IDataMap(pipe);
            tokenData.put("token_id", tokenId);
            tokenData.put("client_id", client.getClientId());
            // With no scope requested, the token receives all of the client's registered scopes,
            // joined into one string.
            if(scope == null) {
                scope = GrantUtil.getScopesAsString(client.getScopes());
            }
            tokenData.put("scope", scope);
            if (!Server.inILive() && user != null) {
                tokenData.put("owner_id", user.getName());
            } else {
                tokenData.put("owner_id", username);
            }
            tokenData.put("grant_type", "password");
            tokenData.put("access_token_id", accessTokenId);
            if(refreshTokenId != null)
                tokenData.put("refresh_token_id", refreshTokenId);
            tokenData.put("created_time", now);
            long expireTime = 0;
            // Lifetime is in seconds and is converted to milliseconds; for example, 3600 gives the
            // current time plus 3,600,000. A non-positive lifetime is stored as -1.
            if (client.getEffectiveTokenLifetime() > 0) {
                expireTime = System.currentTimeMillis() + (client.getEffectiveTokenLifetime() * 1000l);
            } else {
                expireTime = -1;
            }
            tokenData.put("expire_time", expireTime);
            tokenData.put("remaining_refreshes", client.getTokenRefreshLimit());

            Token token = new Token(tokenData);
            // The base token is stored first; the access token is linked to it, and the scope
            // reported back is read from that link.
            configStore.storeToken(tokenId, token);

            AccessToken accessToken = new AccessToken(tokenData);
            accessToken.setBaseToken(token);
            configStore.storeAccessToken(accessTokenId, accessToken);

            if (refreshTokenId != null) {
                RefreshToken refreshToken = new RefreshToken(tokenData);
                configStore.storeRefreshToken(refreshTokenId, refreshToken);
            }

            // Clearing removes the submitted username and password and the other inputs, so only
            // the token response fields are returned.
            pipe.clear();
            pipe.put("access_token", accessTokenId);
            if (refreshTokenId != null) {
                pipe.put("refresh_token", refreshTokenId);
            }
            pipe.put("token_type", "Bearer");
            pipe.put("expires_in", client.getEffectiveTokenLifetime());
            // Scope is returned only when it differs from the request; for example, requesting
            // "read" and storing "read" omits it, while an absent request always includes it.
            String actualScope = accessToken.getBaseToken().getScopesAsString();
            if (requestedScope == null || !requestedScope.equals(actualScope)) {
                pipe.put("scope", actualScope);
            }
        } catch(Throwable t) {
            // Any failure while building or storing tokens sets a 500 error response before
            // rethrowing, so the success headers below are not set.
            OAuthUtil.setOAuthErrorResponse("500", "Service Error", "service_error", "ISS.0010.8049", new String[] {client.getName(), client.getVersion(), t.getLocalizedMessage()});
            OAuthUtil.throwServiceException(t);
        }
        InvokeState.getCurrentState().setJsonPrettyPrint("true");
        OAuthUtil.setStandardOAuthResponseHeaders();
    }

     /**
     * Validates the ROPC credentials provided against IS 
     * creates a temporary session to validate the user credentials
     * then deletes the temporary session
     * NOTE: This method is not used on iLive
     * 
     * @param username
     * @param password
     * @return User
     * @throws ServiceException
     * @throws OAuthClientException if invalid user credentials are provided
     */
    private User validateResourceOwnerCreds(String username,
            String password) throws com.wm.app.b2b.server.ServiceException, OAuthClientException{
        // The temporary session exists only for the authenticate call; the finally block attempts
        // to delete it whether authentication returned or threw.
        Session tmpSession =  new Session("OAuth ROPC valdating client");
        ISCredentials cred = ISCredentials.create(username, password.toCharArray());
        User user = null;
        boolean authSuccess = false;
            try{
                user = AuthenticationManager.authenticate(cred, tmpSession, null);
                if(user != null)
                    authSuccess = true;                   
            }catch(AccessException ae){
               // A thrown AccessException and a null user both end in the same invalid_request
               // error below, so the caller cannot tell them apart.
               authSuccess = false;             
            }finally{
                try{
                    SessionManager.create().deleteContext(tmpSession.getSessionID()); 
                }catch(Exception e){
                    //do nothing, best effort delete
                }
            }
        if(!authSuccess)
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8066", null);
        return user;
    }

} // end of ResourceOwnerPasswordGrant
