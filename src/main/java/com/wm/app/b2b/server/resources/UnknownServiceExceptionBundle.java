package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of requests for services that do not exist.
 */
public class UnknownServiceExceptionBundle extends B2BListResourceBundle {

    public static final String UNKNOWN_SERVICE = "1";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {UNKNOWN_SERVICE, "Unknown service: {0}"},
    };
}
