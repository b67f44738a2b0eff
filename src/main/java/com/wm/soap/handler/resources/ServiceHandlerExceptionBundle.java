package com.wm.soap.handler.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Base of the SOAP message bundles. It holds no rows of its own; a subclass joins its rows with
 * these through getContents.
 */
public class ServiceHandlerExceptionBundle extends B2BListResourceBundle {

    static final Object[][] contents = {};

    public Object[][] getContents() {
        return contents;
    }
}
