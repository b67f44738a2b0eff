/*
 * Renders JSON Schema if/then/else structures as brace-delimited text stored under the key
 * "condition". The five-argument describeConditionalSchema adds a type-code-3 field and sets its
 * content from the instance list. The two-argument form appends to a list the caller owns, which
 * is how the array and combined builders use it. Every entry point first runs
 * checkCyclicReference, which resolves any if, then or else branch that is a reference. Only then
 * does getConditionalSchemaStmt recurse through the branches, using getConditionalSchema to find a
 * conditional nested inside a number, string, array or object branch.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ArraySchema;
import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.NumberSchema;
import com.zallador.is.jsonschema.ObjectSchema;
import com.zallador.is.jsonschema.ReferenceSchema;
import com.zallador.is.jsonschema.Schema;
import com.zallador.is.jsonschema.StringSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

public class ConditionalSchemaDocBuilder extends JsonDocBuilder {
	
	List<JsonPropertiesContainer> propertiesList = new ArrayList<JsonPropertiesContainer>();

	public void describeConditionalSchema(ConditionalSchema conditionalSchema, Namespace ns,String name, NSRecord nsRec,int dim) {
			// Runs before the field is created or added, so if it throws, nsRec is left unchanged.
			checkCyclicReference(conditionalSchema);
			NSField field = new NSField(ns, name, 3, dim);
			field.setJson(true);
			nsRec.addField(field);
			// Passes the instance list, which the two-argument overload's parameter would
			// otherwise shadow.
			describeConditionalSchema(propertiesList, conditionalSchema);
			setContentType(field, propertiesList);
	}

	public void describeConditionalSchema(List<JsonPropertiesContainer> propertiesList,
			ConditionalSchema conditionalSchema) {
		if (conditionalSchema != null) {
			checkCyclicReference(conditionalSchema);
			StringBuilder stringBuilder = new StringBuilder();
			getConditionalSchemaStmt(conditionalSchema, stringBuilder);
			propertiesList.add(new JsonPropertiesContainer("condition", stringBuilder.toString(), JsonPropertiesContainer.Types.STRING));
		}
	}

	public void getConditionalSchemaStmt(ConditionalSchema conditionalSchema, StringBuilder stringBuilder) {
		if (conditionalSchema != null) {

			checkCyclicReference(conditionalSchema);

			// Without an if schema nothing is appended, even when then or else schemas are
			// present.
			if (conditionalSchema.getIfSchema().isPresent()) {
				stringBuilder.append("{").append("if").append(" : ");
				// A branch whose text is exactly "{}" is written without its own braces or text;
				// only any nested conditional text follows the label.
				if(!(conditionalSchema.getIfSchema().get().toString().equalsIgnoreCase("{}"))){
					stringBuilder.append("{").append(conditionalSchema.getIfSchema().get().toString());
				}
				// Nested conditional text goes inside the if braces. For example, if S then T with
				// no nesting renders as "{if : {S}\nthen :  {T}}".
				getConditionalSchemaStmt(getConditionalSchema(conditionalSchema.getIfSchema().get()),
						stringBuilder);
				if(!(conditionalSchema.getIfSchema().get().toString().equalsIgnoreCase("{}"))){
					stringBuilder.append("}");
				}
				if (conditionalSchema.getThenSchema().isPresent()) {
					// The then label is followed by two spaces, unlike the if and else labels.
					stringBuilder.append("\n").append("then").append(" :  ");
					if(!(conditionalSchema.getThenSchema().get().toString().equalsIgnoreCase("{}"))){
						stringBuilder.append("{").append(conditionalSchema.getThenSchema().get().toString());
					}
					
					getConditionalSchemaStmt(getConditionalSchema(conditionalSchema.getThenSchema().get()),
							stringBuilder);
					if(!(conditionalSchema.getThenSchema().get().toString().equalsIgnoreCase("{}"))){
						stringBuilder.append("}");
					}
				}
				if (conditionalSchema.getElseSchema().isPresent()) {
					stringBuilder.append("\n").append("else").append(" : ");
					if(!(conditionalSchema.getElseSchema().get().toString().equalsIgnoreCase("{}"))){
						stringBuilder.append("{").append(conditionalSchema.getElseSchema().get().toString());
					}
					getConditionalSchemaStmt(getConditionalSchema(conditionalSchema.getElseSchema().get()),
							stringBuilder);
					if(!(conditionalSchema.getElseSchema().get().toString().equalsIgnoreCase("{}"))){
						stringBuilder.append("}");
					}
				}
				// Closes the brace opened before "if", so each rendered conditional is one
				// balanced group.
				stringBuilder.append("}");
			}
		}
	}

	/**
	 * Returns null for any other schema type, which getConditionalSchemaStmt treats as nothing
	 * further to append.
	 */
	public ConditionalSchema getConditionalSchema(Schema schema) {
		if (schema instanceof NumberSchema) {
			return ((NumberSchema) schema).getConditionalSchema();
		} else if (schema instanceof StringSchema) {
			return ((StringSchema) schema).getConditionalSchema();
		} else if (schema instanceof ArraySchema) {
			return ((ArraySchema) schema).getConditionalSchema();
		} else if (schema instanceof ObjectSchema) {
			return ((ObjectSchema) schema).getConditionalSchema();
		} else if (schema instanceof ConditionalSchema) {
			return ((ConditionalSchema) schema);
		}
		return null;
	}
	
	/**
	 * Recurses into conditional branches and resolves reference branches against the enclosing
	 * conditional's schema location. Nothing is returned, so its only effect here comes from
	 * resolveReferenceSchema. Then and else are checked only when an if schema exists.
	 */
	private void checkCyclicReference(ConditionalSchema conditionalSchema) {
		ReferenceSchemaDocBuilder referenceSchemaDocBuilder = null;
		if (conditionalSchema.getIfSchema().isPresent()) {
			if (conditionalSchema.getIfSchema().get() instanceof ConditionalSchema) {
				checkCyclicReference((ConditionalSchema) conditionalSchema.getIfSchema().get());
			} else if (conditionalSchema.getIfSchema().get() instanceof ReferenceSchema) {
				referenceSchemaDocBuilder = new ReferenceSchemaDocBuilder();
				referenceSchemaDocBuilder.resolveReferenceSchema(
						(ReferenceSchema) conditionalSchema.getIfSchema().get(), conditionalSchema.getSchemaLocation());
			}

			if (conditionalSchema.getThenSchema().isPresent()) {
				if (conditionalSchema.getThenSchema().get() instanceof ConditionalSchema) {
					checkCyclicReference((ConditionalSchema) conditionalSchema.getThenSchema().get());
				} else if (conditionalSchema.getThenSchema().get() instanceof ReferenceSchema) {
					referenceSchemaDocBuilder = new ReferenceSchemaDocBuilder();
					referenceSchemaDocBuilder.resolveReferenceSchema(
							(ReferenceSchema) conditionalSchema.getThenSchema().get(),
							conditionalSchema.getSchemaLocation());
				}
			}

			if (conditionalSchema.getElseSchema().isPresent()) {
				if (conditionalSchema.getElseSchema().get() instanceof ConditionalSchema) {
					checkCyclicReference((ConditionalSchema) conditionalSchema.getElseSchema().get());
				} else if (conditionalSchema.getElseSchema().get() instanceof ReferenceSchema) {
					referenceSchemaDocBuilder = new ReferenceSchemaDocBuilder();
					referenceSchemaDocBuilder.resolveReferenceSchema(
							(ReferenceSchema) conditionalSchema.getElseSchema().get(),
							conditionalSchema.getSchemaLocation());
				}
			}
		}
	}
}
