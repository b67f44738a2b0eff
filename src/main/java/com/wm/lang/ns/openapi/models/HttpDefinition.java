package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/**
 * An HTTP authentication scheme (basic, bearer, digest) of an OpenAPI document.
 */
public class HttpDefinition extends AbstractSecuritySchemeDefinition {

    /** The HTTP authentication schemes. */
    public enum TYPE {
        BASIC("basic"), BEARER("bearer"), DIGEST("digest");

        private final String text;

        TYPE(String text) {
            this.text = text;
        }

        /** The scheme for its name, in any case; null for an unknown one. */
        public static TYPE value(String name) {
            for (TYPE t : values()) {
                if (t.text.equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    protected final String schemeName;

    public HttpDefinition(String schemeName) {
        super("http");
        this.schemeName = schemeName;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
