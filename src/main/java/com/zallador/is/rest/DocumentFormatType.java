/*
 * Enumerates the accepted API descriptor file names. Each name is paired with its specification
 * family, Swagger or OpenAPI, and with the content type used to serve it; getRADFormat turns a
 * requested file name back into a constant.
 */
package com.zallador.is.rest;

/**
 * 
 * DocumentFormatType.java
 * 
 * An enumeration for the formats for RAD API Descriptors
 */
public enum DocumentFormatType {

    // Swagger document formats
    SWAGGERJSON("swagger.json", SpecificationType.SWAGGER, "application/json"), 
    SWAGGERYAML("swagger.yaml", SpecificationType.SWAGGER, "application/x-yaml"), 
    /**
     * The .yaml and .yml names refer to the same YAML format, and both map to application/x-yaml.
     */
    SWAGGERYML("swagger.yml", SpecificationType.SWAGGER, "application/x-yaml"), 
    // OpenAPI document formats
    OPENAPIJSON("openapi.json", SpecificationType.OPENAPI, "application/json"), 
    OPENAPIYAML("openapi.yaml", SpecificationType.OPENAPI, "application/x-yaml"), 
    OPENAPIYML("openapi.yml", SpecificationType.OPENAPI, "application/x-yaml");

    private String format;
    private SpecificationType type;
    private String contentType;

    DocumentFormatType(String format, SpecificationType type, String contentType) {
        this.format = format;
        this.type = type;
        this.contentType = contentType;
    }

    public String getFormat() {
        return format;
    }

    public SpecificationType getType() {
        return type;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Scans the constants in declaration order and compares names with case-sensitive equals, so
     * "openapi.json" matches OPENAPIJSON but "OpenAPI.json" does not. An unknown or null name
     * returns null.
     */
    public static DocumentFormatType getRADFormat(String format) {
        for (DocumentFormatType eachValue : values()) {
            if (eachValue.getFormat().equals(format)) {
                return eachValue;
            }
        }
        return null;
    }
}
