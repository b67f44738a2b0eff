package com.wm.lang.schema.json;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;

/** Validates JSON documents against JSON schemas for the document layer; set on JsonSchemaValidatorProxy. */
public interface IJSONSchemaValidator {

    /** Validates the document described by the pipeline; returns the validation result pipeline. */
    IData validate(IData pipe);

    /** Whether the field is a JSON document type. */
    boolean isJson(NSField field);
}
