/*
 * A single message text, for an empty parameter, under key "1"; {0} marks where a value given with
 * the message goes.
 */
package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of parameter validation.
 */
public class ValidationExceptionBundle extends B2BListResourceBundle {

    public static final String ERROR_PARAM_EMPTY = "1";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {ERROR_PARAM_EMPTY, "Parameter {0} must not be empty."},
    };
}
