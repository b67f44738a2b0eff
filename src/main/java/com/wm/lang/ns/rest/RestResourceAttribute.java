/*
 * Holds one attribute of a REST resource and converts it to and from a Values record. create reads
 * the keys name, type, relationshipType and ref, and getValues writes the same four keys. A record
 * written by getValues therefore reads back into an attribute with the same fields.
 */
package com.wm.lang.ns.rest;

import com.wm.util.Values;

/**
 * An attribute of a REST resource: its name and type, and for a relation to another resource,
 * the kind of relation and the resource node it refers to.
 */
public class RestResourceAttribute {

    private final String attributeName;
    private final String attributeType;
    private final String relationshipType;
    /**
     * Only the reference can change after construction; the name, type and relationship type are
     * fixed.
     */
    private String attributeRef;

    public RestResourceAttribute(String attributeName, String attributeType, String relationshipType, String attributeRef) {
        this.attributeName = attributeName;
        this.attributeType = attributeType;
        this.relationshipType = relationshipType;
        this.attributeRef = attributeRef;
    }

    public static RestResourceAttribute create(Values v) {
        return new RestResourceAttribute(v.getString("name"), v.getString("type"),
                v.getString("relationshipType"), v.getString("ref"));
    }

    public Values getValues() {
        Values v = new Values();
        v.put("name", attributeName);
        v.put("type", attributeType);
        v.put("relationshipType", relationshipType);
        v.put("ref", attributeRef);
        return v;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getRelationshipType() {
        return relationshipType;
    }

    public void setAttributeRef(String attributeRef) {
        this.attributeRef = attributeRef;
    }

    public String getAttributeRef() {
        return attributeRef;
    }
}
