/*
 * Resolves the provider connection definition for a connection alias and builds the alias's
 * connection settings map. The definition is looked up by comparing provider names, ignoring case,
 * against what the factory lists. The settings map is copied from the alias's other properties.
 */
package com.wm.app.b2b.server.streaming.admin;

import com.zallador.eventstreaming.api.ConnectionDefinition;
import com.zallador.eventstreaming.loader.ConnectionDefinitionFactory;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class DefaultConnectionAlias extends ConnectionAlias {

    DefaultConnectionAlias(IData document) throws StreamingSubsystemException {
        super(document);
    }

    /**
     * Throws CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS when the factory returns null or an empty
     * list. Otherwise it returns the first definition whose name equals getProviderType() ignoring
     * case, so a name of "kafka" matches a type of "KAFKA". If no name matches, it throws
     * CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION with the provider type.
     */
    protected ConnectionDefinition getConnectionDefinition() throws StreamingSubsystemException {
        List<ConnectionDefinition> connectionDefinitions = ConnectionDefinitionFactory.getAvailableProviders();
        if (connectionDefinitions == null || connectionDefinitions.isEmpty()) {
            throw new StreamingSubsystemException(StreamingBundle.CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS);
        }

        for (ConnectionDefinition c : connectionDefinitions) {
            JournalLogger.logDebugPlus(2, 15, 179, c.getName());
            if (c.getName().equalsIgnoreCase(getProviderType())) {
                return c;
            } 
        }

        throw new StreamingSubsystemException(StreamingBundle.CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION, getProviderType());
    }

    /**
     * Keys and values both become Strings through String.valueOf. Null properties yield an empty
     * HashMap. The result is a new mutable HashMap that subclasses may add to. Keys that become
     * equal after conversion keep the later value.
     */
    public Map<String, Object> getConnectionConfig() {
        Properties prop = getOtherProperties();
        if (prop == null) return new HashMap<>();
        return prop.entrySet().stream().collect(Collectors.toMap(e -> String.valueOf(e.getKey()), e -> String.valueOf(e.getValue()),
                                                                 (prev,next) -> next, HashMap::new));
    }
}
