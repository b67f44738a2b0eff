package com.wm.app.store.impl;

import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple queue of the transient store: a node under the factory's simple queue root that holds
 * the messages under increasing keys; its mode is kept in the factory's simple queue settings. In
 * mode 1 (at least once) a message got stays in the store until it is acknowledged, and a nack
 * puts the messages got since the last acknowledgement back at the front; in mode 2 (at most once)
 * a message is removed when it is got. The queue is its own consumer and producer.
 */
public class TSSimpleQueue implements ISimpleQueue {

  public static final int AT_LEAST_ONCE = 1;
  public static final int AT_MOST_ONCE = 2;

  private static final String EXCP001 = "BAT.0000.0040";
  private static final String EXCP002 = "BAT.0000.0026";

  private final TransientStoreFactory _factory;
  private final String _id;
  private final int _mode;
  private IData _node;
  private final LinkedList<String> _keys = new LinkedList<String>();
  private final List<String> _inflight = new ArrayList<String>();
  private long _next;
  private boolean _closed;

  /** Opens the queue, making it first when it does not exist. */
  public TSSimpleQueue(TransientStoreFactory factory, String id, int mode) throws TSException {
    _factory = factory;
    _id = id;
    _mode = mode;
    open(true);
  }

  /** Opens an existing queue with its saved mode; fails when there is no such queue. */
  public TSSimpleQueue(TransientStoreFactory factory, String id) throws TSException {
    _factory = factory;
    _id = id;
    Object m = factory.getParm(factory.getSimpleQueueParmCursor(), id);
    _mode = m instanceof Integer ? ((Integer) m).intValue() : AT_LEAST_ONCE;
    open(false);
  }

  private void open(boolean create) throws TSException {
    IDataSharedCursor qc = null;
    IDataSharedCursor pc = null;
    ITransaction txn = null;
    try {
      qc = _factory.getSimpleQueueCursor().getCursorClone();
      pc = _factory.getSimpleQueueParmCursor().getCursorClone();
      txn = qc.startTXN();
      txn.joinTXN(pc);
      if (qc.first(_id) && qc.getValue() instanceof IData) {
        _node = (IData) qc.getValue();
      } else if (create) {
        qc.last();
        _node = qc.insertDataAfter(_id);
      } else {
        throw new TSException(EXCP001, new String[] { _id }, "SimpleQueue {2} not found.");
      }
      if (create)
        _factory.setParm(pc, _id, Integer.valueOf(_mode));
      IDataSharedCursor c = _node.getSharedCursor();
      txn.joinTXN(c);
      while (c.next()) {
        String key = c.getKey();
        _keys.add(key);
        _next = Math.max(_next, Long.parseLong(key) + 1);
      }
      c.destroy();
      txn.commitTXN();
      txn = null;
    } catch (TSException e) {
      abort(txn);
      throw e;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      if (qc != null)
        qc.destroy();
      if (pc != null)
        pc.destroy();
    }
    _factory.addSimpleQueue(this);
  }

  private static void abort(ITransaction txn) {
    if (txn != null) {
      try {
        txn.abortTXN();
      } catch (Exception e) {
        // the original failure is reported
      }
    }
  }

  public String getId() {
    return _id;
  }

  public boolean isAtLeastOnce() throws TSException {
    return _mode != AT_MOST_ONCE;
  }

  public boolean isAtMostOnce() throws TSException {
    return _mode == AT_MOST_ONCE;
  }

  public synchronized boolean isClosed() throws TSException {
    return _closed;
  }

  public synchronized boolean isEmpty() throws TSException {
    return _keys.isEmpty() && _inflight.isEmpty();
  }

  public synchronized int size() throws TSException {
    return _keys.size();
  }

  public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException {
    return this;
  }

  public ISimpleQueueProducer createSimpleQueueProducer() throws TSException {
    return this;
  }

  public void registerNotify(INotifyListener listener) throws TSException {
    _factory.registerNotify(this, listener);
  }

  public void put(Object msg) throws TSException {
    if (msg != null)
      put(new Object[] { msg });
  }

  public void put(Object[] msgs) throws TSException {
    if (msgs == null || msgs.length == 0)
      return;
    synchronized (this) {
      check();
      List<String> added = new ArrayList<String>();
      IDataSharedCursor c = _node.getSharedCursor();
      ITransaction txn = null;
      try {
        txn = c.startTXN();
        c.last();
        for (Object m : msgs) {
          String key = Long.toString(_next + added.size());
          c.insertAfter(key, m);
          added.add(key);
        }
        txn.commitTXN();
        txn = null;
        _next += added.size();
        _keys.addAll(added);
        notifyAll();
      } catch (Exception e) {
        abort(txn);
        throw new TSException(e);
      } finally {
        c.destroy();
      }
    }
    _factory.notifyEvent(this);
  }

  public Object get() throws TSException {
    return getWait(0);
  }

  public Object[] get(int count) throws TSException {
    return getWait(count, 0);
  }

  public Object getWait(int time) throws TSException {
    Object[] o = getWait(1, time);
    return o.length == 0 ? null : o[0];
  }

  /** Gets up to count messages, waiting up to time ms (0 or less: not at all) for the first. */
  public synchronized Object[] getWait(int count, int time) throws TSException {
    check();
    long end = System.currentTimeMillis() + Math.max(0, time);
    while (_keys.isEmpty() && time > 0) {
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        break;
      try {
        wait(left);
      } catch (InterruptedException e) {
        return new Object[0];
      }
      check();
    }
    int n = Math.min(Math.max(count, 1), _keys.size());
    List<String> keys = new ArrayList<String>(_keys.subList(0, n));
    Object[] out = new Object[n];
    IDataSharedCursor c = _node.getSharedCursor();
    ITransaction txn = null;
    try {
      txn = c.startTXN();
      for (int i = 0; i < n; i++) {
        if (c.first(keys.get(i))) {
          out[i] = c.getValue();
          if (_mode == AT_MOST_ONCE)
            c.delete();
        }
      }
      txn.commitTXN();
      txn = null;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      c.destroy();
    }
    _keys.subList(0, n).clear();
    if (_mode != AT_MOST_ONCE)
      _inflight.addAll(keys);
    return out;
  }

  /** Removes the messages got since the last acknowledgement from the store. */
  public synchronized void ack() throws TSException {
    if (_inflight.isEmpty())
      return;
    IDataSharedCursor c = _node.getSharedCursor();
    ITransaction txn = null;
    try {
      txn = c.startTXN();
      for (String key : _inflight)
        if (c.first(key))
          c.delete();
      txn.commitTXN();
      txn = null;
      _inflight.clear();
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      c.destroy();
    }
  }

  /** Puts the messages got since the last acknowledgement back at the front of the queue. */
  public synchronized void nack() throws TSException {
    _keys.addAll(0, _inflight);
    _inflight.clear();
    notifyAll();
  }

  public synchronized void close() throws TSException {
    _closed = true;
    notifyAll();
    _factory.removeSimpleQueue(this);
  }

  private void check() throws TSException {
    if (_closed)
      throw new TSClosedException(EXCP002, new String[] { _id, "SimpleQueue" }, "{2} {3} has been closed");
  }
}
