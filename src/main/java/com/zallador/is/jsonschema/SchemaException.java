package com.zallador.is.jsonschema;

/**
 * Thrown when a JSON schema cannot be loaded or used; the message starts with the location of the
 * offending part of the schema.
 */
public class SchemaException extends RuntimeException {

    public SchemaException(String schemaLocation, String message) {
        super(schemaLocation == null ? message : schemaLocation + ": " + message);
    }
}
