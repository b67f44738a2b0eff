package com.zallador.is.jsonschema.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.jsonschema.ArraySchema;
import com.zallador.is.jsonschema.BooleanSchema;
import com.zallador.is.jsonschema.CombinedSchema;
import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.ConstSchema;
import com.zallador.is.jsonschema.EmptySchema;
import com.zallador.is.jsonschema.EnumSchema;
import com.zallador.is.jsonschema.FalseSchema;
import com.zallador.is.jsonschema.NotSchema;
import com.zallador.is.jsonschema.NullSchema;
import com.zallador.is.jsonschema.NumberSchema;
import com.zallador.is.jsonschema.ObjectSchema;
import com.zallador.is.jsonschema.ReferenceSchema;
import com.zallador.is.jsonschema.Schema;
import com.zallador.is.jsonschema.SchemaException;
import com.zallador.is.jsonschema.StringSchema;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON schema document into Schema objects. "$ref" values are JSON pointers into the same
 * document ("#", "#/definitions/x"); they are resolved after the whole document is loaded, so
 * recursive schemas load.
 */
public class SchemaLoader {

    private final JsonNode root;
    private final Map<String, Schema> loaded = new HashMap<>();
    private final Deque<ReferenceSchema> unresolved = new ArrayDeque<>();

    private SchemaLoader(JsonNode root) {
        this.root = root;
    }

    public static Schema load(JsonValue schemaJson) {
        SchemaLoader loader = new SchemaLoader(schemaJson.getNode());
        Schema schema = loader.load(loader.root, "#");
        while (!loader.unresolved.isEmpty()) {
            ReferenceSchema ref = loader.unresolved.poll();
            ref.setReferredSchema(loader.resolve(ref));
        }
        return schema;
    }

    private Schema resolve(ReferenceSchema ref) {
        String value = ref.getRefValue();
        if (!value.startsWith("#")) {
            throw new SchemaException(ref.getSchemaLocation(), "$ref [" + value + "] outside this document is not supported");
        }
        JsonNode node = root;
        String pointer = URLDecoder.decode(value.substring(1), StandardCharsets.UTF_8);
        if (!pointer.isEmpty()) {
            for (String token : pointer.substring(1).split("/", -1)) {
                token = token.replace("~1", "/").replace("~0", "~");
                node = node.isArray() && token.matches("\\d+") ? node.get(Integer.parseInt(token)) : node.get(token);
                if (node == null) {
                    throw new SchemaException(ref.getSchemaLocation(), "$ref [" + value + "] not found");
                }
            }
        }
        return load(node, value);
    }

    private Schema load(JsonNode node, String location) {
        Schema schema = loaded.get(location);
        if (schema == null) {
            schema = build(node, location);
            loaded.put(location, schema);
        }
        return schema;
    }

    private Schema sub(JsonNode node, String location) {
        return load(node, location);
    }

    private Schema build(JsonNode node, String loc) {
        if (node.isBoolean()) {
            return init(node.booleanValue() ? new EmptySchema() : new FalseSchema(), node, loc);
        }
        if (!node.isObject()) {
            throw new SchemaException(loc, "expected type: one of Boolean or JSONObject, found: " + node.getNodeType());
        }
        if (node.has("$ref")) {
            ReferenceSchema ref = init(new ReferenceSchema(node.get("$ref").asText()), node, loc);
            unresolved.add(ref);
            return ref;
        }
        List<String> types = types(node, loc);
        List<Schema> parts = new java.util.ArrayList<>();
        boolean valueKeyword = node.has("enum") || node.has("const");
        Schema typed = null;
        if (!valueKeyword || hasAny(node, OBJECT_KEYS) || hasAny(node, ARRAY_KEYS) || hasAny(node, STRING_KEYS)
                || hasAny(node, NUMBER_KEYS)) {
            typed = typed(node, loc, types);
        }
        if (node.has("enum")) {
            if (!node.get("enum").isArray()) {
                throw new SchemaException(loc + "/enum", "expected type: JSONArray");
            }
            parts.add(init(new EnumSchema(node.get("enum"), types), node, loc));
        }
        if (node.has("const")) {
            parts.add(init(new ConstSchema(node.get("const"), types), node, loc));
        }
        for (CombinedSchema.ValidationCriterion c : CombinedSchema.ValidationCriterion.values()) {
            JsonNode list = node.get(c.toString());
            if (list != null) {
                if (!list.isArray()) {
                    throw new SchemaException(loc + "/" + c, "expected type: JSONArray");
                }
                List<Schema> subs = new java.util.ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    subs.add(sub(list.get(i), loc + "/" + c + "/" + i));
                }
                parts.add(init(new CombinedSchema(c, subs), node, loc));
            }
        }
        NotSchema not = node.has("not") ? init(new NotSchema(sub(node.get("not"), loc + "/not")), node, loc) : null;
        ConditionalSchema cond = node.has("if") ? init(new ConditionalSchema(sub(node.get("if"), loc + "/if"),
                node.has("then") ? sub(node.get("then"), loc + "/then") : null,
                node.has("else") ? sub(node.get("else"), loc + "/else") : null), node, loc) : null;
        if (typed instanceof StringSchema || typed instanceof NumberSchema || typed instanceof ObjectSchema
                || typed instanceof ArraySchema) {
            typed.setNotSchema(not);
            typed.setConditionalSchema(cond);
        } else {
            if (not != null) {
                parts.add(not);
            }
            if (cond != null) {
                parts.add(cond);
            }
        }
        if (typed != null) {
            parts.add(0, typed);
        }
        if (parts.isEmpty()) {
            return init(new EmptySchema(), node, loc);
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return init(new CombinedSchema(CombinedSchema.ValidationCriterion.ALL, parts), node, loc);
    }

    private static final List<String> OBJECT_KEYS = Arrays.asList("properties", "required", "minProperties",
            "maxProperties", "additionalProperties", "patternProperties", "dependencies", "propertyNames");
    private static final List<String> ARRAY_KEYS = Arrays.asList("items", "additionalItems", "minItems", "maxItems",
            "uniqueItems", "contains");
    private static final List<String> STRING_KEYS = Arrays.asList("minLength", "maxLength", "pattern", "format");
    private static final List<String> NUMBER_KEYS = Arrays.asList("minimum", "maximum", "exclusiveMinimum",
            "exclusiveMaximum", "multipleOf");

    private static boolean hasAny(JsonNode node, List<String> keys) {
        for (String k : keys) {
            if (node.has(k)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> types(JsonNode node, String loc) {
        JsonNode t = node.get("type");
        if (t == null) {
            return null;
        }
        List<String> types = new java.util.ArrayList<>();
        if (t.isArray()) {
            t.forEach(e -> types.add(e.asText()));
        } else if (t.isTextual()) {
            types.add(t.asText());
        } else {
            throw new SchemaException(loc + "/type", "expected type: one of JSONArray or String");
        }
        return types;
    }

    /** The schema of the "type" keyword, or of the type-specific keywords when no type is given. */
    private Schema typed(JsonNode node, String loc, List<String> types) {
        if (types != null) {
            if (types.size() == 1) {
                return ofType(node, loc, types.get(0), true);
            }
            List<Schema> any = new java.util.ArrayList<>();
            for (String type : types) {
                any.add(ofType(node, loc, type, true));
            }
            return init(new CombinedSchema(CombinedSchema.ValidationCriterion.ANY, any), node, loc);
        }
        List<Schema> all = new java.util.ArrayList<>();
        if (hasAny(node, OBJECT_KEYS)) {
            all.add(ofType(node, loc, "object", false));
        }
        if (hasAny(node, ARRAY_KEYS)) {
            all.add(ofType(node, loc, "array", false));
        }
        if (hasAny(node, STRING_KEYS)) {
            all.add(ofType(node, loc, "string", false));
        }
        if (hasAny(node, NUMBER_KEYS)) {
            all.add(ofType(node, loc, "number", false));
        }
        if (all.isEmpty()) {
            return null;
        }
        return all.size() == 1 ? all.get(0) : init(new CombinedSchema(CombinedSchema.ValidationCriterion.ALL, all), node, loc);
    }

    private Schema ofType(JsonNode node, String loc, String type, boolean required) {
        switch (type) {
            case "object":
                ObjectSchema o = init(new ObjectSchema(), node, loc);
                o.readKeywords(node, this::sub, required);
                return o;
            case "array":
                ArraySchema a = init(new ArraySchema(), node, loc);
                a.readKeywords(node, this::sub, required);
                return a;
            case "string":
                StringSchema s = init(new StringSchema(), node, loc);
                s.readKeywords(node, required);
                return s;
            case "number":
            case "integer":
                NumberSchema n = init(new NumberSchema(), node, loc);
                n.readKeywords(node, required, "integer".equals(type));
                return n;
            case "boolean":
                return init(new BooleanSchema(), node, loc);
            case "null":
                return init(new NullSchema(), node, loc);
            default:
                throw new SchemaException(loc + "/type", "unknown type: [" + type + "]");
        }
    }

    private <S extends Schema> S init(S schema, JsonNode node, String loc) {
        schema.init(node, loc);
        return schema;
    }
}
