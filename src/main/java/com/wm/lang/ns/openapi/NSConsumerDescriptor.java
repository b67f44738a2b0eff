package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;
import java.util.*;

/**
 * An OpenAPI consumer descriptor: an API elsewhere that generated services call.
 */
public class NSConsumerDescriptor extends APIDescriptor {
    private java.util.Map<String, com.wm.lang.ns.NSName> generatedCallbackServices;
    private java.util.Map<String, com.wm.lang.ns.NSName> generatedResources;
    private String sourceUri;
    private String untitledPrefix;
    private java.util.Map<String, java.util.Collection<com.wm.net.HTTPMethod>> selectedOperations;


    public static final NSType TYPE = NSType.create("restDescriptor", "openAPIConsumer");

    protected NSConsumerDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        untitledPrefix = vals == null ? null : vals.getString("untitledPrefix");
    }

    public NSConsumerDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSConsumerDescriptor create(Namespace ns, Values vals) {
        return new NSConsumerDescriptor(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSConsumerDescriptor create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }








    public void setGeneratedCallbackServices(java.util.Map<String, com.wm.lang.ns.NSName> generatedCallbackServices) {
        this.generatedCallbackServices = generatedCallbackServices;
    }

    public void setGeneratedDoctypes(java.util.Map<String, com.wm.lang.ns.NSName> generatedDoctypes) {
        this.generatedDoctypes = generatedDoctypes;
    }

    public void setGeneratedResources(java.util.Map<String, com.wm.lang.ns.NSName> generatedResources) {
        this.generatedResources = generatedResources;
    }

    public void setGeneratedServices(java.util.Map<String, com.wm.lang.ns.NSName> generatedServices) {
        this.generatedServices = generatedServices;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public void setSwaggerUrl(String swaggerUrl) {
        this.swaggerUrl = swaggerUrl;
    }

    /** The consumer's calls (wm.server.openapi:invoke) read each operation's parameters, body and responses. */
    @Override
    protected boolean keepsOperationDetails() {
        return true;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (untitledPrefix != null) {
            v.put("untitledPrefix", untitledPrefix);
        }
        return v;
    }

    /** The prefix of the names of the document types made for schemas without a title. */
    public String getUntitledPrefix() {
        return untitledPrefix;
    }

    public void setUntitledPrefix(String untitledPrefix) {
        this.untitledPrefix = untitledPrefix;
    }

    /** The operations chosen for generation, as HTTP methods by path. */
    public void setSelectedOperations(java.util.Map<String, java.util.Collection<com.wm.net.HTTPMethod>> selectedOperations) {
        this.selectedOperations = selectedOperations;
    }
}
