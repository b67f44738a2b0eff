package com.wm.lang.ns;

import com.wm.util.Values;
import com.wm.lang.ns.rsd.RESTOperation;
import java.util.*;

/**
 * A REST consumer descriptor: a REST API elsewhere, with the services and document types generated to call it.
 */
public class NSRESTConsumerDescriptor extends RESTDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor", "consumerDescriptor");

    protected NSRESTConsumerDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
    }

    public NSRESTConsumerDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTConsumerDescriptor create(Namespace ns, Values vals) {
        return new NSRESTConsumerDescriptor(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSRESTConsumerDescriptor create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }
    private Map<String, NSName> generatedDoctypes = new LinkedHashMap<>();
    private Map<String, NSName> generatedServices = new LinkedHashMap<>();
    private Map<String, Collection<RESTOperation>> pathOperations = new LinkedHashMap<>();

    public Map<String, NSName> getGeneratedDoctypes() {
        return generatedDoctypes;
    }

    public Map<String, NSName> getGeneratedServices() {
        return generatedServices;
    }

    public Map<String, Collection<RESTOperation>> getPathOperations() {
        return pathOperations;
    }




}
