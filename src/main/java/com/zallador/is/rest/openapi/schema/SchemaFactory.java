/*
 * Picks the SchemaType that turns an OpenAPI schema into a namespace field, after first rejecting
 * schemas whose length, range or multipleOf bounds are inconsistent. Callers fetch the shared
 * instance and call getSchema for each property or referenced schema, so every schema is checked
 * on the way. The order of the tests decides the result: composed and map schemas are picked by
 * class, then a $ref wins over any declared type, then the type string, then structural hints such
 * as properties or not, and a schema with no type at all falls to a generic type.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.math.BigDecimal;
import java.util.ResourceBundle;

public final class SchemaFactory {
	private static SchemaFactory instance = null;
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	private SchemaFactory() {
	}
	
	/**
	 * Creates the instance on the first call and hands back that same object on every later call.
	 */
	public static SchemaFactory getInstance() {
		if (instance == null) {
			instance = new SchemaFactory();
		}
		return instance;
	}
	
	/**
	 * Provide appropriate {@link SchemaType} instance based on the {@link Schema}
	 * @param name				Name of the schema
	 * @param schema			Schema part of OpenAPI specification
	 * @return					{@link SchemaType} type instance to use
	 * @throws SwaggerBuilderException
	 */
	public SchemaType getSchema(String name, Schema schema) throws SwaggerBuilderException {
		// Validate all properties of the schema
		validateProperties(name, schema);

		// Its composite schema, so find the type
		if (schema instanceof ComposedSchema) {
			// The class checks come first, so a composed or map schema never reaches the type
			// tests below, whatever its type value.
			return new ComposedType();
		} else if (schema instanceof MapSchema) {
			return new MapSchemaType();
		}

		String type = schema.getType();

		// If its a reference
		if (!Strings.isEmpty(schema.get$ref())) {
			return new RefType();
		} else if (SchemaType.TYPE_INTEGER.equals(type) || SchemaType.TYPE_NUMBER.equals(type)) {
			return new NumberType();
		} else if (SchemaType.TYPE_STRING.equals(type)) {
			return new StringType();
		} else if (SchemaType.TYPE_BOOLEAN.equals(type)) {
			return new BooleanType();
		} else if ("object".equals(type)) {
			return new ObjectType();
		} else if (SchemaType.TYPE_ARRAY.equals(type)) {
			return new ArrayType();
		} else if (schema.getProperties() != null) {
			return new ObjectType();
		} else if (schema.getNot() != null) {
			return new NotType();
		} else if (type == null) {
			return new GenericType();
		} 
		// Any other non-null type string, such as "file", ends here with an error naming that
		// type.
		throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.124", new Object[] {type}));
	}
	
	/**
	 * Validate properties
	 * @param name					Name of the schema
	 * @param schema				Schema part of OpenAPI
	 * @throws SwaggerBuilderException
	 */
	private void validateProperties(String name, Schema schema) throws SwaggerBuilderException {
        // Each length bound must be zero or more when present.
        Integer minLength = schema.getMinLength();
        if (minLength != null && minLength < 0) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.107", new Object[] {minLength, name}));
        }
        Integer maxLength = schema.getMaxLength();
        if (maxLength != null && maxLength < 0) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.108", new Object[] {maxLength, name}));
        }
        // compareTo returns 1 only when minLength exceeds maxLength, so 5 and 3 fail while 3 and 3
        // pass.
        if (minLength != null && maxLength != null) {
            if (minLength.compareTo(maxLength) == 1) {
                throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.125", new Object[] {minLength, maxLength, name}));
            }
        }
        BigDecimal minimum = schema.getMinimum();
        BigDecimal maximum = schema.getMaximum();
        // BigDecimal.compareTo ignores scale, so a minimum of 1.0 and a maximum of 1.00 count as
        // equal and pass.
        if (minimum != null && maximum != null) {
            if (minimum.compareTo(maximum) == 1) {
                throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.109", new Object[] {minimum, maximum, name}));
            }
        }
        BigDecimal multipleOf = schema.getMultipleOf();
        // The test uses the integer part, so a multipleOf of -2.5 is read as -2 and rejected.
        if (multipleOf != null && multipleOf.intValue() < 0) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.110", new Object[] {multipleOf, name}));
        }		
	}
}
