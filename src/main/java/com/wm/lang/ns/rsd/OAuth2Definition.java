package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * OAuth2Definition of the namespace model, as its callers use it.
 */
public class OAuth2Definition {
    private List<Scopes> scopes;
    private String authorizationUrl;
    private String tokenUrl;
    private String flow;
    private String type;
    private String description;

    public List<Scopes> getScopes() {
        return scopes;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getFlow() {
        return flow;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
