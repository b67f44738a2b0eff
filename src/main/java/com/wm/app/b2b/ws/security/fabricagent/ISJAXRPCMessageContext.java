package com.wm.app.b2b.ws.security.fabricagent;

import com.talrero.fabric.agent.FabricMessageContext;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSEndpoint;

/**
 * The server's message context for the web service security handlers: the descriptor the
 * message belongs to, the endpoint alias it is sent through (null for none) and the port of the
 * listener it came in on.
 */
public class ISJAXRPCMessageContext implements FabricMessageContext {

    private final NSWSDescriptor descriptor;
    private final WSEndpoint endpoint;
    private final int listenerPort;

    public ISJAXRPCMessageContext(NSWSDescriptor descriptor, WSEndpoint endpoint, int listenerPort) {
        this.descriptor = descriptor;
        this.endpoint = endpoint;
        this.listenerPort = listenerPort;
    }

    public NSWSDescriptor getWebServiceDescriptor() {
        return descriptor;
    }

    public WSEndpoint getEndpoint() {
        return endpoint;
    }

    public int getListenerPort() {
        return listenerPort;
    }
}
