/*
 * Applies then or else depending on whether the instance matches if. Without an if schema nothing
 * is checked, so then and else alone have no effect. The if test itself adds no failures to the
 * list; only the chosen branch can add them.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

/** if/then/else: an instance matching "if" must match "then", any other must match "else". */
public class ConditionalSchema extends Schema {

    private final Schema ifSchema;
    private final Schema thenSchema;
    private final Schema elseSchema;

    public ConditionalSchema(Schema ifSchema, Schema thenSchema, Schema elseSchema) {
        this.ifSchema = ifSchema;
        this.thenSchema = thenSchema;
        this.elseSchema = elseSchema;
    }

    public Optional<Schema> getIfSchema() {
        return Optional.ofNullable(ifSchema);
    }

    public Optional<Schema> getThenSchema() {
        return Optional.ofNullable(thenSchema);
    }

    public Optional<Schema> getElseSchema() {
        return Optional.ofNullable(elseSchema);
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (ifSchema == null) {
            return;
        }
        if (matches(ifSchema, subject, pointer)) {
            if (thenSchema != null) {
                thenSchema.validate(subject, pointer, failures);
            }
        } else if (elseSchema != null) {
            elseSchema.validate(subject, pointer, failures);
        }
    }
}
