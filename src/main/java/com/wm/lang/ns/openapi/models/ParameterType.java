package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.OpenAPIProperties;

/**
 * The kind of value an OpenAPI parameter or property holds, from its OpenAPI type and format.
 */
public enum ParameterType {
    STRING, DATE, DATE_TIME, BYTE, BINARY, BASE64,
    INTEGER, LONG, BIGINT, FLOAT, DOUBLE, DECIMAL, BOOLEAN,
    DOCUMENT, DOCUMENT_REF, OBJECT;

    /**
     * The kind for an OpenAPI type and format: string (date, date-time, byte, binary, base64),
     * integer (int32, int64, otherwise any size), number (float, double, otherwise decimal),
     * boolean, object.
     */
    public static ParameterType getParameterType(String type, String format) {
        String f = format == null ? "" : format.toLowerCase();
        if (type == null) {
            return STRING;
        }
        switch (type.toLowerCase()) {
            case "string":
                switch (f) {
                    case "date":
                        return DATE;
                    case "date-time":
                        return DATE_TIME;
                    case "byte":
                        return BYTE;
                    case "binary":
                        return BINARY;
                    case "base64":
                        return BASE64;
                    default:
                        return STRING;
                }
            case "integer":
                return "int32".equals(f) ? INTEGER : "int64".equals(f) ? LONG : BIGINT;
            case "number":
                return "float".equals(f) ? FLOAT : "double".equals(f) ? DOUBLE : DECIMAL;
            case "boolean":
                return BOOLEAN;
            case "object":
                return DOCUMENT;
            default:
                return STRING;
        }
    }

    /**
     * The kind of a field: from its OpenAPI properties when it has them, else from its type.
     */
    public static ParameterType getParameterType(NSField field) {
        if (field == null) {
            return STRING;
        }
        if (field.getJsonSchemaProperties() instanceof OpenAPIProperties) {
            OpenAPIProperties p = (OpenAPIProperties) field.getJsonSchemaProperties();
            if (p.getType() != null) {
                ParameterType t = getParameterType(p.getType(), p.getFormat());
                if (t != DOCUMENT) {
                    return t;
                }
            }
        }
        switch (field.getType()) {
            case NSField.FIELD_RECORD:
                return DOCUMENT;
            case NSField.FIELD_RECORDREF:
                return DOCUMENT_REF;
            case NSField.FIELD_OBJECT:
                return OBJECT;
            default:
                return STRING;
        }
    }
}
