/*
 * Maps six message keys to the text of namespace error messages, which getContents passes to the
 * list resource bundle this class extends.
 */
package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of namespace errors.
 */
public class NSExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are numeric strings, and each constant must match its row in contents, because callers
     * use the constants to look up a message.
     */
    public static final String INT_NOT_EMPTY = "1";
    public static final String NODE_DOES_NOT_EXIST = "2";
    public static final String NODE_EXISTS = "3";
    public static final String NOT_PERM_NODE = "4";
    public static final String NOT_WELL_FORMED = "5";
    public static final String NO_PCKG_SPECIFIED = "6";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Rows whose text has {0} take one argument in that slot; the others are fixed text.
     */
    static final Object[][] contents = {
        {INT_NOT_EMPTY, "The interface is not empty."},
        {NODE_DOES_NOT_EXIST, "Node {0} does not exist."},
        {NODE_EXISTS, "The node already exists."},
        {NOT_PERM_NODE, "The node is not a permanent node."},
        {NOT_WELL_FORMED, "The name is not well formed: {0}"},
        {NO_PCKG_SPECIFIED, "No package was specified."},
    };
}
