package com.wm.lang.ns.rest;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST resource (of a REST V2 resource node): its name, the node that holds it and its
 * operations.
 */
public class RESTResource {

    private String name;
    private String nsName;
    private final List<ResourceOperation> operations = new ArrayList<>();

    public RESTResource(String name, String nsName) {
        this.name = name;
        this.nsName = nsName;
    }

    /** A resource of the node with the given full name, named after the node until a name is set. */
    public RESTResource(String nsName) {
        this(nsName == null ? null : nsName.substring(nsName.lastIndexOf(':') + 1), nsName);
    }

    public static RESTResource create(Values v, String nsName) {
        RESTResource r = new RESTResource(v == null ? null : v.getString("name"), nsName);
        Values[] ops = v == null ? null : v.getValuesArray("operations");
        if (ops != null) {
            for (Values o : ops) {
                r.operations.add(ResourceOperation.create(o));
            }
        }
        return r;
    }

    public Values getValues() {
        Values v = new Values();
        v.put("name", name);
        Values[] ops = new Values[operations.size()];
        for (int i = 0; i < ops.length; i++) {
            ops[i] = operations.get(i).getValues();
        }
        v.put("operations", ops);
        return v;
    }

    public String getName() {
        return name;
    }

    public void setResourceName(String name) {
        this.name = name;
    }

    /** The resource as data (name and operations). */
    public com.wm.data.IData getIData() {
        return getValues();
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public List<ResourceOperation> getOperations() {
        return operations;
    }
}
