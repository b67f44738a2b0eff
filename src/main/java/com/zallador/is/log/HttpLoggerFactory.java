/*
 * Returns a shared HTTP request logger chosen by the watt.server.httplog system property,
 * rebuilding it and attaching a writer for http.log in the server log directory only when the
 * property's value differs from the one used last time.
 */
package com.zallador.is.log;

import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Server;

import java.io.File;

public class HttpLoggerFactory {

    private static HttpLogger logger;
    /**
     * Starts as empty rather than null, so an unset property on the first call still falls through
     * and builds a logger.
     */
    private static String logFormat = "";

    public static HttpLogger getHttpLogger() {
        // reload if watt.server.httplog has changed
        String httpLogFormat = System.getProperty("watt.server.httplog");
        // Reuse needs equal values ignoring case, or both null, so "Common" after "common" keeps
        // the same logger.
        if (logger != null && (logFormat == null ? httpLogFormat == null : logFormat.equalsIgnoreCase(httpLogFormat))) {
            return logger;
        }

        // change logger if watt.server.httplog has changed to custom/true
        // or to another ( not supported ) logger

        if ("custom".equalsIgnoreCase(httpLogFormat) || "true".equalsIgnoreCase(httpLogFormat)) {
            logger = new HttpCustomLogger();
        } else if ("common".equalsIgnoreCase(httpLogFormat)) {
            logger = new HttpCommonLogger();
        } else if ("combined".equalsIgnoreCase(httpLogFormat)) {
            logger = new HttpCombinedLogger();
        } else {
            // An unset property or any unrecognised value gets the no-op logger.
            logger = new HttpNoopLogger();
        }

        if (logger != null) {
            String filename = Server.getLogDir().getAbsolutePath() + File.separatorChar + "http.log";
            LogWriter writer = LogManager.openLogWriter(filename, null, false, false);
            logger.setLogWriter(writer);
        }

        // Recorded only after the logger and writer are set, so the next call compares against the
        // format actually built.
        logFormat = httpLogFormat;

        return logger;
    }
}
