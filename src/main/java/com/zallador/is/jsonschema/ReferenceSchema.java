package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** "$ref": stands for the schema it points at, which the loader sets once the whole document is read. */
public class ReferenceSchema extends Schema {

    private final String refValue;
    private Schema referredSchema;

    public ReferenceSchema(String refValue) {
        this.refValue = refValue;
    }

    public String getRefValue() {
        return refValue;
    }

    public Schema getReferredSchema() {
        return referredSchema;
    }

    public void setReferredSchema(Schema referredSchema) {
        this.referredSchema = referredSchema;
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (referredSchema == null) {
            throw new SchemaException(schemaLocation, "$ref [" + refValue + "] is not resolved");
        }
        referredSchema.validate(subject, pointer, failures);
    }
}
