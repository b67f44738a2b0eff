package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A response of a REST descriptor operation for one status code: its payload and headers.
 */
public class RESTResponse {
    protected RESTParam responseParam;
    private Map<String, RESTParam> headers = new LinkedHashMap<>();
    private String statusCode;
    private String description;
    private boolean returnOutput;

    public RESTParam getResponseParam() {
        return responseParam;
    }

    public Map<String, RESTParam> getHeaders() {
        return headers;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }

    public boolean returnOutput() {
        return returnOutput;
    }
}
