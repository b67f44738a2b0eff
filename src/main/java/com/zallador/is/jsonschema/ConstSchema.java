package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** "const": the instance must equal the one permitted value. */
public class ConstSchema extends Schema {

    private final JsonNode permittedValue;
    private final List<String> type;

    public ConstSchema(JsonNode permittedValue, List<String> type) {
        this.permittedValue = permittedValue;
        this.type = type;
    }

    /** The value as a Java object: String, Number, Boolean or null; objects and arrays as JSON. */
    public Object getPermittedValue() {
        return JsonSchemaUtil.toJava(permittedValue);
    }

    /** The "type" given beside "const", or null. */
    public List<String> getType() {
        return type;
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!JsonSchemaUtil.jsonEquals(permittedValue, subject)) {
            failures.add(failure(pointer, "const", subject + " does not match the const value " + permittedValue));
        }
    }
}
