package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * Server of the namespace model, as its callers use it.
 */
public class Server {
    private String url;
    private String description;
    private Map<String, ServerVariable> variables;
    private String extentions;

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, ServerVariable> getVariables() {
        return variables;
    }

    public String getExtentions() {
        return extentions;
    }
}
