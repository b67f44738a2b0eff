package com.wm.lang.ns.rsd;

import java.util.ArrayList;
import java.util.List;

/**
 * OAuth 2 as a security scheme of a REST descriptor: the flow, the authorization and token URLs
 * and the scopes.
 */
public class OAuth2Definition extends AbstractSecuritySchemeDefinition {

    private String flow;
    private String authorizationUrl;
    private String tokenUrl;
    private final List<Scopes> scopes = new ArrayList<>();
    private String name;
    private boolean provider = true;

    public OAuth2Definition() {
        super("oauth2");
    }

    /** The OAuth 2 flows a Swagger 2.0 definition may name. */
    public static java.util.List<String> getOauthFlowList() {
        return java.util.Arrays.asList("implicit", "password", "application", "accessCode");
    }

    public OAuth2Definition(String type, String authorizationUrl, String tokenUrl, String flow, List<Scopes> scopes,
            String name) {
        super(type);
        this.authorizationUrl = authorizationUrl;
        this.tokenUrl = tokenUrl;
        this.flow = flow;
        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
        this.name = name;
    }

    /** As above; provider is false for the scheme of a consumer descriptor. */
    public OAuth2Definition(String type, String authorizationUrl, String tokenUrl, String flow, List<Scopes> scopes,
            String name, boolean provider) {
        this(type, authorizationUrl, tokenUrl, flow, scopes, name);
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String url) {
        authorizationUrl = url;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String url) {
        tokenUrl = url;
    }

    public List<Scopes> getScopes() {
        return scopes;
    }
}
