package com.wm.lang.ns.openapi.models;

import com.wm.util.Values;
import java.util.*;

/**
 * A response of an OpenAPI operation: its content by media type and its headers.
 */
public class Response {
    private java.util.Map<String, Link> links;
    private java.util.Map<String, Object> extensions;
    private String description;
    private Map<String, Content> content = new LinkedHashMap<>();
    private Map<String, Header> headers = new LinkedHashMap<>();

    public Response() {
    }

    public Response(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Content> getContent() {
        return content;
    }

    public Map<String, Header> getHeaders() {
        return headers;
    }

    public void setContent(Map<String, Content> content) {
        this.content = content;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setHeaders(Map<String, Header> headers) {
        this.headers = headers;
    }

    public void setLinks(java.util.Map<String, Link> links) {
        this.links = links;
    }

    /** The response as a descriptor stores it: its description and contents. */
    public Values getValues() {
        Values v = new Values();
        if (description != null) {
            v.put("description", description);
        }
        if (content != null) {
            v.put("content", Content.getValues(content));
        }
        return v;
    }

    /** The response that getValues stored; null for null. */
    public static Response create(Values v) {
        if (v == null) {
            return null;
        }
        Response r = new Response(v.getString("description"));
        r.setContent(Content.create(v.getValues("content")));
        r.setHeaders(null);
        return r;
    }
}
