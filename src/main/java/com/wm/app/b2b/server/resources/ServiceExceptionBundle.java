package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of service invocation errors.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle {

    public static final String JDBCHELPER_UNKNOWN_RETURN_TYPE = "3";
    public static final String MISSING_INVOKE_ATTRS = "4";
    public static final String SVC_ENTRY_NULL = "6";
    public static final String SVC_HTTP_METHOD_NOT_ALLOWED = "7";
    public static final String SVC_MAX_CONCURRENT_REQUESTS_REACHED = "8";
    public static final String SVC_NOT_OPERATIONAL = "9";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {JDBCHELPER_UNKNOWN_RETURN_TYPE, "Jdbchelper unknown return type: {0}"},
        {MISSING_INVOKE_ATTRS, "Missing invoke attrs: {0}"},
        {SVC_ENTRY_NULL, "Service entry null"},
        {SVC_HTTP_METHOD_NOT_ALLOWED, "Service HTTP method not allowed: {0}, {1}"},
        {SVC_MAX_CONCURRENT_REQUESTS_REACHED, "Service max concurrent requests reached: {0}"},
        {SVC_NOT_OPERATIONAL, "Service not operational: {0}"},
    };
}
