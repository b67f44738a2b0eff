/*
 * Registers the connection type under the name "Mock" and reports runtime support.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.ConnectionDefinition;
import com.zallador.eventstreaming.api.ConnectionGroup;

import java.util.Map;

public class MockConnectionDefinition implements ConnectionDefinition {
    @Override
    public String getName() {
        return "Mock";
    }

    public boolean runtimeSupported() {
        return true;
    }

    @Override
    public ConnectionGroup createConnectionGroup(Map<String, Object> configuration) {
        // Configuration is ignored; each call gives a new group with its own empty storage.
        return new ConnectionGroupImpl();
    }

}
