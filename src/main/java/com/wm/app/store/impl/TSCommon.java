/*
 * Makes a consumer act as one message store by forwarding each message store operation to a
 * default TSMessageStore, opened in openStores inside the transaction that opens the consumer's
 * node. defaultStore throws when that store is missing, while the getters for timeout, history
 * lifetime, sequence check and ageing return -1, false or null instead. The lifecycle methods
 * handle the default store first and then the stores in _msgStores through TSContainer.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IMessageState;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.txn.ITransaction;

/**
 * Base of a consumer of an endpoint. Besides the message stores it owns, a consumer is itself a
 * message store: the message store operations of a consumer go to its default message store,
 * kept under "DefaultMsgStore" in the consumer's node.
 */
public abstract class TSCommon extends TSContainer {

  static final String DEFAULT_STORE = "DefaultMsgStore";
  private static final String EXCP001 = "BAT.0000.0026";

  /**
   * Null until openStores runs; a copy made by the copy constructor shares this same store object.
   */
  protected TSMessageStore _msgStore;
  /**
   * Set only while the default store is being built, so any addMsgStore made then is ignored and
   * TSContainer's loops never handle the default store a second time. The finally resets the flag
   * even when the constructor throws.
   */
  private boolean _openingDefaultStore;

  public TSCommon(TSEndPoint endpoint, IData container, String id) throws TSException {
    // These settings are written only when the node holds none yet. Otherwise the stored values
    // win, and the -1 values fall back to the endpoint and then the factory.
    this(endpoint, container, id, (byte) 0, false, -1, -1);
  }

  public TSCommon(TSEndPoint endpoint, IData container, String id, byte ackmode, boolean transacted,
      long acktimeout, long histlife) throws TSException {
    super(endpoint, container, id, ackmode, transacted, acktimeout, histlife);
  }

  /**
   * Both handles share the default store, so closing one leaves the other with a closed store.
   */
  public TSCommon(TSCommon other) throws TSException {
    super(other);
    _msgStore = other._msgStore;
  }

  /**
   * Called by TSContainer.open after init. If the constructor throws, open aborts the transaction,
   * so the node's new settings are not committed either.
   */
  protected void openStores(ITransaction txn) throws TSException {
    _openingDefaultStore = true;
    try {
      _msgStore = new TSMessageStore(this, _container, DEFAULT_STORE, _ackmode, _transacted,
          _ackTimeout, _msgHistLifetime, txn);
    } finally {
      _openingDefaultStore = false;
    }
  }

  public void addMsgStore(TSMessageStore store) {
    if (!_openingDefaultStore)
      super.addMsgStore(store);
  }

  TSMessageStore defaultStore() throws TSException {
    // For id "c1" and type "Consumer", TSException.format puts the key at {0} and the params at
    // {2} and {3}, giving "[BAT.0000.0026] c1 Consumer has no default message store".
    if (_msgStore == null)
      throw new TSException(EXCP001, new String[] { getId(), getType() }, "{2} {3} has no default message store");
    return _msgStore;
  }

  /**
   * Returns this when the concrete class implements IConsumer, else null.
   */
  public IConsumer getConsumer() throws TSException {
    return this instanceof IConsumer ? (IConsumer) this : null;
  }

  public boolean isTransacted() {
    return _transacted;
  }

  /**
   * Startable when this consumer is neither started (2) nor closed (4); TSContainer.isStartable
   * adds the closed test.
   */
  public boolean isStartable() throws TSException {
    return isStartable(_status != 2);
  }

  public void start() throws TSException {
    startAll();
  }

  /**
   * enableThreads is ignored; both forms run startAll.
   */
  public void start(boolean enableThreads) throws TSException {
    startAll();
  }

  /**
   * The default store starts before TSContainer.startAll checks the status, starts the other
   * stores and sets status 2.
   */
  public void startAll() throws TSException {
    if (_msgStore != null && !_msgStore.isStarted())
      _msgStore.start();
    super.startAll();
  }

  /**
   * On a consumer that is already stopped, the default store is skipped as not started, and
   * TSContainer.stop then throws TSStoppedException.
   */
  public void stop() throws TSException {
    if (_msgStore != null && _msgStore.isStarted())
      _msgStore.stop();
    super.stop();
  }

  public void quiesce() throws TSException {
    if (_msgStore != null && _msgStore.isStarted())
      _msgStore.quiesce();
    super.quiesce();
  }

  /**
   * A missing default store counts as empty; the other stores are checked only when the default is
   * empty.
   */
  public boolean isEmpty() throws TSException {
    return (_msgStore == null || _msgStore.isEmpty()) && super.isEmpty();
  }

  /**
   * TSContainer.close then clears _msgStores, sets status 4 and destroys the cursor. _msgStore
   * stays set, so later forwarded calls reach the closed store instead of failing in defaultStore.
   */
  public void close() throws TSException {
    if (_msgStore != null && !_msgStore.isClosed())
      _msgStore.close();
    super.close();
  }

  /**
   * The listener hears only about the default store, not about the consumer's other stores.
   */
  public void registerNotify(INotifyListener listener) throws TSException {
    defaultStore().registerNotify(listener);
  }

  public boolean isInit() throws TSException {
    return defaultStore().isInit();
  }

  public void disableAutoRedelivery() throws TSException {
    defaultStore().disableAutoRedelivery();
  }

  public void enableAutoRedelivery() throws TSException {
    defaultStore().enableAutoRedelivery();
  }

  public boolean isAutoAcknowledge() throws TSException {
    return defaultStore().isAutoAcknowledge();
  }

  public boolean isClientAcknowledge() throws TSException {
    return defaultStore().isClientAcknowledge();
  }

  public byte getAckMode() throws TSException {
    return defaultStore().getAckMode();
  }

  public void persist(String msgid, long seq, Object message) throws TSException {
    defaultStore().persist(msgid, seq, message);
  }

  public void persistVolatile(String msgid, long seq, Object message) throws TSException {
    defaultStore().persistVolatile(msgid, seq, message);
  }

  public void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type) throws TSException {
    defaultStore().persist(msgid, seq, msg, type);
  }

  public void persist(String[] msgid, long[] seq, Object[] message) throws TSException {
    defaultStore().persist(msgid, seq, message);
  }

  public void persistVolatile(String[] msgid, long[] seq, Object[] message) throws TSException {
    defaultStore().persistVolatile(msgid, seq, message);
  }

  public void ackMessage(String id) throws TSException {
    defaultStore().ackMessage(id);
  }

  public void ackMessage(String[] id) throws TSException {
    defaultStore().ackMessage(id);
  }

  public void nackMessage(String id) throws TSException {
    defaultStore().nackMessage(id);
  }

  public void nackMessage(String[] id) throws TSException {
    defaultStore().nackMessage(id);
  }

  public void rejectMessage(String id, Object errinfo) throws TSException {
    defaultStore().rejectMessage(id, errinfo);
  }

  public void rejectMessage(String[] id, Object[] errinfo) throws TSException {
    defaultStore().rejectMessage(id, errinfo);
  }

  public Object[] getMessages(int maxmsg) throws TSException {
    return defaultStore().getMessages(maxmsg);
  }

  public Object nextMessage() throws TSException {
    return defaultStore().nextMessage();
  }

  public Object nextMessage(long time) throws TSException {
    return defaultStore().nextMessage(time);
  }

  public Object peekMessage(String id) throws TSException {
    return defaultStore().peekMessage(id);
  }

  public Object[] peekMessage(String[] id) throws TSException {
    return defaultStore().peekMessage(id);
  }

  public IMessageState peekMsgState(String id) throws TSException {
    return defaultStore().peekMsgState(id);
  }

  public IMessageState[] peekMsgState(String[] id) throws TSException {
    return defaultStore().peekMsgState(id);
  }

  public String[] getMsgIds() throws TSException {
    return defaultStore().getMsgIds();
  }

  public String[] getMsgIds(int limit) throws TSException {
    return defaultStore().getMsgIds(limit);
  }

  public String[] getMsgIds(String skiptoid, int limit) throws TSException {
    return defaultStore().getMsgIds(skiptoid, limit);
  }

  public String[] getMsgStateIds() throws TSException {
    return defaultStore().getMsgStateIds();
  }

  public String[] getMsgStateIds(int limit) throws TSException {
    return defaultStore().getMsgStateIds(limit);
  }

  public String[] getMsgStateIds(String skiptoid, int limit) throws TSException {
    return defaultStore().getMsgStateIds(skiptoid, limit);
  }

  /**
   * commit and rollback act on the default store only.
   */
  public void commit() throws TSException {
    defaultStore().commit();
  }

  public void rollback() throws TSException {
    defaultStore().rollback();
  }

  public void resetAckTimeout() throws TSException {
    defaultStore().resetAckTimeout();
  }

  public void resetMsgSeqCheck() throws TSException {
    defaultStore().resetMsgSeqCheck();
  }

  public void resetMsgHistLifetime() throws TSException {
    defaultStore().resetMsgHistLifetime();
  }

  public void setMsgSeqCheck() throws TSException {
    defaultStore().setMsgSeqCheck();
  }

  /**
   * Reads the default store's value. setAckTimeout is not overridden here, so on a consumer it
   * runs in TSContainer and changes the consumer's default for stores made later.
   */
  public long getAckTimeout() {
    return _msgStore == null ? -1 : _msgStore.getAckTimeout();
  }

  public long getMsgHistLifetime() {
    return _msgStore == null ? -1 : _msgStore.getMsgHistLifetime();
  }

  public boolean getMsgSeqCheck() {
    return _msgStore == null ? false : _msgStore.getMsgSeqCheck();
  }

  public void waitForStart() throws TSException {
    defaultStore().waitForStart();
  }

  public void purgeMessage(String msgid) throws TSException {
    defaultStore().purgeMessage(msgid);
  }

  public void purgeMessage(String[] msgid) throws TSException {
    defaultStore().purgeMessage(msgid);
  }

  /**
   * Unlike most forwards here, returns null instead of throwing when there is no default store.
   */
  public String ageMessageStore(String id, int limit) {
    return _msgStore == null ? null : _msgStore.ageMessageStore(id, limit);
  }

  public int getMsgStoreSize() throws TSException {
    return defaultStore().getMsgStoreSize();
  }

  public int getMsgStateSize() throws TSException {
    return defaultStore().getMsgStateSize();
  }
}
