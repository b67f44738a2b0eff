/*
 * Returns validated WSDL text for a web service descriptor node. The name and node are checked as
 * in the other descriptors, then the node's data is read and written back before the node
 * validates and returns its WSDL. Any exception is logged with the node name and rethrown.
 */
package com.zallador.is.metadata;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;

import java.util.Optional;

public class WSDescriptor implements IDescriptor {
	NSName name;

	APIConnection connection;

	public WSDescriptor(NSName name, APIConnection connection) {
		this.name = name;
		this.connection = connection;
	}

	@Override
	public String getDescriptorType() {
		return "WSD";
	}

	@Override
	public String getDescriptorString() throws Exception {
		try {

			// Validate name
			Optional.ofNullable(name).orElseThrow(() -> new ServiceException(DESCRIPTOR_NAME_MISSING));

			// Get the node
			NSNode node = Namespace.current().getNode(name);
			Optional.ofNullable(node).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", name.getFullName()));

			// A node of another type throws ClassCastException here, which the catch logs and
			// rethrows.
			NSWSDescriptor wsdNode = (NSWSDescriptor) Namespace.current().getNode(name);

			IData wsdData = wsdNode.getAsData();

			// Re-apply the descriptor's own data before validating the WSDL
			wsdNode.setFromData(wsdData);

			return wsdNode.validateAndReturnWSDL();
		} catch (Exception e) {
			// Logs "NULL" in place of the name when the name check failed, then rethrows the same
			// exception.
			APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, (name != null) ? name.getFullName() : "NULL", e.getMessage());
			throw e;
		}
	}

}
