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

/**
 * Maps an object schema, or any schema with properties but no type, to an NSRecord with one child
 * field per property.
 */
public class ObjectType implements SchemaType {

	/**
	 * Build a document for the object type, generating a field for every
	 * property of the schema.
	 * 
	 * @param restData       Data in the OpenAPI Specification
	 * @param name           Name to be set for the document
	 * @param schema         Definitions part of the OpenAPI Schema
	 * @param tempDoctypes   Lookup table for schemas to their correspond document
	 *                       type name
	 * @param isRef          This is to check whether we want to output as reference
	 *                       type or primitive type(by default)
	 * @return               Returns the {@link NSField} which will be the
	 *                       {@link NSRecord} for object type
	 */
	@Override
	public NSField getField(OpenAPIData restData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef)
		throws SwaggerBuilderException {
		NSRecord r = new NSRecord(restData.getNamespace(), name, 0);

		// Set if it can be nullable
		r.setNillable(Boolean.TRUE.equals(schema.getNullable()));
		// Set to optional
		r.setOptional(true);

		// A property listed in required but absent from properties is ignored here; it only
		// survives through setRequired below.
		List<String> required = schema.getRequired();
		Map<String, Schema> properties = schema.getProperties();
		if (properties != null) {
			for (Map.Entry<String, Schema> entry : properties.entrySet()) {
				SchemaType type = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
				// Children are always built with isRef true, so a $ref property whose doctype
				// already exists becomes a record reference instead of an inlined copy.
				NSField nsField = type.getField(restData, entry.getKey(), entry.getValue(), tempDoctypes, true);
				if (required != null) {
					if (required.contains(entry.getKey())) {
						// Each property field starts optional; only names listed in required are
						// switched back, so a null required list leaves every field optional.
						nsField.setOptional(false);
					}
				}
				r.addField(nsField);
			}
		}

		OpenAPIProperties prop = new OpenAPIProperties();
		prop.setType(schema.getType());
		prop.setTitle(schema.getTitle());
		prop.setRequired(schema.getRequired());
		prop.setMinProperties(schema.getMinProperties());
		prop.setMaxProperties(schema.getMaxProperties());
		prop.setDescription(schema.getDescription());
		prop.setDefaultValue(schema.getDefault());
		prop.setReadOnly(schema.getReadOnly());
		prop.setWriteOnly(schema.getWriteOnly());
		// Must run after the fields are built only in that it reads tempDoctypes; a referenced
		// additionalProperties schema needs its doctype already registered there.
		prop.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, restData));
		prop.setNot(getNotType(schema, tempDoctypes, restData));
		prop.setXml(getXMLProperty(schema.getXml()));
		prop.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
		prop.setDiscriminator(getDiscriminator(schema, tempDoctypes));
		prop.setDeprecated(schema.getDeprecated());
		// Add vendor extensions
		prop.setExtensions(schema.getExtensions());
		// The record is marked JSON so the schema properties set next are kept with it.
		r.setJson(true);
		r.setJsonSchemaProperties(prop);
		return r;
	}

	/**
	 * Collect all schemas which will have a document type
	 */
	@Override
	public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList) throws SwaggerBuilderException {
		// Collection only descends into properties; required, additionalProperties and not are not
		// searched for referenced schemas here.
		Map<String, Schema> properties = schema.getProperties();
		if (properties != null) {
			for (Map.Entry<String, Schema> entry : properties.entrySet()) {
				SchemaType type = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
				type.collectSchema(openAPIData, entry.getValue(), schemaList);
			}
		}
	}
}
