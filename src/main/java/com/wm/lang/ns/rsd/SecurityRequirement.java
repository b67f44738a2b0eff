package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A security scheme an operation requires, with the scopes.
 */
public class SecurityRequirement {
    private String name;
    private List<String> scopes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<String> getScopes() {
        return scopes;
    }
}
