/*
 * Builds a JSON string field (type 1) for a string schema, sets its annotations, and collects
 * length, conditional, pattern, format and not constraints into propertiesList. It passes them to
 * setContentType before adding the field to the parent record.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.StringSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

public class StringSchemaDocBuilder extends JsonDocBuilder {
	
	public static String minLength = "minLength"; 
	public static String maxLength = "maxLength"; 
	public static String pattern = "pattern";
	public static String format = "format";
	
	StringSchema stringSchema = null;
	/**
	 * Holds this field's keyword entries, appended in the order they are written below.
	 */
	List<JsonPropertiesContainer> propertiesList = new ArrayList<>();
	
	protected StringSchemaDocBuilder(final DocBuilderInfo info) {
	    super(info);
	    stringSchema = (StringSchema) info.getSchema();
    }

	void describePropertiesToDoc(final Namespace ns, final String name, NSRecord nsRec, final int dim ) {

		// field type 1: string
		NSField field = new NSField(ns, name, 1, dim);
		// Annotations and content type are applied before the field is added to nsRec, so the
		// parent receives the finished field.
		field.setJson(true);
		
	    setAnnotations(field, stringSchema.getId(), stringSchema.getTitle(), stringSchema.getDescription(), 
                stringSchema.isReadOnly(), stringSchema.isWriteOnly());
		    
		propertiesList.add(populateContainer(minLength, stringSchema.getMinLength()));
		propertiesList.add(populateContainer(maxLength, stringSchema.getMaxLength()));	
		ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder();
		conditionalBuilder.describeConditionalSchema(propertiesList, stringSchema.getConditionalSchema()); 
		if(stringSchema.getPattern() != null) {
			// The regex is stored as its source text, not as a compiled Pattern.
			propertiesList.add(populateContainer(pattern, stringSchema.getPattern().pattern()));
		}
		if(stringSchema.getFormatValidator() != null ) {
			final String formatString = stringSchema.getFormatValidator().formatName();
			// A validator with the name "unnamed-format" (any case) adds no format entry.
			if(!"unnamed-format".equalsIgnoreCase(formatString)) {
				propertiesList.add(new JsonPropertiesContainer(format, formatString));
			}	
		}
		// Same handling as for objects: a conditional "not" becomes a statement built by
		// getConditionalSchemaStmt, and anything else uses its toString text.
		if(stringSchema.getNotSchema() != null) {
			if(stringSchema.getNotSchema().getMustNotMatch() instanceof ConditionalSchema) {
				final StringBuilder stringBuilder = new StringBuilder();
				conditionalBuilder.getConditionalSchemaStmt((ConditionalSchema)stringSchema.getNotSchema().getMustNotMatch(), stringBuilder);
				propertiesList.add(populateContainer("not", stringBuilder.toString()));
			}else {
				propertiesList.add(populateContainer("not", stringSchema.getNotSchema().getMustNotMatch().toString()));
			}
		}
		setContentType( field, propertiesList);
		nsRec.addField(field);
	}
}
