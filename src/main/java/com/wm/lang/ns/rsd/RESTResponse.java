package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTResponse of the namespace model, as its callers use it.
 */
public class RESTResponse {
    private String responseParam;
    private Map<String, RESTParam> headers;
    private String statusCode;
    private String description;
    private boolean returnOutput;

    public String getResponseParam() {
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
