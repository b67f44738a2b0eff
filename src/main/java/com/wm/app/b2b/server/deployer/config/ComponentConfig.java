/*
 * Models one asset entry of an acdl composite: its name, optional display name, implementation,
 * properties and a list of dependency references, which round-trip through getXML and fromXML. A
 * per-thread list of name prefixes decides which native design targets may still be recorded as
 * references. That list must be set on the calling thread before addReference runs, otherwise
 * native design targets are dropped. Equality compares names and treats properties and references
 * as unordered collections.
 */
package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.acdl.AcdlConstants;
import com.talrero.deployer.common.acdl.AcdlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class ComponentConfig extends DeployerConfig implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * Each thread sees its own list; a thread that never set one gets null, and allowedNativeAsset
     * then rejects every native target.
     */
    private static ThreadLocal<List<String>> nativeServiceFilter = new ThreadLocal<>();

    private String displayName;
    private String dynamicVariableKey;

    /**
     * The text is split on commas without trimming, so "a, b" yields the prefixes "a" and " b",
     * and the second never matches a name that starts with "b".
     */
    public static void setNativeServiceFilters(String filters) {
        List<String> filterList = Arrays.asList(filters.split(","));
        setNativeServiceFilters(filterList);
    }

    public static void setNativeServiceFilters(List filters) {
        nativeServiceFilter.set(filters);
    }

    public static List<String> getNativeServiceFilters() {
        return nativeServiceFilter.get();
    }

    protected boolean isDynamic = true;
    private List<ReferenceConfig>   references = new ArrayList<ReferenceConfig>();

    public ComponentConfig(String name) {
        this.name = name;
    }

    public ComponentConfig(Element elem) {
        fromXML(elem);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Setting the display name also overwrites the dynamic variable key; call
     * setDynamicVariableKey afterwards to use a different key.
     */
    public void setDisplayName(String newName) {
        this.displayName = newName;
        this.dynamicVariableKey = newName;
    }

    /**
     * Only "design" assets are filtered: a non-native target is always added, and a native one
     * only when a thread filter prefix matches it. Other asset types are added unconditionally,
     * subject to the duplicate check.
     */
    public void addReference(String name, String target, String nsName, String assetType) {
        if ("design".equals(assetType)) {
            if (!AcdlUtils.isNativeAsset(target, AcdlConstants.SAGApplicationNs.IS) || allowedNativeAsset(target)) {
                addReference(new ReferenceConfig(name, target));
            }
        } else {
            addReference(new ReferenceConfig(name, target));
        }
    }

    private boolean allowedNativeAsset(String name) {
        if (nativeServiceFilter.get() != null) {
            // True when any filter entry is a prefix of the name; for example, filter "abc" admits
            // "abc.x" but not "xabc".
            return nativeServiceFilter.get().stream().filter(name::startsWith).findFirst().orElse(null) != null;
        }
        return false;
    }

    private void addReference(ReferenceConfig referenceConfig) {
        // Duplicates, as judged by ReferenceConfig.equals, are skipped, so the list keeps
        // first-insertion order without repeats.
        if (!references.contains(referenceConfig)) {
            references.add(referenceConfig);
        }
    }

    protected void removeReference(ReferenceConfig referenceConfig) {
        references.remove(referenceConfig);
    }

    /**
     * Based on the name alone, which keeps it consistent with equals because equal components
     * always have equal names.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ComponentConfig) {
            ComponentConfig otherConfig = (ComponentConfig) obj;
            if (!this.name.equals(otherConfig.name)) {
                return false;
            }
            // Checking containsAll in both directions makes the comparison ignore order, so [a, b]
            // and [b, a] are equal, and so are [a, a] and [a].
            if(!otherConfig.properties.containsAll(this.properties)){
                return false;
            }
            if(!this.properties.containsAll(otherConfig.properties)){
                return false;
            }

            if(!otherConfig.references.containsAll(this.references)){
                return false;
            }
            if(!this.references.containsAll(otherConfig.references)){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Children are emitted in a fixed order: implementation, then properties, then references. A
     * null or blank display name is left out.
     */
    public Element getXML(Namespace acdlNS) {
        Element comp = new Element("asset", acdlNS);
        comp.setAttribute("name", getName());
        if (this.displayName != null && this.displayName.trim().length() > 0) {
            comp.setAttribute("displayName", getDisplayName());
        }
        if(implementation != null) {
            comp.addContent(implementation.getXML(acdlNS));
        }
        if (properties != null && !properties.isEmpty()) {
            for (PropertyConfig property : properties) {
                comp.addContent(property.getXML(acdlNS));
            }
        }
        if (references != null && !references.isEmpty()) {
            for (ReferenceConfig reference : references) {
                comp.addContent(reference.getXML(acdlNS));
            }
        }
        return comp;
    }

    public List<ReferenceConfig> getReferences() {
        return references;
    }

    /**
     * Final because a constructor calls it. References read here go straight into the list,
     * bypassing the native-asset filter and the duplicate check in addReference. The dynamic
     * variable key is not set from XML.
     */
    public final void fromXML(Element element) {
        this.name = element.getAttributeValue("name");
        this.displayName = element.getAttributeValue("displayName");

        Element implementationElem = element.getChild("implementation.generic", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        this.implementation = new ImplementationConfig(implementationElem);
        List<Element> propertiesElem = element.getChildren("property", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        for (Element propetyElem : propertiesElem) {
            properties.add(new PropertyConfig(propetyElem));
        }
        List<Element> referencesElem = element.getChildren("dependsOn", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        for (Element referenceElem : referencesElem) {
            references.add(new ReferenceConfig(referenceElem));
        }
    }

    public String getDynamicVariableKey() {
        return dynamicVariableKey;
    }

    public void setDynamicVariableKey(String key) {
        this.dynamicVariableKey = key;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }
}
