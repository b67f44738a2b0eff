package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RestTag of the namespace model, as its callers use it.
 */
public class RestTag {
    private String name;
    private String description;
    private RestExternalDoc restExternalDoc;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }
}
