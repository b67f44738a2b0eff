package com.zallador.eventstreaming.loader;

import com.zallador.eventstreaming.api.ConnectionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the streaming providers on the class path: each declares its ConnectionDefinition as a
 * service (META-INF/services/com.zallador.eventstreaming.api.ConnectionDefinition).
 */
public final class ConnectionDefinitionFactory {

    private ConnectionDefinitionFactory() {
    }

    public static List<ConnectionDefinition> getAvailableProviders() {
        List<ConnectionDefinition> providers = new ArrayList<ConnectionDefinition>();
        for (ConnectionDefinition d : ServiceLoader.load(ConnectionDefinition.class,
                ConnectionDefinitionFactory.class.getClassLoader())) {
            providers.add(d);
        }
        return providers;
    }
}
