package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * The content of an OpenAPI body for one media type: its schema and encoding.
 */
public class Content {
    private java.util.Map<String, Object> extensions;

    private Schema schema;
    private Map<String, Encoding> encoding = new LinkedHashMap<>();

    public Schema getSchema() {
        return schema;
    }

    public Map<String, Encoding> getEncoding() {
        return encoding;
    }

    public void setEncoding(Map<String, Encoding> encoding) {
        this.encoding = encoding;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
