package com.wm.lang.ns.openapi.models;

import com.wm.util.Values;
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

    /** The body as a descriptor stores it: its contents and whether it is required. */
    public Values getValues() {
        Values v = new Values();
        v.put("content", Content.getValues(content));
        if (required != null) {
            v.put("required", required.toString());
        }
        return v;
    }

    /** The body that getValues stored; null for null. */
    public static RequestBody create(Values v) {
        if (v == null) {
            return null;
        }
        RequestBody b = new RequestBody(Content.create(v.getValues("content")));
        if (v.getString("required") != null) {
            b.setRequired(Boolean.valueOf(v.getString("required")));
        }
        return b;
    }
}
