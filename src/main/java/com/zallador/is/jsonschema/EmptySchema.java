package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** The schema {} (or true): every instance is valid. */
public class EmptySchema extends Schema {

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
    }
}
