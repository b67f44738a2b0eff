/*
 * Converts an object schema into an optional JSON record whose child fields are the converted
 * properties, then attaches the object's keywords, including additionalProperties, as
 * OpenAPIProperties. Each property is built through SchemaFactory as a referenced field. It is
 * marked mandatory when its name appears in the schema's required list. collectSchema first runs
 * ObjectType's collection. It then also walks additionalProperties when that value is a schema
 * rather than a boolean.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

public class MapSchemaType extends ObjectType {

    public MapSchemaType() {
    }

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema,
                             Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
        record.setJson(true);
        // Only an explicit TRUE for nullable makes the record nillable; null counts as false.
        record.setNillable(Boolean.TRUE.equals(schema.getNullable())?true:false);
        record.setOptional(true);
        List<String> requiredList = schema.getRequired();

        //TODO need to handle case for discriminator.

        //loop through all the fields.
        Map<String, Schema> properties = schema.getProperties();

        // A schema without properties yields an empty record that still carries the keyword
        // properties set below.
        if (properties != null) {
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {

                SchemaType schemaType = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                // Properties are passed with isRef true, so an array property comes back as a list
                // field directly instead of being wrapped in its own record. Child order follows
                // the iteration order of the properties map.
                NSField field = schemaType.getField(openAPIData, entry.getKey(), entry.getValue(), tempDoctypes, true);

                // Example: with required [id] and properties id and name, id becomes mandatory
                // while name keeps whatever optional flag its type gave it.
                if(requiredList != null && requiredList.contains(entry.getKey()))
                    field.setOptional(false);

                record.addField(field);
            }
        }

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setRequired(schema.getRequired());

        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());

        openAPIProperties.setDescription(schema.getDescription());

        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, openAPIData));
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());

        openAPIProperties.setExtensions(schema.getExtensions());

        record.setJson(true);
        record.setJsonSchemaProperties(openAPIProperties);

        return record;
    }


    @Override
    public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList)
            throws SwaggerBuilderException {

        super.collectSchema(openAPIData, schema, schemaList);

        Object additionalProps = schema.getAdditionalProperties();
        // additionalProperties may be a Boolean instead of a schema; only a Schema value is
        // walked. The instanceof check alone already excludes null.
        if (additionalProps != null && additionalProps instanceof Schema) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", (Schema) additionalProps);
            schemaType.collectSchema(openAPIData, (Schema)additionalProps, schemaList);
        }
    }
}
