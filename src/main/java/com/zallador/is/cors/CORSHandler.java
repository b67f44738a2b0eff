package com.zallador.is.cors;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * CORSHandler is a singleton class which is responsible for handling all HTTP
 * requests, if CORS is enabled in Integration Server.
 * In case the incoming HTTP request is of type Preflight or Actual and if it is
 * invalid - a CORS Exception is thrown with a reason of why it is invalid.
 * In case the request is valid then the corresponding CORS headers are set in the response.
 * In case the incoming HTTP request is neither a Preflight nor an Actual request,
 * CORS specific headers are not set.
 * */
public class CORSHandler {

	private static CORSHandler _instance;
	private static CORSConfig corsConfig;

	public static synchronized void initialize() {
		if (_instance == null) {
			_instance = new CORSHandler();
			if (corsConfig == null) {
				corsConfig = CORSConfig.getInstance();
			}
		}
	}

	public static CORSHandler getInstance() {
		return _instance;
	}

	/**
	 * Method responsible to process a HTTP request for valid CORS details
	 * */
	public void processRequest(HTTPState state) throws CORSException, MethodNotAllowedException {

		CORSType type = CORSType.retrieve(state);
		if (type == CORSType.PREFLIGHT || type == CORSType.ACTUAL) {
			String host = state.getRequestFieldValue("Host");
			if(!corsConfig.isValidHost(host)) {
				JournalLogger.logWarning(Integer.parseInt("8003"), 152, host);
				String message = BundleUtil.getString(getBundle(),
						"ISS.0152.8003");
				throw new CORSException(message);
			}
		}	
		// Validated request.
		if (type == CORSType.ACTUAL) {
			processActualRequest(state);
		} else if (type == CORSType.PREFLIGHT) {
			processPreflightRequest(state);
		}
	}

	private void processActualRequest(HTTPState state) throws CORSException {

		String origin = state.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN.getValue());

		if (!corsConfig.isAllowedOrigin(origin)) {
			JournalLogger.logWarning(Integer.parseInt("8001"), 152, origin);
			String message = BundleUtil.getString(getBundle(),
					"ISS.0152.8001");
			throw new CORSException(message);
		}		
		state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);

		if (corsConfig.isSupportsCredntials()) {
			state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_CREDENTIALS.getValue(), "true");
		}

		String exposedHeaders = convertToString(corsConfig.getExposedHeaders(),",");
		if (!exposedHeaders.isEmpty()) {
			state.setResponseFieldValue(CORSHeaders.RESPONSE_EXPOSED_HEADERS.getValue(), exposedHeaders);
		}		
	}

	private void processPreflightRequest(HTTPState state) throws CORSException, MethodNotAllowedException {
		String origin = state.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN.getValue());

		HTTPMethod requestMethod = HTTPMethod.valueOf(state.getRequestFieldValue(CORSHeaders.REQUEST_ACCESS_METHOD.getValue()));
		
		String[] requestHeaderValues = parseMultipleHeaderValues(state.getRequestFieldValue(CORSHeaders.REQUEST_ACCESS_HEADERS.getValue()));

		if (!corsConfig.isAllowedOrigin(origin)) {
			JournalLogger.logWarning(Integer.parseInt("8001"), 152, origin);
			String message = BundleUtil.getString(getBundle(),
					"ISS.0152.8001");
			throw new CORSException(message);
		}

		if (!corsConfig.isSupportedMethod(requestMethod)) {
			throw new MethodNotAllowedException();
		}

		for (String header : requestHeaderValues) {
			if (!corsConfig.isSupportedHeader(header)) {
				JournalLogger.logWarning(Integer.parseInt("8002"), 152, header);
				String message = BundleUtil.getString(getBundle(),
					"ISS.0152.8002");
				throw new CORSException(message);
			}
		}

		// valid request and needs to be processed.
		// Set response headers
		String supportedHeaders = convertToString(corsConfig.getSupportedHeaders(), ",");

		if (corsConfig.isSupportsCredntials()) {
			state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
			state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_CREDENTIALS.getValue(), "true");
		} else {
			if (corsConfig.isAllowAnyOrigin()) {
				state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), "*");
			} else {
				state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
			}
		}

		if (corsConfig.getMaxAge() > 0) {
			state.setResponseFieldValue(CORSHeaders.RESPONSE_MAX_AGE.getValue(), Integer.toString(corsConfig.getMaxAge()));
		}

		if (!supportedHeaders.isEmpty()) {
			state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_HEADERS.getValue(), supportedHeaders);
		}

		state.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_METHODS.getValue(), convertToString(corsConfig.getSupportedMethods(), ","));
	}
	
	private String[] parseMultipleHeaderValues(String headerValue) {
		if (headerValue == null || headerValue.trim().isEmpty())
			return new String[0];
		return headerValue.trim().split("\\s*,\\s*|\\s+");
	}

	private String convertToString(Set s, String val) {
		String s1 = "";
		for (Iterator iterator = s.iterator(); iterator.hasNext();) {
			s1 += iterator.next().toString();
			if (iterator.hasNext()) {
				s1 += val;
			}
		}
		return s1;
	}

	/**
	 * Helper method to give CORS Response headers to be set for a HTTPState object.
	 * */
	public Map<String, String> getCORSResponseHeaders(HTTPState state) {
		Map<String,String> map = new HashMap<String, String>();
		CORSType type = CORSType.retrieve(state);
		if (type == CORSType.OTHER)
			return map;

		String origin = state.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN.getValue());

		if (!corsConfig.isAllowAnyOrigin() && (origin == null || !corsConfig.isAllowedOrigin(origin)))
			return map;
		
		if (corsConfig.isSupportsCredntials()) {
			map.put(CORSHeaders.RESPONSE_ALLOW_CREDENTIALS.getValue(), "true");
			map.put(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
		} else {
			if (corsConfig.isAllowAnyOrigin()) {
				map.put(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), "*");
			} else {
				map.put(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
			}
		}
		
		String exposedHeaders = convertToString(corsConfig.getExposedHeaders(),",");
		if (!exposedHeaders.isEmpty()) {
			map.put(CORSHeaders.RESPONSE_EXPOSED_HEADERS.getValue(), exposedHeaders);
		}		
		
		return map;
	}
	
	private static ResourceBundle getBundle() {
		return BundleUtil.getBundle(
				"com.zallador.is.cors.resources.CORSErrorBundle",
				InvokeState.getCurrentLocale());
	}
}
