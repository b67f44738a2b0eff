/*
 * Holds the XML naming settings of a schema as plain get and set pairs, with nothing derived or
 * checked.
 */
package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * How an OpenAPI schema is written in XML: element name, namespace, prefix, attribute or wrapped.
 */
public class XMLProperty {
    private String name;
    /**
     * Both flags are Boolean objects, so each has three states: true, false or null when never
     * set, and isAttribute and isWrapped return null in that last case.
     */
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

    public void setName(String name) {
        this.name = name;
    }

    public void setAttribute(Boolean attribute) {
        this.attribute = attribute;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setWrapped(Boolean wrapped) {
        this.wrapped = wrapped;
    }
}
