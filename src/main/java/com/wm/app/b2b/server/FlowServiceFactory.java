package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes flow services (svc_type "flow") from their node definitions; the flow itself is read
 * from flow.xml when the service is validated.
 */
public class FlowServiceFactory implements NodeFactory {

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        return name == null ? null : new FlowSvcImpl(pkg, name, nodeDef);
    }
}
