/*
 * Shared JSON helpers for the schema classes: one configured ObjectMapper, a parser wrapper, the
 * type names used in failure messages, the value-based equality used by const, enum and
 * uniqueItems, and the conversion of scalars to Java values for the const and enum getters.
 */
package com.zallador.is.jsonschema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;

/** JSON helpers of the schema library: parsing, type names and JSON equality. */
public final class JsonSchemaUtil {

    /**
     * Floats parse as BigDecimal, so a decimal such as 0.1 keeps its exact digits rather than a
     * double approximation.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private JsonSchemaUtil() {
    }

    /**
     * Parses JSON text. A syntax error comes out as an UncheckedIOException whose cause is the
     * parser's exception.
     */
    public static JsonNode stringToNode(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A null node and a missing node both read as null. Integral numbers are Integer and other
     * numbers Number; any other node type falls back to Jackson's enum name.
     */
    static String typeName(JsonNode node) {
        if (node == null || node.isNull()) {
            return "null";
        }
        if (node.isObject()) {
            return "JSONObject";
        }
        if (node.isArray()) {
            return "JSONArray";
        }
        if (node.isTextual()) {
            return "String";
        }
        if (node.isBoolean()) {
            return "Boolean";
        }
        if (node.isIntegralNumber()) {
            return "Integer";
        }
        return node.isNumber() ? "Number" : node.getNodeType().toString();
    }

    /** JSON equality: numbers compare by value (1 equals 1.0), objects ignore member order. */
    static boolean jsonEquals(JsonNode a, JsonNode b) {
        // Numbers are compared before the node-type test, so an int node 1 and a decimal node 1.0
        // are equal. compareTo ignores scale, where BigDecimal.equals would not.
        if (a.isNumber() && b.isNumber()) {
            return a.decimalValue().compareTo(b.decimalValue()) == 0;
        }
        if (a.getNodeType() != b.getNodeType()) {
            return false;
        }
        if (a.isArray()) {
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (!jsonEquals(a.get(i), b.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a.isObject()) {
            // Equal sizes, together with every key of a being found in b with an equal value, mean
            // b has no extra keys.
            if (a.size() != b.size()) {
                return false;
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = a.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode other = b.get(e.getKey());
                if (other == null || !jsonEquals(e.getValue(), other)) {
                    return false;
                }
            }
            return true;
        }
        // Strings, booleans and nulls fall to Jackson's own equals.
        return a.equals(b);
    }

    /** A JSON scalar as a Java value (String, Number, Boolean or null); objects and arrays stay JSON. */
    static Object toJava(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            return node.asText();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isNumber()) {
            return node.numberValue();
        }
        return node;
    }
}
