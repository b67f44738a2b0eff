package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import java.util.*;

/**
 * APIDescriptor of the namespace model, as its callers use it.
 */
public class APIDescriptor extends NSNode {

    /** The definition the node was made from. */
    protected Values nodeValues;

    protected APIDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        nodeValues = vals;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (nodeValues != null) {
            for (String k : nodeValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, nodeValues.get(k));
                }
            }
        }
        return v;
    }
    protected Map<String, com.wm.lang.ns.NSName> generatedServices;
    protected Map<String, com.wm.lang.ns.openapi.models.PathItem> paths;
    protected Map<String, com.wm.lang.ns.NSName> generatedDoctypes;
    protected com.wm.lang.ns.openapi.models.Components components;
    protected String swaggerUrl;

    public Map<String, com.wm.lang.ns.NSName> getGeneratedServices() {
        return generatedServices;
    }

    public Map<String, com.wm.lang.ns.openapi.models.PathItem> getPaths() {
        return paths;
    }

    public Map<String, com.wm.lang.ns.NSName> getGeneratedDoctypes() {
        return generatedDoctypes;
    }

    public com.wm.lang.ns.openapi.models.Components getComponents() {
        return components;
    }

    public String getSwaggerUrl() {
        return swaggerUrl;
    }
}
