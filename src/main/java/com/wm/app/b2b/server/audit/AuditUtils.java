package com.wm.app.b2b.server.audit;

import com.wm.app.b2b.server.resources.AuditDecodeBundle;
import com.wm.data.IDataCursor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers of the server's audit loggers: names of coded values, and the tidying of entries read
 * back from the audit log.
 */
public class AuditUtils {

    /** The queue provider URI of a messaging connection alias is this prefix and the alias. */
    static final String UM_URI_PREFIX = "um:";

    private static final ResourceBundle DECODE = new AuditDecodeBundle();

    /**
     * The URI of the queue provider of a messaging connection alias.
     */
    public static String createUriFromConnectionAlias(String alias) {
        return UM_URI_PREFIX + alias;
    }

    static String decode(String root, Object value) {
        if (value == null) {
            return null;
        }
        try {
            return DECODE.getString(root + value.toString().trim());
        } catch (MissingResourceException e) {
            return value.toString();
        }
    }

    /** The name of a service or session status, or the number when it has none. */
    public static String getStatusAsString(int status) {
        return decode("STATUS", status);
    }

    /** The name of a guaranteed delivery transaction status, or the number when it has none. */
    public static String getTxStatusAsString(int status) {
        return decode("TXSTATUS", status);
    }

    /**
     * Replaces the value of key by its name in the decode table under root.
     */
    public static void replaceValue(IDataCursor cursor, String key, String root) {
        if (cursor.first(key)) {
            Object v = cursor.getValue();
            if (v != null) {
                cursor.setValue(decode(root, v));
            }
        }
    }

    /**
     * Replaces a null value of key, or a missing key, by an empty string.
     */
    public static void replaceNullValue(IDataCursor cursor, String key) {
        if (cursor.first(key)) {
            if (cursor.getValue() == null) {
                cursor.setValue("");
            }
        } else {
            cursor.last();
            cursor.insertAfter(key, "");
        }
    }

    public static String stackTraceToString(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
