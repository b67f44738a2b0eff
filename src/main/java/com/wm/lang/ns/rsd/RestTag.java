package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A tag that groups operations of a REST descriptor.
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
