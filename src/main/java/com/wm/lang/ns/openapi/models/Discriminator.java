package com.wm.lang.ns.openapi.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which property of a payload tells the schemas of a oneOf/anyOf apart, and which schema each
 * of its values maps to.
 */
public class Discriminator {

    private String propertyName;
    private final Map<String, String> mappings = new LinkedHashMap<>();

    public Discriminator() {
    }

    public Discriminator(String propertyName) {
        this.propertyName = propertyName;
    }

    public Discriminator(String propertyName, Map<String, String> mappings) {
        this.propertyName = propertyName;
        if (mappings != null) {
            this.mappings.putAll(mappings);
        }
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    /** Replaces the mapping of discriminator values to document type names. */
    public void setMappings(Map<String, String> mappings) {
        this.mappings.clear();
        if (mappings != null) {
            this.mappings.putAll(mappings);
        }
    }
}
