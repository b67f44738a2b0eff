package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTParamType of the namespace model, as its callers use it.
 */
public enum RESTParamType {
    DATE, DATE_TIME, DECIMAL, DOUBLE, FLOAT, INTEGER, INT, LONG, BOOLEAN, STRING, OBJECT, REFERENCE, URI, URL, EMAIL, PASSWORD;
    private String type;
    private String format;

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }
}
