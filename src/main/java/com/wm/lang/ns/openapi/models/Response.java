package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * Response of the namespace model, as its callers use it.
 */
public class Response {
    private Map<String, Content> content;
    private Map<String, Header> headers;

    public Map<String, Content> getContent() {
        return content;
    }

    public Map<String, Header> getHeaders() {
        return headers;
    }
}
