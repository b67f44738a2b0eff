package com.wm.lang.ns.openapi.models;

import com.wm.net.HTTPMethod;
import java.util.*;

/**
 * PathItem of the namespace model, as its callers use it.
 */
public class PathItem {
    private String path;
    private Map<HTTPMethod, Operation> operations;

    public String getPath() {
        return path;
    }

    public Map<HTTPMethod, Operation> getOperations() {
        return operations;
    }
}
