package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes specifications (svc_type "spec") from their node definitions.
 */
public class SpecServiceFactory implements NodeFactory {

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        return SpecService.create(pkg, name, nodeDef);
    }
}
