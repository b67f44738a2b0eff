/*
 * Hands out pretty-printing Jackson writers from the swagger library: JSON for SwaggerFormat.JSON,
 * and YAML for any other format, null included. createInstance builds the single shared instance
 * on its first call and returns that instance afterwards.
 */
package com.zallador.is.rest;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.zallador.is.rest.swagger.SwaggerFormat;

import io.swagger.util.Json;
import io.swagger.util.Yaml;

class SwaggerWriterFactory {
    private static SwaggerWriterFactory _instance;

    private SwaggerWriterFactory() {
        // Use createInstance()
    }

    public static SwaggerWriterFactory createInstance() {
        if (_instance == null) {
            _instance = new SwaggerWriterFactory();
        }

        return _instance;
    }

    public ObjectWriter createWriter(SwaggerFormat format) {
        ObjectWriter writer = null;
        if (format == SwaggerFormat.JSON) {
            writer = Json.pretty();
        } else {
            writer = Yaml.pretty();
        }

        return writer;
    }
}
