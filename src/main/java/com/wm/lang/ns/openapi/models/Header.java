package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * Header of the namespace model, as its callers use it.
 */
public class Header {
    private String schema;
    private String style;
    private Map<String, Content> content;
    private String explode;

    public String getSchema() {
        return schema;
    }

    public String getStyle() {
        return style;
    }

    public Map<String, Content> getContent() {
        return content;
    }

    public String getExplode() {
        return explode;
    }
}
