package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTOperation of the namespace model, as its callers use it.
 */
public class RESTOperation {
    private String nsName;
    private RESTParam responseParam;
    private Map<String, RESTParam> parameters;
    private List<SecurityRequirement> security;
    private String operationType;
    private String tagNames;
    private String summary;
    private String description;
    private String consumes;
    private String produces;
    private java.util.Map responses;
    private RestExternalDoc restExternalDoc;

    public RESTParam getResponseParam() {
        return responseParam;
    }

    public Map<String, RESTParam> getParameters() {
        return parameters;
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getNsName() {
        return nsName;
    }

    public String getTagNames() {
        return tagNames;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getConsumes() {
        return consumes;
    }

    public String getProduces() {
        return produces;
    }

    public java.util.Map getResponses() {
        return responses;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }
}
