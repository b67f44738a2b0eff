package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** "not": an instance is valid only when it does not match the given schema. */
public class NotSchema extends Schema {

    private final Schema mustNotMatch;

    public NotSchema(Schema mustNotMatch) {
        this.mustNotMatch = mustNotMatch;
    }

    public Schema getMustNotMatch() {
        return mustNotMatch;
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (matches(mustNotMatch, subject, pointer)) {
            failures.add(failure(pointer, "not", "subject must not be valid against schema " + mustNotMatch));
        }
    }
}
