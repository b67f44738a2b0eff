/*
 * Models one server entry: a URL fixed at construction, a description, named variables and
 * extension values. Variables and extensions start as empty maps; addVariable puts into whatever
 * map setVariables last stored.
 */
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

    public Server() {
    }

    public Server(String url) {
        // The no-argument constructor leaves url null, and there is no setter for it.
        this.url = url;
    }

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

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtentions(java.util.Map<String, Object> extentions) {
        this.extentions = extentions;
    }

    public void setVariables(Map<String, ServerVariable> variables) {
        // Stores the given map itself, so later addVariable calls write into the caller's map.
        this.variables = variables;
    }

    public void addVariable(String name, ServerVariable variable) {
        variables.put(name, variable);
    }
}
