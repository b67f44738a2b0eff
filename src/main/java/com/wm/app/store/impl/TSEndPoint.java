/*
 * Keeps an endpoint of the transient store, with its producers, its consumers and an optional
 * reject store. Construction opens the reject store and every producer and consumer kept under the
 * endpoint's node, then registers the endpoint with the factory. Producers are tracked as the
 * container's message stores, consumers in a local list, and lookups check that memory before the
 * kept nodes. The lifecycle calls (startAll, quiesce, close) walk the reject store, the inherited
 * stores and the consumers in a fixed order.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.IProducer;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An endpoint of the transient store: a node under the factory's root that holds the endpoint's
 * producers (under "Producers") and consumers (under "Consumers"). Each endpoint also has a reject
 * store, under the factory's node for rejected messages, that takes the messages that its stores
 * reject. Making an endpoint registers it with the factory and opens the producers and consumers
 * kept for it.
 */
public class TSEndPoint extends TSContainer implements IEndPoint {

  /**
   * Code used for a duplicate producer or consumer id.
   */
  private static final String EXCP001 = "BAT.0000.0004";
  /**
   * Code used for both a missing producer or consumer and a missing reject store.
   */
  private static final String EXCP002 = "BAT.0000.0005";
  private static final String CONSUMERS = "Consumers";
  private static final String PRODUCERS = "Producers";
  /** The factory's node for rejected messages (see TransientStoreFactory). */
  private static final String REJECTED = "Rejected Messages";

  private IData _consumerNode;
  private IData _producerNode;
  /**
   * Consumers open in memory; compound steps such as check-then-add lock the list itself.
   */
  private final List<IConsumer> _consumers = new Vector<IConsumer>();
  private TSMessageStore _rejectStore;
  /**
   * True only while loadAll builds the reject store, so addMsgStore does not list it as a
   * producer.
   */
  private boolean _openingRejectStore;

  public TSEndPoint(TransientStoreFactory factory, String id) throws TSException {
    super(factory, id);
    // loadAll reads _producerNode and _consumerNode, so init must have set them before this call.
    loadAll();
    factory.addEndpoint(this);
  }

  protected void init(ITransaction txn) throws TSException {
    _consumerNode = child(CONSUMERS);
    _producerNode = child(PRODUCERS);
  }

  /**
   * Returns the existing child node under key, or inserts a new one; any cursor failure is
   * rethrown as a TSException.
   */
  private IData child(String key) throws TSException {
    try {
      if (_cursor.first(key))
        return (IData) _cursor.getValue();
      return _cursor.insertDataAfter(key);
    } catch (Exception e) {
      throw new TSException(e);
    }
  }

  /** Opens the reject store, the producers and the consumers kept for the endpoint. */
  private void loadAll() throws TSException {
    // The three cursors join one transaction so the reject store and producers are opened
    // atomically; they are destroyed in finally even on failure.
    IDataSharedCursor root = _factory.getStore().getSharedCursor();
    IDataSharedCursor pc = _producerNode.getSharedCursor();
    IDataSharedCursor cc = _consumerNode.getSharedCursor();
    ITransaction txn = null;
    try {
      txn = root.startTXN();
      txn.joinTXN(pc);
      txn.joinTXN(cc);
      if (root.first(REJECTED)) {
        _openingRejectStore = true;
        try {
          // The reject store takes the endpoint's own id as its id.
          _rejectStore = new TSMessageStore(this, (IData) root.getValue(), _id, txn);
        } finally {
          _openingRejectStore = false;
        }
      }
      for (String id : childIds(pc))
        new TSProducer(this, _producerNode, id, txn);
      // Consumer ids are read inside the transaction, but the consumers are opened after the
      // commit, with no transaction.
      List<String> consumers = childIds(cc);
      txn.commitTXN();
      // Cleared after the commit so the catch blocks pass null, not the committed transaction, to
      // abort.
      txn = null;
      for (String id : consumers)
        new TSConsumer(this, _consumerNode, id);
    } catch (TSException e) {
      abort(txn);
      throw e;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      root.destroy();
      pc.destroy();
      cc.destroy();
    }
  }

  /**
   * Collects the keys of entries whose values are IData nodes from the cursor's position onward;
   * other entries are skipped, and an empty node gives an empty list.
   */
  private static List<String> childIds(IDataSharedCursor c) throws Exception {
    List<String> ids = new ArrayList<String>();
    while (c.next())
      if (c.getValue() instanceof IData)
        ids.add(c.getKey());
    return ids;
  }

  public String getType() {
    return "EndPoint";
  }

  public void addMsgStore(TSMessageStore store) {
    // Ignored while the reject store is being opened, so getProducers never returns it.
    if (!_openingRejectStore)
      super.addMsgStore(store);
  }

  public IMessageListener getDefaultListener() {
    // The endpoint's own listener wins; with none set, the factory's default producer listener is
    // used.
    return _msgListener != null ? _msgListener : _factory.getDefaultProducerListener();
  }

  public IMessageListener getDefaultConsumerListener() {
    return _factory.getDefaultConsumerListener();
  }

  public void setDefaultMsgHistLifetime(long life) throws TSException {
    setMsgHistLifetime(life);
  }

  void addConsumer(IConsumer consumer) {
    synchronized (_consumers) {
      // A consumer already in the list, by equals, is not added twice.
      if (!_consumers.contains(consumer))
        _consumers.add(consumer);
    }
  }

  void removeConsumer(IConsumer consumer) {
    _consumers.remove(consumer);
  }

  public IMessageStore getRejectMsgStore() {
    return _rejectStore;
  }

  /** Keeps the state of a rejected message, with the message, in the reject store. */
  void storeRejected(TSMessageState state, ITransaction txn) throws TSException {
    // An endpoint whose factory had no rejected-messages node at load time has no reject store.
    if (_rejectStore == null)
      throw new TSException(EXCP002, new String[] { _id }, "endpoint {2} has no reject store");
    _rejectStore._persist(state.getMsgId(), state.getMsgSequence(), state, txn, true);
  }

  public IConsumer createConsumer(String id, boolean transacted) throws TSException {
    // Ack mode 0 is used for the transacted form, and the ack-mode form is never transacted.
    return createConsumer(id, (byte) 0, transacted);
  }

  public IConsumer createConsumer(String id, byte ackmode) throws TSException {
    return createConsumer(id, ackmode, false);
  }

  /**
   * Synchronized so two concurrent creates for one id cannot both pass the existence check.
   */
  private synchronized IConsumer createConsumer(String id, byte ackmode, boolean transacted) throws TSException {
    checkStatus();
    if (consumerExists(id))
      throw new TSException(EXCP001, new String[] { id, _id }, "duplicate consumer id {2} for endpoint {3}");
    return new TSConsumer(this, _consumerNode, id, ackmode, transacted, -1, -1);
  }

  public boolean consumerExists(String id) throws TSException {
    // True if the consumer is open in memory or kept as a node, even when not yet opened.
    return findConsumer(id) != null || childExists(_consumerNode, id);
  }

  public IConsumer getConsumer(String id) throws TSException {
    checkStatus();
    IConsumer c = findConsumer(id);
    if (c != null)
      return c;
    if (!childExists(_consumerNode, id))
      throw new TSException(EXCP002, new String[] { _id, id }, "endpoint {2} consumer {3} not found.");
    // A kept consumer not yet in memory is opened from its node.
    return new TSConsumer(this, _consumerNode, id);
  }

  public IConsumer[] getConsumers() throws TSException {
    synchronized (_consumers) {
      // Returns a copy, so callers may iterate while consumers are added or removed.
      return _consumers.toArray(new IConsumer[_consumers.size()]);
    }
  }

  private IConsumer findConsumer(String id) {
    synchronized (_consumers) {
      for (IConsumer c : _consumers)
        if (c.getId().equals(id))
          return c;
    }
    return null;
  }

  public IProducer createProducer(String id, boolean transacted) throws TSException {
    return createProducer(id, (byte) 0, transacted);
  }

  public IProducer createProducer(String id, byte ackmode) throws TSException {
    return createProducer(id, ackmode, false);
  }

  private synchronized IProducer createProducer(String id, byte ackmode, boolean transacted) throws TSException {
    checkStatus();
    if (producerExists(id))
      throw new TSException(EXCP001, new String[] { id, _id }, "duplicate producer id {2} for endpoint {3}");
    // create is true, so a new producer node is made rather than an existing one opened.
    return openProducer(id, true, ackmode, transacted);
  }

  public boolean producerExists(String id) throws TSException {
    // Checks the stores open in memory, then the kept nodes under Producers.
    return findMsgStore(id) != null || childExists(_producerNode, id);
  }

  public IProducer getProducer(String id) throws TSException {
    checkStatus();
    TSMessageStore p = findMsgStore(id);
    if (p != null)
      return (IProducer) p;
    if (!childExists(_producerNode, id))
      throw new TSException(EXCP002, new String[] { _id, id }, "endpoint {2} producer {3} not found.");
    // An existing producer is opened from its node, so the ack mode passed here is not used.
    return openProducer(id, false, (byte) 0, false);
  }

  /**
   * Opens or creates one producer in its own transaction on the producer node, committing before
   * returning it.
   */
  private IProducer openProducer(String id, boolean create, byte ackmode, boolean transacted) throws TSException {
    IDataSharedCursor c = _producerNode.getSharedCursor();
    ITransaction txn = null;
    try {
      txn = c.startTXN();
      TSProducer p = create
          ? new TSProducer(this, _producerNode, id, ackmode, transacted, -1, -1, txn)
          : new TSProducer(this, _producerNode, id, txn);
      txn.commitTXN();
      txn = null;
      return p;
    } catch (TSException e) {
      abort(txn);
      throw e;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      c.destroy();
    }
  }

  public IProducer[] getProducers() throws TSException {
    synchronized (_msgStores) {
      IProducer[] p = new IProducer[_msgStores.size()];
      for (int i = 0; i < p.length; i++)
        p[i] = (IProducer) _msgStores.get(i);
      return p;
    }
  }

  /**
   * Only a child whose value is an IData node counts; a plain value under the same key gives
   * false.
   */
  private static boolean childExists(IData node, String id) throws TSException {
    IDataSharedCursor c = node.getSharedCursor();
    ITransaction txn = null;
    try {
      txn = c.startTXN();
      boolean found = c.first(id) && c.getValue() instanceof IData;
      txn.commitTXN();
      txn = null;
      return found;
    } catch (Exception e) {
      abort(txn);
      throw new TSException(e);
    } finally {
      c.destroy();
    }
  }

  public void startAll() throws TSException {
    // The reject store is started first, then the producers through the container, then each
    // consumer.
    if (_rejectStore != null && !_rejectStore.isStarted())
      _rejectStore.start(false);
    super.startAll();
    for (IConsumer c : getConsumers())
      c.startAll();
  }

  /** Waits for the work in progress and stops the producers and consumers. */
  public void quiesce() throws TSException {
    checkStatus();
    // Consumers are quiesced before the producers, and those already stopped are skipped.
    for (IConsumer c : getConsumers())
      if (!c.isStopped())
        c.quiesce();
    super.quiesce();
  }

  public boolean isEmpty() throws TSException {
    if (!super.isEmpty())
      return false;
    for (IConsumer c : getConsumers())
      if (!((TSConsumer) c).isEmpty())
        return false;
    return true;
  }

  public void close() throws TSException {
    // Consumers and the reject store close before the producers; the endpoint leaves the factory
    // last.
    for (IConsumer c : getConsumers())
      c.close();
    if (_rejectStore != null && !_rejectStore.isClosed())
      _rejectStore.close();
    super.close();
    _factory.removeEndpoint(this);
  }
}
