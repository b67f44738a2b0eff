/*
 * Keeps the lock manager's error messages under the numeric keys "1" to "3"; in each text, {0}
 * marks where the node's name goes.
 */
package com.wm.app.b2b.server.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the namespace lock manager.
 */
public class NSLockManagerBundle extends B2BListResourceBundle {

    public static final String NS_NODE_NOT_EXIST = "1";
    public static final String NS_NO_WRITE_PRIVS = "2";
    public static final String NS_UNABLE_TO_LOCK = "3";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {NS_NODE_NOT_EXIST, "Node {0} does not exist."},
        {NS_NO_WRITE_PRIVS, "No write access to node {0}."},
        {NS_UNABLE_TO_LOCK, "Unable to lock node {0}."},
    };
}
