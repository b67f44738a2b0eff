package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * XMLProperty of the namespace model, as its callers use it.
 */
public class XMLProperty {
    private String name;
    private boolean attribute;
    private String namespace;
    private String prefix;
    private boolean wrapped;

    public String getName() {
        return name;
    }

    public boolean isAttribute() {
        return attribute;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isWrapped() {
        return wrapped;
    }
}
