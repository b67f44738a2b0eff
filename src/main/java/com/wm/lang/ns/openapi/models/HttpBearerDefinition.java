package com.wm.lang.ns.openapi.models;

/** HTTP bearer authentication as a security scheme of an OpenAPI document, with the token format. */
public class HttpBearerDefinition extends HttpDefinition {

    private final String bearerFormat;

    public HttpBearerDefinition(String schemeName, String bearerFormat, String description) {
        super(schemeName);
        this.bearerFormat = bearerFormat;
        setDescription(description);
    }

    public String getBearerFormat() {
        return bearerFormat;
    }
}
