package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.acdl.AcdlConstants;

import java.io.Serializable;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The implementation of a composite or component: its asset type and, for assets that live in a
 * namespace or package, that namespace (written as the implementation.generic element).
 */
public class ImplementationConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String ELEMENT = "implementation.generic";

    private String type;
    private String namespace;

    public ImplementationConfig(String type) {
        this(type, null);
    }

    public ImplementationConfig(String type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    /** Reads the implementation.generic element; a missing element gives an empty implementation. */
    public ImplementationConfig(Element elem) {
        if (elem != null) {
            this.type = elem.getAttributeValue("type");
            this.namespace = elem.getAttributeValue("namespace");
        }
    }

    public String getType() {
        return type;
    }

    public Element getXML(Namespace acdlNS) {
        Element impl = new Element(ELEMENT, acdlNS != null ? acdlNS : Namespace.getNamespace(AcdlConstants.ACDL_NS));
        if (type != null) {
            impl.setAttribute("type", type);
        }
        if (namespace != null) {
            impl.setAttribute("namespace", namespace);
        }
        return impl;
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }

    /** Equal to another implementation of the same type and namespace, or to its type name. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return obj.equals(type);
        }
        if (obj instanceof ImplementationConfig) {
            ImplementationConfig other = (ImplementationConfig) obj;
            return eq(type, other.type) && eq(namespace, other.namespace);
        }
        return false;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return type;
    }
}
