package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What composites and their components have in common: a name, an implementation (the asset type)
 * and a list of properties, each name at most once.
 */
public abstract class DeployerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected ImplementationConfig implementation;
    protected List<PropertyConfig> properties = new ArrayList<PropertyConfig>();

    public String getName() {
        return name;
    }

    public ImplementationConfig getImplementation() {
        return implementation;
    }

    public void setImplementation(ImplementationConfig implementation) {
        this.implementation = implementation;
    }

    /** The asset type of the implementation, or null when there is none. */
    public String getImplementationType() {
        return implementation != null ? implementation.getType() : null;
    }

    /** Adds the property; one of the same name that was there before is replaced. */
    public void addProperty(PropertyConfig property) {
        if (property == null) {
            return;
        }
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getName().equals(property.getName())) {
                properties.set(i, property);
                return;
            }
        }
        properties.add(property);
    }

    public void addProperties(List<PropertyConfig> props) {
        if (props != null) {
            for (PropertyConfig property : props) {
                addProperty(property);
            }
        }
    }

    public PropertyConfig getProperty(String propertyName) {
        for (PropertyConfig property : properties) {
            if (property.getName().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    public List<PropertyConfig> getProperties() {
        return properties;
    }

    public Map<String, PropertyConfig> getPropertiesAsMap() {
        Map<String, PropertyConfig> map = new LinkedHashMap<String, PropertyConfig>();
        for (PropertyConfig property : properties) {
            map.put(property.getName(), property);
        }
        return map;
    }

    public Map<String, String> getPropertiesAsStringMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (PropertyConfig property : properties) {
            map.put(property.getName(), property.getValue());
        }
        return map;
    }
}
