package com.wm.lang.ns.rsd;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.rest.ResourceOperation;
import java.util.*;

/**
 * RESTResource of the namespace model, as its callers use it.
 */
public class RESTResource {
    private String nsName;
    private java.util.List<ResourceOperation> operations;
    private String path;
    private String resourcePath;

    public RESTResource(NSName arg0) {
    }

    public RESTResource() {
    }

    public java.util.List<ResourceOperation> getOperations() {
        return operations;
    }

    public String getNsName() {
        return nsName;
    }

    public String getPath() {
        return path;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }
}
