/*
 * Holds one response of an operation. The status code and description are fixed by the
 * two-argument constructor, while the payload parameter, the returnOutput flag and the named
 * headers are set afterwards.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A response of a REST descriptor operation for one status code: its payload and headers.
 */
public class RESTResponse {
    protected RESTParam responseParam;
    private String statusCode;
    private String description;
    private boolean returnOutput;
    /**
     * Insertion-ordered, so headers come back in the order added; addHeader with a name already
     * present replaces that header in its first position.
     */
    private Map<String, RESTParam> headers = new LinkedHashMap<>();

    /**
     * Leaves status code and description null, because no setters exist for them.
     */
    public RESTResponse() {
    }

    public RESTResponse(String statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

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

    public void setResponseParam(RESTParam responseParam) {
        this.responseParam = responseParam;
    }

    public void setReturnOutput(boolean returnOutput) {
        this.returnOutput = returnOutput;
    }

    public void addHeader(String name, RESTParam header) {
        headers.put(name, header);
    }
}
