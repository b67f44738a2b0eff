package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RestPath of the namespace model, as its callers use it.
 */
public class RestPath {
    private RESTResource restResource;
    private Collection<RESTResource> restResources;

    public RESTResource getRestResource() {
        return restResource;
    }

    public Collection<RESTResource> getRestResources() {
        return restResources;
    }
}
