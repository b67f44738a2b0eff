/*
 * Maps the single content handler error code, "1", to its message text, which takes no arguments.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the content handlers.
 */
public class ContentHandlerExceptionBundle extends B2BListResourceBundle {

    public static final String NO_CODER_OBJECT = "1";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {NO_CODER_OBJECT, "No coder object is available for the content."},
    };
}
