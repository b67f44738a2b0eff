/*
 * Searches an API Gateway for APIs whose name and type match an input bean and returns them as
 * beans, filtered by version. search checks that the gateway is reachable, posts a JSON query
 * built from the bean to the gateway's search endpoint with the connection's credentials and JSON
 * headers, and decodes the JSON reply into beans. The HTTP context is released once the request
 * has been attempted, whether or not it succeeded. The result is null when the gateway is
 * unreachable or an IOException occurs, and an empty list when nothing matches.
 */
package com.zallador.is.metadata.apigateway.search;

import com.ibm.icu.text.MessageFormat;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class APIGatewaySearchApiClient {

    /**
     * A 404 reply is only logged; its body is still decoded as the search result.
     */
    private static final int HTTP_404 = 404;

    private static final String KEY_API        = "api";
    private static final String KEY_API_NAME   = "apiName";
    private static final String KEY_API_VERSION = "apiVersion";
    private static final String KEY_API_TYPE    = "type";
    private static final String KEY_API_ID      = "id";

    /**
     * Fragments of the request body; buildJsonInput concatenates them in order, so the commas and
     * brackets inside them must stay as they are.
     */
    private final String JSON_PREFIX = "{\n";
    private final String JSON_PARAM_TYPES = "\"types\":[\"api\"]";
    private final String JSON_PARAM_CONDITION = ",\"condition\":\"and\",";
    private final String JSON_PARAM_SCOPE_START = "\"scope\":[";
    private final String JSON_PARAM_SCOPE_END = "]";
    private final String JSON_ATTR_API_NAME = "{\"attributeName\":\"apiName\", \"keyword\":";
    private final String JSON_ATTR_TYPE_SOAP = "{\"attributeName\":\"type\", \"keyword\":\"SOAP\"}";
    private final String JSON_ATTR_TYPE_REST = "{\"attributeName\":\"type\", \"keyword\":\"REST\"}";
    private final String JSON_SUFFIX = "\n}";

    private APIConnection connection;
    private APIBean inputBean;
    private HttpContext ctx;

    public APIGatewaySearchApiClient(final APIConnection connection, APIBean inputBean) {
        this.connection = connection;
        this.inputBean = inputBean;
    }

    public List<APIBean> search() {
        // Returns null here, not an empty list, so callers must handle both null and empty
        // results.
        if (!connection.canCommunicateAPIGateway(true)) {
            return null;
        }

        final String url = MessageFormat.format("{0}/rest/apigateway/search", connection.getHost());
        // The context comes from the current session; releaseContext later removes the session's
        // "http-ctx" entry.
        HttpContext ctx = Session.getHttpContext(true,"(httpclient)");
    	// For https URLs the context gets an empty Values object as its connection context before
    	// the request is sent.
    	if (url.startsWith("https")) {
            setHttpsUrlConnection(ctx);
        }

        ctx.setAuth(connection.getUserName(), connection.getPassword());
        IData headerIData = IDataFactory.create();
        IDataUtil.put(headerIData.getCursor(), "Accept", "application/json");
        IDataUtil.put(headerIData.getCursor(), "Content-type", "application/json");
        ctx.setTempHdr(Values.use(headerIData));
        List<APIBean> beans = null;
		try {
		      String jsonString = buildJsonInput();
		        InputStream inputStream = new ByteArrayInputStream(jsonString.getBytes());
		        InputStream stream = ctx.post(url, inputStream, null);
		        // processResponse reads the response code from ctx, so it must run after the post
		        // and before the context is released.
		        beans = processResponse(stream, ctx);
		} catch (IOException e) {
			APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_INTERNAL_ERROR, inputBean.getApiName(),e.getMessage());
		} finally {
			  // This runs even when the post or decoding fails, so the context is closed on every
			  // path once the request has been attempted.
			  releaseContext(ctx);
		}
		return beans;
    }

    /**
     * With name "orders" and type "rest" this builds
     * {"types":["api"],"condition":"and","scope":[{"attributeName":"apiName",
     * "keyword":".*orders.*"},{"attributeName":"type", "keyword":"REST"}]}. With neither a name
     * nor a type it builds only {"types":["api"]}. A type other than SOAP or REST, given without a
     * name, leaves the scope empty as [].
     */
    private String buildJsonInput() {
		StringBuilder jsonString = new StringBuilder();
		jsonString.append(JSON_PREFIX);
		jsonString.append(JSON_PARAM_TYPES);
		if (ValidationsUtil.isNullOREmpty(inputBean.getApiName()) && ValidationsUtil.isNullOREmpty(inputBean.getType())) {
			jsonString.append(JSON_SUFFIX);
			return jsonString.toString();
		}
		jsonString.append(JSON_PARAM_CONDITION);
		jsonString.append(JSON_PARAM_SCOPE_START);
		if (!ValidationsUtil.isNullOREmpty(inputBean.getApiName())) {
			jsonString.append(JSON_ATTR_API_NAME);
			// The escaped name is wrapped as ".*name.*" to form the keyword.
			jsonString.append("\".*").append(escapeJson(inputBean.getApiName())).append(".*\"}");
			if ("SOAP".equalsIgnoreCase(inputBean.getType()) || "REST".equalsIgnoreCase(inputBean.getType())) {
				// The comma is written only when a SOAP or REST type attribute follows.
				jsonString.append(",");
			}
		}
		if (!ValidationsUtil.isNullOREmpty(inputBean.getType())) {
			if (inputBean.getType().equalsIgnoreCase("SOAP")) {
				jsonString.append(JSON_ATTR_TYPE_SOAP);
			} else if (inputBean.getType().equalsIgnoreCase("REST")) {
				jsonString.append(JSON_ATTR_TYPE_REST);
			}
		}
		jsonString.append(JSON_PARAM_SCOPE_END);
		jsonString.append(JSON_SUFFIX);
		return jsonString.toString();
	}

    // escapes backslashes and quotes so the value stays inside its JSON string
    private static String escapeJson(String value) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again. For example, a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

    @SuppressWarnings("deprecation")
	private List<APIBean> processResponse(final InputStream stream, final HttpContext ctx) throws IOException {
        final HttpHeader hdr = ctx.getResponseHeader();
        final int returnCode = hdr.getResponseCode();
        if (returnCode == HTTP_404) {
        	APLog.error(APMessageBundle.API_GATEWAY_GET_API_DATA_ERROR, inputBean.getApiName(), connection.getHost());
        }
        IDataJSONCoder coder = new IDataJSONCoder();
        IDataCursor cursor = coder.decode(stream).getCursor();
        List<APIBean> result = new ArrayList<>();
        APIBean bean;
        // A missing or empty "api" array yields an empty list.
        final IData[] apis= IDataUtil.getIDataArray(cursor, KEY_API);
        String paramVersion = inputBean.getApiVersion();
        if(apis != null && apis.length > 0) {
        	for(IData api: apis){
        		bean = new APIBean();
        		IDataMap apiDataMap = new IDataMap(api);
        		bean.setApiName(apiDataMap.getAsString(KEY_API_NAME));
        		bean.setApiVersion(apiDataMap.getAsString(KEY_API_VERSION));
        		String type = apiDataMap.getAsString(KEY_API_TYPE);
        		bean.setType(type);
        		bean.setApiID(apiDataMap.getAsString(KEY_API_ID));
        		// An empty input version keeps every API. Otherwise only APIs whose version equals
        		// it exactly, including case, are kept.
        		if(ValidationsUtil.isNullOREmpty(paramVersion)||(paramVersion.equals(apiDataMap.getAsString(KEY_API_VERSION)))) {
        			result.add(bean);
        		}
        	}
        }
    	return result;
    }

    private static void setHttpsUrlConnection(final HttpContext ctx) {
        final Values v = new Values();
        ctx.setConnectionContext(v);
    }
    
    /**
	 * Releases the HTTP context and removes it from the current session.
	 */
	private void releaseContext(HttpContext ctx) {
		/**
		 * Releases the socket resource if any
		 */
		ctx.disconnect();
		/**
		 * Closes the context. Do not use this HttpContext after calling this
		 * method.
		 */
		ctx.close();
		Session currentSession = Service.getSession();
		if(currentSession!=null)
		{
			currentSession.remove("http-ctx");
			if(ctx.isNewlyCreatedSession()) {
				// The idle timeout is reset only when this context created a new session.
				Session.setIdleTimeoutForHttpClientSession(currentSession);
			}
			
		}
	}
}
