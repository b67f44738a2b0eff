/*
 * Supplies the messages of the inbound and outbound HTTP interceptor managers as a code-to-text
 * table for the list-bundle base. The int constants give each message's number, and getContents
 * returns the rows keyed "167.<number>".
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * HTTPInterceptBundle -  Resource Bundle for HTTPInterceptor class
 */
public class HTTPInterceptBundle extends B2BListResourceBundle {

    /**
     * Codes 1 to 5 cover the inbound manager, and 6 to 10 repeat the same five cases for the
     * outbound one. Each outbound code is therefore the inbound code plus 5: PREPROCESS_ERROR 3
     * pairs with OUT_PREPROCESS_ERROR 8.
     */
    public static final int INIT_FAILED = 1;
    public static final int INIT_SUCCESS = 2;
    public static final int PREPROCESS_ERROR = 3;
    public static final int POSTPROCESS_ERROR = 4;
    public static final int INIT_FAILED_NOINTERCEPTOR = 5;
    public static final int OUT_INIT_FAILED = 6;
    public static final int OUT_INIT_SUCCESS = 7;
    public static final int OUT_PREPROCESS_ERROR = 8;
    public static final int OUT_POSTPROCESS_ERROR = 9;
    public static final int OUT_INIT_FAILED_NOINTERCEPTOR = 10;
	
    public int getFacility() {
        // Facility code matching the "167." message keys below
        return 167;
    }
    
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Patterns with {0} expect one argument, the failure detail; keys 167.2, 167.5, 167.7 and
     * 167.10 take none.
     */
    static final Object[][] contents = {
        {"167.1", "HTTP Interceptor Manager initialization failed: {0}"},
        {"167.2", "HTTP Interceptor Manager initialized."},
        {"167.3", "HTTP Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Pre-Processing: {0}"},
        {"167.4", "HTTP Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Post-Processing: {0}"},
        {"167.5", "HTTP Interceptor Manager initialization failed: No HTTPInterceptor Interface java implementation provided."},
        {"167.6", "HTTP Outbound Interceptor Manager initialization failed: {0}"},
        {"167.7", "HTTP Outbound Interceptor Manager initialized."},
        {"167.8", "HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Pre-Processing: {0}"},
        {"167.9", "HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Post-Processing: {0}"},
        {"167.10", "HTTP Outbound Interceptor Manager initialization failed: No HTTPInterceptor Interface java implementation provided."},

    };
}
