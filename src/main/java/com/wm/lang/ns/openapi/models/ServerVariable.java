/*
 * Holds one server URL variable: a fixed default value, a list of allowed values, an optional
 * description and vendor extensions kept in insertion order. The variable owns the list and the
 * map: constructors and setters copy entries into them, and the getters return those same live
 * collections, so a change made through a getter changes the variable.
 */
package com.wm.lang.ns.openapi.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A variable of a server URL of an OpenAPI document: its default value and the values allowed.
 */
public class ServerVariable {


    private final String default_;
    private final List<String> enum_;
    private String description;

    public ServerVariable(String defaultValue) {
        this(defaultValue, null);
    }

    public ServerVariable(String defaultValue, List<String> allowed) {
        this.default_ = defaultValue;
        // A null list gives an empty list; otherwise the entries are copied, so later changes to
        // the caller's list do not reach this variable.
        this.enum_ = allowed == null ? new ArrayList<>() : new ArrayList<>(allowed);
    }

    public String getDefault() {
        return default_;
    }

    public List<String> getEnum() {
        return enum_;
    }

    private final Map<String, Object> extentions = new LinkedHashMap<>();

    /** The vendor extensions (x-...) of the variable. */
    public Map<String, Object> getExtentions() {
        return extentions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnum(java.util.List<String> values) {
        // Clearing and refilling keeps the list object that getEnum may already have returned,
        // instead of replacing the field; a null argument leaves the list empty.
        this.enum_.clear();
        if (values != null) {
            this.enum_.addAll(values);
        }
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extentions.clear();
        if (extensions != null) {
            this.extentions.putAll(extensions);
        }
    }
}
