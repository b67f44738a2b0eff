package com.wm.app.b2b.server.jca;

import javax.resource.spi.ManagedConnection;

/**
 * Holds a pooled ManagedConnection with the pool and logger that own it. The destroyed flag starts
 * false and is only changed through the package-private setter, so code outside this package can
 * read it but not set it.
 */
class AllocManagedConnection {
    ManagedConnection _mc;
    ConnectionPool _pool;
    WmConnectionLogger _logger;
    boolean connectionDestroyed = false;

    /**
     * Creates the managed connection structure.
     * 
     * @param mc The managed connection to store.
     * @param pool The connection pool that the connection is being managed by.
     * @param logger This connections logger
     */
    public AllocManagedConnection( ManagedConnection mc, ConnectionPool pool, WmConnectionLogger logger ) {
        _mc = mc;
        _pool = pool;
        _logger = logger;
    }    

    /**
     * Return the ManagedConnection stored in this structure.
     * 
     * @return The stored ManagedConnection.
     */
    public ManagedConnection getManagedConnection() {
        return _mc;
    }
    
    /**
     * Return the ConnectionPool stored in this structure.
     * 
     * @return The stored ConnectionPool.
     */
    public ConnectionPool getPool() {
        return _pool;
    }


    public WmConnectionLogger getLogger() {
        return _logger;
    }
    
    public boolean isConnectionDestroyed()
    {
        return connectionDestroyed;
    }
    
    /**
     * Package-private so that only pool code in this package can mark a connection as destroyed.
     */
    void setConnectionDestroyed(boolean connectionDestroyed) {
        this.connectionDestroyed = connectionDestroyed;
    }

}
