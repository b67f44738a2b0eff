/*
 * Creates a WebSocket endpoint node from its definition, or returns null without one; the package
 * and name arguments go unused.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.util.Values;

public class NSWebSocketEndpointFactory implements NodeFactory{

	@Override
	public NSNode createFromNodeDef(Package p, NSName name, Values nodeDef) {
			
		if(nodeDef == null) {
				return null;
		}		
		return new NSWebSocketEndpoint(Namespace.current(), nodeDef);
	}
}
