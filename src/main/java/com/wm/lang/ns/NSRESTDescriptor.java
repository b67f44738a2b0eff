package com.wm.lang.ns;

import com.wm.util.Values;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import java.util.*;

/**
 * NSRESTDescriptor of the namespace model, as its callers use it.
 */
public class NSRESTDescriptor extends RESTDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor");

    protected NSRESTDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
    }

    public NSRESTDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTDescriptor create(Namespace ns, Values vals) {
        return new NSRESTDescriptor(ns, vals);
    }
    protected boolean matchRequestResponsePayloadWithRad;
    protected Map<String, RestPath> restPaths;
    protected Collection<RESTResource> resourcesAsList;
    protected RESTGeneralInfo generalInfo;
    protected RESTApplicationInfo appInfo;

    public boolean isMatchRequestResponsePayloadWithRad() {
        return matchRequestResponsePayloadWithRad;
    }

    public Map<String, RestPath> getRestPaths() {
        return restPaths;
    }






    public Collection<RESTResource> getResourcesAsList() {
        return resourcesAsList;
    }


    public RESTGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public RESTApplicationInfo getAppInfo() {
        return appInfo;
    }
}
