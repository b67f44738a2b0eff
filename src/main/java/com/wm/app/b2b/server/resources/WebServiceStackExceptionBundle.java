/*
 * Holds the web service stack's error messages, keyed by the string codes "1" to "17" that its
 * constants name. contents pairs each constant with its text.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the web service stack.
 */
public class WebServiceStackExceptionBundle extends B2BListResourceBundle {

    /**
     * Each constant's value is a key in contents, so a new code needs an unused value and its own
     * row below.
     */
    public static final String ACCESS_DENIED = "1";
    public static final String COULD_NOT_DEPLOY_WSD = "2";
    public static final String INVALID_HEADER_TYPE = "3";
    public static final String NO_ENDPOINT = "4";
    public static final String NO_FORMATTER = "5";
    public static final String NO_TRANSPORT = "6";
    public static final String RESPONSE_CANNOT_BE_NULL = "7";
    public static final String SERVER_NON_SOAP_RESPONSE = "8";
    public static final String TRANSPORT_ERROR = "9";
    public static final String UNABLE_TO_COMPRESS_RESPONSE = "10";
    public static final String UNABLE_TO_WRITE_RESPONSE = "11";
    public static final String UNSUPPORTED_ENCODING = "12";
    /**
     * The five WS-RM codes cover sequences that are closed, duplicated, terminated or unknown,
     * plus a policy that is not enabled.
     */
    public static final String WSRM_CLOSED_SEQUENCE = "13";
    public static final String WSRM_DUPLICATE_SEQUENCE = "14";
    public static final String WSRM_POLICY_NOT_ENABLED = "15";
    public static final String WSRM_TERMINATED_SEQUENCE = "16";
    public static final String WSRM_UNKNOWN_SEQUENCE = "17";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Most entries are fixed text. COULD_NOT_DEPLOY_WSD, INVALID_HEADER_TYPE and
     * WSRM_POLICY_NOT_ENABLED take one argument, {0}. The four sequence messages take two
     * arguments, {0} and {1}, in that order.
     */
    static final Object[][] contents = {
        {ACCESS_DENIED, "Access denied"},
        {COULD_NOT_DEPLOY_WSD, "Could not deploy web service descriptor: {0}"},
        {INVALID_HEADER_TYPE, "Invalid header type: {0}"},
        {NO_ENDPOINT, "No endpoint"},
        {NO_FORMATTER, "No formatter"},
        {NO_TRANSPORT, "No transport"},
        {RESPONSE_CANNOT_BE_NULL, "Response cannot be null"},
        {SERVER_NON_SOAP_RESPONSE, "Server non SOAP response"},
        {TRANSPORT_ERROR, "Transport error"},
        {UNABLE_TO_COMPRESS_RESPONSE, "Unable to compress response"},
        {UNABLE_TO_WRITE_RESPONSE, "Unable to write response"},
        {UNSUPPORTED_ENCODING, "Unsupported encoding"},
        {WSRM_CLOSED_SEQUENCE, "WS-RM closed sequence: {0}, {1}"},
        {WSRM_DUPLICATE_SEQUENCE, "WS-RM duplicate sequence: {0}, {1}"},
        {WSRM_POLICY_NOT_ENABLED, "WS-RM policy not enabled: {0}"},
        {WSRM_TERMINATED_SEQUENCE, "WS-RM terminated sequence: {0}, {1}"},
        {WSRM_UNKNOWN_SEQUENCE, "WS-RM unknown sequence: {0}, {1}"},
    };
}
