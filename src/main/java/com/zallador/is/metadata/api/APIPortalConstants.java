/*
 * Holds the fixed strings for talking to API Portal: the type tag, multipart and Basic-auth header
 * values, JSON keys, message texts and URL patterns, one of which is built from server
 * configuration when the class loads.
 */
package com.zallador.is.metadata.api;

import com.wm.util.Config;

/**
 * This class has all constants related to API Portal.
 *
 */
public class APIPortalConstants {

	/**
	 * Exception classes compare their first argument with this case-insensitively; any other value
	 * there goes to the gateway branches.
	 */
	public static final String TYPE_API_PORTAL = "API_PORTAL";
	public static final char CHAR_BACK_SLASH = '/';
	public static final char CHAR_COLON = ':';
	public static final String HTTPS = "https";
	public static final String YES = "yes";
	public static final String SSL = "SSLHandshakeException";
	public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String HTTP_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HTTP_CLIENT = "(httpclient)";
	public static final String API_PORTAL_HTTP_CONTENT_DISPOSITION = "form-data; name=\"api-package\";filename=\"api-package.json\"";
	public static final String TEXT_JSON_TYPE = "text/json";
	public static final String HTTP_AUTHORIZATION = "Authorization";
	public static final String BASIC_CAPTION_WITH_SPACE = "Basic ";

	/**
	 * The upsert URL reads this property once, at class initialization, and appends &async=false,
	 * so later changes to the property are not picked up and the configured value should already
	 * carry a query string.
	 */
	public static final String WATT_API_PORTAL_CONSTANT = "watt.server.apiportal.url";

	public static final String ROOT_ARRAY_KEY = "$rootArray";

	public static final String MESSAGE_KEY = "message";
	public static final String STATUS_KEY = "status";
	public static final String SUCCEEDED_KEY = "SUCCEEDED";
	public static final String LINK_KEY = "link";

	public static final String BACK_SLASH = "/";
	public static final String EMPTY = "";
	public static final String UNAUTHORIZED = "Unauthorized";
	public static final String INVALID_UUID = "Invalid UUID";
	public static final String INVALID_SWAGGER_DESC = "Invalid Swagger";

	/**
	 * METHOD:GET PARAMETERS:HOST,Tenant Returns the user object if valid user.
	 */
	public static final String API_PORTAL_TEST_URL = "{0}/umc/rest/users?tenant={1}";

	/**
	 * METHOD:POST PARAMETERS:HOST Publishes the API
	 */
	public static final String API_PORTAL_UPSERT_URL = Config.getProperty(WATT_API_PORTAL_CONSTANT) + "&async=false";

	/**
	 * METHOD:GET PARAMETERS:HOST,API UUID Gets API details
	 */
	public static final String API_PORTAL_GET_URL = "{0}/abs/apirepository/apis/{1}?tenantName={2}";

	public static final String API_PORTAL_CONFIG = "apiportal.cnf";

}
