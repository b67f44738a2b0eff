/*
 * Lists the supported Swagger document formats, each tied to the URL query string that requests
 * it.
 */
package com.zallador.is.rest.swagger;

public enum SwaggerFormat {
    JSON ("swagger.json"),
    YAML ("swagger.yaml");

    private String value;

    SwaggerFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches by exact, case-sensitive equality; an unknown or null value returns null.
     */
    public static SwaggerFormat getSwaggerFormat(String value){
        SwaggerFormat[] values = SwaggerFormat.values();
        for(SwaggerFormat eachValue : values){
            if(eachValue.getValue().equals(value)){
                return eachValue;
            }
        }
        return null;
    }
}
