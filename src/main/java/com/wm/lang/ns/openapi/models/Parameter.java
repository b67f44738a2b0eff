package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * Parameter of the namespace model, as its callers use it.
 */
public class Parameter {
    private String sourceType;
    private String name;
    private String style;
    private boolean explode;
    private String schema;
    private Map<String, Content> content;

    public String getSourceType() {
        return sourceType;
    }

    public String getName() {
        return name;
    }

    public String getStyle() {
        return style;
    }

    public boolean isExplode() {
        return explode;
    }

    public String getSchema() {
        return schema;
    }

    public Map<String, Content> getContent() {
        return content;
    }
}
