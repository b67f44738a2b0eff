/*
 * Maps error keys to message patterns whose {0} and {1} placeholders take the caller's arguments;
 * the resource bundle base class reaches the table through getContents.
 */
package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of flow service errors.
 */
public class FlowExceptionBundle extends B2BListResourceBundle {

    public static final String FAILED_INPUT_VALIDATION = "1";
    public static final String FAILED_OUTPUT_VALIDATION = "2";
    public static final String REQUEST_TO_TERMINATE = "3";
    public static final String TIMEOUT = "4";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs one key constant with its pattern, so a new message needs both a new constant
     * and a new row here.
     */
    static final Object[][] contents = {
        {FAILED_INPUT_VALIDATION, "Input validation failed: {0}"},
        {FAILED_OUTPUT_VALIDATION, "Output validation failed: {0}"},
        {REQUEST_TO_TERMINATE, "The request to terminate was received: {0} {1}"},
        {TIMEOUT, "Flow timeout in {0} {1}"},
    };
}
