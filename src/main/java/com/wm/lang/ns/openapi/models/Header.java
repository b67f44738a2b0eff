package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * A header of an OpenAPI response or part: its schema or content and serialization style.
 */
public class Header {
    protected Schema schema;
    private String style;
    private Map<String, Content> content = new LinkedHashMap<>();
    private boolean explode;

    public Schema getSchema() {
        return schema;
    }

    public String getStyle() {
        return style;
    }

    public Map<String, Content> getContent() {
        return content;
    }

    public boolean getExplode() {
        return explode;
    }
}
