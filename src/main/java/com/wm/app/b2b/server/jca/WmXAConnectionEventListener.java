/*
 * Extends the base listener for a connection taken inside a transaction. On close it delists the
 * XA resource and, unless release waits for commit, returns the connection to its pool. On error
 * it either resets the pool or invalidates the connection and marks the transaction rollback-only.
 * connectionDestroyed flags the shared AllocManagedConnection so later releases skip it.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ISRuntimeException;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class WmXAConnectionEventListener extends WmConnectionEventListener
{
  Transaction _trans;
  XAResource _xar;
  ConnectionManagerProperties _properties;
  AllocManagedConnection _amc;

  public WmXAConnectionEventListener(ConnectionPool pool, ManagedConnection conn, WmConnectionLogger logger, Transaction trans, XAResource xar, ConnectionManagerProperties properties, AllocManagedConnection amc)
  {
    super(pool, conn, logger);
    this._amc = amc;
    this._trans = trans;
    this._properties = properties;
    this._xar = xar;
  }

  public void connectionClosed(ConnectionEvent event) {
    try {
      // Statuses 3 and 4 are STATUS_COMMITTED and STATUS_ROLLEDBACK, where delisting no longer
      // applies; the flag passed is TMSUCCESS. Clearing _trans stops a second close event from
      // delisting again.
      if ((this._trans != null) && (this._xar != null) && (this._trans.getStatus() != 3) && (this._trans.getStatus() != 4))
      {
        this._trans.delistResource(this._xar, 67108864);

        this._trans = null;
      }

      // When pool-on-commit is set, the transaction's synchronization does the release instead.
      if ((!this._properties.getPoolOnCommit()) && (!this._amc.isConnectionDestroyed()))
      {
        WmXAConnectionManager.releaseFromPool(this._amc, false);
      }
    } catch (ISRuntimeException ire) {
      this._logger.reportError(ire, 100, new String[] { this._connectionName });

      throw ire;
    } catch (SystemException se) {
      this._logger.reportError(se, 100, new String[] { this._connectionName });
    }
  }

  public void connectionErrorOccurred(ConnectionEvent event)
  {
    if ((event instanceof WmConnectionEvent) && (((WmConnectionEvent)event).isPoolReset()))
    {
      this._pool.resetPool(this._conn);
    } else {
      this._pool.invalidateConnection(this._conn);
      try {
        if ((this._trans != null) && (this._xar != null) && (this._trans.getStatus() != 3) && (this._trans.getStatus() != 4))
        {
          this._trans.setRollbackOnly();
        }
      }
      catch (Throwable t)
      {
        this._logger.reportError(t, 100, new String[] { this._connectionName });
      }
    }
  }

  public void connectionDestroyed()
  {
    super.connectionDestroyed();
    this._amc.setConnectionDestroyed(true);
  }
}
