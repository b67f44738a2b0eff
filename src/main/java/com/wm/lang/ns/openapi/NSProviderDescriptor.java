package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.rsd.SecurityRequirement;
import java.util.*;

/**
 * NSProviderDescriptor of the namespace model, as its callers use it.
 */
public class NSProviderDescriptor extends APIDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor", "openAPIProvider");

    protected NSProviderDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
    }

    public NSProviderDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSProviderDescriptor create(Namespace ns, Values vals) {
        return new NSProviderDescriptor(ns, vals);
    }
    private List<SecurityRequirement> security;
    private Map<String, NSName> generatedResources;
    private String openAPISource;
    private String servers;

    public List<SecurityRequirement> getSecurity() {
        return security;
    }







    public Map<String, NSName> getGeneratedResources() {
        return generatedResources;
    }



    public String getOpenAPISource() {
        return openAPISource;
    }

    public String getServers() {
        return servers;
    }
}
