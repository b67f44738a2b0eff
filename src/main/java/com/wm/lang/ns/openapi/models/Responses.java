package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The responses of an OpenAPI operation by HTTP status code, and the default one.
 */
public class Responses {
    protected Map<String, Response> httpCode = new LinkedHashMap<>();
    private Response default_;

    public Map<String, Response> getHttpCode() {
        return httpCode;
    }

    public Response getDefault() {
        return default_;
    }
}
