/*
 * Fails every instance, adding one failure under the keyword false whatever the value.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** The schema false: no instance is valid. */
public class FalseSchema extends Schema {

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        failures.add(failure(pointer, "false", "false schema always fails"));
    }
}
