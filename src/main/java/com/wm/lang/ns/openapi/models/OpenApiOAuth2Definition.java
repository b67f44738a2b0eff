/*
 * Represents an OAuth 2 security scheme: a scheme name, a description on the base security
 * definition, and a set of flows.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/**
 * OAuth 2 as a security scheme of an OpenAPI document, with its flows.
 */
public class OpenApiOAuth2Definition extends AbstractSecuritySchemeDefinition {

    private OAuthFlows oauthflows = new OAuthFlows();

    private String schemeName;

    public OpenApiOAuth2Definition() {
        super("oauth2");
    }

    public OpenApiOAuth2Definition(String type, String schemeName, String description, OAuthFlows flows) {
        super(type);
        this.schemeName = schemeName;
        setDescription(description);
        // A null flows argument keeps the empty default, so getOauthflows is non-null after
        // construction; setOauthflows, by contrast, stores null as given.
        if (flows != null) {
            oauthflows = flows;
        }
    }

    public String getSchemeName() {
        return schemeName;
    }

    public OAuthFlows getOauthflows() {
        return oauthflows;
    }

    public void setOauthflows(OAuthFlows flows) {
        oauthflows = flows;
    }
}
