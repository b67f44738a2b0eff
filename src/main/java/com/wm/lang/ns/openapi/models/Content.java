package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The content of an OpenAPI body for one media type: its schema and encoding.
 */
public class Content {
    private Schema schema;
    private Map<String, Encoding> encoding = new LinkedHashMap<>();

    public Schema getSchema() {
        return schema;
    }

    public Map<String, Encoding> getEncoding() {
        return encoding;
    }
}
