/*
 * Holds named schemas and security schemes in insertion-ordered maps. The schemas map is final and
 * setSchemas copies entries into it, so a map taken from getSchemas stays live after a reset.
 * setSecuritySchemes instead replaces its map with the one given, which may be null.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import java.util.*;

/**
 * The reusable parts of an OpenAPI document: schemas and security schemes by name.
 */
public class Components {
    private final Map<String, Schema> schemas = new LinkedHashMap<>();

    private Map<String, AbstractSecuritySchemeDefinition> securitySchemes = new LinkedHashMap<>();

    public Map<String, AbstractSecuritySchemeDefinition> getSecuritySchemes() {
        return securitySchemes;
    }

    /** The schemas by name. */
    public Map<String, Schema> getSchemas() {
        return schemas;
    }

    public void setSchemas(java.util.Map<String, Schema> schemas) {
        // Clearing first makes the new entries replace the old ones entirely; a null argument
        // leaves no schemas.
        this.schemas.clear();
        if (schemas != null) {
            this.schemas.putAll(schemas);
        }
    }

    public void setSecuritySchemes(Map<String, AbstractSecuritySchemeDefinition> securitySchemes) {
        this.securitySchemes = securitySchemes;
    }

    public void addSchema(String name, Schema schema) {
        schemas.put(name, schema);
    }
}
