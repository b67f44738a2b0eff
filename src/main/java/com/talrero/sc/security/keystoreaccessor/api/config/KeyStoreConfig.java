package com.talrero.sc.security.keystoreaccessor.api.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One keystore of a security configuration: its alias, location, type and the aliases of its keys
 * (each with the handle of its password).
 */
public class KeyStoreConfig {

    private final String alias;
    private final String location;
    private final String type;
    private final List<String> keyAliasNames = new ArrayList<>();
    private final List<String> keyAliasHandles = new ArrayList<>();

    public KeyStoreConfig(String alias, String location, String type) {
        this.alias = alias;
        this.location = location;
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public void addKeyAlias(String name, String passwordHandle) {
        keyAliasNames.add(name);
        keyAliasHandles.add(passwordHandle);
    }

    public String[] getKeyAliasNames() {
        return keyAliasNames.toArray(new String[0]);
    }

    /** The password handle of the key alias, or null. */
    public String getKeyAliasHandle(String name) {
        int i = keyAliasNames.indexOf(name);
        return i < 0 ? null : keyAliasHandles.get(i);
    }
}
