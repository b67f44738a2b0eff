package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * How an OpenAPI schema is written in XML: element name, namespace, prefix, attribute or wrapped.
 */
public class XMLProperty {
    private String name;
    private Boolean attribute;
    private String namespace;
    private String prefix;
    private Boolean wrapped;

    public String getName() {
        return name;
    }

    public Boolean isAttribute() {
        return attribute;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPrefix() {
        return prefix;
    }

    public Boolean isWrapped() {
        return wrapped;
    }
}
