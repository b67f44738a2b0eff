package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/**
 * OAuth 2 as a security scheme of an OpenAPI document, with its flows.
 */
public class OpenApiOAuth2Definition extends AbstractSecuritySchemeDefinition {

    private OAuthFlows oauthflows = new OAuthFlows();

    public OpenApiOAuth2Definition() {
        super("oauth2");
    }

    public OAuthFlows getOauthflows() {
        return oauthflows;
    }

    public void setOauthflows(OAuthFlows flows) {
        oauthflows = flows;
    }
}
