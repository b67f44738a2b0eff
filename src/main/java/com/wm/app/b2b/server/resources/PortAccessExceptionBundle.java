/*
 * Holds one access-denied message for ports under code "1". Its {0} argument follows the fixed
 * text.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of port access errors.
 */
public class PortAccessExceptionBundle extends B2BListResourceBundle {

    public static final String ACCESS_DENY = "1";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {ACCESS_DENY, "Access denied to this port. {0}"},
    };
}
