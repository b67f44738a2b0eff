/*
 * Holds the array keywords of one schema and checks an instance against them. readKeywords must
 * run first: it fills the fields from the schema JSON and builds each subschema through the
 * supplied sub function, at a location under schemaLocation. validateOwn then reads only those
 * fields. It checks the item count, uniqueness, each item against its item schema and finally
 * contains, adding one failure per broken keyword instead of stopping at the first.
 */
package com.zallador.is.jsonschema;

import java.util.ArrayList;
import java.util.function.BiFunction;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** An array schema: items (one schema for all, or one per position), item counts, uniqueness, contains. */
public class ArraySchema extends Schema {

    /**
     * Set when items is a single schema; it then applies to every position and itemSchemas stays
     * null.
     */
    Schema allItemSchema;
    /**
     * Set when items is an array: entry i checks item i, and positions past its end fall to
     * additionalItems.
     */
    List<Schema> itemSchemas;
    Integer minItems;
    Integer maxItems;
    boolean uniqueItemsPresent;
    boolean uniqueItems;
    boolean additionalItemsPresent;
    /**
     * True by default, so with an items array and no additionalItems keyword, extra positions are
     * accepted unchecked.
     */
    boolean additionalItems = true;
    Schema schemaOfAdditionalItems;
    Schema containedItemSchema;
    /**
     * When false, a non-array instance passes this schema untouched; when true it gets a type
     * failure.
     */
    boolean requiresArray;

    public Schema getAllItemSchema() {
        return allItemSchema;
    }

    public List<Schema> getItemSchemas() {
        return itemSchemas;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public boolean isUniqueItemsPresent() {
        return uniqueItemsPresent;
    }

    public boolean needsUniqueItems() {
        return uniqueItems;
    }

    public boolean isAdditionalItemsPresent() {
        return additionalItemsPresent;
    }

    public boolean permitsAdditionalItems() {
        return additionalItems;
    }

    public Schema getSchemaOfAdditionalItems() {
        return schemaOfAdditionalItems;
    }

    public Schema getContainedItemSchema() {
        return containedItemSchema;
    }

    /** Reads the array keywords; sub loads a subschema found at the given location. */
    public void readKeywords(JsonNode node, BiFunction<JsonNode, String, Schema> sub, boolean requiresArray) {
        this.requiresArray = requiresArray;
        String loc = schemaLocation;
        JsonNode items = node.get("items");
        if (items != null) {
            if (items.isArray()) {
                itemSchemas = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    itemSchemas.add(sub.apply(items.get(i), loc + "/items/" + i));
                }
            } else {
                allItemSchema = sub.apply(items, loc + "/items");
            }
        }
        minItems = node.has("minItems") ? node.get("minItems").intValue() : null;
        maxItems = node.has("maxItems") ? node.get("maxItems").intValue() : null;
        if (node.has("uniqueItems")) {
            uniqueItemsPresent = true;
            uniqueItems = node.get("uniqueItems").asBoolean();
        }
        JsonNode additional = node.get("additionalItems");
        if (additional != null) {
            additionalItemsPresent = true;
            // A boolean sets the permission. Any other value is read as a schema, and
            // additionalItems keeps its default true so that schema is what checks extra items.
            if (additional.isBoolean()) {
                additionalItems = additional.booleanValue();
            } else {
                schemaOfAdditionalItems = sub.apply(additional, loc + "/additionalItems");
            }
        }
        if (node.has("contains")) {
            containedItemSchema = sub.apply(node.get("contains"), loc + "/contains");
        }
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!subject.isArray()) {
            if (requiresArray) {
                failures.add(failure(pointer, "type", "expected type: JSONArray, found: " + JsonSchemaUtil.typeName(subject)));
            }
            return;
        }
        int size = subject.size();
        if (minItems != null && size < minItems) {
            failures.add(failure(pointer, "minItems", "expected minimum item count: " + minItems + ", found: " + size));
        }
        if (maxItems != null && size > maxItems) {
            failures.add(failure(pointer, "maxItems", "expected maximum item count: " + maxItems + ", found: " + size));
        }
        // Every pair is compared with JSON equality, so [1, 1.0] counts as a duplicate. Setting i
        // to size ends the outer loop as well, so at most one uniqueItems failure is reported.
        if (uniqueItems) {
            for (int i = 0; i < size; i++) {
                for (int j = i + 1; j < size; j++) {
                    if (JsonSchemaUtil.jsonEquals(subject.get(i), subject.get(j))) {
                        failures.add(failure(pointer, "uniqueItems", "array items are not unique"));
                        i = size;
                        break;
                    }
                }
            }
        }
        // allItemSchema takes precedence over itemSchemas; with neither, items are not checked.
        // Example: two item schemas, additionalItems false, an array of 4. Items 0 and 1 are
        // validated, item 2 adds 'expected: [2] array items, found: [4]', and the break skips item
        // 3.
        for (int i = 0; i < size; i++) {
            String childPointer = pointer + "/" + i;
            if (allItemSchema != null) {
                allItemSchema.validate(subject.get(i), childPointer, failures);
            } else if (itemSchemas != null) {
                if (i < itemSchemas.size()) {
                    itemSchemas.get(i).validate(subject.get(i), childPointer, failures);
                } else if (!additionalItems) {
                    failures.add(failure(pointer, "additionalItems",
                            "expected: [" + itemSchemas.size() + "] array items, found: [" + size + "]"));
                    break;
                } else if (schemaOfAdditionalItems != null) {
                    schemaOfAdditionalItems.validate(subject.get(i), childPointer, failures);
                }
            }
        }
        // The search stops at the first match. matches is not given the failures list, so items
        // that fail leave no trace. An empty array never satisfies contains.
        if (containedItemSchema != null) {
            boolean found = false;
            for (int i = 0; i < size && !found; i++) {
                found = matches(containedItemSchema, subject.get(i), pointer + "/" + i);
            }
            if (!found) {
                failures.add(failure(pointer, "contains", "expected at least one array item to match 'contains' schema"));
            }
        }
    }
}
