package com.zallador.is.oauth;

import com.zallador.util.IDataMap;

/**
 * What the current request's OAuth access token gave: the client, the resource owner, the scope,
 * which authorization server vouched for it and what its introspection answered. A request that a
 * reverse invoke server forwarded may only say whether OAuth access is allowed.
 */
public class OAuthRuntimeData {

    /** The authorization server that validated the token. */
    public enum AuthServerType {
        THIS_IS,
        ANOTHER_IS,
        EXTERNAL
    }

    private Boolean oauthAllowed;
    private String clientId;
    private String resourceOwnerId;
    private String scope;
    private AuthServerType authServerType;
    private IDataMap introspectionResponse;

    public OAuthRuntimeData() {
    }

    public OAuthRuntimeData(boolean oauthAllowed) {
        this.oauthAllowed = Boolean.valueOf(oauthAllowed);
    }

    /** Whether OAuth access is allowed, when the forwarding server said so; else null. */
    public Boolean isOAuthAllowed() {
        return oauthAllowed;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getResourceOwnerId() {
        return resourceOwnerId;
    }

    public void setResourceOwnerId(String resourceOwnerId) {
        this.resourceOwnerId = resourceOwnerId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public AuthServerType getAuthServerType() {
        return authServerType;
    }

    public void setAuthServerType(AuthServerType authServerType) {
        this.authServerType = authServerType;
    }

    public IDataMap getIntrospectionResponse() {
        return introspectionResponse;
    }

    public void setIntrospectionResponse(IDataMap introspectionResponse) {
        this.introspectionResponse = introspectionResponse;
    }

    /** Whether no token gave anything: no client and no resource owner. */
    public boolean isEmpty() {
        return clientId == null && resourceOwnerId == null;
    }
}
