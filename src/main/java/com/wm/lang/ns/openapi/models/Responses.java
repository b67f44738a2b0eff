/*
 * Holds the responses of an operation keyed by status code string in insertion order, plus a
 * separate default response and extension values.
 */
package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The responses of an OpenAPI operation by HTTP status code, and the default one.
 */
public class Responses {
    private java.util.Map<String, Object> extensions;

    protected Map<String, Response> httpCode = new LinkedHashMap<>();
    private Response default_;

    public Map<String, Response> getHttpCode() {
        return httpCode;
    }

    public Response getDefault() {
        return default_;
    }

    public void setDefault(Response defaultResponse) {
        this.default_ = defaultResponse;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void addHttpCode(String code, Response response) {
        // A second call with the same code, such as "200", replaces the earlier response.
        httpCode.put(code, response);
    }
}
