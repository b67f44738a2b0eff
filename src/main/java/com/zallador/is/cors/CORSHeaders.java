/*
 * Maps each cross-origin header to its exact HTTP field name, so every lookup and write uses one
 * spelling; callers read the name through getValue, as CORSType does for Origin and the request
 * method.
 */
package com.zallador.is.cors;

/** The HTTP headers of cross-origin resource sharing. */
public enum CORSHeaders {
    REQUEST_ORIGIN("Origin"),
    REQUEST_ACCESS_METHOD("Access-Control-Request-Method"),
    REQUEST_ACCESS_HEADERS("Access-Control-Request-Headers"),
    RESPONSE_ALLOW_ORIGIN("Access-Control-Allow-Origin"),
    RESPONSE_ALLOW_CREDENTIALS("Access-Control-Allow-Credentials"),
    RESPONSE_ALLOW_METHODS("Access-Control-Allow-Methods"),
    RESPONSE_ALLOW_HEADERS("Access-Control-Allow-Headers"),
    RESPONSE_EXPOSED_HEADERS("Access-Control-Expose-Headers"),
    RESPONSE_MAX_AGE("Access-Control-Max-Age");

    private final String value;

    CORSHeaders(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
