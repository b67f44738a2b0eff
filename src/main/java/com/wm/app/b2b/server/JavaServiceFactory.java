package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes Java services (svc_type "java") from their node definitions.
 */
public class JavaServiceFactory implements NodeFactory {

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        return JavaService.create(pkg, name, nodeDef);
    }
}
