/*
 * Groups up to four OAuth flows of a security scheme, authorization code, client credentials,
 * implicit and password, each in its own field and each null until set. Extension values are
 * stored but cannot be read back.
 */
package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The OAuth flows an OpenAPI security scheme supports.
 */
public class OAuthFlows {
    private java.util.Map<String, Object> extensions;

    /**
     * A getter returning null means that flow was never set; nothing here creates default flows.
     */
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

    public void setAuthorizationCode(OAuthFlow authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setClientCredentials(OAuthFlow clientCredentials) {
        this.clientCredentials = clientCredentials;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setImplicit(OAuthFlow implicit) {
        this.implicit = implicit;
    }

    public void setPassword(OAuthFlow password) {
        this.password = password;
    }
}
