package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * ServerVariable of the namespace model, as its callers use it.
 */
public class ServerVariable {
    private String description;
    private String extentions;

    public String getEnum() {
        return enum_;
    }

    public String getDefault() {
        return default_;
    }

    public String getDescription() {
        return description;
    }

    public String getExtentions() {
        return extentions;
    }
}
