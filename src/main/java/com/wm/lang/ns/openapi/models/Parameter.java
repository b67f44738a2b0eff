package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * A parameter of an OpenAPI operation: where it is sent, its name, serialization style and schema or content.
 */
public class Parameter {

    /** Where the parameter is sent: query, path, header or cookie. */
    private com.wm.lang.ns.rsd.RESTParamSourceType sourceType;
    private String name;
    private String style;
    private boolean explode;
    protected Schema schema;
    private Map<String, Content> content = new LinkedHashMap<>();

    public com.wm.lang.ns.rsd.RESTParamSourceType getSourceType() {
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

    public Schema getSchema() {
        return schema;
    }

    public Map<String, Content> getContent() {
        return content;
    }
}
