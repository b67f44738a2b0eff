/*
 * Describes a link from a response to another operation, named by operationId or operationRef,
 * with the parameter values and request body to pass and an optional server. Every field is only
 * set here, never read back.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/** A link of an OpenAPI response: the operation it leads to and the values passed to it. */
public class Link {

    private String description;
    private String operationId;
    private String operationRef;
    /**
     * Typed as Object, so any value is accepted without checks.
     */
    private Object requestBody;
    private Map<String, String> parameters;
    private Server server;
    private Map<String, Object> extensions;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setOperationRef(String operationRef) {
        this.operationRef = operationRef;
    }

    public void setRequestBody(Object requestBody) {
        this.requestBody = requestBody;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public void setExtentions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
