package com.wm.lang.ns.openapi.models;

/** HTTP digest authentication as a security scheme of an OpenAPI document. */
public class HttpDigestAuthDefinition extends HttpDefinition {

    public HttpDigestAuthDefinition(String schemeName, String description) {
        super(schemeName);
        setDescription(description);
    }
}
