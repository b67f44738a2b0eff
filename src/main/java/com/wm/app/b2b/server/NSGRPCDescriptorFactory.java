/*
 * Builds a gRPC descriptor node from a stored node definition: it marks the definition, records
 * the node's store path, creates the node in the current Namespace, then attaches the package and
 * name. A null definition returns null.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * {@link NodeFactory} implementation to create a GRPCDescriptor node.
 *
 */
public class NSGRPCDescriptorFactory implements NodeFactory {

	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
			
		nodeDef.put("NSGRPCDescriptorFactory", "yes");
		nodeDef.put("nsPath", pkg.getStore().getNodePath(name));
		NSGRPCDescriptor desc = NSGRPCDescriptor.create(Namespace.current(), nodeDef);
		desc.setPackage(pkg);
		desc.setNSName(name);
		return desc;
	}
}
