/*
 * Rejects every JSON value that is not a boolean, with a type failure naming the type found.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** {"type": "boolean"}. */
public class BooleanSchema extends Schema {

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!subject.isBoolean()) {
            failures.add(failure(pointer, "type", "expected type: Boolean, found: " + JsonSchemaUtil.typeName(subject)));
        }
    }
}
