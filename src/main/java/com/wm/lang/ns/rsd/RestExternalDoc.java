package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RestExternalDoc of the namespace model, as its callers use it.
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
