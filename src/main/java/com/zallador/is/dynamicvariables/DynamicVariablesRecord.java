package com.zallador.is.dynamicvariables;

import java.util.Properties;

/**
 * The properties of one record (an alias, a group, a listener...) of a configuration file.
 */
public class DynamicVariablesRecord {

    private final String key;
    private final Properties properties;

    public DynamicVariablesRecord(String key, Properties properties) {
        this.key = key;
        this.properties = properties == null ? new Properties() : properties;
    }

    public String getKey() {
        return key;
    }

    public Properties getProperties() {
        return properties;
    }
}
