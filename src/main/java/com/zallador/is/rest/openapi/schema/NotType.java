/*
 * Maps a schema holding a not keyword to an optional JSON field whose not property names the
 * doctype that the negated schema maps to. A referenced not schema is looked up in tempDoctypes by
 * its definition name and stored by full name. An inline one takes its name from getInlineNsName.
 * collectSchema reports only the referenced case.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.util.RefUtils;

import java.util.List;
import java.util.Map;

public class NotType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema,
                            Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        Schema notSchema = schema.getNot();
        SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, notSchema);
        NSField field = new NSField(openAPIData.getNamespace(), name, 3, 0);
        field.setOptional(true);

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();

        if (schemaType instanceof RefType) {
            // This expects tempDoctypes to already hold the definition name derived from the $ref;
            // for example, #/components/schemas/Pet gives Pet.
            openAPIProperties.setNot((tempDoctypes.get(RefUtils.computeDefinitionName(notSchema.get$ref()))).getFullName());
        } else {
            String doctypeName = getInlineNsName(openAPIData, notSchema);
            openAPIProperties.setNot(doctypeName);
        }

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);

        return field;
    }


    @Override
    public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList)
            throws SwaggerBuilderException {

        Schema notSchema = schema.getNot();
        SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", notSchema);

        // Inline not schemas add nothing to schemaList.
        if(schemaType instanceof RefType) {
            schemaList.add(RefUtils.computeDefinitionName(notSchema.get$ref()));
        }
    }
}
