/*
 * Runs one Sandesha2 storage transaction on a single pooled JDBC connection. The connection comes
 * from the storage manager with auto-commit turned off and read-committed isolation. commit or
 * rollback ends the transaction: in both cases the connection is returned to the "ISInternal" pool
 * and the manager is told to drop its current transaction. If the commit or rollback fails, the
 * connection is removed from the pool first and the error is rethrown as a
 * SandeshaStorageException. The static id counter is used only for debug log messages.
 */
package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.util.DBUtil;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.sandesha2.storage.SandeshaStorageException;
import org.apache.sandesha2.storage.Transaction;

/**
 * Transaction management using a single pooled DB connection per transaction.
 * 
 *
 */

public class JDBCTransaction implements Transaction {
    private PersistentStorageManager pmgr = null;
    private Connection dbConnection = null;
    private boolean active = false;
    /**
     * Shared by all instances. getId returns its current value, not a value fixed for this
     * transaction.
     */
    private static AtomicLong id = new AtomicLong();

    public JDBCTransaction(PersistentStorageManager pmgr) throws SQLException, SandeshaStorageException {
    	if (SoapUtil.isDebug()){
	    	// The counter advances only when debug is enabled. It wraps to 0 instead of
	    	// overflowing at Long.MAX_VALUE.
	    	if(id.get() == Long.MAX_VALUE) {
	    		id.set(0);
	    	} else {
	    		id.incrementAndGet();
	    	}
	    	JournalLogger.logDebugPlus(9999, 88, "JDBCTransaction("+pmgr.getTableSuffix()+"): new JDBCTransaction with id : "+id +" thread - "+Thread.currentThread().hashCode());
    	}
        this.pmgr = pmgr;
        dbConnection = pmgr.dbConnect();
        // Auto-commit must be off so that statements run on this connection stay pending until
        // commit or rollback.
        dbConnection.setAutoCommit(false);
        dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        // The transaction is marked active only after the connection is fully configured. If any
        // step above throws, the object is never created.
        this.active = true;
    }

    public Connection getDbConnection() {
        return dbConnection;
    }

    /*
     * Call automatically after commit() or rollback()
     */
    private void freeTransaction() {
        try {
            // removeTransaction sits in finally, so the manager drops this transaction even if
            // releasing the connection fails.
            close(dbConnection);
        } catch (Exception ex) {
            Server.logError(ex);
        } finally {
            pmgr.removeTransaction();
        }
    }

    @Override
    public void commit() throws SandeshaStorageException {
    	if (SoapUtil.isDebug()){
	   	 	JournalLogger.logDebugPlus(9999, 88, "JDBCTransaction("+pmgr.getTableSuffix()+"): commit JDBCTransaction with id : "+id +" Thread - "+Thread.currentThread().hashCode());
    	}
        try {
            // The finally block clears active and frees the transaction whether or not the commit
            // succeeds, so a failed commit cannot be retried on this object.
            dbConnection.commit();
        } catch (Exception ex) {
            Server.logError(ex);
            remove(dbConnection);
            throw new SandeshaStorageException(ex);
        } finally {
            active = false;
            freeTransaction();
        }
    }

    @Override
    public void rollback() throws SandeshaStorageException {
    	if (SoapUtil.isDebug()){
    		JournalLogger.logDebugPlus(9999, 88, "JDBCTransaction("+pmgr.getTableSuffix()+"): rollback JDBCTransaction with id : "+id +" Thread - "+Thread.currentThread().hashCode());
    	}
    	try {
            // Error handling mirrors commit: the connection is removed from the pool on failure,
            // then freed in finally.
            dbConnection.rollback();
        } catch (Exception ex) {
            Server.logError(ex);
            remove(dbConnection);
            throw new SandeshaStorageException(ex);
        } finally {
            active = false;
            freeTransaction();
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    // remove this connection from the pool
    // this code assumes a connection pool
    protected static void remove(Connection conn) {
        try {
            // Does nothing when no pool manager exists. Errors during removal are logged, not
            // thrown.
            if (JDBCConnectionManager.getConnPoolMgr() != null) {
                DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), conn);
            }
        } catch (Exception e) {
            Server.logError( e );
        }
    }

    /*
     * Close the connection that we opened
     */
    protected static void close(Connection conn) throws SQLException {
        if (conn != null && !conn.isClosed()) {
            // Auto-commit is restored before the connection goes back to the pool. This step is
            // skipped for a null or already-closed connection.
            conn.setAutoCommit(true);
        }
        // The connection is handed back only when a pool manager exists.
        if (JDBCConnectionManager.getConnPoolMgr() != null) {
            JDBCConnectionManager.releaseConnection("ISInternal", conn);
        }
    }
    
    public long getId() {
    	return id.get();
    }
}
