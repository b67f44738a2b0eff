/*
 * Models a dependsOn reference that can be read from or written to a JDOM element, with two
 * references compared by both name and target.
 */
package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A dependency of a component on another asset (the dependsOn element): a name and the component
 * name of the target.
 */
public class ReferenceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String target;

    public ReferenceConfig(String name, String target) {
        this.name = name;
        this.target = target;
    }

    /**
     * An absent attribute leaves its field null. The element itself must not be null.
     */
    public ReferenceConfig(Element elem) {
        this.name = elem.getAttributeValue("name");
        this.target = elem.getAttributeValue("target");
    }

    public String getName() {
        return name;
    }

    public String getTarget() {
        return target;
    }

    public Element getXML(Namespace acdlNS) {
        Element ref = new Element("dependsOn", acdlNS);
        if (name != null) {
            ref.setAttribute("name", name);
        }
        // name is written only when present, while target is always set.
        ref.setAttribute("target", target);
        return ref;
    }

    @Override
    public int hashCode() {
        // The hash uses target alone. This stays consistent with equals, because references that
        // are equal always have equal targets.
        return target != null ? target.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReferenceConfig)) {
            return false;
        }
        ReferenceConfig other = (ReferenceConfig) obj;
        // References are equal only when both target and name match, with null matching only null.
        return (target == null ? other.target == null : target.equals(other.target))
                && (name == null ? other.name == null : name.equals(other.name));
    }
}
