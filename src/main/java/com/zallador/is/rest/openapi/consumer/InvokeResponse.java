/*
 * Turns a raw HTTP client response into the document an OpenAPI consumer service returns. The
 * Builder reads the status code and message from the response's "header" record. body() then finds
 * the operation's response for that code, picks the schema for the Accept media type, and maps the
 * body bytes onto the matching field of the backing service's output signature. Declared response
 * headers are deserialized from the header lines by style or content type. body() must run before
 * build() for "response" to appear in getAsData(); otherwise only code and phrase are emitted.
 */
package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.rest.openapi.ContentMapper;
import com.zallador.is.rest.openapi.FileUploadUtil;
import com.zallador.is.rest.openapi.PipelineTemplate;
import com.zallador.is.rest.openapi.ThrowingFunction;
import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.rest.openapi.exception.InvalidInputException;
import com.zallador.is.rest.openapi.exception.InvalidPayloadException;
import com.zallador.is.rest.openapi.exception.UncheckedServiceException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.net.EncodeURL;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

public class InvokeResponse {

	/**
	 * Supplies localized error messages by key; each getString call also passes an English
	 * fallback text.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	private String code;
	private String phrase;
	private Object body;
	private IData headers;

	private InvokeResponse(Builder builder) {

		this.code = builder.code;
		this.phrase = builder.phrase;
		this.body = builder.body;
		this.headers = builder.headers;
	}

	/**
	 * Null body and headers are left out rather than stored as null entries, so a builder that
	 * never ran body() yields only code and phrase.
	 */
	public IData getAsData() {

		IData responseData = IDataFactory.create();
		IDataUtil.put(responseData.getCursor(), "code", code);
		IDataUtil.put(responseData.getCursor(), "phrase", phrase);
		if (body != null) {
			IDataUtil.put(responseData.getCursor(), "response", body);
		}
		if (headers != null) {
			IDataUtil.put(responseData.getCursor(), "headers", headers);
		}

		return responseData;
	}

	public static class Builder {

		private String code;
		private String phrase;
		private Object body;
		private IData response;
		private String untitledPrefix;
		private IData headers;

		/**
		 * The status and statusMessage are cast to String, so a non-String value there fails here.
		 * The whole response is kept because body() later reads the body bytes and header lines
		 * from it.
		 */
		public Builder(IData response, String untitledPrefix) {

			this.response = response;

			IDataMap responseMap = new IDataMap(response);

			this.code = (String) responseMap.getNested("header", "status");
			this.phrase = (String) responseMap.getNested("header", "statusMessage");

			this.untitledPrefix = untitledPrefix;

		}

		public InvokeResponse build() {
			return new InvokeResponse(this);
		}

		/**
		 * Throws NullPointerException with the given message when accept is null, before any
		 * lookup.
		 */
		public Builder body(String accept, Optional<Operation> operation) {

			Objects.requireNonNull(accept, "Parameter accept is required.");

			// Responses are keyed by the status code string. For example, code "404" with no entry
			// leaves this empty, which also empties responseHeaders and sends the schema lookup to
			// the default response.
			Optional<Response> codeResponse = operation
					.map(Operation::getResponses)
					.map(Responses::getHttpCode)
					.map(codeMap -> codeMap.get(code));

			Optional<Schema> schema = codeResponse
					.map(Response::getContent)
					.map(ThrowingFunction.uncheck(content -> PipelineTemplate.getContentByMedia(content, accept, "Accept")))
					.map(Content::getSchema);

			Optional<Map<String, Header>> responseHeaders = codeResponse
					.map(Response::getHeaders);

			// The fallback matches the Accept value as an exact map key, unlike the code-specific
			// path, which goes through PipelineTemplate.getContentByMedia.
			if (!schema.isPresent()) {
				schema = operation
						.map(Operation::getResponses)
						.map(Responses::getDefault)
						.map(Response::getContent)
						.map(contents -> contents.get(accept))
						.map(Content::getSchema);
			}

			// With no schema the name is "", and that empty name is then looked up in the code
			// record.
			String schemaFieldName = schema.map(Schema::getFieldName).orElse("");

			Optional<NSService> service = operation
					.map(opr -> Namespace.getService(opr.getServiceNSName()));

			Optional<NSRecord> outputSignature = service.map(NSService::getSignature).map(NSSignature::getOutput);

			// The output field named after the status code must be a record, as the cast requires.
			// The body field inside it carries the schema's field name.
			Optional<NSField> responseBodyRecord = outputSignature
					.map(input -> input.getFieldByName(code))
					.map(NSRecord.class::cast)
					.map(rec -> rec.getFieldByName(schemaFieldName));

			// get headers Record
			Optional<NSRecord> headerField = outputSignature
					.map(input -> input.getFieldByName(code))
					.map(NSRecord.class::cast)
					.map(rec -> rec.getFieldByName("headers"))
					.filter(NSRecord.class::isInstance)
					.map(NSRecord.class::cast);

			IDataMap responseMap = new IDataMap(response);

			// The body may be absent, in which case a null array flows into the file and parse
			// branches.
			byte[] responseBodyBytes = (byte[]) responseMap.getNested("body", "bytes");

			IData responseCodeRecord = IDataFactory.create();
			// A file-upload field receives the raw or Base64-decoded bytes. Any other field gets
			// the parsed and schema-mapped document copied in.
			if (FileUploadUtil.isFileUpload(responseBodyRecord)) {
				handleFileUploadResponse(responseBodyRecord, responseCodeRecord, responseBodyBytes);
			} else {
				IData responseBody = getIDataFromByteContent(schema, accept, Optional.ofNullable(responseBodyBytes), responseBodyRecord).orElse(null);
				IDataUtil.copy(responseBody, responseCodeRecord);
			}

			// Headers are always built, but are attached under "headers" only when the operation
			// declares headers for this status code.
			IData responseHeadersData = buildHeaders(this.response, responseHeaders, headerField);
			responseHeaders.ifPresent(headrs -> IDataUtil.put(responseCodeRecord.getCursor(), "headers", responseHeadersData));

			body = responseCodeRecord;

			return this;
		}

		/**
		 * The field's OpenAPI type and format choose the storage. BINARY stores the bytes
		 * unchanged, and BASE64 stores Base64.decode of them. Any other type stores nothing,
		 * leaving responseCodeRecord empty.
		 */
		private void handleFileUploadResponse(Optional<NSField> responseBodyRecord, IData responseCodeRecord, byte[] responseBodyBytes) {
			Optional<OpenAPIProperties> jsonProperties = responseBodyRecord
					.map(NSField::getJsonSchemaProperties)
					.filter(OpenAPIProperties.class::isInstance)
					.map(OpenAPIProperties.class::cast);

			Optional<ParameterType> fileTypeBinary = jsonProperties
					.map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
					.filter(type -> type == ParameterType.BINARY);

			Optional<ParameterType> fileTypeBase64 = jsonProperties
					.map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
					.filter(type -> type == ParameterType.BASE64);

			if (fileTypeBinary.isPresent()) {
				responseBodyRecord
						.ifPresent(bodyField -> IDataUtil.put(responseCodeRecord.getCursor(), bodyField.getName(), responseBodyBytes));
			}

			if (fileTypeBase64.isPresent()) {
				responseBodyRecord
						.ifPresent(bodyField -> IDataUtil.put(responseCodeRecord.getCursor(), bodyField.getName(), Base64.decode(responseBodyBytes)));
			}
		}

		/**
		 * Maps only when schema, field and a non-empty body all exist; otherwise it returns empty.
		 * The bytes become a String with the platform default charset. The content mapper then
		 * parses that String and fits it to the schema and field. A schema mismatch becomes
		 * InvalidDataFormatException, and a ServiceException is rethrown unchecked.
		 */
		private Optional<IData> getIDataFromByteContent(Optional<Schema> schema, String mediaType, Optional<byte[]> responseBody, Optional<NSField> responseBodyField) {

			Optional<IData> responseData = Optional.empty();

			if (schema.isPresent() && responseBodyField.isPresent() && responseBody.isPresent() && responseBody.get().length > 0) {
				// The XML metadata check runs before parsing, so an unsuitable XML field fails
				// before any content is mapped.
				isXMLDocumentValid(schema, responseBodyField, mediaType);
				String responseString = new String(responseBody.get());
				JournalLogger.logDebugPlus(5, 42, 166, responseString);

				ContentMapper cMapper = ContentMapper.getContentMapper(mediaType, "consumer");
				Optional<IData> responseIData = cMapper.mapStringToIData(Optional.of(responseString), false);

				if (responseIData.isPresent()) {
					try {
						responseData = Optional.ofNullable(cMapper.mapContentToField(Values.use(responseIData.get()), schema.get(), responseBodyField.get()));
					} catch (InvalidPayloadException e) {
						throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.122", "Response does not match the schema."));
					} catch (ServiceException e) {
						throw new UncheckedServiceException(e);
					}
				}
			}

			return responseData;
		}

		/**
		 * Applies only when the media type is exactly "application/xml" and the schema's field
		 * name starts with untitledPrefix without being a ComposedSchema. For example,
		 * "application/xml; charset=utf-8" skips the check. In that case the field must carry an
		 * xml property, or be one-dimensional with wrapped XML set true; otherwise
		 * InvalidInputException is thrown.
		 */
		private void isXMLDocumentValid(Optional<Schema> schema, Optional<NSField> bodyRecord, String mediaType) {

			Optional<Schema> untitledSchema = schema.filter(schm -> schm.getFieldName().startsWith(untitledPrefix));
			Optional<Schema> composedSchema = untitledSchema.filter(ComposedSchema.class::isInstance);
			if (mediaType.equals("application/xml") && untitledSchema.isPresent() && !composedSchema.isPresent()) {
				Optional<XMLProperty> wrappedXml = bodyRecord
						.filter(fld -> fld.getDimensions() == 1)
						.map(NSField::getJsonSchemaProperties)
						.filter(OpenAPIProperties.class::isInstance)
						.map(OpenAPIProperties.class::cast)
						.map(OpenAPIProperties::getWrappedXML)
						.filter(xml1 -> xml1.isWrapped() != null && xml1.isWrapped());

				Optional<XMLProperty> xml = bodyRecord
						.map(NSField::getJsonSchemaProperties)
						.filter(OpenAPIProperties.class::isInstance)
						.map(OpenAPIProperties.class::cast)
						.map(OpenAPIProperties::getXml);

				if (!xml.isPresent() && !wrappedXml.isPresent())
					throw new InvalidInputException(BundleUtil.getString(bundle, "166.141", "response body."));
			}
		}

		/**
		 * Works in place and recursively, replacing every String and every String array element
		 * with its EncodeURL form, including inside nested IData and IData arrays. Null array
		 * elements stay null.
		 */
		private void encodeIData(IData data) {

			if (data == null)
				return;

			IDataCursor cur = data.getCursor();
			while (cur.next()) {
				Object obj = cur.getValue();
				if (obj instanceof String) {
					cur.setValue(EncodeURL.encode(obj.toString()));
				}
				if (obj instanceof String[]) {
					String[] s = (String[]) obj;
					String[] encodedStrArr = new String[s.length];
					int index = 0;
					for (String str : s) {
						encodedStrArr[index] = str != null ? EncodeURL.encode(str) : null;
						index++;
					}
					cur.setValue(encodedStrArr);
				}
				if (obj instanceof IData) {
					encodeIData((IData) obj);
				}
				if (obj instanceof IData[]) {
					for (IData dt : (IData[]) obj) {
						encodeIData(dt);
					}
				}
			}

		}
		
		/**
		 * Reads each declared header from header/lines by name. A schema-described header goes
		 * through the StyleDeserializer for its style and explode flag. A content-described header
		 * is mapped per media type entry, and each mapped entry overwrites the same key. Without
		 * both the declaration map and the headers record, the result is an empty IData.
		 */
		private IData buildHeaders(IData response, Optional<Map<String,Header>> headers, Optional<NSRecord> headerField) {

			Optional<IData> httpHheaders = Optional.ofNullable(IDataUtil.getIData(response.getCursor(), "header"));
			Optional<IData> lines = httpHheaders.map(headr -> IDataUtil.getIData(headr.getCursor(), "lines"));

			IData headerData = IDataFactory.create();
			if (headers.isPresent() && headerField.isPresent()) {

				for (Map.Entry<String, Header> entry : headers.get().entrySet()) {

					String headerName = entry.getKey();
					Header header = entry.getValue();

					Optional<Object> value = lines.map(val -> IDataUtil.get(val.getCursor(), headerName));
					NSField hField = headerField.get().getFieldByName(headerName);

					if (header.getSchema() != null) {

						Optional<Object> deserializedObject = StyleDeserializer
								.createDeserializer(header.getStyle())
								.deserialize(header.getSchema(), hField, headerName, value, header.getExplode());

						deserializedObject.ifPresent(obj -> IDataUtil.put(headerData.getCursor(), headerName, obj));
					} else if (header.getContent() != null) {

						for (Map.Entry<String, Content> contentEntry : header.getContent().entrySet()) {

							ContentMapper mapper = ContentMapper.getContentMapper(contentEntry.getKey(), "consumer");
							Optional<IData> deserializedData = value
									.map(String.class::cast)
									.map(ThrowingFunction.uncheck(val -> mapper.mapStringContentToField(val, contentEntry.getValue().getSchema(), hField)));

							deserializedData.ifPresent(dta -> IDataUtil.put(headerData.getCursor(), headerName, dta));
						}
					}

				}
			}

			return headerData;
		}
	}

}
