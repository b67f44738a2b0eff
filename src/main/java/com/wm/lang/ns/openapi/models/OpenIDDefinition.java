/*
 * Represents an OpenID Connect security scheme, passing the type openIdConnect to the base
 * definition and keeping the scheme name and discovery URL, both fixed at construction.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/** An OpenID Connect security scheme of an OpenAPI document, with its discovery URL. */
public class OpenIDDefinition extends AbstractSecuritySchemeDefinition {

    private final String schemeName;
    private final String openIdConnectUrl;

    public OpenIDDefinition(String schemeName, String openIdConnectUrl, String description) {
        // The type string is fixed here; callers cannot choose it.
        super("openIdConnect");
        this.schemeName = schemeName;
        this.openIdConnectUrl = openIdConnectUrl;
        setDescription(description);
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getOpenIdConnectUrl() {
        return openIdConnectUrl;
    }
}
