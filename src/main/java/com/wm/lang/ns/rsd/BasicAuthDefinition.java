package com.wm.lang.ns.rsd;

/**
 * HTTP basic authentication as a security scheme.
 */
public class BasicAuthDefinition extends AbstractSecuritySchemeDefinition {

    private String name;

    public BasicAuthDefinition() {
        super("basic");
    }

    /** A basic scheme of the given type, declared under the given name. */
    public BasicAuthDefinition(String type, String name) {
        super(type);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
