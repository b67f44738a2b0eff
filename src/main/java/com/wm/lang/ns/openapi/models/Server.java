package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * A server URL of an OpenAPI document, with its variables.
 */
public class Server {
    private String url;
    private String description;
    private Map<String, ServerVariable> variables = new LinkedHashMap<>();
    protected Map<String, Object> extentions = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, ServerVariable> getVariables() {
        return variables;
    }

    public Map<String, Object> getExtentions() {
        return extentions;
    }
}
