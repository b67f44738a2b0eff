/*
 * Holds a tag's name, description and external documentation link, all fixed by the three-argument
 * constructor; the no-argument constructor leaves them null, since there are no setters.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A tag that groups operations of a REST descriptor.
 */
public class RestTag {
    private java.util.Map<String, Object> extensions;
    private String name;
    private String description;
    private RestExternalDoc restExternalDoc;

    public RestTag() {
    }

    public RestTag(String name, String description, RestExternalDoc restExternalDoc) {
        this.name = name;
        this.description = description;
        this.restExternalDoc = restExternalDoc;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    /**
     * Keeps the map as passed, not a copy; no getter here reads it back.
     */
    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
