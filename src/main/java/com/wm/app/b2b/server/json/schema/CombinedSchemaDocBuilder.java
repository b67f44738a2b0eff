/*
 * Maps a combined schema, a set of subschemas joined by a criterion, onto namespace records and
 * fields. The two processRootCombinedSchema overloads handle a combined schema at the root, and
 * describePropertiesToDoc handles one nested under a property. All three paths end in
 * describeChildCombinedSchemas. It stores any conditional subschemas as text under "condition" and
 * the other subschemas under the criterion's text, then passes the accumulated propertiesList to
 * setContentType. The list is instance state, so containers from earlier calls on the same builder
 * are kept.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.CombinedSchema;
import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.ObjectSchema;
import com.zallador.is.jsonschema.Schema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CombinedSchemaDocBuilder extends JsonDocBuilder {
	
	CombinedSchema combinedSchema;
	List<JsonPropertiesContainer> propertiesList = new ArrayList<JsonPropertiesContainer>();

	protected CombinedSchemaDocBuilder(DocBuilderInfo info) {
		super(info);
		combinedSchema = (CombinedSchema) info.getSchema();
	}

	public void processRootCombinedSchema(Namespace ns, NSField rootRecord) {
		Collection<Schema> subSchemas = combinedSchema.getSubschemas();
		// Three views of the same subschemas: those that are not combined, those that are not
		// objects (nested combined ones included), and the objects among the non-combined ones.
		List<Schema> subSchemaList = subSchemas.stream().filter(s -> !(s instanceof CombinedSchema)).collect(Collectors.toList());
		List<Schema> nonObjectSchemaList = subSchemas.stream().filter(s -> !(s instanceof ObjectSchema)).collect(Collectors.toList());
		List<ObjectSchema> objectSubSchemaList = subSchemaList.stream().filter(s -> s instanceof ObjectSchema).map(s -> (ObjectSchema) s).collect(Collectors.toList());

			// Acts only when the sole non-combined subschema is an object. For [Object, Combined]
			// both sizes are 1, so it proceeds; for [Object, String] the sizes are 2 and 1, so
			// nothing is done.
			if ((subSchemaList.size() == objectSubSchemaList.size()) && objectSubSchemaList.size() == 1) {
				// Process All Object Schema (Single Object) inside the root combined schema
				rootRecord.setJson(true);
				// The object's properties are written straight into the existing root record, so
				// no root record name is passed.
				DocBuilderInfo docBuildInfo = new DocBuilderInfo(objectSubSchemaList.get(0), ifcName, null, nsRecords);
				docBuildInfo.setPackageName(packageName);
				new ObjectSchemaDocBuilder(docBuildInfo).setObjectProperties(ns, (NSRecord) rootRecord);
				setAnnotations(rootRecord, combinedSchema.getId(), combinedSchema.getTitle(), combinedSchema.getDescription(), combinedSchema.isReadOnly(), combinedSchema.isWriteOnly());
				// Use the nested combined schema when it is the only non-object subschema
				if(nonObjectSchemaList.size() == 1 && nonObjectSchemaList.get(0) instanceof CombinedSchema) {
					// Replaces the builder's own field, so every later call on this builder sees
					// the nested combined schema instead of the root one.
					combinedSchema = (CombinedSchema) nonObjectSchemaList.get(0);
				}
				describeChildCombinedSchema(rootRecord, combinedSchema);
			}
	}

	public void processRootCombinedSchema(Namespace ns, String recordName) {
		Collection<Schema> subSchemas = combinedSchema.getSubschemas();
		List<Schema> subSchemaList = subSchemas.stream().filter(s -> !(s instanceof CombinedSchema)).collect(Collectors.toList());
		List<ObjectSchema> objectSubSchemaList = subSchemaList.stream().filter(s -> s instanceof ObjectSchema).map(s -> (ObjectSchema) s).collect(Collectors.toList());
			// Also true when every subschema is combined, because both lists are then empty, so a
			// record is still created.
			if (subSchemaList.size() == objectSubSchemaList.size()) {
				NSRecord nsRootRec = new NSRecord(ns, recordName, 0);
				nsRootRec.setJson(true);
				setAnnotations(nsRootRec, combinedSchema.getId(), combinedSchema.getTitle(), combinedSchema.getDescription(), combinedSchema.isReadOnly(), combinedSchema.isWriteOnly());
				// The new root record is registered in the shared nsRecords table under the
				// interface name plus recordName.
				nsRecords.put(NSName.create(ifcName, recordName), nsRootRec);
				describeChildCombinedSchema(nsRootRec, combinedSchema);
			}
	}

	void describePropertiesToDoc(Namespace ns, String name, NSRecord nsRec, int dim) {
		Collection<Schema> subSchemas = combinedSchema.getSubschemas();
		Schema[] nonCombinedSchemaArray = subSchemas.stream().filter(s -> !(s instanceof CombinedSchema)).toArray(Schema[]::new);
		// With exactly one non-combined subschema, the field takes that subschema's type, and its
		// nested combined schemas become property text. When no name is given, the criterion's
		// text is used as the field name.
		if (nonCombinedSchemaArray.length == 1) {
			name = name == null? combinedSchema.getCriterion().toString() : name;
			Schema nonCombinedSchema = nonCombinedSchemaArray[0];
			describePropertiesToDoc(ns, name, nonCombinedSchema, nsRec, dim);
			// Read back by name because the inherited describe call adds the field to nsRec
			// without returning it.
			NSField nsField = nsRec.getFieldByName(name);
			setAnnotations(nsField, combinedSchema.getId(), combinedSchema.getTitle(), combinedSchema.getDescription(), combinedSchema.isReadOnly(), combinedSchema.isWriteOnly());
			List<CombinedSchema> childCombinedSchemas = subSchemas.stream().filter(s -> s instanceof CombinedSchema).map(s -> (CombinedSchema)s).collect(Collectors.toList());
			describeChildCombinedSchemas(nsField, childCombinedSchemas);
		} else {
			// With zero or several non-combined subschemas, a type-code-3 field carries the whole
			// combined schema as text.
			NSField nsChildRec = new NSField(ns, name, 3, dim);
			setAnnotations(nsChildRec, combinedSchema.getId(), combinedSchema.getTitle(), combinedSchema.getDescription(), combinedSchema.isReadOnly(), combinedSchema.isWriteOnly());
			nsChildRec.setJson(true);
			describeChildCombinedSchema(nsChildRec, combinedSchema);
			nsRec.addField(nsChildRec);
		}
	}
	
	private void describeChildCombinedSchema (NSField nsField,CombinedSchema childCombinedSchema){
		List<CombinedSchema> combinedSchemaList = new ArrayList<CombinedSchema>();
		combinedSchemaList.add(childCombinedSchema);
		describeChildCombinedSchemas(nsField, combinedSchemaList);
	}

	private void describeChildCombinedSchemas (NSField nsField,List<CombinedSchema> combinedSchemaList) {
		// An empty list returns before setContentType, so the field's content type is left
		// untouched.
		if (combinedSchemaList.isEmpty()) {
			return;
		}
		for (CombinedSchema combinedSchema : combinedSchemaList) {
			Collection<Schema> childSubSchemas = combinedSchema.getSubschemas();
			// Conditionals are rendered first, so for each combined schema "condition" comes
			// before its criterion entry.
			processConditionalSchema(childSubSchemas);
			childSubSchemas = childSubSchemas.stream().filter(s -> !(s instanceof ConditionalSchema)).collect(Collectors.toList());
			if(! childSubSchemas.isEmpty()) {
				String key = combinedSchema.getCriterion().toString();
				propertiesList.add(new JsonPropertiesContainer(key, formatSchema(childSubSchemas), JsonPropertiesContainer.Types.STRING));
			}
		}
		setContentType(nsField, propertiesList);
	}
	
	private void processConditionalSchema(Collection<Schema> childSubSchemas) {
		List<ConditionalSchema> conditionalSchemaList = childSubSchemas.stream()
														.filter(s -> s instanceof ConditionalSchema)
														.map(s -> (ConditionalSchema) s)
														.collect(Collectors.toList());
		StringBuilder stringBuilder = new StringBuilder();
		ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder(); 
		for (ConditionalSchema conditionalSchema : conditionalSchemaList) {
			conditionalBuilder.getConditionalSchemaStmt(conditionalSchema, stringBuilder);
		}
		// A conditional with no if schema renders no text, so a list holding only such schemas
		// adds no "condition" entry.
		if(! stringBuilder.toString().isEmpty() ) {
			propertiesList.add(new JsonPropertiesContainer("condition", stringBuilder.toString(), JsonPropertiesContainer.Types.STRING));
		}
	}
}
