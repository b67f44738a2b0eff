/*
 * Returns the stored Swagger source text of a REST consumer descriptor node rather than generating
 * it. When the node does not hold the source in memory, it is first read from the node's file in
 * its package store. Any exception is logged with the node name and rethrown.
 */
package com.zallador.is.metadata;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;

import java.util.Optional;

public class SwaggerConsumerDescriptor implements IDescriptor {
	NSName name;

	APIConnection connection;

	public SwaggerConsumerDescriptor(NSName name, APIConnection connection) {
		this.name = name;
		this.connection = connection;
	}

	@Override
	public String getDescriptorType() {
		return "RAD_CONSUMER";
	}

	@Override
	public String getDescriptorString() throws Exception {
		try {

			if (name == null) {
				throw new ServiceException(DESCRIPTOR_NAME_MISSING);
			}

			// Get the node
			NSNode node = Namespace.current().getNode(name);
			// A missing node raises InvalidNamespaceException, carrying the connection and full
			// name, before any cast is tried.
			Optional.ofNullable(node).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", name.getFullName()));

			// A node of another type throws ClassCastException here, which the catch logs and
			// rethrows.
			NSRESTConsumerDescriptor rsdNode = (NSRESTConsumerDescriptor) Namespace.current().getNode(name);
			// Load the swagger source from the package store when it is not in memory
			if ((rsdNode.getSwaggerSource() == null) || (rsdNode.getSwaggerSource().getSource() == null)) {

				// Resolves the package that owns the node, so its store can give the file path of
				// the node.
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(rsdNode.getPackage().getName());
				String filePath = pkg.getStore().getNodePath(rsdNode.getNSName()).getPath();

				// Loads into the node itself, so the getSwaggerSource call below reads the newly
				// loaded source.
				rsdNode.loadSwaggerSource(filePath);
			}
			return rsdNode.getSwaggerSource().getSource();
		} catch (Exception e) {
			// Logs "NULL" in place of the name when the name check failed, then rethrows the same
			// exception.
			APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, (name != null) ? name.getFullName() : "NULL", e.getMessage());
			throw e;
		}
	}

}
