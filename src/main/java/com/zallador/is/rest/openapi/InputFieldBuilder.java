/*
 * Builds the namespace input fields a caller fills in to invoke one OpenAPI operation: server URL
 * choices, request and accepted media types, authentication records, and trust-store and timeout
 * settings. Each public build method reads the operation first and falls back to its path item or
 * the document. It returns a JSON-flagged field, or null when the spec offers nothing. buildAuth
 * shares state with its helpers: createType sets the scheme flags and API key names while it walks
 * the security requirements, and createAuthRecords then reads them. Repeated buildAuth calls on
 * one instance keep the flags set by earlier calls.
 */
package com.zallador.is.rest.openapi;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Values;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class InputFieldBuilder {

	OpenAPI openAPI;
	Operation operation;
	String path;
	Namespace ns;
	public static final String SCHEME_BASIC  = "basic";
	public static final String SCHEME_DIGEST  = "digest";
	public static final String SCHEME_BEARER  = "bearer";
	public static final String TYPE_OAUTH2 = "oauth2";
	public static final String TYPE_OPENID = "openIdConnect";
	public static final String TYPE_APIKEY = "apiKey";
	public static final String HTTP_KEY = "http";

	public static final String USER_KEY = "user";
	public static final String PWD_KEY = "pass";
	public static final String TOKEN_KEY = "token";
	public static final String AUTH_KEY = "auth";
	public static final String SECURE_KEY = "secure";
	public static final String TRUSTSTORE_KEY= "trustStore";
	public static final String TIMEOUT_KEY= "timeout";
	public static final String TYPE_KEY = "type";
	public static final String SEP = "_AND_";
	public static final String  NO_AUTH_TYPE = "NONE";
	public static final String WILDCARD = "*";
	/**
	 * createType is the only code that sets these flags and apiKeySchemes, and nothing resets
	 * them; createAuthRecords turns each set flag into one credential record.
	 */
	private boolean isHttp = false;
	private boolean isBasic = false;
	private boolean isDigest = false;
	private boolean isBearer = false;
	private boolean isOauth2 = false;
	private boolean isOpenID = false;
	private Set<String> apiKeySchemes = new LinkedHashSet<>();

	public enum AuthType{
		BASIC,DIGEST,BEARER,OAUTH2,APIKEY,OPENID
	}

	public InputFieldBuilder(OpenAPI openAPIData, Namespace ns, String path, Operation openAPIOperation) {

		this.openAPI = openAPIData;
		this.ns=ns;
		this.path = path;
		this.operation=openAPIOperation;
	}

	public NSField buildServerURL(String openAPIUrl) {

		NSField serverURL = new NSField(ns, "serverURL", 1, 0);
		setJSON(serverURL);
		// Servers come from the most specific level that defines a list: operation, then path
		// item, then document. An empty list at a level still stops the fallback and leads to the
		// base-URL branch.
		List<Server> servers = operation.getServers();
		if(servers == null){
			PathItem pathItem = openAPI.getPaths().get(path);
			servers = pathItem.getServers();
		}
		if (servers == null)
			servers = openAPI.getServers();

		List<String> options = new ArrayList<>();
		// With no servers, the only option is the base of the spec URL; when that can't be
		// derived, the field is returned with no options and is not made editable.
		if (servers == null || servers.isEmpty()) {
			String url = getBaseUrl(openAPIUrl);
			if (url == null)
				return serverURL;
			options.add(url);
		} else
			for (Server server : servers) {
				String url = server.getUrl();

				// A relative server URL is joined to the spec's base URL; when no base can be
				// derived, that server is skipped rather than offered as a bare path.
				if (url.startsWith("/")) {
					String preUrl = getBaseUrl(openAPIUrl);
					if (preUrl == null)
						continue;
					url = preUrl + url;
				}

				ServerVariables variables = server.getVariables();

				Set<String> urlList = new LinkedHashSet<>();
				urlList.add(url);
				processVariables(variables, url, urlList);
				options.addAll(urlList);
			}
		if (!options.isEmpty()) {
			serverURL.setStringOptions(options.toArray(new String[0]));
			setEditable(serverURL);
		}
		return serverURL;
	}

	private void processVariables(ServerVariables variables, String url, Set<String> urlList) {
		if (variables != null)
			for (Entry<String, ServerVariable> variableEntry : variables.entrySet()) {
				String varName = "{" + variableEntry.getKey() + "}";

				if (url.contains(varName))
					for (String currentUrl : urlList.toArray(new String[0])) {
						ServerVariable serverVariable = variableEntry.getValue();
						urlList.remove(currentUrl);
						urlList.add(currentUrl.replace(varName, serverVariable.getDefault()));
						replaceVariableWithEnum(varName, serverVariable.getEnum(), urlList, currentUrl);
					}
			}
	}

	private void replaceVariableWithEnum(String varName, List<String> anEnum, Set<String> urlList, String currentUrl) {
		if (anEnum != null)
			for (String enumVal : anEnum)
				urlList.add(currentUrl.replace(varName, enumVal));
	}

	/**
	 * Only strings starting with "http" qualify. The last JSON format marker is searched for, then
	 * YAML, then YML. The result drops the marker, everything after it and the one character
	 * before it; with no match the result is null.
	 */
	private String getBaseUrl(String openAPIUrl) {
		String url = null;
		if (openAPIUrl.startsWith("http")) {
			int i = openAPIUrl.lastIndexOf(OpenAPIFormat.JSON.getValue());
			if (i < 0)
				i = openAPIUrl.lastIndexOf(OpenAPIFormat.YAML.getValue());
			if (i < 0)
				i = openAPIUrl.lastIndexOf(OpenAPIFormat.YML.getValue());
			if (i > 0)
				url = openAPIUrl.substring(0, i - 1);
		}
		return url;
	}

	/**
	 * Returns null when the operation has no request body, and a body without inline content is
	 * first resolved through OpenAPIUtils. The field is mandatory only when required is explicitly
	 * true.
	 */
	public NSField buildContentType() {
		RequestBody requestBody = operation.getRequestBody();
		if (requestBody != null) {
			RequestBody actualBody = requestBody;
			if (requestBody.getContent() == null) {
				actualBody = OpenAPIUtils.getRequestBodyRecursively(requestBody, openAPI);
			}

			Set<String> mediaTypes = actualBody.getContent().keySet();
			NSField contentType = new NSField(ns, "contentType", 1, 0);
			setJSON(contentType);
			if (actualBody.getRequired() != null && actualBody.getRequired())
				contentType.setOptional(false);
			else
				contentType.setOptional(true);
			populateMediaTypeOptions(contentType, mediaTypes);
			return contentType;
		}
		return null;
	}

	static void populateMediaTypeOptions(NSField contentType, Set<String> mediaTypes) {
		boolean modifiable = false;
		Set<String> optionsMediaTypes = new LinkedHashSet<>();
		for (String mediaType : mediaTypes)
			if (mediaType.contains(WILDCARD))
				modifiable = true;
			else
				optionsMediaTypes.add(mediaType);

		contentType.setStringOptions(optionsMediaTypes.toArray(new String[0]));

		if (modifiable || optionsMediaTypes.isEmpty()) {
			setEditable(contentType);
		}
	}

	public NSField buildAccept() {
		ApiResponses apiResponses = operation.getResponses();
		Set<String> mediaTypes = new LinkedHashSet<>();
		// Types from every response code go into one insertion-ordered set, and $ref-only
		// responses are resolved first; with no types at all, no accept field is built.
		for (Entry<String, ApiResponse> responseEntry : apiResponses.entrySet()) {
			ApiResponse response = responseEntry.getValue();
			if (response.getContent() == null && response.get$ref() != null) {
				response = OpenAPIUtils.getResponseRecursively(response, openAPI);
			}
			if (response.getContent() != null)
				mediaTypes.addAll(response.getContent().keySet());
		}

		if (!mediaTypes.isEmpty()) {

			NSField accept = new NSField(ns, "accept", 1, 0);
			accept.setOptional(false);
			setJSON(accept);
			populateMediaTypeOptions(accept, mediaTypes);
			return accept;
		}
		return null;
	}

	public NSField buildAuth() {
		List<SecurityRequirement> securityList = operation.getSecurity();
		if (securityList == null)
			securityList = openAPI.getSecurity();
		// Operation security replaces the document's only when it is null, so an empty operation
		// list means no auth record.
		if (securityList != null && !securityList.isEmpty()) {
			NSRecord auth = new NSRecord(ns, AUTH_KEY, 0);
			auth.setOptional(true);
			setJSON(auth);
			NSField type = new NSField(ns, TYPE_KEY, 1, 0);
			setJSON(type);
			auth.addField(type);
			Set<String> typeList = new LinkedHashSet<>();
			// Each requirement becomes one option: its schemes in entry order, joined by SEP. For
			// example, a basic http scheme with an apiKey scheme gives "BASIC_AND_APIKEY". An
			// empty requirement becomes NONE. A requirement whose schemes append nothing yields no
			// option.
			for (SecurityRequirement security : securityList) {
				StringBuilder andList = new StringBuilder();
				if (security.size() == 0)
					typeList.add(NO_AUTH_TYPE);
				else {
					for (Entry<String, List<String>> entry : security.entrySet())
						createType(andList, entry.getKey());
					if (andList.indexOf(SEP) != -1)
						typeList.add(andList.substring(0, andList.lastIndexOf(SEP)));
				}
			}

			// NONE alone, or no options at all, returns null; NONE is kept as an option when other
			// requirements exist.
			if (typeList.isEmpty() || (typeList.size() == 1 && typeList.contains(NO_AUTH_TYPE)))
				return null;

			type.setStringOptions(typeList.toArray(new String[0]));
			// This must follow the loop, since it reads the flags createType set.
			createAuthRecords(auth);
			return auth;
		}
		return null;
	}

	private void createType(StringBuilder andList, String key) {

		// The scheme is looked up by requirement name. isHttp is set for any HTTP scheme, so the
		// http record can be added with no sub-records when the scheme is not basic, digest or
		// bearer.
		SecurityScheme securityScheme = openAPI.getComponents().getSecuritySchemes().get(key);
		SecurityScheme.Type schemeType = securityScheme.getType();
		if (schemeType == SecurityScheme.Type.HTTP) {
			isHttp = true;
			String scheme = securityScheme.getScheme();
			if (SCHEME_BASIC.equals(scheme)) {
				isBasic = true;
				andList.append(AuthType.BASIC);
				andList.append(SEP);
			} else if (SCHEME_DIGEST.equals(scheme)) {
				andList.append(AuthType.DIGEST);
				andList.append(SEP);
				isDigest = true;
			} else if (SCHEME_BEARER.equals(scheme)) {
				isBearer = true;
				andList.append(AuthType.BEARER);
				andList.append(SEP);
			}
		} else if (schemeType == SecurityScheme.Type.OAUTH2) {
			andList.append(AuthType.OAUTH2);
			andList.append(SEP);
			isOauth2 = true;
		} else if (schemeType == SecurityScheme.Type.OPENIDCONNECT) {
			andList.append(AuthType.OPENID);
			andList.append(SEP);
			isOpenID = true;
		} else if (schemeType == SecurityScheme.Type.APIKEY) {
			andList.append(AuthType.APIKEY);
			andList.append(SEP);
			apiKeySchemes.add(key);
		}

	}

	private void createAuthRecords(NSRecord auth) {

		if (isHttp) {
			NSRecord httpRec = new NSRecord(ns, HTTP_KEY, 0);
			httpRec.setOptional(true);
			setJSON(httpRec);
			auth.addField(httpRec);
			if (isBasic)
				httpRec.addField(createUserPwdRec(SCHEME_BASIC));
			if (isDigest)
				httpRec.addField(createUserPwdRec(SCHEME_DIGEST));
			if (isBearer)
				httpRec.addField(createTokenRec(SCHEME_BEARER));
		}
		if (isOauth2)
			auth.addField(createTokenRec(TYPE_OAUTH2));
		if (isOpenID)
			auth.addField(createTokenRec(TYPE_OPENID));
		auth.addField(setApiKeys());
	}

	private void setJSON(NSField field) {
		field.setJson(true);
		field.setJsonSchemaProperties(new OpenAPIProperties());
	}

	private NSField createTokenRec(String recName) {
		NSRecord rec = new NSRecord(ns, recName, 0);
		rec.setOptional(true);
		setJSON(rec);
		NSField field = new NSField(ns, TOKEN_KEY, 1, 0);
		setJSON(field);
		rec.addField(field);
		return rec;
	}

	private NSRecord createUserPwdRec(String recName) {

		NSRecord rec = new NSRecord(ns, recName, 0);
		setJSON(rec);
		NSField user = new NSField(ns, USER_KEY, 1, 0);
		setJSON(user);
		rec.addField(user);
		NSField pwdField = new NSField(ns, PWD_KEY, 1, 0);
		setJSON(pwdField);
		rec.addField(pwdField);
		Values hints = pwdField.getHints();
		if (hints == null)
			hints = new Values();
		hints.put("field_password", "true");
		pwdField.setHints(hints);
		return rec;
	}

	/**
	 * Adds one string field per apiKey scheme, named after the scheme, in first-seen order;
	 * returns null when no apiKey scheme was seen.
	 */
	private NSRecord setApiKeys() {
		if (!apiKeySchemes.isEmpty()) {
			NSRecord apiKeysRec = new NSRecord(ns, TYPE_APIKEY, 0);
			apiKeysRec.setOptional(true);
			setJSON(apiKeysRec);

			for (String key : apiKeySchemes) {
				NSField field = new NSField(ns, key, 1, 0);
				setJSON(field);
				apiKeysRec.addField(field);
			}
			return apiKeysRec;
		}
		return null;
	}

	public NSField buildSecure() {
		NSRecord secure = new NSRecord(ns, SECURE_KEY, 0);
		setJSON(secure);
		secure.setOptional(true);
		NSField trustStore = new NSField(ns, TRUSTSTORE_KEY, 1, 0);
		setJSON(trustStore);
		secure.addField(trustStore);
		return secure;
	}

	public NSField buildTimeout() {

		NSField timeout = new NSField(ns, TIMEOUT_KEY, 1, 0);
		setJSON(timeout);
		timeout.setOptional(true);
		return timeout;
	}

	/**
	 * Creates and attaches an empty hints document when the field has none, then inserts
	 * field_usereditable as the string "true".
	 */
	private static void setEditable(NSField field) {
		IData hints = field.getHints();
		if(hints == null) {
			hints=IDataFactory.create();
			field.setHints(hints);
		}
			
		IDataCursor ic = hints.getCursor();
		ic.insertAfter("field_usereditable", String.valueOf(true));
		ic.destroy();

	}

}
