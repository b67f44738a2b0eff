package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * HttpDefinition of the namespace model, as its callers use it.
 */
public class HttpDefinition {
    public static final String TYPE = "TYPE";
    private String schemeName;

    public String getSchemeName() {
        return schemeName;
    }
}
