package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.Values;

import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Turns the service output for the current status code into the HTTP response body, binary payload
 * and headers.
 */
public class GeneratedStructureResponse extends APIResponse {

	/**
	 * Builds the HTTP response for the pipeline service output
	 *
	 * @param state
	 * @param pipeline
	 * @param response
	 * @param serviceOutput
	 * @return response pipeline
	 * @throws ServiceException
	 */
	@Override
	protected IData buildResponse(ProtocolState state, Values pipeline, Response response, NSField serviceOutput) throws ServiceException {
		String mediaType = RequestUtil.getAcceptType(state);
		Content content = getContentByMedia(response, mediaType);
		Schema schema = content.getSchema();

		// When no record matches the status code, the body is empty and no headers are added.
		Optional<NSRecord> responseRecord = getRecordForResponseCode((NSRecord) serviceOutput, String.valueOf(state.getResponseCode()));
		Optional<Values> dataForResponseCode = responseRecord.map(respRecord -> pipeline.getValues(respRecord.getName()));

		ContentMapper cMapper = ContentMapper.getContentMapper(mediaType);
		if (cMapper == null) {
			ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
			throw new UnsupportedMediatypeException(BundleUtil.getString(bundle, "166.123", new Object[] { mediaType, "Accept" }));
		}

		// The mapper is checked before this line, even though it is only used when a record
		// exists.
		IData responseData = responseRecord.map(respRecord -> cMapper.mapFieldToContent(schema, respRecord, dataForResponseCode))
				.orElse(IDataFactory.create());

		// Handle Binary Response Type
		if (FileUploadUtil.isFileUpload(responseRecord.map(NSField.class::cast))) {
			// Binary output is written straight to the HTTP response, which replaces the mapped
			// content.
			handleBinaryResponse(responseData, mediaType);
		}

		Optional<NSRecord> headerRecord = responseRecord.map(respRecord -> respRecord.getFieldByName("headers")).map(NSRecord.class::cast);
		Optional<Values> headerPipeline = dataForResponseCode.map(dataForRespCode -> dataForRespCode.getValues("headers"));
		// Checked exceptions from adding headers are wrapped so they can be thrown inside the
		// lambda.
		headerRecord.ifPresent(ThrowingConsumer.uncheck(hRecord -> addResponseHeaders(state, hRecord, headerPipeline.orElse(new Values()), response)));
		return responseData;
	}

	/**
	 * Handles the binary response pipelines that are returned from the service.
	 * Sets either responseString, or responseBytes plus the content type, as the HTTP response.
	 *
	 * @param responseData
	 * @param mediaType
	 */
	private void handleBinaryResponse(IData responseData, String mediaType) {
		IData binaryResponseData = IDataFactory.create();
		// A string value takes priority; without one the byte array is sent with the negotiated
		// media type.
		if (IDataUtil.get(responseData.getCursor(), "$rootValue") != null) {
			IDataUtil.put(binaryResponseData.getCursor(), "responseString", IDataUtil.get(responseData.getCursor(), "$rootValue"));
		} else {
			IDataUtil.put(binaryResponseData.getCursor(), "responseBytes", IDataUtil.get(responseData.getCursor(), "$rootArray"));
			IDataUtil.put(binaryResponseData.getCursor(), "contentType", mediaType);
		}
		HTTPServerUtil.setResponse2(binaryResponseData, false);
	}

	/**
	 * Get the NSRecord for the appropriate HTTP response code
	 *
	 * @param serviceOutput
	 * @param responseCode
	 * @return an NSrecord for the appropriate HTTP response code
	 */
	private Optional<NSRecord> getRecordForResponseCode(NSRecord serviceOutput, String responseCode) {
		// First check if there is a direct match
		// Get the record
		NSRecord responseCodeRecord = (NSRecord) serviceOutput.getFieldByName(responseCode);
		// Lookup order: exact code, then wildcard names, then "default".
		if (responseCodeRecord == null) {
			// Check each field against the HTTP status code
			for (NSField field : serviceOutput.getFields()) {
				String fieldCode = field.getName();
				// Each x or X matches any text, so "4XX" becomes "4(.*)(.*)" and matches "404".
				// When several fields match, the last one wins.
				fieldCode = fieldCode.replaceAll("[xX]", "(.*)");
				if (responseCode.matches(fieldCode)) {
					// Get the record
					responseCodeRecord = (NSRecord) field;
				}
			}
		}
		// Check for default if still null
		if (responseCodeRecord == null) {
			// Get the record
			responseCodeRecord = (NSRecord) serviceOutput.getFieldByName("default");
		}
		return Optional.ofNullable(responseCodeRecord);
	}

	/**
	 * Find the Content that is corresponding to the media-type
	 *
	 * @param response
	 * @param mediaType
	 * @return the Content for the exact media type, else the first Content whose media range matches, or unsupported media type exception if no value exists
	 * @throws ServiceException
	 */
	private Content getContentByMedia(Response response, String mediaType) throws ServiceException {
		Map<String, Content> contentMap = response.getContent();
		Content content = null;
		if (contentMap != null) {
			// An exact media type match wins; otherwise the first key whose '*' pattern matches is
			// used, in map iteration order.
			content = contentMap.get(mediaType);
			if (content == null) {
				Set<String> medias = contentMap.keySet();
				for (String media : medias) {
					// Only '*' is turned into a wildcard; other regex characters in the key, such
					// as '+' or '.', keep their regex meaning.
					String pattern = media.replace("*", "(.*)");
					if (mediaType.matches(pattern)) {
						content = contentMap.get(media);
						break;
					}
				}
			}
		}
		// Fails when the response declares no content, or none matches the Accept type.
		if (content == null) {
			ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
			throw new UnsupportedMediatypeException(BundleUtil.getString(bundle, "166.123", new Object[] { mediaType, "Accept" }));
		}
		return content;
	}
}
