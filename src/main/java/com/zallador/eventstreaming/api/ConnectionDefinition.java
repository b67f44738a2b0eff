package com.zallador.eventstreaming.api;

import com.zallador.eventstreaming.api.exceptions.StreamingException;

import java.util.Map;

/**
 * A streaming provider: its name, and how to connect to a server of it. Providers are found by
 * ConnectionDefinitionFactory.
 */
public interface ConnectionDefinition {

    String getName();

    ConnectionGroup createConnectionGroup(Map<String, Object> configuration) throws StreamingException;
}
