package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * Scopes of the namespace model, as its callers use it.
 */
public class Scopes {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
