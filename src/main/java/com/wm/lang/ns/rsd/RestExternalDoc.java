/*
 * Holds a documentation link's URL and description, both fixed by the constructor, plus an
 * extension map set afterwards.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A link to external documentation of a REST descriptor, operation or tag.
 */
public class RestExternalDoc {
    private java.util.Map<String, Object> extensions;

    private String url;
    private String description;

    public RestExternalDoc() {
    }

    public RestExternalDoc(String url, String description) {
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Keeps the map as passed, not a copy; no getter here reads it back.
     */
    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
