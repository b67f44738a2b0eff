/*
 * Routes connection requests from resource adapters to connection pools, one per factory, and
 * gathers their statistics. setConfiguration must run first: it stores the properties, subject and
 * request info, closes any pool already registered under the factory's hash code, and stores a new
 * concurrent or plain pool under that key. allocateConnection then looks up the pool by the same
 * hash code, takes a managed connection, attaches an event listener and returns a connection
 * handle; if the handle cannot be obtained, it releases the managed connection. The state and time
 * queries read only the first pool the iteration finds, while the hit, miss and connection counts
 * add up every pool.
 */
package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class WmConnectionManager implements ConnectionManager {
  private final WmConnectionLogger _logger;
  /**
   * Pools keyed by the Integer hash code of their ManagedConnectionFactory, so two factories with
   * equal hash codes share one entry.
   */
  Map pools = null;
  /**
   * Stays null until setConfiguration runs; allocateConnection checks it to reject use before
   * configuration.
   */
  ConnectionManagerProperties _properties = null;
  Subject _subject = null;
  ConnectionRequestInfo _cxRequestInfo = null;

  public static ConnectionManager getInstance() {
    return new WmConnectionManager();
  }

  /**
   * With supportTx true, returns the subclass that enlists each allocated connection in a
   * transaction; otherwise returns a plain manager.
   */
  public static ConnectionManager getInstance(boolean supportTx) {
    if (supportTx) {
      return new WmXAConnectionManager();
    }

    return new WmConnectionManager();
  }

  WmConnectionManager() {
    this.pools = new Hashtable();
    this._logger = new WmConnectionLogger();
  }

  public WmConnectionLogger getLogger() {
    return this._logger;
  }

  public ConnectionManagerProperties getConfiguration() {
    return this._properties;
  }

  /**
   * Replaces the pool for this factory, using a default ConnectionManagerProperties when
   * properties is null. The subject and request info are kept on the manager and also passed to
   * the new pool.
   */
  public synchronized void setConfiguration(ConnectionManagerProperties properties, ManagedConnectionFactory factory, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
    this._subject = subject;
    this._cxRequestInfo = cxRequestInfo;

    if (properties == null)
      this._properties = new ConnectionManagerProperties();
    else {
      this._properties = properties;
    }

    try
    {
      // Closing the old pool with true before the later put keeps it from staying open after its
      // map entry is overwritten.
      ConnectionPool pool = (ConnectionPool)this.pools.get(new Integer(factory.hashCode()));
      if (pool != null) {
        pool.close(true);
      }
      // The one shared logger takes the name of the factory configured last: its loggable name if
      // it is a LogDescriptor, otherwise its hash code as text.
      if (factory instanceof LogDescriptor)
        this._logger.setPoolName(((LogDescriptor)factory).getLoggableName());
      else {
        this._logger.setPoolName(String.valueOf(factory.hashCode()));
      }
      // The server property watt.art.concurrent.ConnectionPool, false by default, selects the
      // concurrent pool implementation.
      if (Config.getBooleanProperty(false, "watt.art.concurrent.ConnectionPool")) {
        pool = new WmConcurrentConnectionPool(this._properties, factory, cxRequestInfo, subject, this._logger);
        WmConnectionLogger.log("Creating the Concurrent Pool implemenation of Connection Pool ");
      } else {
        pool = new WmConnectionPool(this._properties, factory, cxRequestInfo, subject, this._logger);
      }

      this.pools.put(new Integer(factory.hashCode()), pool);
    }
    catch (ResourceException re)
    {
      throw re;
    }
  }

  /**
   * Works like the four-argument form, but also registers the new pool with the heartbeat manager
   * before storing it.
   */
  public synchronized void setConfiguration(ConnectionManagerProperties properties, ManagedConnectionFactory factory, Subject subject, ConnectionRequestInfo cxRequestInfo, ConnectionHeartBeatManager hbm)
    throws ResourceException
  {
    this._subject = subject;
    this._cxRequestInfo = cxRequestInfo;

    if (properties == null)
      this._properties = new ConnectionManagerProperties();
    else {
      this._properties = properties;
    }

    try
    {
      ConnectionPool pool = (ConnectionPool)this.pools.get(new Integer(factory.hashCode()));
      if (pool != null) {
        pool.close(true);
      }
      if (factory instanceof LogDescriptor)
        this._logger.setPoolName(((LogDescriptor)factory).getLoggableName());
      else {
        this._logger.setPoolName(String.valueOf(factory.hashCode()));
      }
      if (Config.getBooleanProperty(false, "watt.art.concurrent.ConnectionPool")) {
        pool = new WmConcurrentConnectionPool(this._properties, factory, cxRequestInfo, subject, this._logger);
        WmConnectionLogger.log("Creating the Concurrent Pool implemenation of Connection Pool ");
      } else {
        pool = new WmConnectionPool(this._properties, factory, cxRequestInfo, subject, this._logger);
      }

      // No heartbeat is set up when hbm is null; the interval is read from _properties, so this
      // step must come after the null fallback above.
      if (hbm != null) {
        pool.registerHeartBeatManager(hbm, this._properties.getHeartBeatInterval());
      }

      this.pools.put(new Integer(factory.hashCode()), pool);
    }
    catch (ResourceException re)
    {
      throw re;
    }
  }

  /**
   * Resets the pool registered under this factory's hash code; a null factory is reported with
   * error 104 and the logger's current pool name.
   */
  public synchronized void reset(ManagedConnectionFactory factory) throws ResourceException {
    if (factory == null) {
      throw WmConnectionLogger.genResourceException(104, new String[] { this._logger.getPoolName() });
    }
    Integer poolkey = new Integer(factory.hashCode());
    ConnectionPool pool = (ConnectionPool)this.pools.get(poolkey);

    // Passing null to resetPool names no single connection.
    pool.resetPool(null);
  }

  public synchronized void setLogWriter(PrintWriter log) {
    this._logger.setSecondaryDest(log);
  }

  /**
   * Opens the named file, truncating any existing content, and makes it the logger's secondary
   * destination; FileNotFoundException is rethrown as a ResourceException linked to the original.
   */
  public synchronized void setLogFile(String name) throws ResourceException {
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(name);
    } catch (FileNotFoundException fnfe) {
      ResourceException re = new ResourceException(fnfe.getLocalizedMessage());
      re.setLinkedException(fnfe);
      throw re;
    }

    PrintWriter pw = new PrintWriter(fos);
    this._logger.setSecondaryDest(pw);
  }

  /**
   * Checks configuration and factory, borrows a managed connection, and registers a listener so
   * later close and error events reach the pool before asking for a handle. If the handle is null
   * or getConnection throws, the connection is released with true and error 110 is thrown, linked
   * to the cause when there was one.
   */
  public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info) throws ResourceException
  {
    // Both checks raise code 105; before configuration the name comes from the factory when it is
    // a LogDescriptor and is empty otherwise.
    if (this._properties == null) {
      String name = "";
      if ((mcf != null) && ((mcf instanceof LogDescriptor))) {
        name = ((LogDescriptor)mcf).getLoggableName();
      }
      throw WmConnectionLogger.genResourceException(105, new String[] { name });
    }
    if (mcf == null) {
      throw WmConnectionLogger.genResourceException(105, new String[] { this._logger.getPoolName() });
    }

    AllocManagedConnection amc = allocateManagedConnection(mcf, info);

    if ((amc == null) || (amc.getManagedConnection() == null)) {
      throw WmConnectionLogger.genResourceException(107, new String[] { getLogger().getPoolName() });
    }

    // The transaction and XA arguments are null here; the base listener uses only the pool, the
    // connection and the logger.
    registerListener(amc.getPool(), amc.getManagedConnection(), null, null);
    Object connHandle = null;
    Exception retrievalError = null;
    ManagedConnection mc = amc.getManagedConnection();
    try
    {
      connHandle = mc.getConnection(null, info);
    } catch (Exception ex) {
      retrievalError = ex;
    }

    if ((connHandle != null) && (retrievalError == null)) {
      return connHandle;
    }

    try
    {
      ConnectionPool pool = amc.getPool();
      // Release is skipped for a connection marked destroyed, and a failure here is only logged,
      // so the 110 error still reaches the caller.
      if ((pool != null) && (!amc.isConnectionDestroyed())) {
        pool.releaseConnection(amc.getManagedConnection(), true);
      }
    }
    catch (Exception se) {
      getLogger().reportError(se);
    }
    ResourceException rex = WmConnectionLogger.genResourceException(110, new String[] { WmConnectionLogger.getConnectionName(mc) });

    if (retrievalError != null) {
      rex.setLinkedException(retrievalError);
    }

    throw rex;
  }

  /**
   * Looks up the pool by the factory's hash code and borrows a connection with a null subject: a
   * missing pool gives 105 and a null connection gives 107. Each ResourceException is logged under
   * code 106 before being rethrown. The logger's writer, when set, goes to the connection, and the
   * returned bundle keeps connection, pool and logger together for the later release.
   */
  AllocManagedConnection allocateManagedConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info) throws ResourceException
  {
    ManagedConnection mc = null;
    try {
      ConnectionPool pool = (ConnectionPool)this.pools.get(new Integer(mcf.hashCode()));

      if (pool == null) {
        throw WmConnectionLogger.genResourceException(105, new String[] { this._logger.getPoolName() });
      }

      mc = pool.getConnection(null, info);

      if (mc == null) {
        throw WmConnectionLogger.genResourceException(107, new String[] { this._logger.getPoolName() });
      }

      if (this._logger.getLogWriter() != null) {
        mc.setLogWriter(this._logger.getLogWriter());
      }

      return new AllocManagedConnection(mc, pool, this._logger);
    } catch (ResourceException re) {
      this._logger.reportError(re, 106, new String[] { this._logger.getPoolName() });
      throw re;
    }
  }

  /**
   * Closes every registered pool with the given force flag; the pools stay in the map.
   */
  public synchronized void shutdown(boolean force)
    throws ResourceException
  {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    ConnectionPool pool;
    while (iter.hasNext()) {
      pool = (ConnectionPool)this.pools.get(iter.next());
      if (pool != null) {
        pool.close(force);
      }
    }
  }

  void registerListener(ConnectionPool pool, ManagedConnection mc, Transaction trans, XAResource xar)
  {
    mc.addConnectionEventListener(new WmConnectionEventListener(pool, mc, getLogger()));
  }

  /**
   * Builds NumberOfPools plus a PoolManagers record keyed by each pool's toString, with that
   * pool's own statistics as the value.
   */
  private IData getPoolStats() {
    IData report = IDataFactory.create();
    IDataCursor ic = report.getCursor();
    ic.insertAfter("NumberOfPools", new Integer(this.pools.size()));
    IData pm = IDataFactory.create();
    ic.insertAfter("PoolManagers", pm);
    IDataCursor ic2 = pm.getCursor();
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    ConnectionPool p;
    while (iter.hasNext()) {
      p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        ic2.insertAfter(p.toString(), p.getStats());
      }
    }
    return report;
  }

  public IData getAllStatistics() {
    IData report = IDataFactory.create();
    IDataCursor ic = report.getCursor();
    // PoolProperties is inserted as null before configuration, so the key is present either way.
    if (this._properties != null)
      ic.insertAfter("PoolProperties", this._properties.getIData());
    else {
      ic.insertAfter("PoolProperties", null);
    }
    ic.insertAfter("PoolStatistics", getPoolStats());
    ic.destroy();
    return report;
  }

  /**
   * Returns the state of the first pool the Hashtable iteration yields, or 3 when none is
   * registered; with several pools the iteration order decides which one is read.
   */
  public int getState() {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    ConnectionPool p;
    while (iter.hasNext()) {
      p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        return p.getState();
      }
    }

    return 3;
  }

  public int queryConnectionState()
  {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    ConnectionPool p;
    while (iter.hasNext()) {
      p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        return p.queryConnectionState();
      }
    }

    return 3;
  }

  public long getLastErrorTime()
  {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    ConnectionPool p;
    while (iter.hasNext()) {
      p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        return p.getLastErrorOccurred();
      }
    }

    return 0L;
  }

  /**
   * Adds up every pool, unlike the state and time queries, which read only the first.
   */
  public long getHits()
  {
    long hits = 0L;
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        hits += p.getHits();
      }
    }
    return hits;
  }

  public long getMisses()
  {
    long misses = 0L;
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        misses += p.getMisses();
      }
    }
    return misses;
  }

  public int getBusyConnections()
  {
    int busy = 0;
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        busy += p.getBusyConnections();
      }
    }
    return busy;
  }

  public int getFreeConnections()
  {
    int avail = 0;
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        avail += p.getAvailConnections();
      }
    }
    return avail;
  }

  public int getTotalConnections()
  {
    int total = 0;
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        total += p.getTotalConnections();
      }
    }
    return total;
  }

  public IData[] getInterruptedThreadStatus()
  {
    // Stays null when no pool is registered.
    IData[] stats = (IData[])null;
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null)
      {
        stats = p.getInterruptedThreadStats();

        break;
      }
    }

    return stats;
  }

  public String getPoolStatus()
  {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        return p.getPoolStatus();
      }
    }
    // DOWN is reported when no pool is registered.
    return "DOWN";
  }

  public long getLastConnectionCreatedTime()
  {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        return p.getLastConnectionCreatedTime();
      }
    }
    return 0L;
  }

  public long getLastConnectionReturnedTime() {
    Set keys = this.pools.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      ConnectionPool p = (ConnectionPool)this.pools.get(iter.next());
      if (p != null) {
        return p.getLastConnectionReturnedTime();
      }
    }
    return 0L;
  }

  public IData getPoolProperties() {
    // Returns null before configuration.
    if (this._properties == null) {
      return null;
    }
    return this._properties.getIData();
  }
}
