/*
 * Accepts only the JSON null literal; any other value gets a type failure naming what was found.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** {"type": "null"}. */
public class NullSchema extends Schema {

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!subject.isNull()) {
            failures.add(failure(pointer, "type", "expected: null, found: " + JsonSchemaUtil.typeName(subject)));
        }
    }
}
