package com.zallador.is.json;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.json.schema.DocBuilderInfo;
import com.wm.app.b2b.server.json.schema.JsonDocBuilder;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.zallador.is.json.validator.JSONPayload;
import com.zallador.is.json.validator.JSONValidator;
import com.zallador.is.json.validator.JSONValidatorFacade;
import com.zallador.is.json.validator.ValidationReport;
import com.zallador.is.jsonschema.JsonSchemaUtil;
import com.zallador.is.jsonschema.loader.JsonValue;
import com.zallador.is.jsonschema.loader.SchemaLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A JSON schema: a document against it, and the document type made from it. */
class JSONSchemaTest {

    static final String SCHEMA = "{\"$schema\":\"http://json-schema.org/draft-07/schema#\",\"type\":\"object\","
            + "\"properties\":{\"name\":{\"type\":\"string\"},\"count\":{\"type\":\"integer\"}},\"required\":[\"name\"]}";

    @TempDir
    Path dir;

    @Test
    void missingRequiredFieldIsRefusedWithTheValidatorsMessage() throws Exception {
        Path file = Files.writeString(dir.resolve("item.json"), SCHEMA);
        JSONSchema schema = new JSONSchema(file.toString(), null);
        ValidationReport bad = new JSONValidatorFacade().validate(schema,
                new JSONPayload.PayloadBuilder().setJson("{\"count\":2}").build(), JSONValidator.parser.EVERIT);
        assertFalse(bad.isValid());
        assertTrue(String.valueOf(bad.getErrorsAsIData()[0]).contains("name"), String.valueOf(bad.getErrorsAsIData()[0]));
        ValidationReport good = new JSONValidatorFacade().validate(schema,
                new JSONPayload.PayloadBuilder().setJson("{\"name\":\"box\",\"count\":2}").build(), JSONValidator.parser.EVERIT);
        assertTrue(good.isValid());
    }

    @Test
    void schemaBecomesAJsonDocumentTypeWithItsRequiredFields() throws Exception {
        NSRecord root = new NSRecord(null, "item", 0);
        com.zallador.is.jsonschema.Schema s = SchemaLoader.load(JsonValue.ofSchema(JsonSchemaUtil.stringToNode(SCHEMA)));
        new JsonDocBuilder(new DocBuilderInfo(s, "docs", "item", root, new Hashtable<>(), new Hashtable<>(), null, "P"))
                .describeToDoc(null);
        assertTrue(root.isJson());
        NSField name = root.getFieldByName("name");
        NSField count = root.getFieldByName("count");
        assertNotNull(name);
        assertNotNull(count);
        assertFalse(name.isOptional());
        assertTrue(count.isOptional());
    }

    @Test
    void aPropertyWithAnEmptySchemaIsOptionalUnlessRequired() throws Exception {
        NSRecord root = new NSRecord(null, "item", 0);
        com.zallador.is.jsonschema.Schema s = SchemaLoader.load(JsonValue.ofSchema(JsonSchemaUtil.stringToNode(
                "{\"type\":\"object\",\"properties\":{\"any\":{},\"must\":{}},\"required\":[\"must\"]}")));
        new JsonDocBuilder(new DocBuilderInfo(s, "docs", "item", root, new Hashtable<>(), new Hashtable<>(), null, "P"))
                .describeToDoc(null);
        assertTrue(root.getFieldByName("any").isOptional());
        assertFalse(root.getFieldByName("must").isOptional());
    }
}
