/*
 * Converts XML payloads to and from pipeline records whose shape comes from OpenAPI schemas
 * attached to NSField trees. Inbound, an XML string, byte array or parsed node becomes a Values
 * tree through DocumentToRecordService. mapContent then walks the field tree (parseContent,
 * parseContentData, parseContentArray, getElement), removing each element it consumes so leftovers
 * can go to mapAdditionalFields. Outbound, mapFieldToContent walks the tree through mapField,
 * mapRecord and the array helpers, applying XML names, prefixes, attributes, namespaces and
 * wrapping before RecordToDocumentService serializes. allOf/anyOf/oneOf schemas are resolved by
 * discriminator or by trying each candidate, and the source field decides whether
 * readOnly/writeOnly fields are filtered.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.rest.openapi.exception.InvalidPayloadException;
import com.zallador.is.rest.openapi.exception.UncheckedServiceException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.widl.WattException;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.net.EncodeURL;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

public class XMLContentMapper extends ContentMapper {

	/**
	 * Shared message bundle. Every error raised here uses message key "166.122" with a detail
	 * string as its only argument.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	/**
	 * Leaves source null, so readOnly fields are skipped when parsing and writeOnly fields are
	 * skipped when writing.
	 */
	public XMLContentMapper() {

	}

	public XMLContentMapper(String source) {

		this.source = source;
	}

	/**
	 * Compared with "consumer" in mapField and parseContent, where that value lifts
	 * readOnly/writeOnly filtering; also passed to every getDefaultValueIfEmpty call.
	 */
	private String source;

	/***
	 * Map XML content to flow service through schema.
	 * 
	 * @param schema
	 * @param field
	 * @param xmlData
	 * @return
	 */

	private IData mapContent(Schema schema, Optional<NSField> field, Values xmlData) {

		// Receives at most one entry, keyed by the field's name.
		Values pipeline = new Values();
		// getElement removes the matched element from xmlData, so the caller's input is changed by
		// this call.
		Optional<Object> content = field.map(fld -> getElement(field, xmlData, fld.getName()));

		// Compositions other than NOT take the composite path only when the field is an NSRecord;
		// an empty compositeRecord makes mapCompositeContentToField add nothing, so the result
		// stays empty.
		if (schema instanceof ComposedSchema
				&& ((ComposedSchema) schema).getCompositionType() != ComposedSchema.CompositionType.NOT) {
			Optional<NSRecord> compositeRecord = field.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);
			mapCompositeContentToField(compositeRecord, content, pipeline);
		} else if (schema instanceof ComposedSchema
				&& ((ComposedSchema) schema).getCompositionType() == ComposedSchema.CompositionType.NOT) {

			// A NOT schema copies the raw element unmapped; field.get() cannot fail here because
			// content is only present when field is.
			content.ifPresent(contnt -> pipeline.put(field.get().getName(), contnt));

		} else if (content.isPresent()) {
			Optional<Object> contnt = content;
			content.ifPresent(cont -> parseContent(field, contnt, pipeline));
		} else {
			// With no matching element, the field's default value is used. Only a Values default
			// is stored; a non-Values default adds nothing and raises no error.
			Optional<Object> defaultValues = field.flatMap(rec -> getDefaultValueIfEmpty(content, rec, source));
			if (defaultValues.isPresent()) {

				field.ifPresent(rec -> defaultValues.filter(Values.class::isInstance).map(Values.class::cast)
						.ifPresent(dv -> pipeline.put(rec.getName(), dv)));

			} else {
				// Reached when the element is missing and there is no default, including when
				// field itself is null.
				throw new InvalidPayloadException(BundleUtil.getString(bundle, "166.122",
						new Object[] { "Payload for Schema " + schema.getFieldName() + " does not match the schema." }));
			}
		}
		return pipeline;

	}

	@Override
	public IData mapContentToField(Values xmlData, Schema schema, NSField field) throws ServiceException {

		// A pipeline that carries a parsed XML node under "node" is first turned into a Values
		// tree; any other input is taken as already converted.
		if (xmlData.containsKey("node")) {
			xmlData = getDocumentForXMLNode(xmlData.get("node"));
		}
		return mapContent(schema, Optional.ofNullable(field), xmlData);
	}

	@Override
	public IData mapStringContentToField(String xmlString, Schema schema, NSField field) throws ServiceException {
		// The string is treated as encoded, so it is URL-unescaped before parsing; a null or empty
		// string gives a null result instead of an empty record.
		Optional<IData> xmlData = mapStringToIData(Optional.ofNullable(xmlString), true);
		return xmlData.map(xml -> {
			return mapContent(schema, Optional.ofNullable(field), Values.use(xml));
		}).orElse(null);

	}

	@Override
	public IData mapStringContentToField(byte[] contentAsBytes, Schema schema, NSField field) throws ServiceException {

		IData pipeline = null;
		try {
			// Bytes are URL-unescaped before parsing, and an empty result leaves the return value
			// null.
			String xmlString = EncodeURL.unescape(contentAsBytes);
			if (!Strings.isEmpty(xmlString)) {
				Document node = new Document(xmlString, null, null, false);
				Values xmlData = getDocumentForXMLNode(node);
				pipeline = mapContent(schema, Optional.ofNullable(field), xmlData);
			}

		} catch (WMDocumentException | IOException e) {
			// Parse and I/O failures become a ServiceException that carries neither message nor
			// cause.
			throw new ServiceException();
		}

		return pipeline;
	}

	@Override
	public String mapFieldToStringContent(Schema schema, NSField field, Values data) throws ServiceException {

		// Builds the record tree first, then serializes it in one step; serialization errors
		// surface as InvalidDataFormatException.
		IData mappedData = mapFieldToContent(schema, field, Optional.ofNullable(data));
		return getXMLStringForDocument(mappedData);

	}

	@Override
	public Optional<IData> mapStringToIData(Optional<String> xmlString, boolean isEncoded) {

		if (isEncoded) {
			// Unescaping happens before the emptiness check, so text that unescapes to an empty
			// string also yields an empty Optional.
			xmlString = xmlString.map(ThrowingFunction.uncheck(xml -> EncodeURL.unescape(xml.getBytes())));
		}
		return xmlString.filter(str -> !Strings.isEmpty(str))
				.map(ThrowingFunction.uncheck(xml -> getDocumentForXMLNode(new Document(xml, null, null, false))));

	}

	@Override
	public IData mapFieldToContent(Schema schema, NSField field, Optional<Values> data) {

		Values pipeline = new Values();
		// Only type codes 2 and 4, which are cast to NSRecord, are mapped; any other field type
		// returns an empty Values.
		if (field.getType() == 2 || field.getType() == 4) {

			// The child is chosen by the schema's field name, and the same name selects the
			// matching entry in data.
			field = ((NSRecord) field).getFieldByName(schema.getFieldName());
			if (schema instanceof ComposedSchema
					&& ((ComposedSchema) schema).getCompositionType() != ComposedSchema.CompositionType.NOT) {
				mapCompositeFieldsToContent(Optional.ofNullable((NSRecord) field),
						data.map(dt -> dt.get(schema.getFieldName())), pipeline);
			} else {
				mapField(Optional.of(field), data.map(dt -> dt.get(schema.getFieldName())), pipeline);
			}
		}
		return pipeline;

	}

	private void mapPrimitivefield(NSField field, Values values, Object obj) {
		XMLProperty xml = getXMLProperty(field);
		String elementName = field.getName();
		if (xml != null && xml.getName() != null) {
			elementName = xml.getName();
		}

		if (xml != null && xml.isAttribute() != null && xml.isAttribute()) {
			elementName = "@" + elementName;
		}

		values.put(elementName, formatContent(field, obj));

	}

	private XMLProperty getXMLProperty(NSField field) {
		// The reference is resolved first, so XML metadata comes from the referenced record rather
		// than from the referring field.
		field = getRefRecord(Optional.ofNullable(field));
		XMLProperty xml = null;
		if (field != null && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
			if (properties != null) {
				xml = properties.getXml();
			}
		}
		// Null when the resolved field has no JSON schema extension or no OpenAPI properties.
		return xml;
	}

	private XMLProperty getXMLPropertyForArrays(NSField field) {
		field = getRefRecord(Optional.ofNullable(field));
		XMLProperty xml = null;
		if (field != null && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
			if (properties != null) {
				xml = properties.getXml();
				if (xml == null) {
					// Array fields may carry only wrapped-array metadata, so that is used when no
					// plain XML property exists.
					xml = properties.getWrappedXML();
				}
			}
		}
		return xml;
	}

	private void mapArrayFields(NSField field, Optional<Object> data, Values values) {

		// Only Values[] content is mapped; scalar arrays or single values passed here produce no
		// output.
		Optional<Values[]> content = data.filter(Values[].class::isInstance).map(Values[].class::cast);
		IData[] mapperArray = null;
		if (content.isPresent()) {
			mapperArray = Arrays.stream(content.get()).map(dt -> mapArrayRecord(field, dt)).toArray(IData[]::new);
			addArrayElementToPipeline(values, field, mapperArray);

		}
	}

	/**
	 * Maps one array item. Each child goes into its own Values and is then merged into fieldVal,
	 * and each consumed key is removed from the item so that only unknown keys reach
	 * mapAdditionalFields.
	 */
	private Values mapArrayRecord(NSField field, Values value) {
		Values fieldVal = new Values();
		NSField[] fields = ((NSRecord) field).getFields();
		Arrays.stream(fields).forEach(fld -> {
			Values val = new Values();
			String key = fld.getName();
			boolean isDefaultValue = false;
			// An empty item whose child is a self-referencing record is flagged as default, and
			// mapField then skips record mapping, so the recursion has a point where it stops.
			if (fld.getType() == 4 && (value == null || value.isEmpty())) {
				boolean isRecursive = isRecursiveRecord((NSRecord) fld, new LinkedList<>());
				if (isRecursive) {
					isDefaultValue = true;
				}
			}
			mapField(Optional.ofNullable(fld), Optional.ofNullable(value.get(key)), val, isDefaultValue);
			fieldVal.copyFrom(val);
			value.remove(key);
		});
		if (value.size() > 0) {
			mapAdditionalFields(Optional.ofNullable(field), value, fieldVal, true);
		}
		// Uses the array variant so that wrapped-array metadata can supply the namespace for each
		// item.
		addNamespaceToElement(fieldVal, getXMLPropertyForArrays(field));

		return fieldVal;
	}

	private void addNamespaceToElement(Values values, XMLProperty xmlProperty) {
		String xmlns;
		if (xmlProperty != null && xmlProperty.getNamespace() != null) {
			xmlns = xmlProperty.getNamespace();
			String nsKey = "@xmlns";
			if (xmlProperty.getPrefix() != null) {
				nsKey = nsKey + ":" + xmlProperty.getPrefix();
			}
			values.put(nsKey, xmlns);
		}
	}

	/**
	 * Names each repeated array item. The wrapped name is applied first, and then getElementName
	 * may override it with the XML (or wrapped) property's own name and prefix. For example, field
	 * "items" with no XML property and wrapped name "list" with prefix "a" traces to "a:list".
	 */
	private String buildXMLElementName(NSField field) {
		String elementName = field.getName();

		NSField rfield = getRefRecord(Optional.ofNullable(field));

		if (rfield.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties) rfield.getJsonSchemaProperties();
			if (properties != null) {
				XMLProperty xml = properties.getXml();
				if (xml == null) {
					xml = properties.getWrappedXML();
				}

				if (properties.getWrappedXML() != null && properties.getWrappedXML().getName() != null) {
					elementName = properties.getWrappedXML().getName();
				}
				if (xml != null) {
					elementName = getElementName(xml, elementName);
				}

			}
		}
		return elementName;
	}

	/**
	 * Variant for composed arrays, where the caller has already worked out the item element name
	 * from the mapped result.
	 */
	private void addArrayElementToPipeline(Values values, NSField field, Object dataArray, String rootElement) {

		Values val = new Values();
		val.put(rootElement, dataArray);
		OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
		// In both overloads, a field without OpenAPI properties adds nothing to values, so its
		// array is dropped from the output.
		if (properties != null) {
			XMLProperty wrappedXml = properties.getWrappedXML();
			// A null wrappedXml leaves the field name unchanged as the wrapper name.
			String wrapElement = getElementName(wrappedXml, field.getName());
			addNamespaceToElement(val, wrappedXml);

			// When wrapped, the items are nested under the wrapper element; otherwise their keys
			// are copied flat into the parent.
			if (wrappedXml != null && wrappedXml.isWrapped() != null && wrappedXml.isWrapped()) {
				values.put(wrapElement, val);
			} else {
				values.copyFrom(val);
			}
		}

	}

	private void addArrayElementToPipeline(Values values, NSField field, Object dataArray) {
		Values val = new Values();
		// An empty array adds no item element, so a wrapped empty array becomes an empty wrapper
		// (possibly with a namespace), and an unwrapped one adds nothing.
		if (dataArray.getClass().isArray() && ((Object[]) dataArray).length > 0) {
			String arrElementName = buildXMLElementName(field);
			val.put(arrElementName, dataArray);

		}
		OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
		if (properties != null) {
			XMLProperty wrappedXml = properties.getWrappedXML();
			String wrapElement = getElementName(wrappedXml, field.getName());

			addNamespaceToElement(val, wrappedXml);

			if (wrappedXml != null && wrappedXml.isWrapped() != null && wrappedXml.isWrapped()) {
				values.put(wrapElement, val);
			} else {
				values.copyFrom(val);
			}

		}

	}

	/**
	 * Parses a repeated composite element. A Values[] is mapped item by item, and a single Values
	 * is treated as an array of one; either way the stored result is an IData[] under the record's
	 * name.
	 */
	private void parseCompositeArrayContent(Optional<NSField> record, Optional<Object> document, Values pipeline) {
		Optional<NSRecord> compositeRecord = record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);
		Optional<Values[]> documentArray = document.filter(Values[].class::isInstance).map(Values[].class::cast);
		if (documentArray.isPresent()) {

			if (compositeRecord.isPresent()) {

				IData[] dataArray = new IData[documentArray.get().length];
				int index = 0;
				for (Values value : documentArray.get()) {
					Values result = new Values();
					mapCompositeContentToField(compositeRecord, Optional.ofNullable(value), result);
					// mapCompositeContentToField stores its output under the record's name, so
					// that is where each item's result is read back.
					dataArray[index] = result.getValues(compositeRecord.get().getName());
					index++;
				}

				pipeline.put(compositeRecord.get().getName(), dataArray);
			}
		}

		Optional<Values> documentSingle = document.filter(Values.class::isInstance).map(Values.class::cast);
		if (documentSingle.isPresent() && compositeRecord.isPresent()) {
			IData[] dataArray = new IData[1];
			Values result = new Values();
			mapCompositeContentToField(compositeRecord, Optional.ofNullable(documentSingle.get()), result);
			dataArray[0] = result.getValues(compositeRecord.get().getName());
			pipeline.put(compositeRecord.get().getName(), dataArray);
		}

	}

	/**
	 * Each item is deep-cloned before mapping, because mapRecord removes keys from the data it
	 * maps, and mapping the original would alter the caller's array.
	 */
	private void mapComposedArrayFields(NSField composedField, Values[] documentArray, Values values) {

		IData[] dataArray = new IData[documentArray.length];
		int index = 0;
		String rootName = composedField.getName();
		for (Values value : documentArray) {
			Values result = new Values();
			Values clonedValue = null;
			try {
				clonedValue = Values.use(IDataUtil.deepClone(value));
			} catch (IOException e) {
				throw new UncheckedServiceException(e);
			}
			mapCompositeFieldsToContent(Optional.ofNullable((NSRecord) composedField),
					Optional.ofNullable(clonedValue), result);
			IDataCursor cur = result.getCursor();
			// The first key of the mapped result becomes the item element name, so an XML name or
			// prefix on the composite record carries over; the name from the last item is the one
			// passed on.
			if (cur.first()) {
				rootName = cur.getKey();
			}
			dataArray[index] = result.getValues(rootName);
			index++;
		}
		addArrayElementToPipeline(values, composedField, dataArray, rootName);

	}

	@SuppressWarnings("unchecked")
	private void mapField(Optional<NSField> record, Optional<Object> content, Values pipeline) {

		mapField(record, content, pipeline, false);

	}

	/**
	 * Outbound mapper. Properties come from the resolved reference, but the dimension and type
	 * checks below use the field as given.
	 */
	@SuppressWarnings("unchecked")
	private void mapField(Optional<NSField> record, Optional<Object> content, Values pipeline,
			boolean isDefaultValue) {

		Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(record));
		Optional<NSField> jsonSchemaRecord = actuaField.filter(NSField::isJSONSchemaExtension);
		Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast);

		boolean isWriteOnly = properties.map(OpenAPIProperties::getWriteOnly).filter(Boolean::booleanValue)
				.orElse(false);
		// The && binds tighter than ||, so a field passes when source is "consumer" or when it is
		// not writeOnly.
		if (source != null && source.equals("consumer") || !isWriteOnly) {
			Optional<OpenAPIProperties> nonNotProperties = properties
					.filter(p -> p.getAllOf() != null || p.getAnyOf() != null || p.getOneOf() != null);
			Optional<OpenAPIProperties> notProperties = properties.filter(p -> p.getNot() != null);
			// A NOT schema copies content unmapped under the resolved record's name, and this
			// check runs before the composition check.
			if (notProperties.isPresent()) {
				jsonSchemaRecord.ifPresent(jsr -> content.ifPresent(cont -> pipeline.put(jsr.getName(), cont)));
				return;
			}
			Optional<NSField> arrayRecord = record.filter(rec -> rec.getDimensions() == 1);
			if (nonNotProperties.isPresent()) {
				if (arrayRecord.isPresent()) {
					// The composite array content is cast to Values[], and each item is mapped
					// separately.
					record.ifPresent(rec -> content
							.ifPresent(cont -> mapComposedArrayFields(rec, (Values[]) cont, pipeline)));
				} else {
					mapCompositeFieldsToContent(record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast),
							content, pipeline);
				}

				return;
			} else if (arrayRecord.isPresent()) {
				// Record arrays are mapped item by item unless flagged as default; scalar arrays
				// and flagged ones go through formatting instead.
				if ((arrayRecord.get().getType() == 2
						|| arrayRecord.get().getType() == 4) && !isDefaultValue) {
					mapArrayFields(arrayRecord.get(), content, pipeline);
				} else {
					Optional<Object[]> objArr = content.filter(Object[].class::isInstance).map(Object[].class::cast);

					if (!objArr.isPresent()) {
						// With no array content, the default is expected to be a Values holding an
						// Object[] under "$rootArray"; any other shape adds nothing.
						objArr = getDefaultValueIfEmpty(content, arrayRecord.get(), source)
								.filter(Values.class::isInstance).map(Values.class::cast)
								.map(val -> val.get("$rootArray")).filter(Object[].class::isInstance)
								.map(Object[].class::cast);
					}

					objArr.ifPresent(cont -> {
						addArrayElementToPipeline(pipeline, arrayRecord.get(), formatContentArr(arrayRecord.get(), cont));
					});

				}

				return;
			} else {
				// Leaf fields (type codes 1 or 3) get their default when empty and are written as
				// elements or attributes.
				Optional<NSField> primitiveField = record
						.filter(rec -> rec.getType() == 1 || rec.getType() == 3);

				Optional<Object> primContent = primitiveField.flatMap(field -> getDefaultValueIfEmpty(content, field, source));
				primitiveField.ifPresent(field -> primContent.ifPresent(cont -> mapPrimitivefield(field, pipeline, cont)));
				
				if (!isDefaultValue) {
					if (content.isPresent()) {
						// For a leaf field, mapRecord finds no NSRecord and adds nothing, so only
						// the primitive branch above writes output.
						mapRecord(record, content, pipeline);
					} else {
						// A record with no content is written from its default Values, if there is
						// one, with its XML name and namespace applied.
						Optional<Object> defaultValues = record.flatMap(rec -> getDefaultValueIfEmpty(content, rec, source));

						record.ifPresent(
								rec -> defaultValues.filter(Values.class::isInstance).map(Values.class::cast).ifPresent(dv -> {
									addXMLElementToPipeline(rec, dv, pipeline, rec.getName());

								}));

					}
				}
			}

		}

	}

	/**
	 * Child values are looked up by field name, since outbound pipelines use field names and not
	 * XML names.
	 */
	private void mapRecord(Optional<NSField> field, Optional<Object> content, Values pipeline) {

		Optional<NSRecord> record = field.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);

		Optional<Values> bodyData = content.filter(Values.class::isInstance).map(Values.class::cast);

		Optional<NSField[]> fields = record.map(NSRecord::getFields);

		fields.ifPresent(flds -> {
			Values val = new Values();
			Arrays.stream(flds).forEach(childField -> {

				Optional<Object> object = bodyData.map(body -> body.get(childField.getName()));
				boolean isDefaultValue = false;

				// Removing each consumed child leaves only unknown keys in the body for
				// mapAdditionalFields; the caller's Values is changed as a result.
				bodyData.ifPresent(body -> body.remove(childField.getName()));

				if (childField.getType() == 4 && !object.isPresent()) {
					boolean isRecursive = isRecursiveRecord((NSRecord) childField, new LinkedList<>());
					if (isRecursive) {
						isDefaultValue = true;
					}
				}
				// The recursion flag is worked out before defaults are applied, so a recursive
				// child that gets a default still skips record mapping.
				object = getDefaultValueIfEmpty(object, childField, source);

				mapField(Optional.ofNullable(childField), object, val, isDefaultValue);

			});

			bodyData.filter(body -> body.size() > 0)
					.ifPresent(body -> mapAdditionalFields(field, body, val, true));

			// field.get() is safe here because fields is present only when field held an NSRecord.
			addXMLElementToPipeline(field.get(), val, pipeline, field.get().getName());

		});

	}

	/**
	 * Adds the namespace to the child values and then stores them under the name with XML name and
	 * prefix applied. For example, field "order" with XML name "Order" and prefix "o" is written
	 * as "o:Order".
	 */
	private void addXMLElementToPipeline(NSField field, Values fieldValue, Values values, String elementName) {

		XMLProperty xmlProperty = getXMLProperty(field);
		addNamespaceToElement(fieldValue, xmlProperty);
		values.put(getElementName(xmlProperty, elementName), fieldValue);

	}

	private void parseContent(Optional<NSField> record, Optional<Object> content, Values pipeline) {
		parseContent(record, content, pipeline, false);
	}

	/**
	 * Inbound counterpart of mapField. readOnly fields are skipped unless source is "consumer".
	 * Unlike mapField, compositions are checked here before NOT.
	 */
	@SuppressWarnings("unchecked")
	private void parseContent(Optional<NSField> record, Optional<Object> content, Values pipeline,
			boolean isDefaultValue) {

		Optional<NSField> actualRecord = Optional.ofNullable(getRefRecord(record));

		Optional<NSField> jsonSchemaRecord = actualRecord.filter(NSField::isJSONSchemaExtension);
		Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast);
		boolean isReadOnly = properties.map(OpenAPIProperties::getReadOnly).filter(Boolean::booleanValue).orElse(false);

		Optional<NSField> arrayRecord = record.filter(rec -> rec.getDimensions() == 1);
		if (source != null && source.equals("consumer") || !isReadOnly) {

			Optional<OpenAPIProperties> nonNotProperties = properties
					.filter(p -> p.getAllOf() != null || p.getAnyOf() != null || p.getOneOf() != null);
			if (nonNotProperties.isPresent()) {
				if (arrayRecord.isPresent()) {
					parseCompositeArrayContent(record, content, pipeline);
				} else {
					parseComposedSchema(record, content, pipeline);
				}

				return;

			}

			Optional<OpenAPIProperties> notProperties = properties.filter(p -> p.getNot() != null);

			if (notProperties.isPresent()) {
				jsonSchemaRecord.ifPresent(jsr -> content.ifPresent(cont -> pipeline.put(jsr.getName(), cont)));
				return;
			}

			if (arrayRecord.isPresent()) {

				Optional<Values> contentArray = content.filter(Values.class::isInstance).map(Values.class::cast);

				// An array that arrives wrapped in a Values under "$rootArray" is unwrapped before
				// parsing.
				Optional<Values> rootArray = contentArray.filter(cont -> cont.containsKey("$rootArray"));

				rootArray.ifPresent(rootArr -> parseContentArray(record, Optional.ofNullable(rootArr.get("$rootArray")),
						pipeline));

				if (!rootArray.isPresent()) {

					parseContentArray(record, content, pipeline);
				}
			} else {
				// A flagged recursive record with no content adds nothing, which ends the descent.
				if (!isDefaultValue) {
					parseContentData(record, content, pipeline);
				}
			}

		}
	}

	/**
	 * Content that is an array means repeated elements: a Values[] becomes an IData[] of parsed
	 * records, and any other array is a scalar list whose elements are decoded and formatted.
	 */
	@SuppressWarnings("unchecked")
	private void parseContentArray(Optional<NSField> record, Optional<Object> content, Values pipeline) {
		Optional<Object> arrayObject = content.filter(cont -> cont.getClass().isArray());
		if (arrayObject.isPresent()) {

			Optional<Values[]> valuesArray = content.filter(Values[].class::isInstance).map(Values[].class::cast);
			if (valuesArray.isPresent()) {
				IData[] mappedArray = Arrays.stream(valuesArray.get()).map(item -> parseArrayRecords(record, item))
						.toArray(IData[]::new);
				record.ifPresent(rec -> pipeline.put(rec.getName(), mappedArray));
			} else {

				Optional<Object[]> objectArray = record.flatMap(rec -> getDefaultValueIfEmpty(content, rec, source))
						.map(Object[].class::cast);

				objectArray.ifPresent(objArray -> {

					record.ifPresent(rec -> pipeline.put(rec.getName(),
							formatDataArr(rec, Arrays.stream(objArray).map(PipelineTemplate::decodeParameters).toArray(Object[]::new))));
				});

			}

		} else {
			// An empty string comes from getElement when a wrapper element has no children, and it
			// is read as an empty array.
			boolean isEmptyArray = content.filter(String.class::isInstance).map(String.class::cast)
					.map(String::isEmpty).orElse(false);
			Optional<Values> simpleValues = content.filter(Values.class::isInstance).map(Values.class::cast);
			Optional<NSRecord> documentField = record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);

			if (documentField.isPresent()) {
				// A single Values means a record element occurred once; it is stored as an array
				// of one.
				simpleValues.ifPresent(sval -> pipeline.put(documentField.get().getName(), 
						new IData[] { parseArrayRecords(record, (Values) sval) }));

				if (isEmptyArray) {
					// An empty record array takes the referenced record's default as one element,
					// or else becomes a zero-length IData[].
					Optional<Object> defaultObj = getDefaultValueIfEmpty(Optional.empty(), getRefRecord(record), source);
					Optional<Values> defaultValues = defaultObj.filter(Values.class::isInstance)
							.map(Values.class::cast);

					if (defaultValues.isPresent()) {
						IData[] defValueArr = new IData[1];
						defValueArr[0] = defaultValues.get();
						pipeline.put(documentField.get().getName(), defValueArr);
					} else {
						pipeline.put(documentField.get().getName(), new IData[0]);
					}

				}

			} else {
				if (isEmptyArray) {
					record.ifPresent(rec -> pipeline.put(rec.getName(), formatDataArr(rec, new Object[] {})));
				} else {

					// A single scalar occurrence becomes a one-element formatted array after any
					// default is applied.
					Optional<Object> objectArray = record.flatMap(rec -> getDefaultValueIfEmpty(content, rec, source));

					objectArray.ifPresent(cont -> {

						record.ifPresent(rec -> pipeline.put(rec.getName(),
								formatDataArr(rec, new Object[] { decodeParameters(cont) })));
					});

				}
			}
		}

	}

	/**
	 * Parses one array item. getElement consumes each child's element, and the extra remove by XML
	 * name clears any entry that is still left, so only unknown keys reach mapAdditionalFields.
	 */
	private Values parseArrayRecords(Optional<NSField> record, Values value) {
		Values values = new Values();
		Optional<NSField[]> fields = record.map(NSRecord.class::cast).map(NSRecord::getFields);
		fields.ifPresent(flds -> Arrays.stream(flds).forEach(field -> {
			boolean isDefaultValue = false;
			// An empty item whose child is a self-referencing record is flagged as default, and
			// parseContent then writes nothing for that child.
			if (field.getType() == 4 && (value == null || value.isEmpty())) {
				boolean isRecursive = isRecursiveRecord((NSRecord) field, new LinkedList<>());
				if (isRecursive) {
					isDefaultValue = true;
				}
			}
			Optional<Object> object = getDefaultValueIfEmpty(
					Optional.ofNullable(getElement(Optional.of(field), value, field.getName())), field, source);

			parseContent(Optional.of(field), object, values, isDefaultValue);
			value.remove(getElementName(getXMLProperty(field), field.getName()));
		}));

		if (value.size() > 0) {

			mapAdditionalFields(record, value, values, false);
		}

		return values;

	}

	/**
	 * The property's name overrides the given name, and its prefix is then prepended. For example,
	 * name "Item" with prefix "ns" gives "ns:Item"; a null property returns the name unchanged.
	 */
	private String getElementName(XMLProperty property, String elementName) {

		Optional<XMLProperty> xmlProperty = Optional.ofNullable(property);
		elementName = xmlProperty.map(XMLProperty::getName).orElse(elementName);
		elementName = xmlProperty.map(XMLProperty::getPrefix).map(p -> p + ":").orElse("") + elementName;

		return elementName;
	}

	/**
	 * Only NSRecord fields are parsed as compositions; any other field adds nothing.
	 */
	private void parseComposedSchema(Optional<NSField> field, Optional<Object> body, Values pipeline) {

		Optional<NSRecord> compositeRecord = field.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);
		mapCompositeContentToField(compositeRecord, body, pipeline);

	}

	@SuppressWarnings("unchecked")
	private void parseContentData(Optional<NSField> field, Optional<Object> content, Values pipeline) {

		// Leaf fields (type codes 1 or 3) store the decoded, formatted value under the field name.
		Optional<NSField> objectField = field
				.filter(f -> f.getType() == 3 || f.getType() == 1);
		objectField.ifPresent(
				f -> content.ifPresent(con -> pipeline.put(field.get().getName(), formatData(field.get(), decodeParameters(con)))));

		Optional<NSRecord> record = field.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);

		Optional<Values> bodyData = content.filter(Values.class::isInstance).map(Values.class::cast);

		Optional<NSField[]> fields = record.map(NSRecord::getFields);

		fields.ifPresent(flds -> {
			Values values = new Values();
			Arrays.stream(flds).forEach(childField -> {

				NSField actualRecord = childField;
				// A single (dimension 0) record child is looked up through its reference, so the
				// referenced record's XML metadata decides the element name.
				if (childField.getType() == 4 && childField.getDimensions() == 0) {
					actualRecord = getRefRecord(Optional.ofNullable(childField));
				}
				Optional<Object> element = Optional.ofNullable(getElement(Optional.ofNullable(actualRecord),
						bodyData.orElse(new Values()), childField.getName()));

				boolean isDefaultValue = false;
				if (childField.getType() == 4 && !element.isPresent()) {
					boolean isRecursive = isRecursiveRecord((NSRecord) childField, new LinkedList<>());
					if (isRecursive) {
						isDefaultValue = true;
					}
				}
				element = getDefaultValueIfEmpty(element, childField, source);

				parseContent(Optional.of(childField), element, values, isDefaultValue);
			});

			bodyData.filter(body -> body.size() > 0).ifPresent(body -> mapAdditionalFields(field, body, values, false));
			// Written even when no child matched, so a present record always yields an entry,
			// which may be empty.
			pipeline.put(record.get().getName(), values);

		});
	}

	@SuppressWarnings("unchecked")
	private Object getElement(Optional<NSField> fieldToMap, Values bodyData, String fieldName) {

		Optional<NSField> field = fieldToMap.filter(fld -> fld.getDimensions() == 1);

		if (!field.isPresent()) {
			// Single fields resolve to their referenced record, while array fields keep their own
			// metadata for wrapping.
			field = fieldToMap.filter(fld -> fld.getDimensions() == 0).map(fld -> getRefRecord(Optional.of(fld)));
		}

		if (bodyData.containsKey("contentStream")) {
			// A body carrying "contentStream" is returned whole and unchanged, without looking up
			// any element.
			return bodyData;

		} else {

			// Without a JSON schema extension, every XML lookup below is empty and the plain field
			// name is used.
			field = field.filter(NSField::isJSONSchemaExtension);
			Optional<OpenAPIProperties> properties = field.map(NSField::getJsonSchemaProperties)
					.map(OpenAPIProperties.class::cast);
			Optional<XMLProperty> xmlProperty = field.map(this::getXMLProperty);

			String elementName = xmlProperty.map(XMLProperty::getName).orElse(fieldName);
			Optional<XMLProperty> nonAttributeProperty = xmlProperty
					.filter(prop -> prop.isAttribute() == null || !prop.isAttribute());
			// The namespace prefix applies only to elements; attributes are looked up by their
			// plain name.
			elementName = nonAttributeProperty.map(XMLProperty::getPrefix).map(p -> p + ":").orElse("") + elementName;

			Optional<NSField> arrField = field.filter(f -> f.getDimensions() == 1);

			if (arrField.isPresent()) {

				Optional<XMLProperty> wrappedXml = properties.map(OpenAPIProperties::getWrappedXML);
				elementName = wrappedXml.map(XMLProperty::getName).orElse(fieldName);
				elementName = wrappedXml.map(XMLProperty::getPrefix).map(p -> p + ":").orElse("") + elementName;

				boolean isWrapped = wrappedXml.map(XMLProperty::isWrapped).map(Boolean::booleanValue).orElse(false);

				// An unwrapped array's items sit directly in the parent under the item name: the
				// XML property name if there is one, otherwise the wrapped name, otherwise the
				// field name.
				if (!isWrapped) {

					if (xmlProperty.isPresent()) {

						elementName = xmlProperty.map(XMLProperty::getName).orElse(fieldName);
						elementName = xmlProperty.map(XMLProperty::getPrefix).map(p -> p + ":").orElse("")
								+ elementName;
					} else {
						elementName = wrappedXml.map(XMLProperty::getName).orElse(fieldName);
						elementName = wrappedXml.map(XMLProperty::getPrefix).map(p -> p + ":").orElse("") + elementName;
					}

					Object obj = bodyData.get(elementName);
					bodyData.remove(elementName);
					return obj;

				} else {
					// A wrapped array is read from the first child of the wrapper element; a
					// wrapper with no children is read as an empty array.
					Values wrapperElement = bodyData.getValues(elementName);
					// If the wrapper element is missing, the code falls through and looks up the
					// wrapper name as a plain element.
					if (wrapperElement != null) {
						String[] keys = wrapperElement.getValueKeys();
						if (keys.length == 0) {
							bodyData.remove(elementName);
							return "";
						}
						Object obj = wrapperElement.get(keys[0]);
						wrapperElement.remove(keys[0]);
						bodyData.remove(elementName);
						return obj;
					}
				}

			}

			// Attributes are read from "@" plus the name. For example, attribute "id" with prefix
			// "p" is read from "@id".
			boolean isAttribute = xmlProperty.map(XMLProperty::isAttribute).filter(Boolean::booleanValue).orElse(false);

			if (isAttribute) {
				Object obj = bodyData.get("@" + elementName);
				bodyData.remove("@" + elementName);
				return obj;
			} else {
				Object obj = bodyData.get(elementName);
				bodyData.remove(elementName);
				return obj;
			}
		}

	}

	/**
	 * Converts a parsed node into a Values tree; conversion errors keep only their message text
	 * inside an InvalidDataFormatException.
	 */
	private Values getDocumentForXMLNode(Object xmlNode) {

		Values xmlData = null;
		try {
			DocumentToRecordService dtrs = new DocumentToRecordService(new Values(), false);
			dtrs.setIsXTD(true);
			CValues values = (CValues) dtrs.bind(xmlNode);
			xmlData = Values.use(values.getData());
		} catch (WMDocumentException | WattReferenceException e) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.122", new Object[] { ((WattException) e).getMsgOnly() }));
		}
		return xmlData;
	}

	private String getXMLStringForDocument(IData document) {

		try {

			// The record is placed under the key "document" before serialization.
			IDataMap map = new IDataMap();
			map.put("document", document);
			return RecordToDocumentService.getDocument(map.getIData(), false);

		} catch (Exception e) {
			// Any serialization failure is rewrapped with its message only, so the original
			// exception type is lost.
			throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.122", new Object[] { e.getMessage() }));
		}
	}

	/**
	 * Handles leftover keys according to additionalProperties. If it is absent or "true", they are
	 * copied as they are; if it is "false", they are dropped. Any other value is taken as a
	 * namespace node name, and the leftovers are mapped through that record; a name that does not
	 * resolve drops them.
	 */
	@SuppressWarnings("unchecked")
	private void mapAdditionalFields(Optional<NSField> field, Values values, Values pipeline,
			boolean fieldToDocument) {

		Optional<NSField> record = field.map(rec -> getRefRecord(field));

		Optional<String> additionalProperty = record.filter(NSField::isJSONSchemaExtension)
				.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast)
				.map(OpenAPIProperties::getAdditionalProperties);

		Optional<String> schemaProperty = additionalProperty
				.filter(prop -> !prop.equalsIgnoreCase("true") && !prop.equalsIgnoreCase("false"));

		Optional<NSRecord> schema = schemaProperty.map(prop -> Namespace.current().getNode(prop))
				.map(NSRecord.class::cast);

		if (schema.isPresent()) {
			parseAdditionalFields(schema, values, pipeline, fieldToDocument);
		} else if (!additionalProperty.isPresent()
				|| additionalProperty.filter(prop -> prop.equalsIgnoreCase("true")).isPresent()) {
			pipeline.copyFrom(values);
		}

	}

	/**
	 * Maps each leftover key through the schema record, then renames the result from the schema's
	 * name to the original key. fieldToDocument chooses between outbound mapField and inbound
	 * parseContent.
	 */
	private void parseAdditionalFields(Optional<NSRecord> schema, Values values, Values pipeline,
			boolean fieldToDocument) {

		Enumeration<String> keys = values.keys();
		while (keys.hasMoreElements()) {

			String key = keys.nextElement();
			Optional<Object> value = Optional.ofNullable(values.get(key));
			Optional<Object> valuesObject = value.filter(Values.class::isInstance);

			if (fieldToDocument) {
				valuesObject.ifPresent(val -> mapField(Optional.ofNullable(schema.get()), value, pipeline));
				schema.ifPresent(schm -> pipeline.put(key, pipeline.remove(schm.getName())));

				// A scalar leftover can only be mapped when the schema record has exactly one
				// field; it is mapped through that field and then renamed to the key.
				if (!valuesObject.isPresent()) {
					schema.map(NSRecord::getFields).filter(flds -> flds.length == 1).map(flds -> flds[0])
							.ifPresent(fld -> {
								value.ifPresent(val -> mapField(Optional.of(fld), value, pipeline));
								pipeline.put(key, pipeline.remove(fld.getName()));
							});

				}
			} else {
				valuesObject.ifPresent(val -> parseContent(Optional.ofNullable(schema.get()), value, pipeline));
				schema.ifPresent(schm -> pipeline.put(key, pipeline.remove(schm.getName())));

				if (!valuesObject.isPresent()) {
					schema.map(NSRecord::getFields).filter(flds -> flds.length == 1).map(flds -> flds[0])
							.ifPresent(fld -> {
								value.ifPresent(val -> parseContent(Optional.of(fld), value, pipeline));
								pipeline.put(key, pipeline.remove(fld.getName()));
							});

				}
			}

		}
	}

	/**
	 * Outbound composite mapping. A discriminator, when one is found, selects a single child;
	 * otherwise every child is mapped and the results are merged.
	 */
	@SuppressWarnings("unchecked")
	private void mapCompositeFieldsToContent(Optional<NSRecord> anyOfRecord, Optional<Object> document,
			Values pipeline) {
		Optional<Discriminator> discriminator = anyOfRecord.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);

		Optional<String> discrimiatorPropName = discriminator.map(Discriminator::getPropertyName);

		// The discriminator is searched depth-first through nested records, not only at the top
		// level.
		Optional<String> discriminatorValue = discrimiatorPropName
				.flatMap(name -> document.filter(Values.class::isInstance).map(Values.class::cast)
						.map(doc -> getDiscriminatorValue(doc, name)));

		Optional<Map<String, String>> mappings = discriminator.map(Discriminator::getMappings);
		Optional<String> mappingField = discriminatorValue
				.flatMap(discValue -> mappings.map(mapping -> mapping.get(discValue)));

		Optional<String> mappingFieldName = mappingField

				.map(mapping -> NSName.create(mapping)).map(NSName::getNodeName).map(Name::toString);

		// A mapping entry replaces the value with the node-name part of the mapped namespace name,
		// and that name then picks both the child field and the document entry.
		if (mappingFieldName.isPresent()) {
			discriminatorValue = mappingFieldName;
		}

		Optional<NSField> discriminatorRecord = discriminatorValue
				.flatMap(value -> anyOfRecord.map(anyOfRec -> anyOfRec.getFieldByName(value)));

		Optional<Object> discriminatorObject = discriminatorValue
				.flatMap(value -> document.filter(Values.class::isInstance).map(Values.class::cast)
						.map(doc -> doc.get(value)));

		String rootName = anyOfRecord.map(NSField::getName).orElse("");

		// For example, with no mapping and a document whose kind is "Cat", field "Cat" and the
		// document entry "Cat" are used.
		if (discriminatorObject.isPresent()) {
			Values composedPipeline = new Values();

			if (discriminatorRecord.isPresent()) {
				mapField(discriminatorRecord, discriminatorObject, composedPipeline);
				XMLProperty xml = getXMLProperty(discriminatorRecord.get());
				String elementName = discriminatorRecord.get().getName();
				elementName = getElementName(xml, elementName);
				// rootName switches to the child's element name only when the child defines an XML
				// name.
				if (xml != null && xml.getName() != null) {
					rootName = elementName;
				}

				// Only non-empty mapped data is written, so a selected child that produces nothing
				// leaves pipeline unchanged.
				Values fieldData = composedPipeline.getValues(elementName);

				if (fieldData != null && !fieldData.isEmpty()) {
					if (anyOfRecord.isPresent()) {
						addXMLElementToPipeline(anyOfRecord.get(), fieldData, pipeline, rootName);
					}
				}

			}
		} else {

			Optional<NSField[]> fields = anyOfRecord.map(NSRecord::getFields);
			if (fields.isPresent()) {
				Values values = new Values();
				for (NSField field : fields.get()) {

					Values composedPipeline = new Values();

					Optional<Object> fieldObject = document.filter(Values.class::isInstance).map(Values.class::cast)
							.map(doc -> doc.get(field.getName()));

					mapField(Optional.ofNullable(field), fieldObject, composedPipeline);

					XMLProperty xml = getXMLProperty(field);
					String elementName = field.getName();
					elementName = getElementName(xml, elementName);
					if (xml != null && xml.getName() != null) {
						rootName = elementName;
					}

					Values fieldData = composedPipeline.getValues(elementName);
					if (fieldData != null && !fieldData.isEmpty()) {
						// Children's contents are merged flat, so a key produced by a later child
						// overwrites the same key from an earlier one.
						values.copyFrom(fieldData);
					}

				}

				if (anyOfRecord.isPresent()) {
					addXMLElementToPipeline(anyOfRecord.get(), values, pipeline, rootName);
				}

			}

		}

	}

	/**
	 * Checks the direct key first and then recurses into nested IData values in cursor order,
	 * returning the first match found or null when there is none.
	 */
	private String getDiscriminatorValue(IData document, String discrinator) {
		String discriminatorValue = IDataUtil.getString(document.getCursor(), discrinator);
		if (discriminatorValue == null) {
			IDataCursor cur = document.getCursor();
			while (cur.next()) {
				Object obj = cur.getValue();

				if (obj instanceof IData) {
					discriminatorValue = getDiscriminatorValue((IData) obj, discrinator);
					if (discriminatorValue != null) {
						return discriminatorValue;
					}

				}
			}
		}
		return discriminatorValue;
	}

	/**
	 * Inbound composite parsing. Unlike the outbound path, the discriminator is read only at the
	 * top level and cast to String.
	 */
	@SuppressWarnings("unchecked")
	private void mapCompositeContentToField(Optional<NSRecord> anyOfRecord, Optional<Object> document, Values pipeline) {
		Values anyofPipeline = new Values();

		Optional<Discriminator> discriminator = anyOfRecord.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);

		Optional<String> discrimiatorPropName = discriminator.map(Discriminator::getPropertyName);

		Optional<String> discrimatorValue = discrimiatorPropName
				.flatMap(name -> document.filter(Values.class::isInstance).map(Values.class::cast)
						.map(doc -> doc.get(discrimiatorPropName.get())).map(String.class::cast));

		Optional<Map<String, String>> mappings = discriminator.map(Discriminator::getMappings);

		Optional<String> mappingField = discrimatorValue
				.flatMap(discValue -> mappings.map(mapping -> mapping.get(discValue)));

		Optional<String> mappingFieldName = mappingField.map(mapping -> NSName.create(mapping)).map(NSName::getNodeName)
				.map(Name::toString);

		if (mappingFieldName.isPresent()) {
			discrimatorValue = mappingFieldName;
		}

		if (discrimatorValue.isPresent()) {
			Optional<NSField> discriminatorRecord = discrimatorValue
					.flatMap(value -> anyOfRecord.map(anyOfRec -> anyOfRec.getFieldByName(value)));
			// The selected child is parsed against the whole document; if the child name does not
			// exist, nothing is added.
			parseContent(discriminatorRecord, document, anyofPipeline);
		} else {

			// Without a discriminator, try every candidate field against a copy of the document
			Optional<NSField[]> fields = anyOfRecord.map(NSRecord::getFields);
			if (fields.isPresent()) {
				for (NSField field : fields.get()) {
					Values values = new Values();

					// Each candidate parses a deep clone, because parseContent removes consumed
					// keys and would otherwise starve the candidates that follow.
					Optional<Object> clonedValue = document.filter(IData.class::isInstance).map(IData.class::cast)
							.map(ThrowingFunction.uncheck(IDataUtil::deepClone)).map(Object.class::cast);

					parseContent(Optional.ofNullable(field), clonedValue, values, false);

					Set<NSField> flatenedFields = new HashSet<>();
					// Leaf fields are gathered from the first non-allOf ancestor, so fields from
					// sibling branches can be stripped from each result.
					anyOfRecord.ifPresent(rec -> getFlatListForFields(getLastAllOfParent(rec), flatenedFields));
					// removeOtherFields receives values.getValues(field.getName()) directly; if
					// parseContent put nothing under that name, this is null and nothing is kept.
					Values cleanedPipeline = removeOtherFields(values.getValues(field.getName()), (NSRecord) field,
							flatenedFields);
					if (cleanedPipeline != null && !cleanedPipeline.isEmpty()) {
						anyofPipeline.put(field.getName(), cleanedPipeline);
					}

				}

			}

		}
		// Stored even when empty, so the composite name is always present when the record is.
		anyOfRecord.ifPresent(rec -> pipeline.put(rec.getName(), anyofPipeline));
	}

	/**
	 * Only non-recursive record types 2 and 4 are descended; leaves are collected by identity in the set, so
	 * same-named leaves from different records are all kept.
	 */
	private void getFlatListForFields(NSField field, Set<NSField> fieldList) {

		if (field != null
				&& (field.getType() == 2 || field.getType() == 4)) {
			NSField[] fields = ((NSRecord) field).getFields();
			for (NSField fld : fields) {

				if (fld.getType() != 2 && fld.getType() != 4) {
					fieldList.add(fld);
				} else if (!isRecursiveRecord((NSRecord) fld, new LinkedList<>())) {
					getFlatListForFields(fld, fieldList);
				}

			}
		} else {
			return;
		}

	}

	/**
	 * Removes every collected leaf name that self does not declare directly, and changes and
	 * returns the same Values. For example, with branches A{a,x} and B{b,x}, A's result loses key
	 * "b" but keeps "x".
	 */
	private Values removeOtherFields(Values pipeline, NSRecord self, Set<NSField> allFields) {

		if (pipeline == null) {
			return null;
		}
		for (NSField field : allFields) {
			if (self.getFieldByName(field.getName()) == null) {
				pipeline.remove(field.getName());
			}
		}

		return pipeline;
	}

	/**
	 * Walks up the parent chain while the resolved record declares allOf. It returns the first
	 * ancestor (or the field itself) without allOf, or the topmost ancestor when all of them have
	 * it; non-record fields are returned unchanged.
	 */
	private NSField getLastAllOfParent(NSField field) {

		NSField actualField = getRefRecord(Optional.ofNullable(field));
		if (field != null && (field.getType() == 4 || field.getType() == 2)) {

			if (actualField.getJsonSchemaProperties() != null
					&& ((OpenAPIProperties) actualField.getJsonSchemaProperties()).getAllOf() != null) {
				NSField parent = field.getParentField();
				if (parent == null) {
					return field;
				} else {
					return getLastAllOfParent(parent);
				}
			} else {
				return field;
			}

		} else {
			return field;
		}

	}

}
