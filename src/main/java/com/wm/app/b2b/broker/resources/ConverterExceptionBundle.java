/*
 * Maps the converter's message keys, "1" to "5", to English patterns. Each pattern's single {0}
 * parameter is filled in when the message is formatted, and callers refer to the keys through the
 * constants.
 */
package com.wm.app.b2b.broker.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the document type converter.
 */
public class ConverterExceptionBundle extends B2BListResourceBundle {

    public static final String CANNOT_GET_RECORD = "1";
    public static final String ENV_FIELD_ALREADY_EXISTS = "2";
    public static final String FOUND_DUP_RECORD_NAME_UM = "3";
    public static final String INVALID_EVENTTYPE_NAME = "4";
    public static final String INVALID_FIELD_NAME_UM = "5";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a key constant with its pattern. getContents returns this array itself, not a
     * copy.
     */
    static final Object[][] contents = {
        {CANNOT_GET_RECORD, "Cannot get record: {0}"},
        {ENV_FIELD_ALREADY_EXISTS, "Env field already exists: {0}"},
        {FOUND_DUP_RECORD_NAME_UM, "Found dup record name UM: {0}"},
        {INVALID_EVENTTYPE_NAME, "Invalid eventtype name: {0}"},
        {INVALID_FIELD_NAME_UM, "Invalid field name UM: {0}"},
    };
}
