/*
 * Keeps one lazily created, process-wide registry of dynamic variable providers keyed by prefix,
 * seeded at construction with the environment provider. Registering a prefix that is already
 * present replaces its provider. Every access is synchronized, and the accessors hand out copies,
 * so callers cannot change the registry.
 */
package com.zallador.is.dynamicvariables;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The providers of dynamic variables, by prefix. The environment variables of the server's
 * process are always there, written $env{NAME}.
 */
public final class DynamicVariablesProviderRegistry {

    private static DynamicVariablesProviderRegistry instance;

    /**
     * Insertion order is kept, and getDynamicVariablesPrefix preserves it; the HashMap copy from
     * getProviders does not.
     */
    private final Map<String, IDynamicVariablesProvider> providers = new LinkedHashMap<>();

    private DynamicVariablesProviderRegistry() {
        register(new EnvironmentVariablesProvider());
    }

    public static synchronized DynamicVariablesProviderRegistry instance() {
        if (instance == null) {
            instance = new DynamicVariablesProviderRegistry();
        }
        return instance;
    }

    public synchronized void register(IDynamicVariablesProvider provider) {
        providers.put(provider.getPrefix(), provider);
    }

    public synchronized Set<String> getDynamicVariablesPrefix() {
        return new LinkedHashMap<>(providers).keySet();
    }

    public synchronized IDynamicVariablesProvider getDynamicVariableProvider(String prefix) {
        return providers.get(prefix);
    }

    public synchronized Map<String, IDynamicVariablesProvider> getProviders() {
        return new HashMap<>(providers);
    }

    /** $env{NAME} stands for the environment variable NAME; an unset one is left as written. */
    static final class EnvironmentVariablesProvider implements IDynamicVariablesProvider {

        private static final String PREFIX = "$env{";

        public String getPrefix() {
            return PREFIX;
        }

        public String replaceDynamicVariable(String content) {
            if (content == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int start;
            // For example, "a $env{HOME} b" with HOME set to /h gives "a /h b". An unset name
            // keeps "$env{HOME}" as written. A prefix with no closing brace ends the loop.
            while ((start = content.indexOf(PREFIX, from)) >= 0) {
                int end = content.indexOf('}', start + PREFIX.length());
                if (end < 0) {
                    break;
                }
                String name = content.substring(start + PREFIX.length(), end);
                String value = System.getenv(name);
                sb.append(content, from, start).append(value != null ? value : content.substring(start, end + 1));
                from = end + 1;
            }
            // Copies the text after the last variable, or from an unclosed prefix, unchanged.
            sb.append(content.substring(from));
            return sb.toString();
        }

        public Map<String, String> getDynamicVariables() {
            return new HashMap<>(System.getenv());
        }
    }
}
