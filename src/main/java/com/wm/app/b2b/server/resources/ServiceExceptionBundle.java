/*
 * Holds the messages of service invocation errors under the string codes that its constants name.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of service invocation errors.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle {

    /**
     * The codes are not consecutive: "1", "2" and "5" have no row here, and a new constant must
     * not reuse "3", "4", "6", "7", "8" or "9".
     */
    public static final String JDBCHELPER_UNKNOWN_RETURN_TYPE = "3";
    public static final String MISSING_INVOKE_ATTRS = "4";
    public static final String SVC_ENTRY_NULL = "6";
    public static final String SVC_HTTP_METHOD_NOT_ALLOWED = "7";
    public static final String SVC_MAX_CONCURRENT_REQUESTS_REACHED = "8";
    public static final String SVC_NOT_OPERATIONAL = "9";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * In SVC_HTTP_METHOD_NOT_ALLOWED, {0} is the HTTP method and {1} is the service.
     */
    static final Object[][] contents = {
        {JDBCHELPER_UNKNOWN_RETURN_TYPE, "Unknown return type: {0}"},
        {MISSING_INVOKE_ATTRS, "Missing invoke attributes: {0}"},
        {SVC_ENTRY_NULL, "No service was specified."},
        {SVC_HTTP_METHOD_NOT_ALLOWED, "HTTP method {0} is not allowed for service {1}."},
        {SVC_MAX_CONCURRENT_REQUESTS_REACHED, "Service {0} has reached its maximum number of concurrent requests."},
        {SVC_NOT_OPERATIONAL, "Service {0} is not operational."},
    };
}
