package com.wm.app.b2b.server.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

/**
 * This Interface allows the Pool Manager to maintain connectivity via the HeartBeat mechanism.
 * Implementations of this interface can be registered in to the Connection Pool with the registerHeartBeatManager()
 * method in the ConnectionPool Interface.
 * 
 */
public interface ConnectionHeartBeatManager {
	
	/**
	 * Tests if a Connection is alive or not. Servers that implemented this method can close/open the ManagedConnection
	 * when they suspect a connection is not alive.
	 * 
	 * @param c The connection to check.
	 * @throws ResourceException
	 */
	  public void checkConnectivity(ManagedConnection c) throws ResourceException;
	
}
