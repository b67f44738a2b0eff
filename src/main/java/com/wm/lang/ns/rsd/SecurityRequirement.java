package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A security scheme an operation requires, with the scopes.
 */
public class SecurityRequirement {
    private String name;
    private String type;
    private List<String> scopes = new ArrayList<>();

    public SecurityRequirement() {
    }

    public SecurityRequirement(String name, List<String> scopes) {
        this.name = name;
        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
    }

    /** A requirement of the named scheme with its scopes; type is the scheme's type (HTTP, OAUTH2, ...). */
    public SecurityRequirement(String name, List<String> scopes, String type) {
        this(name, scopes);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public List<String> getScopes() {
        return scopes;
    }
}
