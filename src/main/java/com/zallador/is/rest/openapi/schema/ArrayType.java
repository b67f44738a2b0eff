/*
 * Converts an OpenAPI array schema into a namespace field. It builds the field for the item schema
 * through SchemaFactory, then makes that field one-dimensional. Item naming and item keywords come
 * from whichever SchemaType the factory picks, and array keywords are layered on top. When the
 * array is not reached through a reference, the list field is wrapped in a new record named after
 * the schema. collectSchema delegates straight to the item type.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

public class ArrayType implements SchemaType {

    public ArrayType() {
    }

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema,
                            Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        ArraySchema arraySchema = (ArraySchema) schema;
        Schema itemSchema = arraySchema.getItems();
        SchemaType itemSchemaType = SchemaFactory.getInstance().getSchema(name, itemSchema);
        itemSchemaType.setParentArray(true);

        // Referenced arrays keep the caller's name for the list field. Inline ones take the
        // untitled key, because the wrapping record built below carries the real name.
        NSField field = itemSchemaType.getField(openAPIData, isRef ? name : openAPIData.getUntitledKey(),
                itemSchema, tempDoctypes, true);
        field.setDimensions(1);

        // The item type may already have filled properties, so they are reused and the array
        // keywords merge into them instead of replacing them.
        OpenAPIProperties openAPIProperties = (OpenAPIProperties) field.getJsonSchemaProperties();
        if (openAPIProperties == null)
            openAPIProperties = new OpenAPIProperties();

        // Title and description from the item win; the array's own values only fill gaps.
        if (Strings.isEmpty(openAPIProperties.getTitle()))
            openAPIProperties.setTitle(arraySchema.getTitle());
        if (Strings.isEmpty(openAPIProperties.getDescription()))
            openAPIProperties.setDescription(arraySchema.getDescription());

        // Array keywords are always written, overwriting whatever the item set, unlike title and
        // description above.
        openAPIProperties.setMaxItems(arraySchema.getMaxItems());
        openAPIProperties.setMinItems(arraySchema.getMinItems());
        openAPIProperties.setUniqueItems(arraySchema.getUniqueItems());
        openAPIProperties.setWrappedXML(getXMLProperty(arraySchema.getXml()));

        if(arraySchema.getDefault() != null)
            openAPIProperties.setDefaultValueArray(arraySchema.getDefault());

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);

        // Example: an inline schema named tags yields a record tags holding one list field, while
        // with isRef true the list field itself is returned.
        if(isRef == false) {
            NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
            record.setJson(true);
            record.addField(field);
            return record;
        }

        return field;
    }

    @Override
    public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList)
            throws SwaggerBuilderException {

        ArraySchema arraySchema = (ArraySchema) schema;
        Schema itemSchema = arraySchema.getItems();
        SchemaType itemSchemaType = SchemaFactory.getInstance().getSchema("Untitled", itemSchema);
        itemSchemaType.collectSchema(openAPIData, itemSchema, schemaList);
    }
}
