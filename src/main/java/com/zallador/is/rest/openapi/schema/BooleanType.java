/*
 * Maps a boolean schema to a single optional JSON field and copies its descriptive keywords into
 * OpenAPIProperties attached to that field.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class BooleanType implements SchemaType{

    public BooleanType(){
    }

    @Override
    public NSField getField(OpenAPIData restData, String name, Schema schema, Map<String, NSName> tempDoctypes , boolean isRef){
        NSField field = new NSField(restData.getNamespace(), name , 1, 0);
        field.setType(3);
        field.setJavaWrapperType(1);
        // The field is nillable only when nullable is exactly TRUE; a null nullable leaves it
        // non-nillable.
        field.setNillable(Boolean.TRUE.equals(schema.getNullable()) ? true:false);
        // Fields start optional; MapSchemaType clears this for properties named in its required
        // list.
        field.setOptional(true);

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setDescription(schema.getDescription());
        //TODO- type check
        openAPIProperties.setEnumProperty(schema.getEnum());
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
