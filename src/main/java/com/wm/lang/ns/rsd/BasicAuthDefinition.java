package com.wm.lang.ns.rsd;

/**
 * HTTP basic authentication as a security scheme.
 */
public class BasicAuthDefinition extends AbstractSecuritySchemeDefinition {

    public BasicAuthDefinition() {
        super("basic");
    }
}
