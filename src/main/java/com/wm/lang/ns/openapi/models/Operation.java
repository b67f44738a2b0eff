package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.rsd.SecurityRequirement;
import java.util.*;

/**
 * An operation of an OpenAPI path: the service that runs it, its parameters, request body, responses and security.
 */
public class Operation {

    private NSName resourceNSName;
    private NSName serviceNSName;
    private List<SecurityRequirement> securityRequirements = new ArrayList<>();
    private String path;
    private List<Parameter> parameters = new ArrayList<>();
    private RequestBody requestBody;
    private Responses responses;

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
}
