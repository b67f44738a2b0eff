/*
 * Holds the fixed strings used to talk to API Gateway: type tags compared against exception
 * arguments, HTTP header names and multipart Content-Disposition values, JSON keys, message texts,
 * and URL patterns whose {0} and {1} slots take the host and API UUID.
 */
package com.zallador.is.metadata.api;

import java.util.Arrays;
import java.util.List;

/**
 * This class has all constants related to API Gateway.
 * 
 */
public class APIGatewayConstants {

	public static final String TYPE_API_GATEWAY = "API_GATEWAY";

	/**
	 * Matched case-insensitively against the first argument of PublishException, where it selects
	 * the wrong-API-id message.
	 */
	public static final String TYPE_CLOUD_API = "CLOUD_API";

	/**
	 * PublishException compares its second argument with PUBLISH exactly, so case matters; any
	 * other value, UPDATE included, takes the update-error path.
	 */
	public static final String PUBLISH = "PUBLISH";
	public static final String UPDATE = "UPDATE";
	public static final String TYPE_RAD_PRODUCER = "RAD_PRODUCER";
	public static final String TYPE_RAD_OPENAPI_PRODUCER = "RAD_OPENAPI_PRODUCER";
	public static final String TYPE_RAD_CONSUMER = "RAD_CONSUMER";

	public static final String TYPE_RAD_OPENAPI_CONSUMER = "RAD_OPENAPI_CONSUMER";

	public static final String TYPE_WSD = "WSD";

	public static final char CHAR_BACK_SLASH = '/';
	public static final char CHAR_COLON = ':';
	public static final String BACK_SLASH = "/";
	public static final String HTTPS = "https";
	public static final String YES = "yes";

	public static final String HTTP_ACCEPT = "Accept";
	public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String HTTP_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HTTP_CLIENT = "(httpclient)";
	/**
	 * Content-Disposition values for the parts of a multipart/form-data upload: the definition
	 * file goes in a part named file, with filename swagger.json or wsd.wsdl, beside parts named
	 * type, apiName and apiVersion.
	 */
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_RAD = "form-data; name=\"file\";filename=\"swagger.json\"";

	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_WSD = "form-data; name=\"file\";filename=\"wsd.wsdl\"";

	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE = "form-data; name=\"type\"";

	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_API_NAME = "form-data; name=\"apiName\"";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_API_VERSION = "form-data; name=\"apiVersion\"";
	/**
	 * Values sent in the part named type.
	 */
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE_SWAGGER = "swagger";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE_OPENAPI = "openapi";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE_WSDL = "wsdl";

	public static final String TEXT_JSON_TYPE = "text/json";
	public static final String OCTET_STREAM_TYPE = "application/octet-stream";
	public static final String JSON_TYPE = "application/json";

	public static final String HTTP_AUTHORIZATION = "Authorization";
	/**
	 * Keeps a trailing space so the encoded credentials can be appended directly to form a Basic
	 * Authorization header value.
	 */
	public static final String BASIC_CAPTION_WITH_SPACE = "Basic ";

	public static final String ROOT_ARRAY_KEY = "$rootArray";

	public static final String MESSAGE_KEY = "message";
	public static final String STATUS_KEY = "responseStatus";
	/**
	 * The gateway's success value and status key differ from the portal's SUCCEEDED and status, so
	 * the two constant classes are not interchangeable.
	 */
	public static final String SUCCEEDED_KEY = "SUCCESS";
	public static final String RESPONSE_KEY = "apiResponse";
	public static final String API_KEY = "api";
	public static final String ID_KEY = "id";
	public static final String API_NAME_KEY = "apiName";
	public static final String API_VERSION_KEY = "apiVersion";
	public static final String API_IS_ACTIVE_KEY = "isActive";

	public static final String EMPTY = "";
	public static final String UNAUTHORIZED = "Unauthorized";
	public static final String INVALID_UUID = "Invalid UUID";
	public static final String INVALID_SWAGGER_DESC = "Invalid Swagger";
	/**
	 * METHOD:GET PARAMETERS:HOST Used to test the connection to API Gateway.
	 */
	public static final String API_GATEWAY_TEST_URL = "{0}/rest/apigateway/apis";

	/**
	 * METHOD:GET PARAMETERS:HOST PUT&GET Returns the API details if API exists.
	 */
	public static final String API_GATEWAY_GET_URL = "{0}/rest/apigateway/apis";

	/**
	 * METHOD:POST PARAMETERS:HOST Publishes the API
	 */
	public static final String API_GATEWAY_POST_URL = "{0}/rest/apigateway/apis";

	/**
	 * METHOD:PUT PARAMETERS:HOST,API UUID Updates a API
	 */
	public static final String API_GATEWAY_PUT_URL = "{0}/rest/apigateway/apis/{1}";

	/**
	 * METHOD:GET PARAMETERS:HOST,API UUID
	 */
	public static final String API_GATEWAY_GET_BY_ID_URL = "{0}/rest/apigateway/apis/{1}";

	/**
	 * Takes the same {0} host and {1} API UUID as the PUT URL, with /deactivate appended.
	 */
	public static final String API_GATEWAY_DEACTIVATE_API_URL = "{0}/rest/apigateway/apis/{1}/deactivate";

	/**
	 * Search endpoint; only the host slot {0} is filled.
	 */
	public static final String API_GATEWAY_SEARCH_API_URL = "{0}/rest/apigateway/search";

	public static final String API_GATEWAY_CONFIG = "apigateway.cnf";

	public static final String PUBLISH_SUCCESS = "Success";
	public static final String PUBLISH_FAILURE = "Failure";
	public static final String API_TYPE_SOAP = "SOAP";
	public static final String API_TYPE_REST = "REST";
	/**
	 * Arrays.asList returns a fixed-size list, so add or remove on this shared constant throws
	 * UnsupportedOperationException, while set would still change it for every user.
	 */
	public static final List<String> supportedApiTypes = Arrays.asList(APIGatewayConstants.API_TYPE_SOAP,
			APIGatewayConstants.API_TYPE_REST);

}
