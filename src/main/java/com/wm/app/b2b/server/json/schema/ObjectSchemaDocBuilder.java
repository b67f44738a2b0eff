/*
 * Turns a JSON object schema into a nested JSON record field. describePropertiesToDoc creates the
 * child record, and setObjectProperties fills it: it sets annotations, describes each property
 * through the inherited per-schema builder, and then marks required fields as non-optional. After
 * that, setObjectSchemaContainer gathers the object-level keywords (size limits, conditionals,
 * not, required, patternProperties, additionalProperties, dependencies, propertyNames) into
 * propertiesList and hands them to setContentType. Properties must be added before required flags
 * are set, because that step looks fields up by name in the same record.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.ObjectSchema;
import com.zallador.is.jsonschema.Schema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ObjectSchemaDocBuilder extends JsonDocBuilder{
	
	/**
	 * Keyword names used as keys of the JsonPropertiesContainer entries built below.
	 */
	public static String minProperties = "minProperties";
	public static String maxProperties = "maxProperties";
	public static String required = "required";

	public static String patternProperties = "patternProperties";
	public static String additionalProperties = "additionalProperties";
	public static String dependencies = "dependencies";
	public static String propertyNames = "propertyNames";

	/**
	 * Cast from the schema held by the info object, so the builder can only be created for an
	 * ObjectSchema; any other schema type fails the cast in the constructor.
	 */
	ObjectSchema objectSchema = null;
	/**
	 * Collects every keyword entry for this object; the list is appended to and is not reset
	 * between calls.
	 */
	List<JsonPropertiesContainer> propertiesList = new ArrayList<>();
	
	protected ObjectSchemaDocBuilder(final DocBuilderInfo info) {
	    super(info);
	    objectSchema = (ObjectSchema) info.getSchema();
    }

	/**
	 * The record is fully populated before it is attached to the parent, so the parent receives
	 * the finished child.
	 */
	void describePropertiesToDoc(final Namespace ns, final String name, NSRecord nsRec, final int dim ) {
		NSRecord nsChildRec = new NSRecord(ns, name, dim);
		setObjectProperties(ns, nsChildRec);
		
		nsRec.addField(nsChildRec);
	}


	public void setObjectProperties(final Namespace ns, NSRecord nsChildRec) {
		nsChildRec.setJson(true);
		
		setAnnotations(nsChildRec, objectSchema.getId(), objectSchema.getTitle(), objectSchema.getDescription(), 
                objectSchema.isReadOnly(), objectSchema.isWriteOnly());
		Map<String, Schema> propertySchemas = objectSchema.getPropertySchemas();
		if(!propertySchemas.isEmpty()) {
			// Each property is routed through the superclass overload that chooses a builder by
			// schema type, always with dimension 0, and lands inside the child record.
			propertySchemas.entrySet().forEach(entry -> super.describePropertiesToDoc(ns, entry.getKey(), entry.getValue(), nsChildRec, 0));
		}
		// Must follow the property loop: a required name with no matching field in the record yet
		// would be skipped.
		setRequiredFields(nsChildRec);
		setObjectSchemaContainer(nsChildRec);
	}

	void setObjectSchemaContainer(final NSField field) {
		
		// The order of the additions here sets the order of the entries passed to setContentType.
		propertiesList.add(populateContainer(minProperties, objectSchema.getMinProperties()));
		propertiesList.add(populateContainer(maxProperties, objectSchema.getMaxProperties()));
		ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder();
		conditionalBuilder.describeConditionalSchema(propertiesList, objectSchema.getConditionalSchema()); 
		// A "not" schema that is conditional is written as a statement built by
		// getConditionalSchemaStmt; any other kind is written using its toString text.
		if(objectSchema.getNotSchema() != null) {
			if( (objectSchema.getNotSchema().getMustNotMatch() instanceof ConditionalSchema)) {
				final StringBuilder stringBuilder = new StringBuilder();
				conditionalBuilder.getConditionalSchemaStmt((ConditionalSchema)objectSchema.getNotSchema().getMustNotMatch(), stringBuilder);
				propertiesList.add(populateContainer("not", stringBuilder.toString()));
			}else {
				propertiesList.add(populateContainer("not", objectSchema.getNotSchema().getMustNotMatch().toString()));
			}
		}

		setContainerForRequired(required, objectSchema.getRequiredProperties());
		setContainerForPatternProperties(patternProperties, objectSchema.getPatternProperties());
		setContainerForAdditionalProperties(additionalProperties);
		setContainerForDependencies();
		setContainerForPropertyNames(propertyNames, objectSchema.getPropertyNameSchema());
		
		setAnnotations(field, objectSchema.getId(), objectSchema.getTitle(), objectSchema.getDescription(), 
                objectSchema.isReadOnly(), objectSchema.isWriteOnly());
		setContentType( field, propertiesList);
	}
	
	
	/**
	 * A null list is skipped, and required names with no field in the record are ignored without
	 * error.
	 */
	void setRequiredFields(final NSRecord nsChildRec) {

		final List<String> requiredFields = objectSchema.getRequiredProperties();
		if (requiredFields != null) {
			for (String requiredField : requiredFields) {
				NSField field = nsChildRec.getFieldByName(requiredField);
				if (field != null) {
					field.setOptional(false);
				}
			}
		}
	}
	
	/**
	 * Nothing is added for a null or empty list; otherwise the names are stored as a String array
	 * under the key.
	 */
	private void setContainerForRequired(final String key, List<String> value) {
		if(value != null && !value.isEmpty()) {
			propertiesList.add(new JsonPropertiesContainer(key, value.toArray(new String[value.size()])));
		}
	}
	
	/**
	 * Each entry is keyed by the regex source text, and its value is the schema text followed by
	 * any conditional statement for that schema, e.g. pattern "^x_" maps to that schema's text
	 * plus its if/then text.
	 */
	private void setContainerForPatternProperties(final String key,  Map<Pattern, Schema> value) {
		if(value != null && !value.isEmpty()) { 
			final IData container = IDataFactory.create();
			final IDataCursor cursor = container.getCursor();
			for(Map.Entry<Pattern, Schema> entry : value.entrySet()) {
				final StringBuilder stringBuilder = new StringBuilder();
				final ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder();
				conditionalBuilder.getConditionalSchemaStmt(conditionalBuilder.getConditionalSchema(entry.getValue()), stringBuilder);
				cursor.insertAfter( entry.getKey().pattern(), entry.getValue().toString()+ stringBuilder.toString());
			}
			
			propertiesList.add(new JsonPropertiesContainer(key, container));
		}
	}
	
	/**
	 * There are four outcomes: the keyword is absent (nothing added), a schema is permitted (its
	 * text plus any conditional), it is permitted without a schema ("true"), or it is forbidden
	 * ("false").
	 */
	private void setContainerForAdditionalProperties(final String key) {
		if (!objectSchema.isAdditionalPropertiesPresent()) {
			return;
		}
		if(objectSchema.permitsAdditionalProperties()) {	
			Schema schema = objectSchema.getSchemaOfAdditionalProperties();
			if(schema != null) {
				final StringBuilder stringBuilder = new StringBuilder();
				final ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder();
				conditionalBuilder.getConditionalSchemaStmt(conditionalBuilder.getConditionalSchema(schema), stringBuilder);
				propertiesList.add(new JsonPropertiesContainer(key, schema.toString()+stringBuilder.toString()));
			}else {				
				propertiesList.add(new JsonPropertiesContainer(key, Boolean.toString(true)));			
			}
		}else {
			propertiesList.add(new JsonPropertiesContainer(key, Boolean.toString(false)));
		}
	}
	
	/**
	 * Schema dependencies and property dependencies are merged into one container; property
	 * dependencies become comma-joined names, e.g. a requiring b and c gives key "a", value "b,c",
	 * in the set's iteration order.
	 */
	private void setContainerForDependencies() { 
			
		IData container = IDataFactory.create();
		final IDataCursor cursor = container.getCursor();		
		
		Map<String, Schema> schemaDependencies = objectSchema.getSchemaDependencies();
		if(schemaDependencies != null && !schemaDependencies.isEmpty()) {
			for(Map.Entry<String, Schema> entry : schemaDependencies.entrySet()) {				
				cursor.insertAfter(entry.getKey() , entry.getValue().toString());
			}
		}
		
		Map<String, Set<String>> propertiesDependencies = objectSchema.getPropertyDependencies();	
		if(propertiesDependencies != null && !propertiesDependencies.isEmpty()) {			
			  for(Map.Entry<String, Set<String>> entry : propertiesDependencies.entrySet()){	
				  cursor.insertAfter( entry.getKey(), String.join(",", entry.getValue()));	
			  	}
		}
		
		  // last() moves to a last entry only when one exists, so the dependencies keyword is
		  // added only if at least one dependency was inserted.
		  if(cursor.last()) {	   
			  propertiesList.add(new JsonPropertiesContainer(dependencies, container));
		  }
	}
	

	/**
	 * The parameter holds the schema, not the keyword name, so the keyword comes in through key
	 * and the value is the schema's toString text.
	 */
	private void setContainerForPropertyNames(final String key,  Schema propertyNames) {
		if( propertyNames != null ) {
			propertiesList.add(new JsonPropertiesContainer(key, propertyNames.toString()));
		}
	}
	
	
}
