package com.wm.app.b2b.server.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * A list of handlers that are called back when certain connection
 * events occur.  The kinds of connection events that will be handled:
 *  
 *  connectionClosed - This will release the connection back to the
 *       Adapters internal connection pool.
 *
 *  connectionErrorOccurred - This will either reset the pool or
 *       invalidate the connection.
 *       
 *  localTransactionStarted, localTransactionCommitted, 
 *  localTransactionRolledback - These are of no use to the Adapter.
 *    
 */
public class WmConnectionEventListener implements ConnectionEventListener {
	
	// The connection pool to notify/release this connection.
	ConnectionPool _pool = null;
	
	// The connection that this event handler is monitoring.
	ManagedConnection _conn = null;
	
	// For reporting nice human readable details.
	WmConnectionLogger _logger = null;
	
	// Internal naming reference
	protected String _connectionName;

	/**
	 * Once this is set, connectionClosed no longer releases the connection to the pool. Nothing
	 * shown here ever clears it.
	 */
	protected boolean connectionDestroyed = false ;
	
	/**
	 * Return an instance of the ReleaseEventListener that has the given pool
	 * and connection associated with it.
	 * 
	 * @param pool The connection pool that is managing this connection.
	 * @param conn The connection instance that is at risk.
	 * @param logger The logger used for reporting errors.
	 */
	public WmConnectionEventListener(ConnectionPool pool, ManagedConnection conn, WmConnectionLogger logger) {		
		_pool = pool;
		_conn = conn;
		_logger = logger;
		_connectionName = WmConnectionLogger.getConnectionName( conn );
	}	
	
    /**
     * This will release a given connection back to the pool management for reuse,
     * unless the connection has been destroyed.
     * 
     * @param event Connection being released
     */
  	public void connectionClosed(ConnectionEvent event) {    
  	  // A release failure is logged rather than thrown, so the close event still completes.
  	  if ( _pool != null && !connectionDestroyed ) {
  	    try {
  	      _pool.releaseConnection(_conn, false);
  	    } catch (Exception e) {
  	      _logger.reportError( e, 101, new String[] { _connectionName } );
  	    }
  	  }
  	}
	
	/**
	 * This is not serviced by the adapter at this time.
	 * 
     * @param event Connection being started
	 */
	public void localTransactionStarted(ConnectionEvent event) {}
	
	
	/**
     * This is not serviced by the adapter at this time.
     * 
     * @param event Connection being commited
     */
	public void localTransactionCommitted(ConnectionEvent event) {}

	
	/**
     * This is not serviced by the adapter at this time.
     * 
     * @param event Connection being rolledback
     */
	public void localTransactionRolledback(ConnectionEvent event) {}

	
	/**
     * This method is called when a connection experiences an internal fault.  If the event
     * requests a pool reset, the entire pool is reset; otherwise the connection is invalidated.
     * 
     * @param event Connection errored.
     */
	public void connectionErrorOccurred(ConnectionEvent event) {		
		if ( _pool != null ) {
			if( event instanceof WmConnectionEvent) {
				WmConnectionEvent wmConEvent = (WmConnectionEvent) event;
				// A pool reset replaces invalidation for this event and returns without logging.
				// Any exception from resetPool is not caught here.
				if(wmConEvent.isPoolReset()){
					_pool.resetPool( _conn );
					return;
				}
			}
			// Since the connection as failed, it must be invalidated.
			try {
				_pool.invalidateConnection( _conn );
			} catch( Exception e ){
				_logger.reportError( e, 101, new String[] { _connectionName } );
			}
		}
	}
	
	/**
	 * Marks the connection as destroyed so it is no longer released to the pool.
	 */
	public void connectionDestroyed(){
		connectionDestroyed = true ;
	}
}
