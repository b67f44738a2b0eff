package com.zallador.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.jsonschema.internal.JsonPrinter;
import com.zallador.is.jsonschema.loader.JsonValue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A loaded JSON schema. Each schema keeps the JSON it was loaded from (printed by describeTo and
 * toString), its annotations and its location in the schema document; validate checks a JSON
 * instance and throws a ValidationException listing the violations.
 */
public abstract class Schema {

    protected JsonNode source;
    protected String id;
    protected String title;
    protected String description;
    protected Boolean readOnly;
    protected Boolean writeOnly;
    protected String schemaLocation;
    protected NotSchema notSchema;
    protected ConditionalSchema conditionalSchema;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public Boolean isWriteOnly() {
        return writeOnly;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    /** The "not" keyword given beside this schema's own keywords, or null. */
    public NotSchema getNotSchema() {
        return notSchema;
    }

    /** The "if"/"then"/"else" keywords given beside this schema's own keywords, or null. */
    public ConditionalSchema getConditionalSchema() {
        return conditionalSchema;
    }

    /**
     * Validates a JSON instance (a JsonValue, a JsonNode or a plain Java value).
     * @throws ValidationException when the instance violates the schema
     */
    public void validate(Object subject) {
        List<ValidationException> failures = new ArrayList<>();
        validate(JsonValue.toNode(subject), "#", failures);
        ValidationException.throwFor(this, failures);
    }

    void validate(JsonNode subject, String pointer, List<ValidationException> failures) {
        validateOwn(subject, pointer, failures);
        if (notSchema != null) {
            notSchema.validateOwn(subject, pointer, failures);
        }
        if (conditionalSchema != null) {
            conditionalSchema.validateOwn(subject, pointer, failures);
        }
    }

    abstract void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures);

    boolean matches(Schema schema, JsonNode subject, String pointer) {
        List<ValidationException> sub = new ArrayList<>();
        schema.validate(subject, pointer, sub);
        return sub.isEmpty();
    }

    ValidationException failure(String pointer, String keyword, String message) {
        return new ValidationException(schemaLocation, pointer, keyword, message, null);
    }

    public void describeTo(JsonPrinter writer) {
        writer.print(source);
    }

    /** Called by the loader to fill the common annotations. */
    public void init(JsonNode node, String location) {
        this.source = node;
        this.schemaLocation = location;
        if (node != null && node.isObject()) {
            JsonNode idNode = node.has("$id") ? node.get("$id") : node.get("id");
            id = idNode != null && idNode.isTextual() ? idNode.asText() : null;
            title = node.has("title") ? node.get("title").asText() : null;
            description = node.has("description") ? node.get("description").asText() : null;
            readOnly = node.has("readOnly") ? node.get("readOnly").asBoolean() : null;
            writeOnly = node.has("writeOnly") ? node.get("writeOnly").asBoolean() : null;
        }
    }

    public void setNotSchema(NotSchema notSchema) {
        this.notSchema = notSchema;
    }

    public void setConditionalSchema(ConditionalSchema conditionalSchema) {
        this.conditionalSchema = conditionalSchema;
    }

    @Override
    public String toString() {
        StringWriter w = new StringWriter();
        describeTo(new JsonPrinter(w));
        return w.toString();
    }
}
