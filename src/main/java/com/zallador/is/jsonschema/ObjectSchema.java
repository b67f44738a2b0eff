/*
 * Holds the object keywords of one schema and checks an instance against them. readKeywords must
 * run first; it builds the property, pattern, additional, dependency and propertyNames subschemas
 * through sub at locations under schemaLocation. validateOwn reads only the resulting fields. It
 * checks the member count and the required names once, then walks each member of the instance. For
 * each member it applies the property and matching pattern schemas, then additionalProperties if
 * none applied, then the propertyNames test and any dependencies the member triggers. Every broken
 * rule adds a failure, so one instance can yield many.
 */
package com.zallador.is.jsonschema;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.BiFunction;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** An object schema: properties, required, property counts, additional/pattern properties, dependencies. */
public class ObjectSchema extends Schema {

    /**
     * Keyed by exact member name and kept in schema order.
     */
    final Map<String, Schema> propertySchemas = new LinkedHashMap<>();
    /**
     * Null when the keyword is absent or not an array; then no member is required.
     */
    List<String> requiredProperties;
    Integer minProperties;
    Integer maxProperties;
    boolean additionalPropertiesPresent;
    /**
     * True by default, so unknown members are accepted unless additionalProperties is false.
     */
    boolean additionalProperties = true;
    /**
     * Set when additionalProperties is a schema. additionalProperties then stays true and this
     * schema checks the unmatched members.
     */
    Schema schemaOfAdditionalProperties;
    /**
     * Keys are compiled regexes. A member can match several of them and is validated against each.
     */
    final Map<Pattern, Schema> patternProperties = new LinkedHashMap<>();
    /**
     * Dependencies given as a schema: the whole object must match it when the named member is
     * present.
     */
    final Map<String, Schema> schemaDependencies = new LinkedHashMap<>();
    /**
     * Dependencies given as an array: the names that must also be present when the key member is
     * present.
     */
    final Map<String, Set<String>> propertyDependencies = new LinkedHashMap<>();
    Schema propertyNameSchema;
    boolean requiresObject;

    public Map<String, Schema> getPropertySchemas() {
        return propertySchemas;
    }

    public List<String> getRequiredProperties() {
        return requiredProperties;
    }

    public Integer getMinProperties() {
        return minProperties;
    }

    public Integer getMaxProperties() {
        return maxProperties;
    }

    public boolean isAdditionalPropertiesPresent() {
        return additionalPropertiesPresent;
    }

    public boolean permitsAdditionalProperties() {
        return additionalProperties;
    }

    public Schema getSchemaOfAdditionalProperties() {
        return schemaOfAdditionalProperties;
    }

    public Map<Pattern, Schema> getPatternProperties() {
        return patternProperties;
    }

    public Map<String, Schema> getSchemaDependencies() {
        return schemaDependencies;
    }

    public Map<String, Set<String>> getPropertyDependencies() {
        return propertyDependencies;
    }

    public Schema getPropertyNameSchema() {
        return propertyNameSchema;
    }

    /** Reads the object keywords; sub loads a subschema found at the given location. */
    public void readKeywords(JsonNode node, BiFunction<JsonNode, String, Schema> sub, boolean requiresObject) {
        this.requiresObject = requiresObject;
        String loc = schemaLocation;
        JsonNode props = node.get("properties");
        if (props != null) {
            props.fields().forEachRemaining(e -> propertySchemas.put(e.getKey(), sub.apply(e.getValue(), loc + "/properties/" + e.getKey())));
        }
        if (node.has("required") && node.get("required").isArray()) {
            requiredProperties = new ArrayList<>();
            // asText turns a non-string entry into its text, so 1 in required names the member
            // "1".
            node.get("required").forEach(r -> requiredProperties.add(r.asText()));
        }
        minProperties = node.has("minProperties") ? node.get("minProperties").intValue() : null;
        maxProperties = node.has("maxProperties") ? node.get("maxProperties").intValue() : null;
        JsonNode additional = node.get("additionalProperties");
        if (additional != null) {
            additionalPropertiesPresent = true;
            if (additional.isBoolean()) {
                additionalProperties = additional.booleanValue();
            } else {
                schemaOfAdditionalProperties = sub.apply(additional, loc + "/additionalProperties");
            }
        }
        JsonNode patterns = node.get("patternProperties");
        if (patterns != null) {
            // Patterns are compiled here, so an invalid regex in the schema throws from
            // readKeywords, not during validation.
            patterns.fields().forEachRemaining(e -> patternProperties.put(Pattern.compile(e.getKey()),
                    sub.apply(e.getValue(), loc + "/patternProperties/" + e.getKey())));
        }
        JsonNode deps = node.get("dependencies");
        if (deps != null) {
            deps.fields().forEachRemaining(e -> {
                // An array value is a list of required names; any other value is read as a schema.
                if (e.getValue().isArray()) {
                    Set<String> names = new LinkedHashSet<>();
                    e.getValue().forEach(n -> names.add(n.asText()));
                    propertyDependencies.put(e.getKey(), names);
                } else {
                    schemaDependencies.put(e.getKey(), sub.apply(e.getValue(), loc + "/dependencies/" + e.getKey()));
                }
            });
        }
        if (node.has("propertyNames")) {
            propertyNameSchema = sub.apply(node.get("propertyNames"), loc + "/propertyNames");
        }
    }

    @Override
    void validateOwn(JsonNode subject, String pointer, List<ValidationException> failures) {
        if (!subject.isObject()) {
            if (requiresObject) {
                failures.add(failure(pointer, "type", "expected type: JSONObject, found: " + JsonSchemaUtil.typeName(subject)));
            }
            return;
        }
        int count = subject.size();
        if (minProperties != null && count < minProperties) {
            failures.add(failure(pointer, "minProperties", "minimum size: [" + minProperties + "], found: [" + count + "]"));
        }
        if (maxProperties != null && count > maxProperties) {
            failures.add(failure(pointer, "maxProperties", "maximum size: [" + maxProperties + "], found: [" + count + "]"));
        }
        // Required names are checked once against the whole object, apart from the member walk
        // below.
        if (requiredProperties != null) {
            for (String name : requiredProperties) {
                if (!subject.has(name)) {
                    failures.add(failure(pointer, "required", "required key [" + name + "] not found"));
                }
            }
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = subject.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            String name = e.getKey();
            // The member name becomes a JSON Pointer token. The ~ replacement must come first;
            // otherwise the ~ of an inserted ~1 would be escaped again, turning a/b into a~01b
            // instead of a~1b.
            String childPointer = pointer + "/" + name.replace("~", "~0").replace("/", "~1");
            boolean known = false;
            Schema property = propertySchemas.get(name);
            if (property != null) {
                known = true;
                property.validate(e.getValue(), childPointer, failures);
            }
            // find matches anywhere in the name unless the pattern is anchored: x also matches
            // box, while ^x matches only names starting with x.
            for (Map.Entry<Pattern, Schema> pp : patternProperties.entrySet()) {
                if (pp.getKey().matcher(name).find()) {
                    known = true;
                    pp.getValue().validate(e.getValue(), childPointer, failures);
                }
            }
            // Applies only to members matched by neither properties nor any pattern. Example:
            // properties {a}, patternProperties {^x}, additionalProperties false. Members a and x1
            // go to their schemas, while member b adds 'extraneous key [b] is not permitted'.
            if (!known) {
                if (!additionalProperties) {
                    failures.add(failure(pointer, "additionalProperties", "extraneous key [" + name + "] is not permitted"));
                } else if (schemaOfAdditionalProperties != null) {
                    schemaOfAdditionalProperties.validate(e.getValue(), childPointer, failures);
                }
            }
            // The name is wrapped as a JSON string node for the test. The nested failures are not
            // kept; each bad name adds a single propertyNames failure.
            if (propertyNameSchema != null
                    && !matches(propertyNameSchema, JsonSchemaUtil.MAPPER.getNodeFactory().textNode(name), pointer)) {
                failures.add(failure(pointer, "propertyNames", "property name [" + name + "] is not valid"));
            }
            // Only members that are present trigger their dependencies. Each missing needed name
            // adds its own failure.
            Set<String> needed = propertyDependencies.get(name);
            if (needed != null) {
                for (String n : needed) {
                    if (!subject.has(n)) {
                        failures.add(failure(pointer, "dependencies", "property [" + n + "] is required by [" + name + "]"));
                    }
                }
            }
            Schema dependency = schemaDependencies.get(name);
            if (dependency != null) {
                // A schema dependency validates the whole object at this object's pointer, not the
                // member, and adds its failures directly.
                dependency.validate(subject, pointer, failures);
            }
        }
    }
}
