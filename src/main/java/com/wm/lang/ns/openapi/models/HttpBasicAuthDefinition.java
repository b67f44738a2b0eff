package com.wm.lang.ns.openapi.models;

/** HTTP basic authentication as a security scheme of an OpenAPI document. */
public class HttpBasicAuthDefinition extends HttpDefinition {

    public HttpBasicAuthDefinition(String schemeName, String description) {
        super(schemeName);
        setDescription(description);
    }
}
