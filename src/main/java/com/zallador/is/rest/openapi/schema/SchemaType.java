package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.XML;
import io.swagger.v3.parser.util.RefUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface SchemaType {
	
	String TYPE_STRING = "string";
	String TYPE_INTEGER = "integer";
    String TYPE_NUMBER = "number";
    String TYPE_BOOLEAN = "boolean";
    String TYPE_ARRAY = "array";

    /**
     * This will be implemented by the implementation class which will generate
     * NSField
     * @param openAPIData 	Data from OpenAPI part
     * @param name			name to be used to generate NSField
     * @param schema		schema part of OpenAPI
     * @param tempDoctypes	Map of temp location of the document types to use the reference type
     * @param isRef			This is to check whether we want to output as reference type or
     * 						primitive type(by default)
     * @return				Returns NSField object of the OpenAPI field specification
     * @throws SwaggerBuilderException
     */
    NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef)
    		throws SwaggerBuilderException;

    /**
     * Collect all Schema, which will be considered as JSON document type
     * @param openAPIData		Data from OpenAPI
     * @param schema			Schema part of the OpenAPI
     * @param schemaList		List of schema in which we should add it
     */
    default void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList) 
    		throws SwaggerBuilderException {
    }

    /**
     * To pass from schema to its child to tell if its parent is ArraySchema or not
     * @param isArray		If parent is ArraySchema or not
     */
    default void setParentArray(boolean isArray) {
    }
    
    /**
     * To Get {@link XMLProperty} instance from {@link XML}
     * @param xml			XML part of a schema
     * @return				Returns corresponding XMLProperty part, if XML object is present else NULL
     */
    default XMLProperty getXMLProperty(XML xml) {
    	if (xml != null) {
    		XMLProperty xmlProp = new XMLProperty();
    		xmlProp.setName(xml.getName());
    		// Wrapped and attribute are copied only when set, leaving the XMLProperty defaults
    		// otherwise.
    		if (xml.getWrapped() != null) {
    			xmlProp.setWrapped(xml.getWrapped());
    		}
    		if (xml.getAttribute() != null) {
    			xmlProp.setAttribute(xml.getAttribute());
    		}
    		xmlProp.setNamespace(xml.getNamespace());
    		xmlProp.setPrefix(xml.getPrefix());
    		return xmlProp;
    	}
    	return null;
    }
    
    /**
     * Create a {@link RestExternalDoc} instance from the {@link ExternalDocumentation}
     * @param externalDocumentation		Corresponding external doc part of the OpenAPI Schema
     * @return							Returns an instance for external doc,
     * 										NULL if corresponding external doc is not present in OpenAPI spec
     */
    default RestExternalDoc getExternalDocs(ExternalDocumentation externalDocumentation) {
    	if (externalDocumentation != null) {
    		return new RestExternalDoc(externalDocumentation.getUrl(), externalDocumentation.getDescription());
    	}
    	return null;
    }
    
    /**
     * Build a {@link Discriminator} from the schema's discriminator, mapping each
     * referenced schema to its document type name
     * @param schema			Schema part of the OpenAPI
     * @param tempDoctypes		Lookup table for schemas to their document type name
     * @return					The discriminator, NULL if the schema has none
     */
    default Discriminator getDiscriminator(Schema schema, Map<String, NSName> tempDoctypes) {
    	if (schema.getDiscriminator() != null) {
    		Discriminator d = new Discriminator(schema.getDiscriminator().getPropertyName());
    		Map<String, String> mappings = schema.getDiscriminator().getMapping();
    		if (mappings != null) {
    			Map<String, String> dMap = new LinkedHashMap<>();
    			for (Map.Entry<String, String> entry : mappings.entrySet()) {
    				// Mapping values are $ref strings; entries whose schema has no doctype in
    				// tempDoctypes are dropped rather than failing.
    				NSName doc = tempDoctypes.get(RefUtils.computeDefinitionName(entry.getValue()));
    				if (doc != null) {
        				dMap.put(entry.getKey(), doc.getFullName());
    				}
    			}
    			// A mapping with no resolvable entries still sets an empty map, distinct from no
    			// mapping at all.
    			d.setMappings(dMap);
    		}
    		return d;
    	}
    	return null;
    }
    
    /**
     * To get a {@link String} representation of additionalProperties
     * @param schema			Schema part of the OpenAPI
     * @param tempDoctypes		Lookup table for schemas to their document type name
     * @param openAPIData		Data from OpenAPI
     * @return					"true"/"false", the document type name, or NULL
     */
	default String getAdditionalProperties(Schema schema, Map<String, NSName> tempDoctypes, OpenAPIData openAPIData) {
		Object additionalProperties = schema.getAdditionalProperties();
		if (additionalProperties != null) {
			if (additionalProperties instanceof Boolean) {
				return additionalProperties.toString();
			} else if (additionalProperties instanceof Schema) {
				String ref = ((Schema)schema.getAdditionalProperties()).get$ref();
				if (!Strings.isEmpty(ref)) {
					// Assumes the referenced schema already has a doctype; a missing entry makes
					// doc null and the next line throws.
					NSName doc = tempDoctypes.get(RefUtils.computeDefinitionName(ref));
					return doc.getFullName();
				} else {
					return getInlineNsName(openAPIData, (Schema)additionalProperties);
				}
			}
		} else {
			// If no additionalProperties present same as additionalProperties: true
			if (schema.getProperties() == null) {
				return "true";
			}
		}
		
		return null;
	}
	
	/**
	 * Registers the inline schema under a new unused key and returns its namespace path
	 * @param openAPIData			Data from OpenAPI
	 * @param schema				Schema, this can be inline schema
	 * @return						String representation of the inline schema
	 */
	default String getInlineNsName(OpenAPIData openAPIData, Schema schema) {
		// The counter is advanced on every attempt, so keys like Untitled_3 are never reused even
		// if the node check fails for an earlier one.
		String key = openAPIData.getUntitledKey() + "_" + openAPIData.incrementCounter();
		String nsPath = openAPIData.getFolder() + "." + openAPIData.getRADName() + "_.docTypes:" + key;
		
		// Loops until the namespace has no node at the path, so an existing doctype is never
		// overwritten.
		while (openAPIData.getNamespace().nodeExists(NSName.create(nsPath))) {
			key = openAPIData.getUntitledKey() + "_" + openAPIData.incrementCounter();
			nsPath = openAPIData.getFolder() + "." + openAPIData.getRADName() + "_.docTypes:" + key;
		}
		// Only the final, unused key is registered, so the inline schema is later generated at
		// exactly the returned path.
		openAPIData.addInlineSchemas(key, schema);
		return nsPath;
	}
	
	/**
	 * Checks if schema has "not" part in it and return it
	 * @param schema			Schema part of the OpenAPI
	 * @param tempDoctypes		Lookup table for schemas to their document type name
	 * @param openAPIData		Data from OpenAPI
	 * @return					Namespace name of the "not" schema, NULL if absent
	 * @throws SwaggerBuilderException 
	 */
	default String getNotType(Schema schema, Map<String, NSName> tempDoctypes, OpenAPIData openAPIData) throws SwaggerBuilderException {
		Schema notSchema = schema.getNot();
		if (notSchema != null) {
        	SchemaType notType = SchemaFactory.getInstance().getSchema(notSchema.getName(), notSchema);
        	if (notType instanceof RefType) {
        		// Like additionalProperties, a referenced not schema must already be in
        		// tempDoctypes or this throws.
        		return tempDoctypes.get(RefUtils.computeDefinitionName(notSchema.get$ref())).getFullName();
        	} else {
        		return getInlineNsName(openAPIData, notSchema);
        	}
		}
		return null;
	}
}
