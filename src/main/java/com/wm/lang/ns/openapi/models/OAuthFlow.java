package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * An OAuth flow of an OpenAPI security scheme and its scopes.
 */
public class OAuthFlow {
    protected List<com.wm.lang.ns.rsd.Scopes> scopesList = new ArrayList<>();

    public List<com.wm.lang.ns.rsd.Scopes> getScopesList() {
        return scopesList;
    }
}
