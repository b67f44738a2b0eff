/*
 * Holds one OAuth flow of a security scheme: authorization, token and refresh URLs, extension
 * values, and the list of scopes it grants. Only the scopes list is readable.
 */
package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * An OAuth flow of an OpenAPI security scheme and its scopes.
 */
public class OAuthFlow {
    private String authorizationUrl;
    private java.util.Map<String, Object> extensions;
    private String refreshUrl;
    private String tokenUrl;

    /**
     * Starts as an empty list so callers can add scopes through getScopesList; setScopesList swaps
     * in the caller's list, and null there makes the getter return null.
     */
    protected List<com.wm.lang.ns.rsd.Scopes> scopesList = new ArrayList<>();

    public List<com.wm.lang.ns.rsd.Scopes> getScopesList() {
        return scopesList;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setRefreshUrl(String refreshUrl) {
        this.refreshUrl = refreshUrl;
    }

    public void setScopesList(List<com.wm.lang.ns.rsd.Scopes> scopesList) {
        this.scopesList = scopesList;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }
}
