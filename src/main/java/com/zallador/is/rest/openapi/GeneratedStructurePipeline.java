package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.rest.openapi.exception.InvalidPayloadException;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps an HTTP request onto the generated input signature: each parameter kind goes under 'params'
 * by its key, and the payload goes under 'requestBody'.
 */
public class GeneratedStructurePipeline extends PipelineTemplate {

	/**
	 * Resource bundle for this class
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	/**
	 * Key values for 'params' pipeline
	 */
	private static final String PARAM_KEY = "params";

	/**
	 * Key value for header parameters in 'params' pipeline
	 */
	private static final String HEADER_KEY = "header";

	/**
	 * Key value for query parameters in 'params' pipeline
	 */
	private static final String QUERY_KEY = "query";

	/**
	 * Key value for path parameters in 'params' pipeline
	 */
	private static final String PATH_KEY = "path";

	/**
	 * Key value for cookie parameters in 'params' pipeline
	 */
	private static final String COOKIE_KEY = "cookie";

	/**
	 * Key value for request body payload in 'requestBody' pipeline
	 */
	private static final String REQUESTBODY_KEY = "requestBody";

	/**
	 * Add Header Parameters for a Operation to BOE2 'params' pipeline
	 *
	 * @param state
	 * @param headerParameters
	 * @param service
	 * @return 'params' pipeline containing extracted header parameters
	 * @throws ServiceException
	 */
	@Override
	protected IData addHeaderParams(ProtocolState state, List<Parameter> headerParameters, NSService service) throws ServiceException {
		// When the request carries no header values, this stays empty, with no 'header' key at
		// all.
		IData headerParams = IDataFactory.create();
		Values headerValues = state.getRequestHeaderAsValues();
		if (headerValues != null) {
			// Header Parameters
			IData params = IDataFactory.create();
			// Get Service record for 'header'
			NSRecord inputSig = service.getSignature().getInput();
			// The service input must declare 'params' with a 'header' record, or the casts and
			// lookups below fail.
			NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
			NSRecord headerParam = (NSRecord) param.getFieldByName(HEADER_KEY);
			for (Parameter parameter : headerParameters) {
				if (parameter.getSchema() != null) {
					// The field is looked up by the schema's field name, which may differ from the
					// parameter's wire name.
					NSField headerField = headerParam.getFieldByName(parameter.getSchema().getFieldName());
					IData serializedHeader = serializeHeaderParameter(headerValues, parameter, headerField);
					if (serializedHeader != null) {
						// Results are copied into one record, so a later parameter with the same
						// field name overwrites an earlier one.
						IDataUtil.copy(serializedHeader, params);
					}
				} else {
					// Parameters without a schema are read through their content description
					// instead.
					IData serializeContent = serializeContent(headerParam, parameter, headerValues);
					if (serializeContent != null) {
						IDataUtil.copy(serializeContent, params);
					}
				}
			}
			IDataUtil.put(headerParams.getCursor(), HEADER_KEY, params);
		}
		return headerParams;
	}

	/**
	 * Add Query Parameters for a Operation to BOE2 'params' pipeline
	 *
	 * @param state
	 * @param queryParameters
	 * @param service
	 * @return 'params' pipeline containing extracted query parameters
	 * @throws ServiceException
	 */
	@Override
	protected IData addQueryParams(ProtocolState state, List<Parameter> queryParameters, NSService service) throws ServiceException {
		IData queryParams = IDataFactory.create();
		Values queryValues = new Values();
		try {
			// The whole query string is decoded as plain key/value pairs, so styles the
			// serializers don't handle still reach the pipeline.
			if (state.getHttpRequestUrlQuery() != null) { // also handle
				// possible
				// unsupported
				// styles as key->value
				queryValues = (new CGIBinCoder()).decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.getHttpRequestUrlQuery())));
			}
		} catch (InvalidDatatypeException | IOException e) {
			// A query string that cannot be decoded fails the request instead of being ignored.
			throw new ServiceException(e);
		}
		// Query Parameters
		IData params = IDataFactory.create();
		// Get Service record for 'params'
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
		// Get Service record for 'query'
		NSRecord queryParam = (NSRecord) param.getFieldByName(QUERY_KEY);
		for (Parameter parameter : queryParameters) {
			if (parameter.getSchema() != null) {
				NSField queryField = queryParam.getFieldByName(parameter.getSchema().getFieldName());
				IData serializedData = serializeQueryParameter(queryValues, parameter, queryField);
				if (serializedData != null) {
					IDataUtil.copy(serializedData, params);
				}
			} else {
				IData serializeContent = serializeContent(queryParam, parameter, queryValues);
				if (serializeContent != null) {
					IDataUtil.copy(serializeContent, params);
				}
			}
		}
		// Unlike headers, 'query' is always added, even when empty.
		IDataUtil.put(queryParams.getCursor(), QUERY_KEY, params);
		return queryParams;
	}

	/**
	 * Add Path Parameters for a Operation to BOE2 'params' pipeline
	 *
	 * @param url
	 * @param path
	 * @param pathParameters
	 * @param service
	 * @return 'params' pipeline containing extracted path parameters
	 * @throws ServiceException
	 */
	@Override
	protected IData addPathParams(String url, String path, List<Parameter> pathParameters, NSService service) throws ServiceException {
		// Split out any query parameters from request
		String requestPath = RequestUtil.getRequestPathFromUrl(url);
		// The trailing slash is removed so a request like /items/5/ still matches the template for
		// /items/{id}.
		requestPath = RequestUtil.removeTrailingSlashFromUrl(requestPath);
		IData pathParams = IDataFactory.create();
		Values pathValues = new Values();
		// Extract regex from template
		Pattern pattern = Pattern.compile(TemplateTree.getRegularizedTemplate(path));
		Matcher urlMatcher = pattern.matcher(requestPath);
		Matcher pathMatcher = pattern.matcher(path);
		// When the URL doesn't match, no values are collected and 'path' is left out.
		if (pathMatcher.matches() && urlMatcher.matches()) {
			for (int i = 1; i <= urlMatcher.groupCount(); i++) {
				String param = pathMatcher.group(i);
				// The name is the text between the outer braces of the template group; for example
				// "{id}" matched against "/items/42" gives id = "42".
				pathValues.put(param.substring(param.indexOf('{') + 1, param.lastIndexOf('}')), urlMatcher.group(i));
			}
		}
		// 'path' is only added when at least one placeholder matched.
		if (!pathValues.isEmpty()) {
			// Path Parameters
			IData params = IDataFactory.create();
			// Get Service record for 'params'
			NSRecord inputSig = service.getSignature().getInput();
			NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
			// Get Service record for 'path'
			NSRecord pathParam = (NSRecord) param.getFieldByName(PATH_KEY);
			for (Parameter parameter : pathParameters) {
				if (parameter.getSchema() != null) {
					NSField pathField = pathParam.getFieldByName(parameter.getSchema().getFieldName());
					IData serializeData = serializePathParameter(pathValues, parameter, pathField);
					if (serializeData != null) {
						IDataUtil.copy(serializeData, params);
					}
				} else {
					IData serializeContent = serializeContent(pathParam, parameter, pathValues);
					if (serializeContent != null) {
						IDataUtil.copy(serializeContent, params);
					}
				}
			}
			IDataUtil.put(pathParams.getCursor(), PATH_KEY, params);
		}
		return pathParams;
	}

	/**
	 * Add Cookie Parameters for a Operation to BOE2 'params' pipeline
	 *
	 * @param state
	 * @param cookieParameters
	 * @param service
	 * @return 'params' pipeline containing extracted cookie parameters
	 * @throws ServiceException
	 */
	@Override
	protected IData addCookieParams(ProtocolState state, List<Parameter> cookieParameters, NSService service) throws ServiceException {
		IData cookieParams = IDataFactory.create();

		String cookie = state.getRequestFieldValue("Cookie");

		// Cookie Parameters
		IData params = IDataFactory.create();

		Values cookieValues = new Values();

		if (cookie != null) {
			// Cookie pairs are split on ';' and then on '&'; pieces with no '=' are dropped.
			String[] paramArray = cookie.split(";\\s*");
			IData cookieArrayParams = IDataFactory.create();

			for (String param : paramArray) {

				String[] innerParams = param.split("&");

				for (String inParam : innerParams) {

					if (inParam.contains("=")) {

						// Only the first two parts of the split are kept, so in "a=b=c" the value
						// is "b"; "a=" gives an empty value.
						String[] actualParams = inParam.split("=");

						String key = actualParams[0];

						String value = "";
						if (actualParams.length == 1) {
							value = "";
						} else {
							value = actualParams[1];
						}

						// A repeated name becomes an array: the second time it is seen, the single
						// value moves here with the new one, and later repeats are appended.
						if (IDataUtil.getStringArray(cookieArrayParams.getCursor(), key) != null) {

							String[] data = IDataUtil.getStringArray(cookieArrayParams.getCursor(), key);
							String[] newArray = Arrays.copyOf(data, data.length + 1);
							newArray[newArray.length - 1] = value;

							IDataUtil.put(cookieArrayParams.getCursor(), key, newArray);

						} else if (IDataUtil.getString(cookieValues.getCursor(), key) != null) {

							String existingValue = IDataUtil.getString(cookieValues.getCursor(), key);

							String[] data = new String[] { existingValue, value };
							IDataUtil.put(cookieArrayParams.getCursor(), key, data);
							IDataUtil.remove(cookieValues.getCursor(), key);

						} else {
							IDataUtil.put(cookieValues.getCursor(), key, value);
						}
					}
				}
			}

			// Make all cookie array into value path

			IDataCursor cur = cookieArrayParams.getCursor();
			// Repeated cookies are exposed as "<name>List"; the plain name is removed, so it never
			// holds a value for them.
			while (cur.next()) {
				String key = cur.getKey();
				IDataUtil.put(cookieValues.getCursor(), key + "List", cur.getValue());
			}

		}

		// Get Service record for 'params'
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
		// Get Service record for 'cookie'
		NSRecord cookieParam = (NSRecord) param.getFieldByName(COOKIE_KEY);
		// 'cookie' is always added, even when the request has no Cookie header.
		for (Parameter parameter : cookieParameters) {
			if (parameter.getSchema() != null) {
				NSField cookieField = cookieParam.getFieldByName(parameter.getSchema().getFieldName());
				IData serializeData = serializeCookieParameter(cookieValues, parameter, cookieField);
				if (serializeData != null) {
					IDataUtil.copy(serializeData, params);
				}
			} else {
				IData serializeContent = serializeContent(cookieParam, parameter, cookieValues);
				if (serializeContent != null) {
					IDataUtil.copy(serializeContent, params);
				}
			}
		}
		IDataUtil.put(cookieParams.getCursor(), COOKIE_KEY, params);
		return cookieParams;
	}

	/**
	 * Add content parsed from HTTP Request to the 'requestBody' pipeline
	 *
	 * @param state
	 * @param operation
	 * @param originalPipeline
	 * @param svcName
	 * @return 'requestBody' containing content parsed from HTTP Request
	 * @throws ServiceException
	 */
	@Override
	protected IData addRequestBody(ProtocolState state, Operation operation, Values originalPipeline, NSName svcName) throws ServiceException {
		IData requestBodyData = IDataFactory.create();

		// Fetch Body mediatype
		String mediaType = state.getContentType();
		RequestBody body = operation.getRequestBody();
		// The Content-Type must resolve to a declared content, or getContentByMedia throws before
		// any mapping is done.
		Content content = getContentByMedia(body.getContent(), mediaType, "Content-Type");

		NSService service = Namespace.getService(svcName);
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord requestBody = (NSRecord) inputSig.getFieldByName(REQUESTBODY_KEY);
		NSField field = requestBody.getFieldByName(content.getSchema().getFieldName());
		ContentMapper cMapper = ContentMapper.getContentMapper(mediaType);
		if (cMapper == null) {
			// Fails when no mapper is registered for the media type, even if the operation
			// declares it.
			throw new UnsupportedMediatypeException(BundleUtil.getString(bundle, "166.123", new Object[] { mediaType, "Content-Type" }));
		}
		IData bodyData = null;

		// Multipart 'requestBody'
		if (RequestUtil.isMultipartRequest(mediaType)) {
			bodyData = MultipartContentMapper.mapMultipartBodyToRecord(originalPipeline, content, field);

		} else if (FileUploadUtil.isFileUpload(Optional.ofNullable(field))) {
			bodyData = FileUploadUtil.mapContentStreamToField(Optional.ofNullable(field), originalPipeline.getIData());

		} else {
			try {
				bodyData = cMapper.mapContentToField(originalPipeline, content.getSchema(), field);
			} catch (InvalidPayloadException e) {
				// The parse failure is reported as a schema mismatch; the original cause is not
				// passed on.
				throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.122", new Object[] { "Request payload does not match the schema." }));
			}
		}

		// An empty body adds no 'requestBody' key.
		if (IDataUtil.size(bodyData.getCursor()) > 0) {
			IDataUtil.put(requestBodyData.getCursor(), REQUESTBODY_KEY, bodyData);
		}

		return requestBodyData;
	}

	/**
	 * Builds the initial 'params' pipeline that is provided to the pipeline service
	 *
	 * @param state
	 * @param operation
	 * @return initial parameter pipeline for pipeline service
	 * @throws ServiceException
	 */
	@Override
	public IData addParameters(ProtocolState state, Operation operation) throws ServiceException {
		IData pipeline = IDataFactory.create();
		IData params = buildParameterPipeline(state, operation);
		// 'params' is added only when at least one parameter kind produced data.
		if (IDataUtil.size(params.getCursor()) > 0) {
			IDataUtil.put(pipeline.getCursor(), "params", params);
		}
		return pipeline;
	}
}
