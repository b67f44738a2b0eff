package com.wm.lang.ns.rsd;

/**
 * Where a REST parameter is sent: body, query, header, path or form.
 */
public enum RESTParamSourceType {
    BODY("body"), QUERY("query"), HEADER("header"), PATH("path"), FORM("formData"), COOKIE("cookie");

    private final String value;

    RESTParamSourceType(String value) {
        this.value = value;
    }

    /** The name of the source in an API definition's "in" field. */
    public String getValue() {
        return value;
    }

    /** The source named by an "in" field (any case); null for an unknown name. */
    public static RESTParamSourceType getSourceType(String in) {
        for (RESTParamSourceType t : values()) {
            if (t.value.equalsIgnoreCase(in)) {
                return t;
            }
        }
        return null;
    }
}
