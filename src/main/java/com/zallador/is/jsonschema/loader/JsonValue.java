package com.zallador.is.jsonschema.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A parsed JSON document handed to the library: either a schema to load (ofSchema) or an instance
 * to validate (of).
 */
public class JsonValue {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode node;

    private JsonValue(JsonNode node) {
        this.node = node;
    }

    public static JsonValue of(Object value) {
        return new JsonValue(toNode(value));
    }

    public static JsonValue ofSchema(Object value) {
        return new JsonValue(toNode(value));
    }

    public JsonNode getNode() {
        return node;
    }

    /** A JsonValue, a JsonNode or a plain Java value (maps, lists, scalars) as a JsonNode. */
    public static JsonNode toNode(Object value) {
        if (value instanceof JsonValue) {
            return ((JsonValue) value).node;
        }
        if (value instanceof JsonNode) {
            return (JsonNode) value;
        }
        return MAPPER.valueToTree(value);
    }
}
