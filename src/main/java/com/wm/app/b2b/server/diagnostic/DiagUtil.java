package com.wm.app.b2b.server.diagnostic;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers of the diagnostic data collectors.
 */
public class DiagUtil {

    private DiagUtil() {
    }

    /** The exception's stack trace as text. */
    public static String getStackTrace(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
