package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import java.util.*;

/**
 * An OpenAPI schema as the server maps it: the field or document type it stands for, its type and dimension.
 */
public class Schema {
    private String description;

    private final Map<String, Schema> properties = new LinkedHashMap<>();

    private NSName documentRefNSName;
    private String fieldName;
    protected ParameterType type;
    private int dimension;

    public NSName getDocumentRefNSName() {
        return documentRefNSName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ParameterType getType() {
        return type;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDocumentRefNSName(NSName documentRefNSName) {
        this.documentRefNSName = documentRefNSName;
    }

    /** The schemas of the properties by name. */
    public Map<String, Schema> getProperties() {
        return properties;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public void addProperty(String name, Schema property) {
        properties.put(name, property);
    }
}
