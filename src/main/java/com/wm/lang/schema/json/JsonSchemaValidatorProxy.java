package com.wm.lang.schema.json;

/** Holds the JSON schema validator that the server registers at start. */
public class JsonSchemaValidatorProxy {

    private static final JsonSchemaValidatorProxy INSTANCE = new JsonSchemaValidatorProxy();

    private volatile IJSONSchemaValidator validator;

    public static JsonSchemaValidatorProxy getInstance() {
        return INSTANCE;
    }

    public void setValidator(IJSONSchemaValidator validator) {
        this.validator = validator;
    }
}
