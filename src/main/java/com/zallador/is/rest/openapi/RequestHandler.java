package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.rest.openapi.exception.OpenAPIRequestException;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_Default;
import com.wm.app.b2b.server.ContentHandler_Plain;
import com.wm.app.b2b.server.DataProcessor;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Optional;

/**
 * Serves OpenAPI provider requests: picks the matching operation and content handler, then
 * reshapes the input pipeline and the service output around the invoke.
 */
public class RequestHandler implements DataProcessor, HTTPHandler {

	public static final String MEDIYA_TYPE_TEXT_PLAIN = "text/plain";
	
	/**
	 * Handles an incoming request for an OpenAPI provider descriptor.
	 */
	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		// HTTPMethod.valueOf throws IllegalArgumentException for a request type that has no enum
		// constant.
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		String requestUri = EncodeURL.decode(RequestUtil.getRequestPathFromUrl(state.getReqUrl()));
		String radName = RequestUtil.getRADName(state.getReqUrl());
		// The node is cast without a check, so the path must name a provider descriptor.
		NSProviderDescriptor rad = ((NSProviderDescriptor) Namespace.current().getNode(radName));

		// Options method request is handled at HTTP layer itself
		if (method == HTTPMethod.OPTIONS) {
			try {
				// The Allow header lists the methods the descriptor accepts for this path; no
				// service is invoked for OPTIONS.
				state.setResponseFieldValue("Allow", rad.getAllowedMethodsForRequest(requestUri, method));
				return true;
			} catch (InvalidRequestException e) {
				// An unknown path answers OPTIONS with 404, the same as any other method.
				throw new NotFoundException();
			}
		}

		/*
		 * The incoming request is first matched against a valid API operation, if there is a match invoke
		 * the mapped service. If there is no match return 404 Not Found. If there is a match based on
		 * the path but not on the HTTP method, return 405 Method Not Allowed.
		 */
		NSName serviceNS = null;
		Operation operation = null;
		try {
			operation = rad.getMatchingOperation(requestUri, method);
			serviceNS = operation.getServiceNSName();
		} catch (InvalidRequestException e) {
			throw new NotFoundException();
		} catch (UnsupportedOperationException e) {
			// The path matched but the method did not, so this is 405 rather than 404.
			throw new MethodNotAllowedException();
		}

		// Set before the invoke so later stages of this call can tell the request came through an
		// OpenAPI provider.
		InvokeState.getCurrentState().setFromOpenAPI(true);

		/*
		 * Choose the appropriate content handler for the incoming request. The internal default content
		 * handler processes file uploads. For the text/plain requests plain content handler
		 * is created. For all the other request we use the server API content handler.
		 */
		ContentHandler cHandler = null;
		// Empty when the operation has no request body or no content entry for the request's exact
		// Content-Type.
		Optional<Schema> schema = Optional.ofNullable(operation).map(Operation::getRequestBody)
											.map(RequestBody::getContent)
											.map(cntnt -> cntnt.get(state.getContentType()))
											.map(Content::getSchema);
		Optional<NSService> service = Optional.ofNullable(Namespace.getService(serviceNS));
		// The service input must hold a record named "requestBody"; any other field under that
		// name fails the cast with ClassCastException.
		Optional<NSRecord> requestBody = service.map(NSService::getSignature)
												.map(NSSignature::getInput)
												.map(rec -> rec.getFieldByName("requestBody"))
												.map(NSRecord.class::cast);
		// Looks up the body field named after the schema's field name; empty if the schema or the
		// body record is missing.
		Optional<NSField> field = schema.flatMap(schm -> requestBody.map(body -> body.getFieldByName(schm.getFieldName())));
		// The file-upload check runs first, so a file field gets the default handler even for
		// text/plain.
		if (FileUploadUtil.isFileUpload(field)) {
			cHandler = new ContentHandler_Default();
		} else if (MEDIYA_TYPE_TEXT_PLAIN.equals(state.getContentType())) {
			cHandler = new ContentHandler_Plain();
		} else {
			cHandler = ServerAPI.getContentHandler(state.getContentType());
		}

		HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();
		// The invoke calls back into massageInput and massageOutput on this handler.
		return httpInvokeHandler._process(state, cHandler, serviceNS, this);
	}

	/**
	 * Massage the incoming request data into the format desired by the service. This is done by
	 * building a pipeline at runtime using the API definition.
	 */
	@Override
	public Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
			throws AccessException, ServiceException {
		IData requestData;
		try {
			// The operation is matched again from the request state because only the service name
			// is passed in.
			Operation operation = getMatchingOperation(state);
			PipelineTemplate template = new GeneratedStructurePipeline();
			requestData = template.buildPipeline(state, operation, in, svcName);
		}catch (UnsupportedMediatypeException e) {
			// 415 for an unsupported media type; this case is not logged, unlike the two below.
			state.setResponse(HttpURLConnection.HTTP_UNSUPPORTED_TYPE, HTTPMessages.getClientMessage("36"));
			throw new OpenAPIRequestException(e);
		} catch (InvalidDataFormatException e) {
			Server.logError(e);
			state.setResponse(HttpURLConnection.HTTP_BAD_REQUEST, HTTPMessages.getClientMessage("30"));
			throw new OpenAPIRequestException(e);
		} catch (Exception e) {
			Server.logError(e);
			state.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, HTTPMessages.getClientMessage("1"));
			throw new OpenAPIRequestException(e);
		}
		
		// Every failure above throws, so requestData is always set here.
		return Values.use(requestData);
	}

	/**
	 * Convert the service output into the API response. This is done by building a response
	 * at runtime using the API definition.
	 */
	@Override
	public Values massageOutput(Values in, NSName svcName, ProtocolState state)
			throws AccessException, ServiceException {
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		// HEAD returns the service output unchanged, since no body is built for it.
		if(method == HTTPMethod.HEAD) {
			return in;
		}
		
		Operation operation = getMatchingOperation(state);
		// The status is matched as a string so that patterns such as "5XX" can be applied.
		String responseCode = String.valueOf(state.getResponseCode());
		Responses responses = operation.getResponses();
		Response response = null;
		if (responses != null) {
			// Explicit status codes take precedence; the default response is used when no code
			// map exists or no code in the map matches.
			if(responses.getHttpCode() != null) {
				response = getMatchingResponseCode(responses.getHttpCode(), responseCode);
			}
			if (response == null) {
				response = responses.getDefault();
			}
		}
		
		IData responseData = new Values();
		// With no matching response or no content defined, the output is an empty pipeline and the
		// service output is dropped.
		if (response == null || response.getContent() == null || response.getContent().isEmpty()) {
			return Values.use(responseData);
		}
		NSService service = Namespace.getService(svcName);
		NSField serviceOutput = service.getSignature().getOutput();
		APIResponse generatedResponse = new GeneratedStructureResponse();
		try {
			responseData = generatedResponse.buildResponse(state, in, response, serviceOutput);
		}catch (UnsupportedMediatypeException e) {
			state.setResponse(HttpURLConnection.HTTP_UNSUPPORTED_TYPE, HTTPMessages.getClientMessage("36"));
			throw new OpenAPIRequestException(e);
		} catch (InvalidDataFormatException e) {
			Server.logError(e);
			state.setResponse(HttpURLConnection.HTTP_BAD_REQUEST, HTTPMessages.getClientMessage("30"));
			throw new OpenAPIRequestException(e);
		} catch (Exception e) {
			Server.logError(e);
			state.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, HTTPMessages.getClientMessage("1"));
			throw new OpenAPIRequestException(e);
		}

		return Values.use(responseData);
	}

	/**
	 * Returns the operation definition matching the incoming request
	 */
	public static Operation getMatchingOperation(ProtocolState state) throws AccessException {
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		String requestUri = EncodeURL.decode(RequestUtil.getRequestPathFromUrl(state.getReqUrl()));
		String radName = RequestUtil.getRADName(state.getReqUrl());
		NSProviderDescriptor rad = ((NSProviderDescriptor) Namespace.current().getNode(radName));

		Operation operation = null;
		try {
			operation = rad.getMatchingOperation(requestUri, method);
		}catch (InvalidRequestException e) {
			throw new NotFoundException();
		} catch (UnsupportedOperationException e) {
			throw new MethodNotAllowedException();
		}
		return operation;
	}

	/**
	 * Returns the response definition matching the status code. The defined response codes can include
	 * range of status codes like 500,503,5XX etc...
	 * 
	 * @param allowedResponseCodes response codes defined in API
	 * @param responseCode Service response status code
	 * @return matching response definition, or null if none matches
	 */
	private Response getMatchingResponseCode(Map<String, Response> allowedResponseCodes, String responseCode) {
		// The first match in map iteration order wins, so overlapping patterns such as "500" and
		// "5XX" depend on that order.
		for (Map.Entry<String, Response> httpCode : allowedResponseCodes.entrySet()) {
			String code = httpCode.getKey();
			// Each x or X becomes "(.*)": "5XX" gives "5(.*)(.*)", which matches "503". It also
			// matches "5" or "5000", because ".*" can be empty or longer than one digit.
			String fieldCode = code.replaceAll("[xX]", "(.*)");
			if (responseCode.matches(fieldCode)) {
				return httpCode.getValue();
			}
		}
		return null;
	}
}
