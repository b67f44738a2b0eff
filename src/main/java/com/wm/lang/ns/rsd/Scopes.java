/*
 * Holds an OAuth scope's name and description as a plain mutable pair; either constructor can be
 * followed by the setters, and nothing checks for null or empty values.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * An OAuth scope: its name and description.
 */
public class Scopes {
    private String name;
    private String description;

    public Scopes() {
    }

    public Scopes(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
