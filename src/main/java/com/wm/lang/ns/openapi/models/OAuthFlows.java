package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The OAuth flows an OpenAPI security scheme supports.
 */
public class OAuthFlows {
    private OAuthFlow authorizationCode;
    private OAuthFlow clientCredentials;
    private OAuthFlow implicit;
    private OAuthFlow password;

    public OAuthFlow getAuthorizationCode() {
        return authorizationCode;
    }

    public OAuthFlow getClientCredentials() {
        return clientCredentials;
    }

    public OAuthFlow getImplicit() {
        return implicit;
    }

    public OAuthFlow getPassword() {
        return password;
    }
}
