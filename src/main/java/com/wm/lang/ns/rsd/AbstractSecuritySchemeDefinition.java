package com.wm.lang.ns.rsd;

/**
 * A security scheme a REST descriptor or OpenAPI document declares: its type (basic, apiKey,
 * oauth2, http, openIdConnect) and description.
 */
public abstract class AbstractSecuritySchemeDefinition {
    private java.util.Map<String, Object> extensions;


    protected String type;
    protected String description;

    protected AbstractSecuritySchemeDefinition(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
