package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * SecurityRequirement of the namespace model, as its callers use it.
 */
public class SecurityRequirement {
    private String name;
    private List<String> scopes;

    public String getName() {
        return name;
    }

    public List<String> getScopes() {
        return scopes;
    }
}
