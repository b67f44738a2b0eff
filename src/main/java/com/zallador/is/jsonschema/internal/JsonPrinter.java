/*
 * Writes a schema's source JSON as compact text through JsonNode.toString; Schema.toString runs it
 * over a StringWriter.
 */
package com.zallador.is.jsonschema.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/** Writes schema JSON to a writer. */
public class JsonPrinter {

    private final Writer writer;

    public JsonPrinter(Writer writer) {
        this.writer = writer;
    }

    public void print(JsonNode node) {
        try {
            // A schema loaded without source JSON prints as an empty object.
            writer.write(node == null ? "{}" : node.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
