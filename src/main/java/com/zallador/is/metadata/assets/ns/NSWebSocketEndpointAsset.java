/*
 * Represents a namespace WebSocket endpoint node as a metadata asset of its own type, and lists
 * the services the endpoint references as service assets built from the node that the constructors
 * store.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWebSocketEndpoint;

import java.util.ArrayList;
import java.util.List;

public class NSWebSocketEndpointAsset extends NSNodeAsset {

	/**
	 * Set by the constructors taking the endpoint node; the constructor taking only a name leaves it
	 * null, so getServices then returns an empty list.
	 */
	NSWebSocketEndpoint webSocketEndpoint;

	public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, Package pkg) {
		super(node, pkg);
		webSocketEndpoint = node;
	}
	public NSWebSocketEndpointAsset(NSName nodeName, Package pkg) {
		super(nodeName, pkg);
	}
	public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, Package pkg, String name) {
		super(node, pkg, name);
		webSocketEndpoint = node;
	}
	public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, Package pkg, String name, String displayName) {
		super(node, pkg, name, displayName);
		webSocketEndpoint = node;
	}
	public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, NSName nsName, Package pkg, String name, String displayName) {
		super(node, nsName, pkg, name, displayName);
		webSocketEndpoint = node;
	}
	

	
	/**
	 * Asks NSWebSocketEndpoint for the endpoint's referenced services and turns each reference's
	 * name into a service asset with no package, keeping them in the order they are returned.
	 */
	public List<NSServiceAsset> getServices() {
		List<NSServiceAsset> svcAssets = new ArrayList <NSServiceAsset>();
		if (webSocketEndpoint != null) {
			NSReference[] svcs = NSWebSocketEndpoint.getReferencedServices(webSocketEndpoint);
			for (NSReference svc : svcs) {
				NSServiceAsset svcAsset = new NSServiceAsset(svc.getReference(), null);
				// The contains check drops repeats by NSServiceAsset equality, so two references
				// to one service yield a single asset.
				if (svcAsset != null && !svcAssets.contains(svcAsset)) {
					svcAssets.add(svcAsset);
				}
			}
		}
		return svcAssets;
	}
	/**
	 * The same kind is reported whichever constructor built the instance.
	 */
	@Override
	public AssetType getType() {
		return AssetType.WEBSOCKET_ENDPOINT;
	}

}
