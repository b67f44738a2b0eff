/*
 * Turns an array schema into a field on a namespace record, then attaches the array's keywords to
 * that field as JSON property containers. describePropertiesToDoc picks the field's shape from the
 * all-items schema and then calls processArraySchema. processArraySchema finds the field again by
 * name and fills propertiesList in a fixed order before passing it to setContentType.
 * propertiesList is instance state and is never cleared, so a second describe call on the same
 * builder appends every keyword again.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ArraySchema;
import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.FalseSchema;
import com.zallador.is.jsonschema.Schema;
import com.zallador.is.jsonschema.StringSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ArraySchemaDocBuilder extends JsonDocBuilder {
	
	public static String maxItems = "maxItems";
	public static String minItems = "minItems";
	public static String additionalItems = "additionalItems";
	public static String contains = "contains";
	public static String uniqueItems = "uniqueItems";
	
	ArraySchema arraySchema = null;
	/**
	 * Collects the keyword containers for the single field this builder describes;
	 * processArraySchema and the two getContainer helpers all append to it.
	 */
	List<JsonPropertiesContainer> propertiesList = new ArrayList<JsonPropertiesContainer>();

	protected ArraySchemaDocBuilder(DocBuilderInfo info) {
		super(info);
			arraySchema = (ArraySchema) info.getSchema();
	}

	void describePropertiesToDoc(Namespace ns, String name, NSRecord nsRec, int dim) {
		Schema allItemSchema = arraySchema.getAllItemSchema();
		if(allItemSchema != null) {
			// An array of arrays is flattened one level. Only when the inner items are strings is
			// a field added here, as a string field with dim 2; for any other inner item type this
			// branch adds no field.
			if (allItemSchema instanceof ArraySchema) {
				// Process internal array and get string item schema to avoid loop through array
				allItemSchema = ((ArraySchema)allItemSchema).getAllItemSchema();
				if (allItemSchema instanceof StringSchema) {
					DocBuilderInfo info = new DocBuilderInfo(allItemSchema, ifcName, rootRecordName, rootRecord, nsRecords,
							referencedSchemas, schemaVersion,packageName);
					new StringSchemaDocBuilder(info).describePropertiesToDoc(ns, name, nsRec, 2);
				}
					
			} else if (allItemSchema instanceof FalseSchema) {
				// A false items schema and a missing items schema both give the same plain field:
				// type code 3, dim 1, wrapper type 0.
				NSField field = new NSField(ns, name, 3, 1);
				field.setJavaWrapperType(0);
				field.setJson(true);
				nsRec.addField(field);
			} else {
				// Any other item schema is described by the inherited dispatcher as a
				// one-dimensional field of that item type.
				super.describePropertiesToDoc(ns, name, allItemSchema, nsRec, 1);
			}
		} else {
			NSField nsField = new NSField(ns, name, 3, 1);
			nsField.setJson(true);
			nsField.setJavaWrapperType(0);
			nsRec.addField(nsField);
		}
		// Must run after the branches above, because it finds the field by name and needs the
		// field to already be on the record.
		processArraySchema(ns, name, nsRec);
		
	}
	
	private void processArraySchema(Namespace ns, String name, NSRecord nsRec) {
		NSField nsF = nsRec.getFieldByName(name);
		// Populate Max, Min Items
		propertiesList.add(populateContainer(maxItems, arraySchema.getMaxItems()));
		// maxItems is added before minItems; the container order follows the order of these add
		// calls.
		propertiesList.add(populateContainer(minItems, arraySchema.getMinItems()));
        
		// Populate conditionalSchema (if, then, else)
		ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder();
		// The no-argument builder only renders text here; when the array has no conditional
		// schema, nothing is added.
		conditionalBuilder.describeConditionalSchema(propertiesList, arraySchema.getConditionalSchema());
		
		// Populate not Schema
		if (arraySchema.getNotSchema() != null) {
			// Process conditionalSchema in Not
			if(arraySchema.getNotSchema().getMustNotMatch() instanceof ConditionalSchema) {
				StringBuilder stringBuilder = new StringBuilder();
				conditionalBuilder.getConditionalSchemaStmt((ConditionalSchema)arraySchema.getNotSchema().getMustNotMatch(), stringBuilder);
				propertiesList.add(populateContainer("not", stringBuilder.toString()));
			} else {
				propertiesList.add(populateContainer("not", arraySchema.getNotSchema().getMustNotMatch().toString()));
			}
		}
		
		// Populate additionalItems
		getContainerForAdditionalItems(additionalItems);
		
		// Populate contains
		getContainerForContains(contains, arraySchema.getContainedItemSchema());

		//Populate uniqueItems
		if (arraySchema.isUniqueItemsPresent()) {
			// Stored as the text "true" or "false", and only when the keyword appeared in the
			// schema.
			propertiesList.add(new JsonPropertiesContainer(uniqueItems,
					Boolean.toString(arraySchema.needsUniqueItems()), JsonPropertiesContainer.Types.STRING));
		}

		//Populate items schemas
		List<Schema> itemSchemas = arraySchema.getItemSchemas();
		if(itemSchemas != null && !itemSchemas.isEmpty()) {
			// For example, two item schemas whose text is A and B are stored as "A,B" under the
			// key itemsSchemas.
			String itemSchemasString = itemSchemas.stream().map(itemSchema -> String.valueOf(itemSchema)).collect(Collectors.joining(","));
			propertiesList.add(new JsonPropertiesContainer("itemsSchemas", itemSchemasString, JsonPropertiesContainer.Types.STRING));
		}

		//Populate annotations
		setAnnotations(nsF, arraySchema.getId(), arraySchema.getTitle(), arraySchema.getDescription(), arraySchema.isReadOnly(), arraySchema.isWriteOnly());

		// Populate JsonPropertiesContainer
		setContentType(nsF, propertiesList);
	}
	
	/**
	 * Has three outcomes: a keyword with a schema stores that schema's text; a keyword without a
	 * schema stores "true" or "false" from permitsAdditionalItems; no keyword adds nothing.
	 */
	private void getContainerForAdditionalItems(String key) {
		if (arraySchema.isAdditionalItemsPresent()) {
			Schema schema = arraySchema.getSchemaOfAdditionalItems();
			if (schema != null) {
				propertiesList.add(new JsonPropertiesContainer(key, schema.toString(), JsonPropertiesContainer.Types.STRING));
			} else {
				propertiesList.add(new JsonPropertiesContainer(key,
						Boolean.toString(arraySchema.permitsAdditionalItems()), JsonPropertiesContainer.Types.STRING));
			}
		}
	}
	
	/**
	 * Unlike the other keywords, this uses the two-argument constructor, so no STRING type is
	 * given explicitly.
	 */
	private void getContainerForContains(String key, Schema schema) {
		if (schema != null) {
			propertiesList.add(new JsonPropertiesContainer(key, schema.toString()));
		}
	}

}
