package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * A response of an OpenAPI operation: its content by media type and its headers.
 */
public class Response {
    private Map<String, Content> content = new LinkedHashMap<>();
    private Map<String, Header> headers = new LinkedHashMap<>();

    public Map<String, Content> getContent() {
        return content;
    }

    public Map<String, Header> getHeaders() {
        return headers;
    }
}
