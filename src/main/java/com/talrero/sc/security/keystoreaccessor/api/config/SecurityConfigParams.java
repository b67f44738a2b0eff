/*
 * Keeps keystore configurations keyed by alias, in the order they were added, and looks one up
 * exactly first, then ignoring case.
 */
package com.talrero.sc.security.keystoreaccessor.api.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keystores of a security configuration, by alias.
 */
public class SecurityConfigParams {

    private final Map<String, KeyStoreConfig> keyStores = new LinkedHashMap<>();

    public void addKeyStoreConfig(KeyStoreConfig config) {
        // A second keystore with the same alias replaces the first but keeps the first one's place
        // in the order.
        keyStores.put(config.getAlias(), config);
    }

    /** The keystore of the alias (case ignored), or null. */
    public KeyStoreConfig getKeyStoreConfig(String alias) {
        KeyStoreConfig c = keyStores.get(alias);
        if (c == null && alias != null) {
            // This scan runs only when the exact lookup misses. If two aliases differ only in
            // case, the one added first wins.
            for (Map.Entry<String, KeyStoreConfig> e : keyStores.entrySet()) {
                if (alias.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return c;
    }

    public KeyStoreConfig[] getKeyStoreConfigs() {
        return keyStores.values().toArray(new KeyStoreConfig[0]);
    }
}
