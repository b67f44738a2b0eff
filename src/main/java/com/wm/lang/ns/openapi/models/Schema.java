package com.wm.lang.ns.openapi.models;

import com.wm.util.Values;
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

    /** The schema as a descriptor stores it: type, field name, dimension, document type and properties. */
    public Values getValues() {
        Values v = new Values();
        if (type != null) {
            v.put("type", type.name());
        }
        if (fieldName != null) {
            v.put("fieldName", fieldName);
        }
        v.put("dimension", Integer.toString(dimension));
        if (documentRefNSName != null) {
            v.put("documentRefNSName", documentRefNSName.getFullName());
        }
        Values p = new Values();
        for (Map.Entry<String, Schema> e : properties.entrySet()) {
            if (e.getValue() != null) {
                p.put(e.getKey(), e.getValue().getValues());
            }
        }
        v.put("properties", p);
        return v;
    }

    /** The schema that getValues stored; null for null. */
    public static Schema create(Values v) {
        if (v == null) {
            return null;
        }
        Schema s = new Schema();
        s.setType(v.getString("type") == null ? null : ParameterType.valueOf(v.getString("type")));
        s.setFieldName(v.getString("fieldName"));
        s.setDimension(v.getInt("dimension", 0));
        if (v.getString("documentRefNSName") != null) {
            s.setDocumentRefNSName(NSName.create(v.getString("documentRefNSName")));
        }
        Values p = v.getValues("properties");
        for (String k : p == null ? new String[0] : p.getValueKeys()) {
            s.addProperty(k, create(p.getValues(k)));
        }
        return s;
    }
}
