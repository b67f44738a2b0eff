package com.wm.lang.ns.openapi.models;

import com.wm.util.Values;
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

    /** The contents by media type as a descriptor stores them: each one's schema. */
    public static Values getValues(Map<String, Content> contents) {
        Values v = new Values();
        for (Map.Entry<String, Content> e : contents.entrySet()) {
            Values c = new Values();
            if (e.getValue().getSchema() != null) {
                c.put("schema", e.getValue().getSchema().getValues());
            }
            v.put(e.getKey(), c);
        }
        return v;
    }

    /** The contents by media type that getValues stored; null for null. */
    public static Map<String, Content> create(Values v) {
        if (v == null) {
            return null;
        }
        Map<String, Content> m = new LinkedHashMap<>();
        for (String k : v.getValueKeys()) {
            Content c = new Content();
            c.setSchema(Schema.create(v.getValues(k).getValues("schema")));
            m.put(k, c);
        }
        return m;
    }
}
