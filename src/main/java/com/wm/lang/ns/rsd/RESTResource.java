package com.wm.lang.ns.rsd;

import com.wm.lang.ns.NSName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource of a REST descriptor: the folder (or resource node) that holds it, the URL path it
 * answers and its operations by HTTP method.
 */
public class RESTResource {

    private String nsName;
    private String path;
    private final Map<String, RESTOperation> operations = new LinkedHashMap<>();

    public RESTResource(NSName nsName) {
        this.nsName = nsName == null ? null : nsName.getFullName();
        this.path = nsName == null ? null : "/" + nsName.getNodeName();
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The URL path of the resource below its descriptor. */
    public String getResourcePath() {
        return path;
    }

    /** The operations by HTTP method name (GET, POST, ...). */
    public Map<String, RESTOperation> getOperations() {
        return operations;
    }

    public void addOperation(RESTOperation op) {
        if (op != null && op.getOperationType() != null) {
            operations.put(op.getOperationType().name(), op);
        }
    }

    public void clearOperations() {
        operations.clear();
    }

    /** The operation of the HTTP method (its name, any case), or null. */
    public RESTOperation getOperation(String method) {
        if (method == null) {
            return null;
        }
        return operations.get(method.toUpperCase());
    }
}
