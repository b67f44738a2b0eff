package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

/**
 * The signature of the service a flow step invokes.
 */
public class InvokeSignature {

    private InvokeSignature() {
    }

    public static NSSignature getSignature(FlowInvoke invoke, Namespace ns) {
        if (invoke == null || ns == null || invoke.getService() == null) {
            return null;
        }
        NSNode n = ns.getNode(invoke.getService());
        return n instanceof NSService ? ((NSService) n).getSignature() : null;
    }
}
