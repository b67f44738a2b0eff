package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A link to external documentation of a REST descriptor, operation or tag.
 */
public class RestExternalDoc {
    private String url;
    private String description;

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
