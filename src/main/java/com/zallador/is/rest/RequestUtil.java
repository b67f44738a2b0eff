package com.zallador.is.rest;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.util.regex.Pattern;

public class RequestUtil {

	private static final Pattern multipartPattern = Pattern.compile("multipart/(.*)");

	private RequestUtil() {

	}

	/**
	 * Returns the REST API Descriptor name for the request being handled
	 * 
	 * @param requestUrl
	 * @return
	 */
	public static String getRADName(String requestUrl) {
		String nodeName = null;

		// Strip leading /
		if (requestUrl.startsWith("/")) {
			requestUrl = requestUrl.substring(1);
		}

		// After the leading slash is stripped, index 1 is the second segment, e.g.
		// "/rad/my.folder:api/items" gives "my.folder:api"; a URL with one segment yields null.
		String[] pathParams = requestUrl.split("/");
		if (pathParams != null && pathParams.length >= 2) {
			nodeName = pathParams[1];
		}

		return nodeName;
	}

	public static String getRequestPathFromUrl(String requestUrl) {
		// Strip leading /
		if (requestUrl.startsWith("/")) {
			requestUrl = requestUrl.substring(1);
		}

		// The null check comes after startsWith has already dereferenced requestUrl, so a null
		// argument throws rather than reaching the empty-string branch.
		if (requestUrl != null && requestUrl.indexOf('/') != -1) {
			if (requestUrl.indexOf('/') > -1)
				requestUrl = requestUrl.substring(requestUrl.indexOf('/') + 1);
			if (requestUrl.indexOf('/') > -1)
				requestUrl = requestUrl.substring(requestUrl.indexOf('/'));
			else
				requestUrl = "/";
			return requestUrl;
		} else
			return "";

	}

	/**
	 * Get the mime type that the client has requested.
	 * 
	 * @param state
	 * @return
	 */
	public static String getAcceptType(ProtocolState state) {

		String acceptType = state.getRequestFieldValue("Accept");
		// An absent or wildcard Accept header falls back to the request's own content type, which
		// may itself be null.
		if (acceptType == null || acceptType.equals("*/*")) {
			acceptType = state.getContentType();
		}
		return acceptType;
	}

	/**
	 * Extracts the directive portion of the request (the first path segment)
	 * 
	 * @param state
	 * @return
	 */
	public static String getDirective(ProtocolState state) {
		String url = state.getReqUrl();
		// Unlike getRADName, no leading slash is stripped, so the URL is expected to start with
		// the directive, e.g. "rad/x" gives "rad".
		int slash = url.indexOf("/");
		String directive = url;
		if (slash > -1) {
			directive = url.substring(0, slash);
		}

		return directive;
	}

	/**
	 * Determine whether or not this request is a REST request or not
	 * 
	 * @param state
	 * @return
	 */
	public static boolean isRestRequest(ProtocolState state) {
		String directive = RequestUtil.getDirective(state);

		if ("rad".equals(directive) || "restv2".equals(directive) || "rest".equals(directive)) {
			return true;
		}
		return false;
	}


	public static boolean isOpenAPIRequest(ProtocolState state) {
		String radName = RequestUtil.getRADName(state.getReqUrl());
		// get the namespace and node for the RAD document
		NSNode rad = Namespace.current().getNode(radName);
		if (rad != null && rad.getNodeTypeObj().getSubType().equals("openAPIProvider")) {
			return true;
		}
		return false;
	}

	/*
	 * removes trailing slash from a URL
	 */
	public static String removeTrailingSlashFromUrl(String url) {
		if (url != null && url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		} else {
			return url;
		}
	}

    public static boolean isMultipartRequest(String mediaType) {
        // matches() requires the whole string to match, so "text/plain; multipart/x" is not
        // multipart, and a null mediaType throws.
        return multipartPattern.matcher(mediaType).matches();
    }

}
