/*
 * Pairs two keys, each written as the facility number, a dot and a message number, with the text
 * reported when a path cannot be refactored.
 */
package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the refactoring of namespace references (facility 160).
 */
public class RefactorMessageBundle extends B2BListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {"160.3", "The path in the flow step could not be refactored."},
        {"160.9", "The field path in the document could not be refactored."},
    };
}
