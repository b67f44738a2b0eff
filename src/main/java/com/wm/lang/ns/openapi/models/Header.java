/*
 * Models one header of a response or multipart part: a schema or a map of content by media type,
 * plus style and explode for serialization, a description, and required and deprecated flags.
 * Schema, style, content and explode can be read back; the rest is only set.
 */
package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * A header of an OpenAPI response or part: its schema or content and serialization style.
 */
public class Header {
    private Boolean deprecated;
    private String description;
    private java.util.Map<String, Object> extensions;
    private Boolean required;

    protected Schema schema;
    private String style;
    private Map<String, Content> content = new LinkedHashMap<>();
    /**
     * A primitive, unlike the Boolean flags, so an unset explode reads as false rather than null.
     */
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

    public void setContent(Map<String, Content> content) {
        // Stores the given map itself; passing null makes getContent return null.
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
}
