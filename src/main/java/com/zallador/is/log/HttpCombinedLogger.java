/*
 * Writes one combined-format line per HTTP request: the common-format line built by its own common
 * logger, then the Referer and User-Agent headers. Each header is wrapped in double quotes, or
 * replaced by a dash when it is empty or absent.
 */
package com.zallador.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.util.Strings;

public class HttpCombinedLogger extends HttpLogger {

	/**
	 * Used only for its line builder and never to write, so the combined and common parts share
	 * one layout.
	 */
	private HttpCommonLogger commonLogger = new HttpCommonLogger();

	protected HttpCombinedLogger() {
	}

	@Override
	public void log(HTTPState httpState, long startTime) {
		String referer = httpState.getRequestFieldValue("Referer");
		if (Strings.isEmpty(referer)) {
			referer = "-";
		} else {
			referer = '"' + referer + '"';
		}

		String userAgent = httpState.getRequestFieldValue("User-Agent");
		if (Strings.isEmpty(userAgent)) {
			userAgent = "-";
		} else {
			userAgent = '"' + userAgent + '"';
		}

		StringBuilder logEntry = new StringBuilder().append(commonLogger.getCommonLogFormatString(httpState, startTime)).append(' ').append(referer)
				.append(' ').append(userAgent);

		write(logEntry.toString());
	}

}
