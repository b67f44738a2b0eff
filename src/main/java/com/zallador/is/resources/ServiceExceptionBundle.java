/*
 * Maps service error codes to message patterns whose {0}, {1} and {2} placeholders are filled by
 * position.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of service errors.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle {

    public static final String ARRAY_PARAM_REQD = "1";
    public static final String INVALID_PARAM_TYPE = "2";
    public static final String PARAM_REQD = "5";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys are the code strings above; this table has no rows for codes 3 or 4.
     */
    static final Object[][] contents = {
        {ARRAY_PARAM_REQD, "Parameter {0} must be a list."},
        {INVALID_PARAM_TYPE, "Parameter {0} has type {1}; {2} is expected."},
        {PARAM_REQD, "Parameter {0} is required."},
    };
}
