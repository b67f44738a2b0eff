/*
 * Models the request body of an operation as a description, a required flag, extension values and
 * a map of content by media type; only the content map is readable.
 */
package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The request body of an OpenAPI operation: its content by media type.
 */
public class RequestBody {
    private String description;
    private java.util.Map<String, Object> extensions;
    private Boolean required;
    protected Map<String, Content> content = new LinkedHashMap<>();

    public RequestBody() {
    }

    public RequestBody(Map<String, Content> content) {
        // Copies the entries into the field's own map, so later changes to the caller's map are
        // not seen; null leaves it empty.
        if (content != null) {
            this.content.putAll(content);
        }
    }

    public Map<String, Content> getContent() {
        return content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
}
