/*
 * Turns parameter and header values into strings following OpenAPI serialization styles. The
 * factories pick an implementation from the style name. The default serialize methods first format
 * a Date using the schema's type. They then choose between the document, array and simple hooks
 * from the schema's type and dimension and from the explode flag. Each style implements only those
 * hooks.
 */
package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.util.DateUtil;
import com.wm.data.IData;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;

import java.util.Date;
import java.util.Optional;

public interface StyleSerializer {

	/**
	 * The space and pipe delimited styles share one class and differ only in the separator, which
	 * is passed already percent-encoded. An unrecognised style throws
	 * UnsupportedOperationException, and a null style makes the string switch throw
	 * NullPointerException.
	 */
	public static StyleSerializer createSerializer(Parameter parameter) {
		switch (parameter.getStyle()) {

			case "form":
				return new FormStyle(parameter.getName());

			case "matrix":
				return new MatrixStyle(parameter.getName());

			case "simple":
				return new SimpleStyle();

			case "label":
				return new LabelStyle();

			case "spaceDelimited":
				return new DelimiterStyle(parameter.getName(), "%20");

			case "pipeDelimited":
				return new DelimiterStyle(parameter.getName(), "%7C");

			case "deepObject":
				return new DeepObjectStyle(parameter.getName());

			default:
				throw new UnsupportedOperationException("Style not supported");
		}

	}
	
	/**
	 * Offers only the two styles whose classes take no parameter name; any other name throws.
	 */
	public static StyleSerializer createSerializer(String style) {
		switch (style) {
		case "simple":
			return new SimpleStyle();
		case "label":
			return new LabelStyle();

		default:
			throw new UnsupportedOperationException("Style not supported");
		}
	}

	/**
	 * Shape is chosen in a fixed order: date formatting, then document or document reference, then
	 * array of dimension 1, then simple value. When the parameter is absent, a Date input becomes
	 * empty because there is no schema to format it with.
	 */
	default Optional<String> serialize(Optional<Object> t, Optional<Parameter> parameter) {
		Optional<Date> date = t.filter(Date.class::isInstance).map(Date.class::cast);
		if (date.isPresent()) {
			// Reassigning t means the later steps see the formatted String rather than the Date.
			t = parameter.map(Parameter::getSchema)
					.map(schm -> formatDate(date.get(), schm));
		}

		if (parameter.map(Parameter::getSchema).map(Schema::getType)
				.filter(type -> type.equals(ParameterType.DOCUMENT) || type.equals(ParameterType.DOCUMENT_REF)).isPresent()) {
			// A value that is not an IData becomes empty, so the hook gets Optional.empty instead
			// of a ClassCastException.
			Optional<IData> data = t.filter(IData.class::isInstance).map(IData.class::cast);
			// The value is exploded only when the parameter is present and isExplode returns true;
			// otherwise the compact form is used.
			return parameter.map(Parameter::isExplode).filter(explode -> explode).isPresent()
					? serializeExplodedForDocument(data)
					: serializeDocumentType(data);
		}
		// Only a dimension of exactly 1 counts as an array; a dimension of 2 falls through to the
		// simple case.
		if (parameter.map(Parameter::getSchema).map(Schema::getDimension).filter(dim -> dim.intValue() == 1)
				.isPresent()) {
			Optional<Object[]> data = t.filter(Object[].class::isInstance).map(Object[].class::cast);
			return parameter.map(Parameter::isExplode).filter(explode -> explode).isPresent()
					? serializeExplodedForArray(data)
					: serializeArrayType(data);
		}
		return serializeSimpleObject(t);
	}

	/**
	 * A DATE schema gets date-only text, and every other type gets date-time text.
	 */
	static String formatDate(Date date, Schema schema) {
		if (schema.getType() == ParameterType.DATE)
			return DateUtil.dateToString(date);
		else
			return DateUtil.datetimeToString(date);
	}

	/**
	 * A null from Header.getExplode leaves the Optional empty, so the compact form is used.
	 */
	default Optional<String> serialize(Optional<Object> t, Optional<Header> parameter, String pName) {
		Optional<Date> date = t.filter(Date.class::isInstance).map(Date.class::cast);
		if (date.isPresent()) {
			t = parameter.map(Header::getSchema)
					.map(schm -> formatDate(date.get(), schm));
		}
		if (parameter.map(Header::getSchema).map(Schema::getType).filter(type -> type.equals(ParameterType.DOCUMENT) || type.equals(ParameterType.DOCUMENT_REF))
				.isPresent()) {
			Optional<IData> data = t.filter(IData.class::isInstance).map(IData.class::cast);
			return parameter.map(Header::getExplode).map(Boolean::booleanValue).filter(explode -> explode).isPresent()
					? serializeExplodedForDocument(data)
					: serializeDocumentType(data);
		}
		if (parameter.map(Header::getSchema).map(Schema::getDimension).filter(dim -> dim.intValue() == 1).isPresent()) {
			Optional<Object[]> data = t.filter(Object[].class::isInstance).map(Object[].class::cast);
			return parameter.map(Header::getExplode).map(Boolean::booleanValue).filter(explode -> explode).isPresent()
					? serializeExplodedForArray(data)
					: serializeArrayType(data);
		}
		return serializeSimpleObject(t);
	}
	
	default String encode(Object parameterValue) {
		// A null value gives an empty string rather than the text "null".
		return parameterValue != null ? EncodeURL.encode(parameterValue.toString()) : "";
	}

	/**
	 * Each hook gets an empty Optional when the value is absent or of the wrong type.
	 */
	Optional<String> serializeExplodedForDocument(Optional<IData> object);

	Optional<String> serializeDocumentType(Optional<IData> t);

	Optional<String> serializeArrayType(Optional<Object[]> object);

	Optional<String> serializeExplodedForArray(Optional<Object[]> object);

	Optional<String> serializeSimpleObject(Optional<Object> object);

}
