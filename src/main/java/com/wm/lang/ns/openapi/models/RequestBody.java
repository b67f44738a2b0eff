package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The request body of an OpenAPI operation: its content by media type.
 */
public class RequestBody {
    protected Map<String, Content> content = new LinkedHashMap<>();

    public Map<String, Content> getContent() {
        return content;
    }
}
