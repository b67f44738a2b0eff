package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * An OAuth scope: its name and description.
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
