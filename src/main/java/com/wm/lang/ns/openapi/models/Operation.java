package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.rsd.SecurityRequirement;
import java.util.*;

/**
 * An operation of an OpenAPI path: the service that runs it, its parameters, request body, responses and security.
 */
public class Operation {
    private java.util.Map<String, Callback> callbacks;
    private Boolean deprecated;
    private String description;
    private java.util.Map<String, Object> extensions;
    private com.wm.lang.ns.rsd.RestExternalDoc externalDoc;
    private String operationId;
    private java.util.List<Server> servers;
    private String summary;
    private java.util.List<String> tags;
    private NSName resourceNSName;
    private NSName serviceNSName;
    private String path;
    private RequestBody requestBody;
    private Responses responses;
    private List<SecurityRequirement> securityRequirements = new ArrayList<>();
    private List<Parameter> parameters = new ArrayList<>();

    public Operation() {
    }

    public Operation(NSName serviceNSName, Responses responses) {
        this.serviceNSName = serviceNSName;
        this.responses = responses;
    }

    public List<SecurityRequirement> getSecurityRequirements() {
        return securityRequirements;
    }

    public String getPath() {
        return path;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public Responses getResponses() {
        return responses;
    }

    public NSName getServiceNSName() {
        return serviceNSName;
    }

    public void setResourceNSName(NSName resourceNSName) {
        this.resourceNSName = resourceNSName;
    }

    public void setServiceNSName(NSName serviceNSName) {
        this.serviceNSName = serviceNSName;
    }

    public NSName getResourceNSName() {
        return resourceNSName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setExternalDoc(com.wm.lang.ns.rsd.RestExternalDoc externalDoc) {
        this.externalDoc = externalDoc;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public void setResponses(Responses responses) {
        this.responses = responses;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public void setSecurityRequirements(List<SecurityRequirement> securityRequirements) {
        this.securityRequirements = securityRequirements;
    }

    public void setServers(java.util.List<Server> servers) {
        this.servers = servers;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTags(java.util.List<String> tags) {
        this.tags = tags;
    }

    public void setCallbacks(java.util.Map<String, Callback> callbacks) {
        this.callbacks = callbacks;
    }
}
