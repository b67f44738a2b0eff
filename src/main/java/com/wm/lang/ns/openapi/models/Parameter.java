package com.wm.lang.ns.openapi.models;

import com.wm.util.Values;
import java.util.*;

/**
 * A parameter of an OpenAPI operation: where it is sent, its name, serialization style and schema or content.
 */
public class Parameter {
    private Boolean allowEmptyValues;
    private Boolean allowReserved;
    private Boolean deprecated;
    private String description;
    private java.util.Map<String, Object> extensions;
    private Boolean required;
    /** Where the parameter is sent: query, path, header or cookie. */
    private com.wm.lang.ns.rsd.RESTParamSourceType sourceType;
    private String name;
    private String style;
    private boolean explode;
    protected Schema schema;
    private Map<String, Content> content = new LinkedHashMap<>();

    public Parameter() {
    }

    public Parameter(String name, com.wm.lang.ns.rsd.RESTParamSourceType sourceType, boolean required) {
        this.name = name;
        this.sourceType = sourceType;
        this.required = required;
    }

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

    public void setAllowEmptyValues(Boolean allowEmptyValues) {
        this.allowEmptyValues = allowEmptyValues;
    }

    public void setAllowReserved(Boolean allowReserved) {
        this.allowReserved = allowReserved;
    }

    public void setContent(Map<String, Content> content) {
        this.content = content;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExplode(boolean explode) {
        this.explode = explode;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /** The parameter as a descriptor stores it: name, in, required, style, explode, schema and content. */
    public Values getValues() {
        Values v = new Values();
        v.put("name", name);
        if (sourceType != null) {
            v.put("in", sourceType.getValue());
        }
        v.put("required", String.valueOf(Boolean.TRUE.equals(required)));
        if (style != null) {
            v.put("style", style);
        }
        v.put("explode", String.valueOf(explode));
        if (schema != null) {
            v.put("schema", schema.getValues());
        }
        if (content != null && !content.isEmpty()) {
            v.put("content", Content.getValues(content));
        }
        return v;
    }

    /** The parameter that getValues stored (with no content when it stored none). */
    public static Parameter create(Values v) {
        Parameter p = new Parameter(v.getString("name"), com.wm.lang.ns.rsd.RESTParamSourceType.getSourceType(v.getString("in")),
                Boolean.parseBoolean(v.getString("required")));
        p.setStyle(v.getString("style"));
        p.setExplode(Boolean.parseBoolean(v.getString("explode")));
        p.setSchema(Schema.create(v.getValues("schema")));
        p.setContent(Content.create(v.getValues("content")));
        return p;
    }
}
