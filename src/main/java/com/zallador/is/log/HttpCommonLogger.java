/*
 * Builds and writes a common log format line for each HTTP request. The line holds the client
 * host, a literal dash, the user name or a dash, the start time, the quoted method and path, the
 * response code and the output size. getCommonLogFormatString is protected so the combined logger
 * can reuse the line and append to it.
 */
package com.zallador.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.User;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HttpCommonLogger extends HttpLogger {

	@Override
	public void log(HTTPState httpState, long startTime) {

		String logEntry = getCommonLogFormatString(httpState, startTime);
		write(logEntry);
	}

	protected String getCommonLogFormatString(HTTPState httpState, long startTime) {

		String host = getHost(httpState);

		User user = httpState.getInvokeState().getUser();

		String username = user == null ? "-" : user.getName();

		// A new formatter on each call keeps concurrent requests off one shared SimpleDateFormat,
		// which is not thread safe; the time shown is startTime, not the time of logging.
		SimpleDateFormat sdf = new SimpleDateFormat("[dd/MMM/y:HH:mm:ss Z]");
		String timestamp = sdf.format(new Date(startTime));

		String request = getRequest(httpState);

		final StringBuilder sb = new StringBuilder();
		sb.append(host).append(" - ").append(username).append(' ').append(timestamp).append(' ').append(request).append(' ')
				.append(httpState.getResponseCode()).append(' ').append(httpState.getResponse().getOutputSize());

		return sb.toString();
	}

	/**
	 * Picks the first non-empty source in this order: the ReverseInvokeClientHost header, then the
	 * X-Forwarded-For header as sent, then the IP address of the socket peer.
	 */
	private String getHost(HTTPState httpState) {
		String host;
		String riClientHost = httpState.getRequestFieldValue("ReverseInvokeClientHost");
		if (!Strings.isEmpty(riClientHost)) {
			host = riClientHost;
		} else {
			String forwardedFor = httpState.getRequestFieldValue("X-Forwarded-For");
			if (!Strings.isEmpty(forwardedFor)) {
				host = forwardedFor;
			} else {
				// The cast requires the remote address to be an InetSocketAddress.
				InetSocketAddress socketaddr = (InetSocketAddress) httpState.getSocket().getRemoteSocketAddress();
				host = socketaddr.getAddress().getHostAddress();
			}
		}
		return host;
	}

	private String getRequest(HTTPState httpState) {
		final int reqType = httpState.getRequest().getHeader().getRequestType();
		// The header's request type code is used as an index into the method name table.
		final String method = HttpHeader.reqStrType[reqType];

		String fullUrl = httpState.getRequest().getRequestUrl();
		// 63 is the character code of '?', so the query string is cut off, for example
		// "/rest/orders?id=7" becomes "/rest/orders"; a '?' at index 0 leaves the URL whole.
		final int idx = fullUrl.indexOf(63);

		final String url = (idx > 0) ? fullUrl.substring(0, idx) : fullUrl;
		// An empty path gives "-" in place of the quoted request, for example "\"GET
		// /rest/orders\"".
		String request = Strings.isEmpty(url) ? "-" : '"' + method + ' ' + url + '"';

		return request;
	}

}
