/*
 * Produces Swagger descriptor text for a REST provider descriptor node. getDescriptorString checks
 * that a name is set, looks the node up in the current namespace, then hands it to the Swagger
 * REST descriptor generator. Any exception is logged with the node name and rethrown unchanged.
 */
package com.zallador.is.metadata;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;

import java.util.Optional;

public class SwaggerDescriptor implements IDescriptor {
	NSName name;

	APIConnection connection;

	public SwaggerDescriptor(NSName name, APIConnection connection) {
		this.name = name;
		this.connection = connection;
	}

	@Override
	public String getDescriptorType() {
		return "RAD_PRODUCER";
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

			// The node is fetched again and cast; a node of another type throws
			// ClassCastException, which the catch logs and rethrows.
			SwaggerRESTDescriptorGenerator generator = new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) Namespace.current().getNode(name));
			return generator.getRESTDescriptor();
		} catch (Exception e) {
			// Logs "NULL" in place of the name when the name check failed, then rethrows the same
			// exception.
			APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, (name != null) ? name.getFullName() : "NULL", e.getMessage());
			throw e;
		}
	}

}
