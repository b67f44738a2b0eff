package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.util.RefUtils;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class RefType implements SchemaType {

	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	
	/**
	 * Set by the enclosing array schema before getField; it changes whether an array-valued $ref
	 * is emitted as a document reference.
	 */
	boolean isParentArray = false;
	
	/**
	 * To set if its parent is ArraySchema or not
	 */
	@Override
	public void setParentArray(boolean isParentArray) {
		this.isParentArray = isParentArray;
	}

	/**
	 * Using $ref, find the actual schema, if the schema belongs to primitive type,
	 * then generate NSField using appropriate node type
	 * If the schema is complex type, then reference the corresponding document
	 * type. This is similar to include, first generate document type and reference
	 * it.
	 */	
	@Override
	public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef)
		throws SwaggerBuilderException {
		// Get definition name
		String defName = RefUtils.computeDefinitionName(schema.get$ref());
		// Get corresponding schema
		Schema lookupSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
		// Components hold only local definitions; a $ref that is not found there is handed to the
		// resolver before giving up.
		if (lookupSchema == null) {
			lookupSchema = (Schema)ReferenceResolver.resolve(openAPIData.getOpenAPI(), schema.get$ref());
		}
		
		if (lookupSchema == null) {
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[] {schema.get$ref()}));
		}
		
		// Compute that tree to find if its primitive type(eventually leaf
		// nodes)
		boolean isRefTypePrimitive = computeIfPrimitive(schema, openAPIData);
		boolean isConsecutiveArray = false;
		// An array target directly under an array counts as a consecutive array, which is allowed
		// to become a reference even though arrays count as primitive.
		if (isParentArray && lookupSchema instanceof ArraySchema) {
			isConsecutiveArray = true;
		}
		// 1. isRef - if you want to generate reference to the doctype or not 
		// 2. if isRefTypePrimitive is false, then it must go to inner block of complex
		// type by default no need to check !isRefTypePrimitive in condition
		// 3. if isRefTypePrimitive is true, then parent must be of type ArraySchema
		// 4. We need to check if that type has been constructed or not
		if (isRef && (!isRefTypePrimitive || isConsecutiveArray) && tempDoctypes.containsKey(defName)) {
			// Reference the document type that has already been created
			NSRecordRef ref = new NSRecordRef(openAPIData.getNamespace(), name == null ? defName : name, tempDoctypes.get(defName), 0);
			// References are always optional, whatever the required list says; ObjectType may
			// reset this afterwards.
			ref.setJson(true);
			ref.setOptional(true);
			return ref;
		}

		// Get the SchemaType to generate NSField for corresponding field
		SchemaType type = SchemaFactory.getInstance().getSchema(name, lookupSchema);
		// The resolved schema is built under the property name, or the definition name when no
		// name was given, so the $ref is transparent to the caller.
		return type.getField(openAPIData, name == null ? defName : name, lookupSchema, tempDoctypes, isRef);
	}

	/**
	 * Recording defName before recursing is what stops cyclic $ref chains, since a name already in
	 * schemaList returns at once.
	 */
	@Override
	public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList) throws SwaggerBuilderException {
		// Get definition name
		String defName = RefUtils.computeDefinitionName(schema.get$ref());
		// If the schema is already part of schemaList
		if (schemaList.contains(defName)) {
			return;
		}
		// Get the schema part
		Schema lookupSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
		// if schema exists
		if (lookupSchema != null) {
			schemaList.add(defName);
			// The literal name only feeds validation messages for this schema.
			SchemaType type = SchemaFactory.getInstance().getSchema("name", lookupSchema);
			type.collectSchema(openAPIData, lookupSchema, schemaList);
		}
	}
	
	/**
	 * Traverse the tree from $ref and see if it is primitive type
	 * @param schema				schema part of the OpenAPI 
	 * @param openAPIData			Data of OpenAPI part
	 * @return						Whether or not its a primitive type
	 */
	private boolean computeIfPrimitive(Schema schema, OpenAPIData openAPIData) throws SwaggerBuilderException {
		// Get definition name
		String defName = RefUtils.computeDefinitionName(schema.get$ref());
		// Get the schema part
        Schema lookupSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
        if (lookupSchema == null) {
            lookupSchema = (Schema)ReferenceResolver.resolve(openAPIData.getOpenAPI(), schema.get$ref());
        }

        if (lookupSchema == null) {
    		throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[] {schema.get$ref()}));
        }
		String type = lookupSchema.getType();
		boolean isRefTypePrimitive = false;
		
        SchemaType refSchemaType = SchemaFactory.getInstance().getSchema(defName, lookupSchema);
        
        if (refSchemaType instanceof StringType || refSchemaType instanceof BooleanType || refSchemaType instanceof NumberType 
        		|| refSchemaType instanceof GenericType || refSchemaType instanceof ArrayType || refSchemaType instanceof NotType) {
        	// Arrays and not schemas count as primitive here, so they are inlined rather than
        	// referenced unless the parent is an array.
        	isRefTypePrimitive = true;
        } else if (type == null && !Strings.isEmpty(lookupSchema.get$ref())) {
			// A $ref that points at another bare $ref is followed until a typed schema is reached;
			// a cycle of bare references would recurse without end.
			isRefTypePrimitive  = computeIfPrimitive(lookupSchema, openAPIData);
		}
		return isRefTypePrimitive;
	}
}
