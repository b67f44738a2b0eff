/*
 * Holds the XML rendering settings of one Swagger definition or parameter as independent mutable
 * fields, filled through setters after the no-argument constructor.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * How a Swagger definition or parameter is written in XML: name, namespace, prefix, attribute or wrapped.
 */
public class SwaggerXMLProperty {
    /**
     * Until their setters run, the strings stay null and both flags false, so an unconfigured
     * instance reports no name, prefix or namespace.
     */
    private String name;
    private boolean wrapped;
    private String prefix;
    private boolean attribute;
    private String namespace;

    public String getName() {
        return name;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isAttribute() {
        return attribute;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setAttribute(boolean attribute) {
        this.attribute = attribute;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }
}
