/*
 * Turns a multipart body, held as one IData per part, into a pipeline shaped after a generated
 * multipart record. mapMultipartBodyToRecord walks the record's part fields. mapPart copies or
 * deserializes each part's elements, using the part's contentType and the schema properties of the
 * multipart content. mapPartHeaders adds the headers that the content's encoding declares for that
 * part. Parsing goes through the ContentMapper for the relevant media type, and header parsing
 * failures are logged and rethrown unchecked.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.UncheckedServiceException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Encoding;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.util.Values;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

/**
 * Maps an incoming multipart body into records for each of its parts
 */
public class MultipartContentMapper {
	private static final String KEY_CONTENTTYPE = "contentType";
	private static final String KEY_HEADERS = "headers";

	private MultipartContentMapper() {
	}

	// the body is a record of records, one per part; each part carries its
	// contentType and headers; parts missing from the body are skipped
	public static IData mapMultipartBodyToRecord(IData multipartBody, Content content, NSField multipartRecord) {

		// The result holds one entry, named after multipartRecord, that maps each part name
		// present in the body to its mapped part. The schema properties are looked up once; they
		// are empty when the content has no schema.
		IData pipeline = IDataFactory.create();
		NSField[] partFields = ((NSRecord) multipartRecord).getFields();
		Optional<Map<String, Schema>> schemaNames = Optional.ofNullable(content.getSchema()).map(Schema::getProperties);
		IData multipartPipeline = IDataFactory.create();
		for (NSField partField : partFields) {
			Optional<IData> partData = Optional
					.ofNullable(IDataUtil.getIData(multipartBody.getCursor(), partField.getName()));
			if (partData.isPresent()) {
				IData partPipeline = mapPart((NSRecord) NSRecord.class.cast(partField), partData.get(), schemaNames,
						content);
				IDataUtil.put(multipartPipeline.getCursor(), partField.getName(), partPipeline);
			}
		}

		IDataUtil.put(pipeline.getCursor(), multipartRecord.getName(), multipartPipeline);
		return pipeline;
	}

	private static IData mapPart(NSRecord partField, IData partData, Optional<Map<String, Schema>> schemaMap,
			Content content) {
		IData partPipeline = IDataFactory.create();
		NSField[] partElements = partField.getFields();
		// If the part has no contentType, no element is deserialized and every non-header element
		// is copied as is.
		Optional<String> contentType = Optional.ofNullable(IDataUtil.getString(partData.getCursor(), KEY_CONTENTTYPE));

		// Elements other than headers are copied raw until the first one that names a schema
		// property. That one is deserialized, headers are added and the loop stops, so later
		// elements are not copied.
		for (NSField element : partElements) {
			Optional<Schema> partSchema = schemaMap.map(schemas -> schemas.get(element.getName()));
			if (partSchema.isPresent() && contentType.isPresent()) {
				IDataUtil.copy(mapPartElement(element, partData, contentType.get(), partSchema.get()), partPipeline);
				Optional<IData> headerPipeline = mapPartHeaders(content, partSchema.get(), partData, partField);
				// mapPartHeaders always returns a present Optional, so a headers entry is written
				// even when it is empty.
				headerPipeline.ifPresent(headerValues -> {
					IDataUtil.put(partPipeline.getCursor(), KEY_HEADERS, headerValues);
				});
				break;
			} else if (!element.getName().equals(KEY_HEADERS))
				IDataUtil.put(partPipeline.getCursor(), element.getName(),
						IDataUtil.get(partData.getCursor(), element.getName()));
		}

		return partPipeline;
	}

	/**
	 * Headers are mapped only when the encoding for the part's schema field name defines headers
	 * and the part record has a headers field. Headers without content go through the
	 * generated-structure template. Headers with content are URL-decoded and parsed by
	 * serializeHeaderContent.
	 */
	private static Optional<IData> mapPartHeaders(Content content, Schema partSchema, IData partData,
			NSRecord partField) {
		Optional<NSRecord> headerRecord = Optional.ofNullable(partField.getFieldByName(KEY_HEADERS))
				.map(NSRecord.class::cast);
		Optional<IData> headersData = Optional.ofNullable(IDataUtil.getIData(partData.getCursor(), KEY_HEADERS));
		Optional<Encoding> encoding = Optional.ofNullable(content.getEncoding())
				.map(encodingMap -> encodingMap.get(partSchema.getFieldName()));
		Optional<Map<String, Header>> partHeaders = encoding.map(Encoding::getHeaders);
		IData headerPipeline = IDataFactory.create();
		if (partHeaders.isPresent() && headerRecord.isPresent()) {
			for (Entry<String, Header> entry : partHeaders.get().entrySet()) {

				Header header = entry.getValue();
				Optional<IData> serializedData;
				if (header.getContent() == null) {
					PipelineTemplate template = new GeneratedStructurePipeline();
					serializedData = headersData.map(
							value -> template.serializeHeader(Values.use(value), header, headerRecord.get().getFieldByName(entry.getKey()), entry.getKey()));
				}
				// Content not null will contain only one entry according to the
				// OpenAPI specification
				else {
					Optional<String> headerValue = headersData
							.map(hData -> IDataUtil.getString(hData.getCursor(), entry.getKey()));
					serializedData = headerValue.map(value -> serializeHeaderContent(headerRecord.get(), header,
							EncodeURL.decode(value)));
				}
				// A null result from either path leaves serializedData empty, so that header is
				// skipped.
				serializedData.ifPresent(data -> IDataUtil.copy(data, headerPipeline));
			}
		}

		return Optional.ofNullable(headerPipeline);
	}

	private static IData mapPartElement(NSField elementField, IData partData, String contentType, Schema schema) {

		IData elementPipeline = IDataFactory.create();

		ContentMapper mapper = ContentMapper.getContentMapper(contentType);
		// Only the two type codes kept by this filter are cast to NSRecord; any other field is
		// formatted as a plain value.
		Optional<NSRecord> elementRecord = Optional.of(elementField)
				.filter(elm -> elm.getType() == 2 || elm.getType() == 4)
				.map(NSRecord.class::cast);

		// if it is a record then deserialize the part into the record
		if (elementRecord.isPresent()) {
			// A text/plain part holds the record as a string to parse; other types arrive as
			// IData. ThrowingConsumer.uncheck lets the lambdas call mapper methods that throw
			// checked exceptions.
			if (contentType.equals("text/plain")) {
				Optional<String> value = Optional
						.ofNullable(IDataUtil.getString(partData.getCursor(), elementField.getName()));
				value.ifPresent(ThrowingConsumer.uncheck(val -> IDataUtil
						.copy(mapper.mapStringContentToField(val, schema, elementRecord.get()), elementPipeline)));
			} else {
				Optional<IData> value = Optional.ofNullable(IDataUtil.getIData(partData.getCursor(), elementField.getName()));
				value.ifPresent(ThrowingConsumer.uncheck(val -> IDataUtil
						.copy(mapper.mapContentToField(Values.use(val), schema, elementRecord.get()), elementPipeline)));
			}
		}
		// otherwise put the formatted value
		else {
			Optional<Object> value = Optional
					.ofNullable(IDataUtil.get(partData.getCursor(), elementField.getName()));
				value.ifPresent(val -> IDataUtil.put(elementPipeline.getCursor(), elementField.getName(),
						ContentMapper.formatData(elementField, val)));
		}

		return elementPipeline;
	}

	/**
	 * Each media type in the header content is parsed into the record field named by its schema,
	 * and if there were several, the last result would win. Returns null for a null string or a
	 * missing content map.
	 */
	private static IData serializeHeaderContent(NSRecord field, Header header, String contentString) {

		Map<String, Content> contentMap = header.getContent();
		IData serializeData = null;
		if (contentMap != null) {

			for (Entry<String, Content> content : contentMap.entrySet()) {
				String mediaType = content.getKey();
				Schema schema = content.getValue().getSchema();
				NSField actualRecord = field.getFieldByName(schema.getFieldName());
				if (contentString != null) {
					ContentMapper cMapper = ContentMapper.getContentMapper(mediaType);
					try {
						serializeData = cMapper.mapStringContentToField(contentString, schema,
								actualRecord);
					} catch (ServiceException e) {
						Server.logError(e);
						throw new UncheckedServiceException(e);
					}
				}

			}
		}

		return serializeData;
	}
}
