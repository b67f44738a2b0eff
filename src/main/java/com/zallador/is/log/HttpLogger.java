/*
 * Base for the HTTP request loggers; each subclass formats one line per request and passes it to
 * write.
 */
package com.zallador.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.LogWriter;

public abstract class HttpLogger {

	/**
	 * Static, so all logger instances share the last writer set through any one of them.
	 */
	private static LogWriter logWriter = null;

	protected void setLogWriter(LogWriter logWriter) {
		HttpLogger.logWriter = logWriter;
	}

	protected void write(String msg) {
		logWriter.write(msg);
	}

	public abstract void log(HTTPState httpState, long startTime);
}
