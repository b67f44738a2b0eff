/*
 * Supplies the message templates for the HTTP outbound interceptor manager as a list resource
 * bundle. Each key is facility number 167, a dot, and one of the message constants, so key "167.3"
 * holds the pre-processing error text. Templates with {0} expect one argument when they are
 * formatted.
 */
package com.zallador.is.interceptor.outbound.resources;

import java.util.ListResourceBundle;

/**
 * Bundle class for "HTTP Outbound Interceptor"
 */
public class HttpOutboundInterceptorBundle extends ListResourceBundle {
	/**
	 * These constants form the part of each key after the dot in contents, so each value must stay
	 * unique.
	 */
	public static final int OUT_INIT_FAILED = 1;
	public static final int OUT_INIT_SUCCESS = 2;
	public static final int OUT_PREPROCESS_ERROR = 3;
	public static final int OUT_POSTPROCESS_ERROR = 4;
	public static final int OUT_INIT_FAILED_NOINTERCEPTOR = 5;

	protected Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Must return the same number that prefixes every key in contents; if the two differ, lookups
	 * by facility and code no longer find the entries.
	 */
	public int getFacility()	{
		return 167;
	}

	static final Object[][] contents = {
		{"" + 167 + "." + OUT_INIT_FAILED, "HTTP Outbound Interceptor Manager initialization failed: {0}"},
		{"" + 167 + "." + OUT_INIT_SUCCESS, "HTTP Outbound Interceptor Manager initialized."},
		{"" + 167 + "." + OUT_PREPROCESS_ERROR,
		"HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Pre-Processing: {0}"},
		{"" + 167 + "." + OUT_POSTPROCESS_ERROR,
		"HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Post-Processing: {0}"},
		{"" + 167 + "." + OUT_INIT_FAILED_NOINTERCEPTOR,
		"HTTP Outbound Interceptor Manager initialization failed: No HTTPInterceptor Interface java implementation provided."},
	};
}
