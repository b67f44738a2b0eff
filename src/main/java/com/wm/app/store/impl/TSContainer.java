package com.wm.app.store.impl;

import com.wm.app.store.IEndPoint;
import com.wm.app.store.IExceptionListener;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.IRejectedMsgListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSStoppedException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.pool.PooledThread;

import java.util.List;
import java.util.Vector;

/**
 * Common part of the owners of message stores in the transient store: an endpoint (under the
 * factory's root) and the consumers (under their endpoint, see TSCommon). Each has a node of its own, named by
 * its id, in which its settings are kept as values and its message stores as child nodes.
 * Settings left unset (-1) fall back to those of the endpoint, then of the factory.
 * Status codes: 1 created, 2 started, 3 stopped, 4 closed.
 */
public abstract class TSContainer implements ITSCommon {

  private static final String EXCP001 = "BAT.0000.0024";
  private static final String EXCP002 = "BAT.0000.0026";
  private static final String EXCP003 = "BAT.0000.0034";

  protected TransientStoreFactory _factory;
  /** The endpoint of a consumer; null for an endpoint. */
  protected TSEndPoint _parent;
  protected String _id;
  /** This object's own node. */
  protected IData _container;
  protected IDataSharedCursor _cursor;
  protected byte _status = 1;
  protected List<TSMessageStore> _msgStores = new Vector<TSMessageStore>();
  protected IMessageListener _msgListener;
  protected ITransaction _txn;
  protected byte _ackmode;
  protected boolean _transacted;
  protected long _ackTimeout = -1;
  protected long _msgHistLifetime = -1;

  /** An endpoint: its node under the factory's root. */
  protected TSContainer(TransientStoreFactory factory, String id) throws TSException {
    _factory = factory;
    _id = id;
    open(factory.getStore(), (byte) 0, false, -1, -1);
  }

  protected TSContainer(TSEndPoint endpoint, IData container, String id, byte ackmode, boolean transacted,
      long acktimeout, long histlife) throws TSException {
    _factory = (TransientStoreFactory) endpoint.getFactory();
    _parent = endpoint;
    _id = id;
    open(container, ackmode, transacted, acktimeout, histlife);
  }

  /** A second handle on the same node. */
  protected TSContainer(TSContainer other) throws TSException {
    _factory = other._factory;
    _parent = other._parent;
    _id = other._id;
    _container = other._container;
    _cursor = _container.getSharedCursor();
    _status = other._status;
    _msgStores = other._msgStores;
    _msgListener = other._msgListener;
    _ackmode = other._ackmode;
    _transacted = other._transacted;
    _ackTimeout = other._ackTimeout;
    _msgHistLifetime = other._msgHistLifetime;
  }

  /**
   * Finds or makes the node, reads the settings kept there (new settings are written), and lets
   * the subclass load what it keeps, all in one transaction.
   */
  private void open(IData parentNode, byte ackmode, boolean transacted, long acktimeout, long histlife)
      throws TSException {
    IDataSharedCursor pc = parentNode.getSharedCursor();
    ITransaction txn = null;
    try {
      txn = pc.startTXN();
      if (pc.first(_id))
        _container = (IData) pc.getValue();
      else
        _container = pc.insertDataAfter(_id);
      _cursor = _container.getSharedCursor();
      txn.joinTXN(_cursor);
      Object o = getParm(_cursor, TransientStoreFactory.ACKMODE);
      if (o instanceof Byte) {
        _ackmode = ((Byte) o).byteValue();
        _transacted = Boolean.TRUE.equals(getParm(_cursor, TransientStoreFactory.TRANSACTED));
        o = getParm(_cursor, TransientStoreFactory.ACKTIMEOUT);
        _ackTimeout = o instanceof Long ? ((Long) o).longValue() : -1;
        o = getParm(_cursor, TransientStoreFactory.HISTTIMEOUT);
        _msgHistLifetime = o instanceof Long ? ((Long) o).longValue() : -1;
      } else {
        _ackmode = ackmode;
        _transacted = transacted;
        _ackTimeout = acktimeout;
        _msgHistLifetime = histlife;
        setParm(_cursor, TransientStoreFactory.ACKMODE, Byte.valueOf(_ackmode));
        setParm(_cursor, TransientStoreFactory.TRANSACTED, Boolean.valueOf(_transacted));
        setParm(_cursor, TransientStoreFactory.ACKTIMEOUT, Long.valueOf(_ackTimeout));
        setParm(_cursor, TransientStoreFactory.HISTTIMEOUT, Long.valueOf(_msgHistLifetime));
      }
      init(txn);
      openStores(txn);
      txn.commitTXN();
      txn = null;
    } catch (TSException e) {
      abort(txn);
      throw e;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      pc.destroy();
    }
  }

  static void abort(ITransaction txn) {
    if (txn != null) {
      try {
        txn.abortTXN();
      } catch (Exception e) {
        // the original failure is reported
      }
    }
  }

  /** Registers the object and loads what it keeps, within the transaction that opened it. */
  protected abstract void init(ITransaction txn) throws TSException;

  /** Opens message stores of the object's own, within the transaction that opened it. */
  protected void openStores(ITransaction txn) throws TSException {
  }

  public abstract String getType();

  public String getId() {
    return _id;
  }

  public IEndPoint getEndpoint() {
    return _parent != null ? _parent : (IEndPoint) this;
  }

  public ITSFactory getFactory() {
    return _factory;
  }

  public Object getParm(IDataSharedCursor cursor, String key) throws TSException {
    return _factory.getParm(cursor, key);
  }

  public void setParm(IDataSharedCursor cursor, String key, Object value) throws TSException {
    _factory.setParm(cursor, key, value);
  }

  public long getDefaultAckTimeout() {
    if (_ackTimeout >= 0)
      return _ackTimeout;
    return _parent != null ? _parent.getDefaultAckTimeout() : _factory.getDefaultAckTimeout();
  }

  public long getDefaultMsgHistLifetime() {
    if (_msgHistLifetime >= 0)
      return _msgHistLifetime;
    return _parent != null ? _parent.getDefaultMsgHistLifetime() : _factory.getDefaultMsgHistLifetime();
  }

  public boolean getDefaultMsgSeqCheck() {
    return _parent != null ? _parent.getDefaultMsgSeqCheck() : _factory.getDefaultMsgSeqCheck();
  }

  /** Sets the default lifetime of message histories (seconds) of the stores made from now on. */
  public void setMsgHistLifetime(long life) throws TSException {
    setDefault(TransientStoreFactory.HISTTIMEOUT, life);
    _msgHistLifetime = life;
  }

  /** Sets the default acknowledgement timeout (seconds) of the stores made from now on. */
  public void setAckTimeout(long to) throws TSException {
    setDefault(TransientStoreFactory.ACKTIMEOUT, to);
    _ackTimeout = to;
  }

  private void setDefault(String key, long value) throws TSException {
    validateTimeout(value);
    IDataSharedCursor c = null;
    ITransaction txn = null;
    try {
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c, key, Long.valueOf(value));
      txn = _endTXN(txn);
    } catch (TSException e) {
      abort(txn);
      throw e;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      if (c != null)
        c.destroy();
    }
  }

  public IMessageListener getDefaultListener() {
    return _msgListener;
  }

  public void setListener(IMessageListener l) throws TSException {
    checkStatus();
    _msgListener = l;
  }

  public boolean isThreadPoolEnabled() {
    return _factory.isThreadPoolEnabled();
  }

  public PooledThread getPooledThread() {
    return _factory.getPooledThread();
  }

  /** With sequence checking on, a message must carry a positive sequence number. */
  public void validateSeqNumber(long seq, boolean check) throws TSException {
    if (check && seq <= 0)
      throw new TSException(EXCP001, new String[] { Long.toString(seq) },
          "invalid message sequence number {2}");
  }

  public void validateTimeout(long to) throws TSException {
    _factory.validateTimeout(to);
  }

  public boolean isStartable(boolean storeStartable) throws TSException {
    return storeStartable && _status != 4;
  }

  /**
   * Blocks while the factory is quiescing or stopped; before the factory's first start its stores
   * may start (the trigger stores start before the factories do).
   */
  public void checkState() throws TSException {
    if (_factory.isStarted() || _factory.isStopped())
      _factory.checkState();
  }

  public void incrActivity() {
    _factory.incrActivity();
  }

  public void decrActivity() {
    _factory.decrActivity();
  }

  public void notifyEvent(Object object) throws TSException {
    _factory.notifyEvent(object);
  }

  public void registerNotify(Object object, INotifyListener listener) throws TSException {
    _factory.registerNotify(object, listener);
  }

  public void addMsgStore(TSMessageStore store) {
    synchronized (_msgStores) {
      if (!_msgStores.contains(store))
        _msgStores.add(store);
    }
  }

  public void removeMsgStore(TSMessageStore store) throws TSException {
    _msgStores.remove(store);
  }

  /** The message store with the id among those open, or null. */
  TSMessageStore findMsgStore(String id) {
    synchronized (_msgStores) {
      for (TSMessageStore ms : _msgStores)
        if (ms.getId().equals(id))
          return ms;
    }
    return null;
  }

  public void addException(IData info) {
    IExceptionListener l = _factory.getDefaultExceptionListener();
    if (l != null)
      l.handleException(info);
  }

  public void _rejectMessage(TSMessageState state, ITransaction txn) throws TSException {
    ((TSEndPoint) getEndpoint()).storeRejected(state, txn);
  }

  public void _notifyRejectHandler() throws TSException {
    IRejectedMsgListener l = _factory.getDefaultRejectListener();
    if (l != null)
      l.handleRejectedMessages(getEndpoint().getRejectMsgStore());
  }

  /** Starts the message stores that are not started. */
  public void startAll() throws TSException {
    checkStatus(true);
    IMessageStore[] stores;
    synchronized (_msgStores) {
      stores = _msgStores.toArray(new IMessageStore[_msgStores.size()]);
    }
    for (IMessageStore ms : stores)
      if (!ms.isStarted())
        ms.start();
    _status = 2;
  }

  public void stop() throws TSException {
    checkStatus();
    IMessageStore[] stores;
    synchronized (_msgStores) {
      stores = _msgStores.toArray(new IMessageStore[_msgStores.size()]);
    }
    for (IMessageStore ms : stores)
      if (ms.isStarted())
        ms.stop();
    _status = 3;
  }

  /** Waits for the work in progress of the message stores and stops them. */
  public void quiesce() throws TSException {
    checkStatus();
    IMessageStore[] stores;
    synchronized (_msgStores) {
      stores = _msgStores.toArray(new IMessageStore[_msgStores.size()]);
    }
    for (IMessageStore ms : stores)
      if (ms.isStarted())
        ms.quiesce();
    _status = 3;
  }

  public boolean isStarted() {
    return _status == 2;
  }

  public boolean isStopped() {
    return _status == 3;
  }

  public boolean isClosed() {
    return _status == 4;
  }

  /** Whether none of the message stores holds active or pending messages. */
  public boolean isEmpty() throws TSException {
    IMessageStore[] stores;
    synchronized (_msgStores) {
      stores = _msgStores.toArray(new IMessageStore[_msgStores.size()]);
    }
    for (IMessageStore ms : stores)
      if (!ms.isEmpty())
        return false;
    return true;
  }

  /** Closes the message stores; the object can't be used afterwards. */
  public void close() throws TSException {
    IMessageStore[] stores;
    synchronized (_msgStores) {
      stores = _msgStores.toArray(new IMessageStore[_msgStores.size()]);
    }
    for (IMessageStore ms : stores)
      if (!ms.isClosed())
        ms.close();
    _msgStores.clear();
    _status = 4;
    if (_cursor != null)
      _cursor.destroy();
  }

  void checkStatus() throws TSException {
    checkStatus(false);
  }

  /** Fails when the object is closed, or (unless chkcloseonly) stopped. */
  void checkStatus(boolean chkcloseonly) throws TSException {
    if (_status == 4)
      throw new TSClosedException(EXCP002, new String[] { getId(), getType() }, "{2} {3} has been closed");
    if (!chkcloseonly && _status == 3)
      throw new TSStoppedException(EXCP003, new String[] { getId(), getType() }, "{2} {3} has been stopped");
  }

  ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {
    return c.startTXN();
  }

  ITransaction _endTXN(ITransaction txn) throws TransactionException {
    if (txn != null)
      txn.commitTXN();
    return null;
  }

  ITransaction _abortTXN(ITransaction txn) throws TransactionException {
    if (txn != null)
      txn.abortTXN();
    return null;
  }
}
