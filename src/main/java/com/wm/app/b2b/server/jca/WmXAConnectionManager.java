/*
 * Allocates pooled connections enlisted in the current transaction of a TransactionManager,
 * beginning a transaction when the thread has none. The XAResource of each connection is enlisted,
 * or its local transaction wrapped as one. With pool-on-commit, a Synchronization returns the
 * connection after the transaction completes; otherwise the event listener returns it on close.
 * setTransactionManager must be called before allocateConnection.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class WmXAConnectionManager extends WmConnectionManager
{
  TransactionManager _transmgr = null;

  public static ConnectionManager getInstance() {
    return new WmXAConnectionManager();
  }

  public static ConnectionManager getInstance(String logFile) throws ResourceException {
    WmXAConnectionManager wcm = new WmXAConnectionManager();
    wcm.setLogFile(logFile);
    return wcm;
  }
  WmXAConnectionManager() {
  }
  /**
   * Borrows through the base class, then enlists the connection. A failure before the handle is
   * requested releases the connection with close true; ResourceException and ISRuntimeException
   * are rethrown as they are, and any other exception is wrapped in error 106.
   */
  public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info) throws ResourceException { AllocManagedConnection amc = super.allocateManagedConnection(mcf, info);
    ManagedConnection mc = amc.getManagedConnection();
    if (mc == null) {
      throw WmConnectionLogger.genResourceException(107, new String[] { getLogger().getPoolName() });
    }
    XAResource xar = null;
    Transaction tran = null;
    Object connHandle;
    Exception retrievalError;
    try {
      // A NotSupportedException here is treated like a null resource, so the local transaction
      // path below handles it.
      try {
        xar = mc.getXAResource();
      }
      catch (NotSupportedException notSupported) {
        // no XA support; fall back to the local transaction below
      }
      if (xar == null) {
        LocalTransaction lt = mc.getLocalTransaction();
        if (lt == null) {
          String msg = WmConnectionLogger.buildResourceBundleString(108, new String[] { WmConnectionLogger.getConnectionName(mc) });

          throw new NotSupportedException(msg);
        }

        xar = new WmLocalXAResource(lt);
      }
      tran = this._transmgr.getTransaction();

      // With no transaction on the thread, one is begun so the connection always has one to join.
      if (tran == null)
      {
        this._transmgr.begin();
        tran = this._transmgr.getTransaction();
      }

      boolean enlisted = tran.enlistResource(xar);

      if (!enlisted) {
        ISRuntimeException iex = new ISRuntimeException("SCC." + 126 + "." + "109", WmConnectionBundle.class.getName(), 126, 109, new String[] { WmConnectionLogger.getConnectionName(mc) });

        // A TransactionImpl left with no enlisted resources is rolled back so a failed enlistment
        // does not leave an empty transaction open.
        if (((tran instanceof TransactionImpl)) && (((TransactionImpl)tran).enlistedResources() == 0))
        {
          tran.rollback();
        }
        throw iex;
      }

      // Under pool-on-commit, the connection stays borrowed until the transaction completes.
      if (this._properties.getPoolOnCommit())
      {
        tran.registerSynchronization(makeSync(amc, tran, xar));
      }

      registerListener(amc.getPool(), mc, tran, xar, amc);

      connHandle = null;
      retrievalError = null;
    }
    catch (Exception ex) {
      releaseFromPool(amc, true);

      if ((ex instanceof ResourceException))
        throw ((ResourceException)ex);
      if ((ex instanceof ISRuntimeException))
        throw ((ISRuntimeException)ex);
      ResourceException re = WmConnectionLogger.genResourceException(106, new String[] { getLogger().getPoolName() });
      re.setLinkedException(ex);
      throw re;
    }

    try
    {
      connHandle = mc.getConnection(null, info);
    } catch (Exception ex) {
      getLogger().reportError(ex);
      retrievalError = ex;
    }

    if ((connHandle != null) && (retrievalError == null)) {
      return connHandle;
    }

    try
    {
      // 536870912 is TMFAIL, which ends the branch as failed before the connection is released
      // with close true.
      tran.delistResource(xar, 536870912);

      releaseFromPool(amc, true);
    } catch (Throwable se) {
      getLogger().reportError(se);
    }
    ResourceException rex = WmConnectionLogger.genResourceException(110, new String[] { WmConnectionLogger.getConnectionName(mc) });

    if (retrievalError != null) {
      rex.setLinkedException(retrievalError);
    }
    throw rex;
  }

  /**
   * Attaches the XA listener only when both transaction and resource exist; this overload does not
   * call the base registration.
   */
  void registerListener(ConnectionPool pool, ManagedConnection mc, Transaction trans, XAResource xar, AllocManagedConnection amc)
  {
    if ((trans == null) || (xar == null)) {
      return;
    }
    mc.addConnectionEventListener(new WmXAConnectionEventListener(pool, mc, getLogger(), trans, xar, this._properties, amc));
  }

  public void setTransactionManager(TransactionManager transmgr)
  {
    this._transmgr = transmgr;
  }

  public TransactionManager getTransactionManager() {
    return this._transmgr;
  }

  /**
   * Skips a connection that has no pool or is marked destroyed. A failure is logged with code 101
   * and not rethrown, so callers in cleanup paths keep their original error.
   */
  static void releaseFromPool(AllocManagedConnection amc, boolean close) {
    try {
      ConnectionPool pool = amc.getPool();

      if ((pool != null) && (!amc.isConnectionDestroyed()))
      {
        pool.releaseConnection(amc.getManagedConnection(), close);
      }
    } catch (Throwable ex) {
      amc.getLogger().reportError(ex, 101, new String[] { WmConnectionLogger.getConnectionName(amc.getManagedConnection()) });
    }
  }

  Synchronization makeSync(final AllocManagedConnection amc, Transaction tran, final XAResource xar)
  {
    return new Synchronization()
    {
      public void beforeCompletion()
      {
      }

      // Status 3 (committed) or 4 (rolled back) releases with close false; every other status,
      // including active, marked rollback and prepared, sets close true.
      public void afterCompletion(int status) {
        boolean close = false;

        switch (status) {
        case 3:
        case 4:
          break;
        case 0:
        case 1:
        case 2:
        default:
          close = true;
        }

        WmXAConnectionManager.releaseFromPool(amc, close);
      }
    };
  }
}
