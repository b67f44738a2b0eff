package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/**
 * An API key security scheme of an OpenAPI document: the key's name and where it is sent
 * (header, query or cookie).
 */
public class APIKeyDefinition extends AbstractSecuritySchemeDefinition {

    private final String schemeName;
    private final String in;
    private final String keyName;

    public APIKeyDefinition(String schemeName, String in, String keyName, String description) {
        super("apiKey");
        this.schemeName = schemeName;
        this.in = in;
        this.keyName = keyName;
        setDescription(description);
    }

    public String getSchemeName() {
        return schemeName;
    }

    /** Where the key is sent: "header", "query" or "cookie". */
    public String getIn() {
        return in;
    }

    public String getKeyName() {
        return keyName;
    }
}
