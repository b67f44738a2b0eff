/*
 * Turns a raw parameter value into a typed value according to an OpenAPI style. createDeserializer
 * picks the implementation, and the shared deserialize method chooses one of five abstract
 * per-shape steps from the schema type, its dimension and the explode flag. Implementations
 * receive the value already cast to String.
 */
package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.rest.openapi.ContentMapper;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;

import java.util.Optional;

public interface StyleDeserializer {
	/**
	 * Only "simple" is recognised; any other style throws UnsupportedOperationException, and a
	 * null style throws NullPointerException from the string switch.
	 */
	public static StyleDeserializer createDeserializer(String style) {
		switch (style) {
			case "simple":
				return new SimpleDeserializer();
			default:
				throw new UnsupportedOperationException("Style not supported");
		}

	}

	default Optional<Object> deserialize(Schema schema, NSField field, String name, Optional<Object> t, boolean explode) {
		// The value passes through ContentMapper.getDefaultValueIfEmpty before the cast, so a
		// non-String result fails here with ClassCastException.
		Optional<String> parameterValue = ContentMapper.getDefaultValueIfEmpty(t, field).map(String.class::cast);

		// Document types are tested before dimension, so a document schema with dimension 1 still
		// takes a document path.
		if (schema.getType() == ParameterType.DOCUMENT || schema.getType() == ParameterType.DOCUMENT_REF)
			return explode ? deserializeExplodedForDocument(schema, field, parameterValue, name)
					: deserializeDocumentType(schema, field, parameterValue, name);

		if (schema.getDimension() == 1)
			return explode ? deserializeExplodedForArray(schema, field, parameterValue, name)
					: deserializeArrayType(schema, field, parameterValue, name);

		// Any other dimension, such as 0 or 2, ends here as a simple value.
		return deserializeSimpleObject(schema, field, parameterValue, name);
	}

	public Optional<Object> deserializeExplodedForDocument(Schema schema, NSField field, Optional<String> optional,
			String paramName);

	public Optional<Object> deserializeDocumentType(Schema schema, NSField field, Optional<String> optional,
			String paramName);

	public Optional<Object> deserializeArrayType(Schema schema, NSField field, Optional<String> optional,
			String paramName);

	public Optional<Object> deserializeExplodedForArray(Schema schema, NSField field, Optional<String> optional,
			String paramName);

	public Optional<Object> deserializeSimpleObject(Schema schema, NSField field, Optional<String> optional,
			String paramName);
}
