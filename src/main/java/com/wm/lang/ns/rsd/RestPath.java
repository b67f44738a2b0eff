package com.wm.lang.ns.rsd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A URL template of a REST descriptor and the resources that answer it.
 */
public class RestPath {

    private final String template;
    private final List<RESTResource> restResources = new ArrayList<>();

    public RestPath() {
        this(null);
    }

    public RestPath(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    public void addRestResource(RESTResource r) {
        if (r != null && !restResources.contains(r)) {
            restResources.add(r);
        }
    }

    /** The first resource of the path, or null. */
    public RESTResource getRestResource() {
        return restResources.isEmpty() ? null : restResources.get(0);
    }

    public Collection<RESTResource> getRestResources() {
        return restResources;
    }
}
