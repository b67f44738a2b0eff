package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import java.util.*;

/**
 * Components of the namespace model, as its callers use it.
 */
public class Components {
    private final Map<String, Schema> schemas = new LinkedHashMap<>();

    private Map<String, AbstractSecuritySchemeDefinition> securitySchemes;

    public Map<String, AbstractSecuritySchemeDefinition> getSecuritySchemes() {
        return securitySchemes;
    }

    /** The schemas by name. */
    public Map<String, Schema> getSchemas() {
        return schemas;
    }
}
