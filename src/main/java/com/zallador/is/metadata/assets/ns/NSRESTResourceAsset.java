/*
 * Models a REST resource namespace node as an asset, keeping a typed reference to the resource so
 * getServices can collect the services bound to its operations. Everything else, including naming,
 * package membership and extraction, comes from the node-asset base.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.RESTResource;

import java.util.ArrayList;
import java.util.Set;

public class NSRESTResourceAsset extends NSNodeAsset {
	/**
	 * Package-private and set by every constructor that takes a node; it remains null only for the
	 * name-only constructor.
	 */
	NSRESTResource restResource;

	public NSRESTResourceAsset(NSRESTResource node, Package pkg) {
		super(node, pkg);
		this.restResource = node;
		
	}

	/**
	 * Leaves restResource null, so getServices returns an empty list for an asset built this way.
	 */
	public NSRESTResourceAsset(NSName nodeName, Package pkg) {
		super(nodeName, pkg);
	}

	public NSRESTResourceAsset(NSRESTResource node, Package pkg, String name) {
		super(node, pkg, name);
		this.restResource = node;
	}

	public NSRESTResourceAsset(NSRESTResource node, Package pkg, String name, String displayName) {
		super(node, pkg, name, displayName);
		this.restResource = node;
	}

	public NSRESTResourceAsset(NSRESTResource node, NSName nsName, Package pkg, String name, String displayName) {
		super(node, nsName, pkg, name, displayName);
		this.restResource = node;
	}
	

	public ArrayList<NSServiceAsset> getServices() {
		ArrayList<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
		// An asset without the resource node, or a resource with no RESTResource definition, yields
		// an empty list.
		RESTResource r = (this.restResource == null) ? null : this.restResource.getResource();
		if ( r != null ) {
			// The service names come from the resource node for the operations of its RESTResource
			// definition.
			Set<NSName> svcs = restResource.getRESTResourceServices(r.getOperations());

			for (NSName svc : svcs) {

				// Each service asset is built with a null package. A name is added only when
				// contains reports no equal asset is already listed, so duplicates collapse into
				// one entry.
				NSServiceAsset svcAsset = new NSServiceAsset(svc, null);
				if (svcAsset != null && !svcAssets.contains(svcAsset)) {
					svcAssets.add(svcAsset);
				}
			}
		}
		return svcAssets;
	}

	@Override
	public AssetType getType() {
		// Fixes the asset type as REST_RESOURCE for every instance, regardless of which
		// constructor built it.
		return AssetType.REST_RESOURCE;
	}
	
}
