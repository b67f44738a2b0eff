/*
 * Builds the namespace field for an OpenAPI string schema: the format decides the field's type
 * settings or password hint, then the schema's keywords are copied onto an OpenAPIProperties
 * attached as its JSON schema properties. The field starts optional; ObjectType clears that when
 * the property is listed as required.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Values;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class StringType implements SchemaType {

	/**
	 * Based on format type provided in the OpenAPI specification, it creates
	 * the {@link NSField} instance
	 */
	@Override
	public NSField getField(OpenAPIData restData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) {
		NSField field = new NSField(restData.getNamespace(), name, 1, 0);
		
		// get format of the string field
		String format = schema.getFormat();
        // byte, binary and base64 share one type and wrapper pair, date and date-time another; any
        // other format keeps the constructor's defaults.
        if ("byte".equals(format) || "binary".equals(format) || "base64".equals(format)) {
        	field.setType(3);
        	field.setJavaWrapperType(10);
        } else if ("date".equals(format) || "date-time".equals(format)) {
			field.setType(3);
			field.setJavaWrapperType(9);
		} else if ("password".equals(format)) {
            // Existing hints are kept and the password flag is added to them.
            Values v = field.getHints();
            if (v == null)
                v = new Values();
            v.put("field_password", "true");
            field.setHints(v);
        }
        // A missing nullable value counts as false.
        field.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        field.setOptional(true);
        
        // Construct all the properties
		OpenAPIProperties prop = new OpenAPIProperties();
		prop.setType(schema.getType());
		prop.setTitle(schema.getTitle());
		prop.setMaxLength(schema.getMaxLength());
		prop.setMinLength(schema.getMinLength());
		prop.setPattern(schema.getPattern());
		// Only "date" enums go through the conversion; "date-time" enums are stored unchanged.
		if ("date".equals(format)) {
			prop.setEnumProperty(OpenAPIProperties.convertDateToStringInEnum(schema.getEnum(), true));
		} else {
			prop.setEnumProperty(schema.getEnum());
		}
		prop.setDescription(schema.getDescription());
		prop.setFormat(schema.getFormat());
		prop.setMultipleOf(schema.getMultipleOf());
		prop.setMaximum(schema.getMaximum());
		prop.setExclusiveMaximum(schema.getExclusiveMaximum());
		prop.setMinimum(schema.getMinimum());
		prop.setExclusiveMinimum(schema.getExclusiveMinimum());
		prop.setDefaultValue(schema.getDefault());
		prop.setReadOnly(schema.getReadOnly());
		prop.setWriteOnly(schema.getWriteOnly());
		prop.setXml(getXMLProperty(schema.getXml()));
		prop.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
		prop.setDeprecated(schema.getDeprecated());
		// Add vendor extensions
		if (schema.getExtensions() != null) {
			prop.setExtensions(schema.getExtensions());
		}
		field.setJson(true);
		field.setJsonSchemaProperties(prop);
		return field;
	}
}
