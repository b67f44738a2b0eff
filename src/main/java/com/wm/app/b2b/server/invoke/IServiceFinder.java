package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.io.IOException;

/** 
 * Interface for various implementations of a service finder. For example, one implementation may
 * search for services by dynamic service name, while the other may use the external service routing
 * resource.
 */
public interface IServiceFinder {
	
	/**
	 * Attempts to find the service using a specific implementation.
	 * @param protocolState protocol state.
	 * @param serviceName service name.
	 * @return NSNode representing the service, if the service was found in the context of the
	 * protocol state. If the service was not found, <code>null</code> is returned.
	 * @throws IOException if I/O error occurs.
	 */
	public NSNode findService(ProtocolState protocolState, NSName serviceName) throws IOException;
	
	/**
	 * Attempts to update the package defining the given service using a specific implementation.
	 * @param protocolState protocol state.
	 * @param serviceName service name.
	 * @return true if the package containing the service was updated.
	 * @throws IOException if I/O error occurs.
	 */
	public boolean updatePackage(ProtocolState protocolState, NSName serviceName) throws IOException;
	
}
