package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.Values;

/**
 * IData factory for NSRESTDecriptor, NSRESTConsumerDescriptor, NSRESTV2Descriptor and OpenAPI nodes.
 * Create the node based on node_subtype field.
 */
public class NSRESTDescriptorFactory implements NodeFactory {

	/**
	 * Construct a NSRESTDescriptor from the pkg's store and the supplied nodeDef.
	 *
	 * @param pkg The package to which this new node will belong.
	 * @param name The name of the new node.
	 * @param nodeDef The IData holding the node's state (from the store).
	 */
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;

		// The subtype decides which descriptor class reads nodeDef; names are matched
		// case-sensitively.
		String nodeSubType = nodeDef.getString("node_subtype");
		NSNode nsNode = null;
		// a missing node_subtype falls through to the plain REST descriptor
		switch(nodeSubType == null ? "" : nodeSubType) {
			case "restv2Descriptor" :
				nsNode = NSRESTV2Descriptor.create(Namespace.current(), nodeDef);
				break;
			case "consumerDescriptor" :
				nsNode = NSRESTConsumerDescriptor.create(Namespace.current(), nodeDef);
				break;
			case "openAPIProvider" :
			    nsNode =  NSProviderDescriptor.create(Namespace.current(), nodeDef);
			    break;
			case "openAPIConsumer" : 
			    nsNode =  NSConsumerDescriptor.create(Namespace.current(), nodeDef);
                break;
			// Any unknown subtype, including a misspelled one, silently yields a plain REST
			// descriptor.
			default :
				nsNode = NSRESTDescriptor.create(Namespace.current(), nodeDef);
		}
		// This assumes every create call returns a node; a null result would throw here.
		nsNode.setPackage(pkg);
		nsNode.setNSName(name);
		return nsNode;
	}
}
