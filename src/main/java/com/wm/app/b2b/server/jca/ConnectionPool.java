package com.wm.app.b2b.server.jca;

import com.wm.data.IData;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * The ConnectionPool stores, creates and destroys instances of ManagedConnection.  The
 * pool allows for connections to be "leased" out to an entity that requests a connection.  When the entity
 * has finished with the connection, they return it to the pool for use by someone else.  A pool provides
 * a quick and efficient mechanism to handle requests for connection objects from multiple entities concurrently.
 * 
 */
public interface ConnectionPool
{
   /**
    * The state codes returned by getState and queryConnectionState. The last two codes are not
    * described in the queryConnectionState list below.
    */
   public final static int POOL_STARTING = 0;
   public final static int POOL_ENABLED  = 1;
   public final static int POOL_STOPPING = 2;
   public final static int POOL_DISABLED = 3;
   public final static int POOL_ENABLED_CONNECTION_ERRORS = 4;
   public final static int POOL_ENABLED_RESET = 5;
   
   /**
    * The string values returned by getPoolStatus.
    */
   public final static String POOL_STATUS_UP = "UP";
   public final static String POOL_STATUS_DOWN = "DOWN";
	
	/**
	 * This will immediately shutdown the pool and begin return any connections currently leased out on the
	 * next release call.
	 * 
	 * @param forceShutdown Flag forces a kill to any leased connections.
	 */
	public void close(boolean forceShutdown) throws ResourceException;
	
	/**
	 *  Returns a connection to the pool and reports if the connection is a good connection or not.
	 */
	public void releaseConnection(ManagedConnection connection, boolean rollback, boolean error) throws ResourceException;

	/**
	 * Returns a connection instance.  Once accquired, the client has exclusive access to the connection until
	 * it is released back to the pool.
	 * 
	 * @return A connection from the Pool.
	 */
	public ManagedConnection getConnection(Subject subj, ConnectionRequestInfo cri) throws ResourceException;

	/**
	 * This returns a connection to the pool so that it may be used again.  If an error occurred, the
	 * connection will be closed.
	 * 
	 * @param conn The connection to be returned when it is safe to do so.
	 * @param error Flag if this conneciton saw an error.  If it did see an error, the connection will be returned
	 *    but is marked as bad and will be closed when it is accually returned.
	 */
	public void releaseConnection(ManagedConnection conn, boolean error) throws ResourceException;
	
	/**
	 * Reset the pool by disconnecting outstanding connections but keep the pool so requests are 
	 * serviceable using new connections. 
	 * 
	 * @param managedConnection
	 */
	public void resetPool(ManagedConnection managedConnection);

	/**
	 * This will destroy the underlying connection(s) in the pool that are associated with the given ManagedConnection.
	 * 
	 * @param managedConnection
	 */
	public void invalidateConnection(ManagedConnection managedConnection);
	
	 /**
	 * Registers with a Pool Manager the ConnectionHeartBeatManager implementation.
	 * 
	 * @param connectionHeartBeatManager
	 * @param interval The interval between the heartbeats. 
	 */
	public void registerHeartBeatManager(ConnectionHeartBeatManager connectionHeartBeatManager, int interval);

	/**
	 * Returns the number of busy connections in the pool.
	 * 
	 * @return The number of busy connections in the pool.
	 */
	public int getBusyConnections();
	
	/**
     * Returns the number of available connections in the pool.
     * 
     * @return The number of available connections in the pool.
     */
    public int getAvailConnections();


	/**
	 * Returns the total number of open connections to the pool..
	 * 
	 * @return The total number of open connections to the pool.
	 */
	public int getTotalConnections();

	/**
	 * Returns the state of the pool.
	 * 
	 * @return The state of the pool.
	 */
	public int getState();
	
	/**
	 * Return the state of the pool.
	 * 
	 * Valid states are ...
	 * <ul>
	 *   <li>POOL_STARTING = The Pool is in the process if starting up.</li>
	 *   <li>POOL_ENABLED  = The Pool is active and able to receive requests.</li>
	 *   <li>POOL_STOPPING = The Pool is in the process of shutting down.</li>
	 *   <li>POOL_DISABLED = The Pool is either at startup or shutdown.  Connection requests should not be accepted.</li>
	 * </ul>
	 * 
	 * @return Are we starting, shutting down, enabled or disabled.
	 */
	public int queryConnectionState();

	/**
	 * Returns the timestamp of the last error that occurred on a connection.
	 * 
	 * @return When a connection last encountered an error.
	 */
	public long getLastErrorOccurred();
	
	/**
	 * Returns the number of times this connection has been used.
	 * 
	 * @return Number of connections handed out from the pool.
	 */
	public long getHits();
	
	/**
	 * Returns the number of times this connection missed a pooled object and
	 * had to wait for a new object to be created.
	 * 
	 * @return number times a connection was requested but there was none available.
	 */
	public long getMisses();
	
	/**
	 * The connection pool has several counters within it.  The number of items returned by this
	 * method is subject to change depending on the change in the implementation.
	 *
	 * @return The pool metrics/counters.
	 */
	public IData getStats();
	
	/**
	 * The connection pool maintains a list of threads who have been interrupted.  This list
	 * of threads is maintained until it is collected via this method.
	 * 
	 * @return The list of threads.
	 */
	public IData[] getInterruptedThreadStats();
	
	/**
	 * 
	 * @return the status of the pool - UP enabled, DOWN not available
	 */
	public String getPoolStatus();
	
	 /**
   * Returns the last time when a new connection was created.  
   * 
   * @return Last time a new connection was created
   */
  public long getLastConnectionCreatedTime() ;
  
  
  /**
   * Returns the last time an existing pooled connection was given back to the connection pool. 
   * 
   * @return Last time existing connection was returned to Pool
   */
  public long getLastConnectionReturnedTime() ;
  
}
