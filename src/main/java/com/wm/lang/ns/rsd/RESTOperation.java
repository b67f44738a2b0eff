/*
 * Collects everything one descriptor operation needs. The HTTP method is fixed at construction.
 * Parameters and responses sit in insertion-ordered maps keyed by parameter name and status code;
 * the add methods fill them one entry at a time and the set methods fill them all at once. The
 * operation owns the two maps and the security list and refills them in place, while the tag
 * names, consumes and produces setters store the caller's list itself.
 */
package com.wm.lang.ns.rsd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An operation of a REST descriptor resource: the HTTP method, the service that runs it, its
 * parameters, its responses by status code and what it consumes and produces.
 */
public class RESTOperation {
    private java.util.List<String> requiredDefinitions;


    private final RESTOperationType operationType;
    private String nsName;
    private RESTParam responseParam;
    /**
     * Keyed by parameter name, in the order each name was first added; a parameter whose name is
     * already present replaces the old one but keeps its position.
     */
    private final Map<String, RESTParam> parameters = new LinkedHashMap<>();
    private final Map<String, RESTResponse> responses = new LinkedHashMap<>();
    private final List<SecurityRequirement> security = new ArrayList<>();
    private List<String> tagNames = new ArrayList<>();
    private List<String> consumes = new ArrayList<>();
    private List<String> produces = new ArrayList<>();
    private String summary;
    private String description;
    private RestExternalDoc restExternalDoc;

    public RESTOperation(RESTOperationType operationType) {
        this.operationType = operationType;
    }

    public RESTOperationType getOperationType() {
        return operationType;
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public RESTParam getResponseParam() {
        return responseParam;
    }

    public void setResponseParam(RESTParam responseParam) {
        this.responseParam = responseParam;
    }

    public Map<String, RESTParam> getParameters() {
        return parameters;
    }

    /**
     * A null parameter is ignored; a parameter with a null name is stored under the null key.
     */
    public void addParameter(RESTParam p) {
        if (p != null) {
            parameters.put(p.getName(), p);
        }
    }

    public Map<String, RESTResponse> getResponses() {
        return responses;
    }

    /** The response for the status code, or null. */
    public RESTResponse getResponse(String statusCode) {
        // For example, after a response with code "200" is added, getResponse("200") returns it,
        // while getResponse("404") and getResponse(null) return null.
        return statusCode == null ? null : responses.get(statusCode);
    }

    public void addResponse(RESTResponse r) {
        if (r != null) {
            // Like parameters, a second response with the same status code replaces the first in
            // its original position.
            responses.put(r.getStatusCode(), r);
        }
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public List<String> getTagNames() {
        return tagNames;
    }

    public void setTagNames(List<String> tagNames) {
        // Null becomes a new empty list; any other list is kept by reference, so later changes to
        // it change the operation's tags. The consumes and produces setters follow the same rule.
        this.tagNames = tagNames == null ? new ArrayList<>() : tagNames;
    }

    public List<String> getConsumes() {
        return consumes;
    }

    public void setConsumes(List<String> consumes) {
        this.consumes = consumes == null ? new ArrayList<>() : consumes;
    }

    public List<String> getProduces() {
        return produces;
    }

    public void setProduces(List<String> produces) {
        this.produces = produces == null ? new ArrayList<>() : produces;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public void setRestExternalDoc(RestExternalDoc doc) {
        restExternalDoc = doc;
    }

    public void setParameters(java.util.Map<String, RESTParam> parameters) {
        // Clearing and refilling keeps the map object that getParameters may already have
        // returned; a null argument leaves the map empty. setResponses and setSecurity work the
        // same way.
        this.parameters.clear();
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    public void setRequiredDefinitions(java.util.List<String> requiredDefinitions) {
        this.requiredDefinitions = requiredDefinitions;
    }

    public void setResponses(java.util.Map<String, RESTResponse> responses) {
        this.responses.clear();
        if (responses != null) {
            this.responses.putAll(responses);
        }
    }

    public void setSecurity(java.util.List<SecurityRequirement> security) {
        this.security.clear();
        if (security != null) {
            this.security.addAll(security);
        }
    }
}
