package com.wm.lang.ns;

import com.wm.util.Values;
import java.util.*;

/**
 * A REST API descriptor node: its definitions (the documents of its payloads) and where its Swagger document is served.
 */
public class RESTDescriptor extends NSNode {

    /** The definition the node was made from. */
    protected Values nodeValues;

    protected RESTDescriptor(Namespace ns, NSType type, Values vals) {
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
    protected java.util.Map<String, com.wm.lang.ns.rsd.RESTDefinition> rESTDefinitions = new LinkedHashMap<>();
    protected String swaggerUrl;

    public java.util.Map<String, com.wm.lang.ns.rsd.RESTDefinition> getRESTDefinitions() {
        return rESTDefinitions;
    }

    public String getSwaggerUrl() {
        return swaggerUrl;
    }

}
