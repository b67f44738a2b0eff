package com.wm.lang.ns.rsd;

/**
 * The value types of REST descriptor parameters, with their Swagger type and format.
 */
public enum RESTParamType {
    STRING("string", null), DATE("string", "date"), DATE_TIME("string", "date-time"), URI("string", "uri"),
    URL("string", "url"), EMAIL("string", "email"), PASSWORD("string", "password"),
    INTEGER("integer", null), INT("integer", "int32"), LONG("integer", "int64"),
    DECIMAL("number", null), FLOAT("number", "float"), DOUBLE("number", "double"),
    BOOLEAN("boolean", null), OBJECT("object", null), REFERENCE("object", null);

    private final String type;
    private final String format;

    RESTParamType(String type, String format) {
        this.type = type;
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The parameter type of a Swagger type and format; an unknown format falls back to the plain
     * type, an unknown type gives null.
     */
    public static RESTParamType getRestParamType(String type, String format) {
        RESTParamType plain = null;
        for (RESTParamType t : values()) {
            if (t.type.equals(type)) {
                if (format != null && format.equals(t.format)) {
                    return t;
                }
                if (plain == null && t.format == null) {
                    plain = t;
                }
            }
        }
        return plain;
    }
}
