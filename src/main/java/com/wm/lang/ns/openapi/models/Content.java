package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * Content of the namespace model, as its callers use it.
 */
public class Content {
    private Schema schema;
    private String encoding;

    public Schema getSchema() {
        return schema;
    }

    public String getEncoding() {
        return encoding;
    }
}
