/*
 * Issues an access token for the client_credentials grant, in which no user and no approve step
 * take part. The client is validated, its requested scopes are checked, and a base Token plus an
 * AccessToken are built from the request pipeline. The caller then stores both in the ConfigStore
 * and replaces the pipeline with the token response. No refresh token is created.
 */
package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

/** Handles the "client_credentials" grant type.
 */
public class ClientCredentialsGrant extends OAuthGrant {

    /* (non-Javadoc)
     * @see com.zallador.is.oauth.grant.OAuthGrant#approve(com.zallador.util.IDataMap)
     */
    public void approve(IDataMap pipe) throws ServiceException {
        // n/a
    }

    /* (non-Javadoc)
     * @see com.zallador.is.oauth.grant.OAuthGrant#getAccessToken(com.zallador.util.IDataMap)
     */
    public void getAccessToken(IDataMap pipe) throws ServiceException, OAuthClientException {

        ClientRegistration client = GrantUtil.getValidatedClient(
                4, pipe);
        GrantUtil.validateTheScopes(pipe, client);
        // Read before the pipeline is cleared below, so the requested scope can still be compared
        // with the granted one.
        String requestedScope = pipe.getAsNonEmptyString("scope");
        AccessToken accessToken = createAccessToken(pipe, client);
        Token baseToken = accessToken.getBaseToken();
        // Nothing is stored and no token fields are put in the pipeline when no base token is
        // attached.
        if (baseToken != null) {
            ConfigStore configStore = ConfigStore.getInstance();
            configStore.storeToken(baseToken.getTokenId(), baseToken);
            String accessTokenId = accessToken.getAccessTokenId();
            configStore.storeAccessToken(accessTokenId, accessToken);

            // these headers should be set according to the access token returned,
            // not for the initial, invalid access attempt
            OAuthUtil.setStandardOAuthResponseHeaders();
            // Clearing removes every request input, including any client credentials, so the
            // response carries only the token fields set next.
            pipe.clear();
            pipe.put("access_token", accessTokenId);
            pipe.put("token_type", "Bearer");
            pipe.put("expires_in", Integer.valueOf(client.getEffectiveTokenLifetime()));
            // optionally return the scope of the access token if it differs from
            // the requested scope
            String actualScope = baseToken.getScopesAsString();
            // For example, a request for "read" granted "read" omits scope, while a request with
            // no scope that defaults to the client's scopes returns them.
            if (requestedScope == null || ! requestedScope.equals(actualScope)) {
                pipe.put("scope", actualScope);
            }
        }
    }

    /**
     * Only builds the tokens; persisting them is left to getAccessToken.
     */
    private AccessToken createAccessToken(IDataMap pipe, ClientRegistration client) throws ServiceException {
        AccessToken accessToken = null;
        String tokenId = generateTokenValue();
        String accessTokenId = generateTokenValue();
        String scope = pipe.getAsNonEmptyString("scope");
        
        try {
            long now = System.currentTimeMillis();

            IDataMap tokenData = new IDataMap(pipe);
            tokenData.put("token_id", tokenId);
            tokenData.put("access_token_id", accessTokenId);
            tokenData.put("client_id", client.getClientId());
            // The client itself is recorded as owner because this grant has no separate resource
            // owner.
            tokenData.put("owner_id", client.getClientId());
            // the scope is optional for the client_credentials grant so may be null
            if (scope == null) {
                // With no requested scope, the token gets all scopes registered for the client.
                scope = GrantUtil.getScopesAsString(client.getScopes());
            }
            tokenData.put("scope", scope);
            tokenData.put("grant_type", "client_credentials");
            tokenData.put("created_time", Long.valueOf(now));

            long expireTime = 0;
            // The lifetime is in seconds, so 3600 at now=1,000,000 ms gives 4,600,000; a lifetime
            // of zero or less stores -1.
            if (client.getEffectiveTokenLifetime() > 0) {
                expireTime = now + (client.getEffectiveTokenLifetime() * 1000L) ;
            } else {
                expireTime = -1;
            }
            tokenData.put("expire_time", Long.valueOf(expireTime));

            Token baseToken = new Token(tokenData);
            accessToken = new AccessToken(tokenData);
            accessToken.setBaseToken(baseToken);
        } catch (Throwable t) {
            OAuthUtil.setOAuthErrorResponse(
                "500", 
                "Service Error", 
                "service_error", 
                "ISS.0010.8049",
                new String[] { client.getName(), client.getVersion(), t.getLocalizedMessage() });
            OAuthUtil.throwServiceException(t);
        } 
        return accessToken;
    }
}
