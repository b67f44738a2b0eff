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
        {NS_NODE_NOT_EXIST, "Namespace node not exist: {0}"},
        {NS_NO_WRITE_PRIVS, "Namespace no write privs: {0}"},
        {NS_UNABLE_TO_LOCK, "Namespace unable to lock: {0}"},
    };
}
