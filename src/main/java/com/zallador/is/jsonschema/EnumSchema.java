package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** "enum": the instance must equal one of the listed values. */
public class EnumSchema extends Schema {

    private final List<JsonNode> values = new ArrayList<>();
    private final List<String> type;

    public EnumSchema(JsonNode enumValues, List<String> type) {
        enumValues.forEach(values::add);
        this.type = type;
    }

    /** The values as Java objects: String, Number, Boolean or null; objects and arrays as JSON. */
    public Set<Object> getPossibleValues() {
        Set<Object> set = new LinkedHashSet<>();
        for (JsonNode v : values) {
            set.add(JsonSchemaUtil.toJava(v));
        }
        return set;
    }

    /** The "type" given beside "enum", or null. */
    public List<String> getType() {
        return type;
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        for (JsonNode v : values) {
            if (JsonSchemaUtil.jsonEquals(v, subject)) {
                return;
            }
        }
        failures.add(failure(pointer, "enum", subject + " is not a valid enum value"));
    }
}
