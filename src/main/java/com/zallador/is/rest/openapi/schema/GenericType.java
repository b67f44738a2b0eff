/*
 * Turns a schema into one optional JSON field and copies a wide set of schema keywords onto it,
 * whatever the schema's type. These include string limits, numeric bounds, object property counts,
 * array item limits and descriptive metadata. additionalProperties and not are resolved through
 * helper methods that receive tempDoctypes and the OpenAPI data, so they can point at doctypes
 * built elsewhere. The other keywords are copied as plain values.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class GenericType implements SchemaType {

    public GenericType() {
    }

    @Override
    public NSField getField(OpenAPIData restData, String name, Schema schema,
                            Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        NSField field = new NSField(restData.getNamespace(), name, 3, 0);
        // A null nullable counts as false, so only an explicit TRUE makes the field nillable.
        field.setNillable(Boolean.TRUE.equals(schema.getNullable()) ? true : false);
        field.setOptional(true);

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();

        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        // This mapping creates no child fields, so the required list is kept only as a property
        // rather than applied to children.
        openAPIProperties.setRequired(schema.getRequired());

        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setMaxLength(schema.getMaxLength());
        openAPIProperties.setMinLength(schema.getMinLength());
        openAPIProperties.setPattern(schema.getPattern());

        // Enum values are kept as the schema holds them, with no conversion to a Java type.
        openAPIProperties.setEnumProperty(schema.getEnum());

        openAPIProperties.setFormat(schema.getFormat());

        openAPIProperties.setMultipleOf(schema.getMultipleOf());
        openAPIProperties.setMaximum(schema.getMaximum());
        openAPIProperties.setExclusiveMaximum(schema.getExclusiveMaximum());
        openAPIProperties.setMinimum(schema.getMinimum());
        openAPIProperties.setExclusiveMinimum(schema.getExclusiveMinimum());

        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());
        // Unlike the plain copies around them, these two calls read further subschemas and may
        // consult tempDoctypes.
        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, restData));
        openAPIProperties.setNot(getNotType(schema, tempDoctypes, restData));

        openAPIProperties.setMaxItems(schema.getMaxItems());
        openAPIProperties.setMinItems(schema.getMinItems());
        openAPIProperties.setUniqueItems(schema.getUniqueItems());

        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());

        openAPIProperties.setExtensions(schema.getExtensions());

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);
        return field;
    }
}
