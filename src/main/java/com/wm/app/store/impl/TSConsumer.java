package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSStoppedException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Status codes used below: 2 started, 3 stopped, 4 closed.
 */
@SuppressWarnings("deprecation")
public class TSConsumer extends TSCommon implements IConsumer {
  // Exceptions
  private static final String EXCP001 = "BAT.0000.0010";
  private static final String EXCP002 = "BAT.0000.0011";
  private static final String EXCP003 = "BAT.0000.0012";
  private static final String EXCP005 = "BAT.0000.0026";  
  private static final String EXCP006 = "BAT.0000.0033"; 
    private static final String EXCP007 = "BAT.0000.0034"; 
    private static final String EXCP008  = "BAT.0000.0035";
  
  /**
   * Constructs a new TSConsumer 
   * 
   * @param endpoint
   * @param container
   * @param id
   */
  public TSConsumer(TSEndPoint endpoint, IData container, String id)
      throws TSException {
        super(endpoint, container, id);
  }

  public TSConsumer(TSEndPoint endpoint, IData container, String id,
      byte ackmode, boolean transacted, long acktimeout, long histlife)
      throws TSException {
    super(endpoint, container, id, ackmode, transacted, acktimeout, histlife);
  }

  public TSConsumer(TSConsumer consumer) throws TSException {
    super(consumer);
  }

  
  /**
   * Registers this consumer with its parent and loads the IMessageStores
   * that are currently persisted for it.
   * 
   * @param txn the transaction used to load the message stores
   */
  protected void init(ITransaction txn) throws TSException {
    try {
      // add the Consumer to the Message Handler
      _parent.addConsumer((IConsumer) this);
      // instantiate all message store associated with this consumer
      loadAll(txn);
    } catch (TSException e) {
      throw e;
    } catch (Exception e) {
      throw new TSException(e);
    }
  }
  
  
  public Object clone() throws CloneNotSupportedException {
    // Create the clone object by copying its properties.
    Object o = null;
    try {
      o = new TSConsumer(this);
    } catch (TSException e) {
      throw new BasisRuntimeException(e);
    }
    return o;
  }
  
  
  public String getType() {
    return "Consumer";
  }
  
  
  /** Same as the super class method, but fails if the Consumer has already been started. */
  public void startAll() throws TSException {
    // Starting twice is rejected here because the parent startAll does not check for it.
    if(_status == 2) // started
      throw new TSException(EXCP006, new String[] {"Consumer", getId()}, "{2} {3} is already started.");
    super.startAll();
  }
  
  
  /**
   * Checks that the Consumer is neither closed nor stopped.
   */
  void checkStatus() throws TSException {
    checkStatus(false);
  }
  
  
  /**
   * Checks the status of the Consumer. If chkcloseonly's value is true, it will
   * only check whether the Consumer has been closed.
   */
  void checkStatus(boolean chkcloseonly) throws TSException {
    // With chkcloseonly true a stopped consumer still passes, which lets the persist methods keep
    // storing messages while the consumer is stopped.
    if (_status == 4) // closed
      throw new TSClosedException(EXCP005, new String[] { getId(), "Consumer" }, "{2} {3} has been closed");
    else if (!chkcloseonly && _status == 3) // stopped
      throw new TSStoppedException(EXCP007, new String[] { "", "Consumer" }, "{2} {3} has been stopped");
  }
  
  
  /**
   * This method will create the bookkeeping information to maintain this
   * IMessageStore.
   * 
   * @return IMessageStore object. There can be multiple of them per same
   *         IConsumer object.
   * @param id
   * @param ackmode
   */
  public IMessageStore createMessageStore(String id, byte ackmode)
      throws TSException {
    return createMessageStore(id, ackmode, false, -1, -1);
  }
  
  
  /**
   * This method will create the bookkeeping information to maintain this
   * IMessageStore.
   * 
   * @return IMessageStore object. There can be multiple of them per same
   *         IConsumer object.
   * @param id
   * @param ackmode
   */
  public IMessageStore createMessageStore(String id, byte ackmode,
      long acktimeout, long histlife) throws TSException {
    return createMessageStore(id, ackmode, false, acktimeout, histlife);
  }
  
  
  /**
   * This method will create the bookkeeping information to maintain this
   * IMessageStore.
   * 
   * @return IMessageStore object. There can be multiple of them per same
   *         IConsumer object.
   * @param id
   * @param transacted
   */
  public IMessageStore createMessageStore(String id, boolean transacted)
      throws TSException {
    // default acknowledge mode
    return createMessageStore(id, (byte) 0, transacted,
        -1, -1);
  }
  
  
  /**
   * This method will create the bookkeeping information to maintain this
   * IMessageStore.
   * 
   * @return IMessageStore object. There can be multiple of them per same
   *         IConsumer object.
   * @param id
   * @param transacted
   */
  public IMessageStore createMessageStore(String id, boolean transacted,
      long acktimeout, long histlife) throws TSException {
    // default acknowledge mode
    return createMessageStore(id, (byte) 0, transacted,
        acktimeout, histlife);
  }
  
  
  /**
   * Synchronized so that two callers cannot both pass the duplicate check for the same id before
   * either store is created.
   */
  private synchronized IMessageStore createMessageStore(String id, byte ackmode,
      boolean transacted, long acktimeout, long histlife) throws TSException {
    TSMessageStore ms = null;
    IDataSharedCursor cursor = null;
    ITransaction txn = null;
    
    // validate the endpoint status
    checkStatus();

    try {
      cursor = (IDataSharedCursor) _cursor.getCursorClone();
      // Initiate a TXN.
      txn = _startTXN(cursor);

      // The existence check and the new store run in the same transaction, so the duplicate test
      // and the creation commit or abort together.
      if (_messageStoreExists(id, txn))
        throw new TSException(EXCP001, new String[] { id, _parent.getId() },
            "duplicate message store id {2} for producer {3}");

      ms = new TSMessageStore(this, _container, id, ackmode, transacted,
          acktimeout, histlife, txn);
      // The cursor clone is released before the commit; on any failure the handlers release it and
      // abort the transaction, and abort errors are ignored so the original exception is the one
      // thrown.
      cursor.destroy();
      
      // Commit the TXN
      txn = _endTXN(txn);
      return ms;
    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      // Abort the TXN
      if (txn != null) {
        try { 
          txn = _abortTXN(txn); 
        } catch (Exception x) {}
      }
      throw e;
    } catch (Throwable e) {
      if (cursor != null)
        cursor.destroy();
      // Abort the TXN
      if (txn != null) {
        try { 
          txn = _abortTXN(txn); 
        } catch (Exception x) {}
      }
      throw new TSException(e);
    }
  }
  
  
  /**
   * Delivers the IMessageStore object, existing in the Consumer object, to the
   * caller.
   */
  public IMessageStore getMessageStore(String id) throws TSException {
    IMessageStore p = null;
    ITransaction txn = null;
    IDataSharedCursor cursor = null;
    checkStatus();
    try {
      cursor = (IDataSharedCursor) _cursor.getCursorClone();
      txn = cursor.startTXN();
      p = findMsgStore(id);
      // A store already held in memory is returned as is; only when it is missing is the persisted
      // list checked and a store object built from it.
      if (p == null) { // if not already created and exist
        if (!_messageStoreExists(id, txn))
          throw new TSException(EXCP002, new String[] { _parent.getId(), id },
              "consumer {2} message store id {3} not found.");
        p = new TSMessageStore(this, _container, id, txn);
      }
      // txn is cleared after the commit so that a failure in destroy does not abort a transaction
      // that has already committed.
      txn.commitTXN();
      txn = null;
      cursor.destroy();
      return p;

    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception x) {}
      }
      throw e;
    } catch (Throwable e) {
      if (cursor != null)
        cursor.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception x) {}
      }
      throw new TSException(e);
    }
  }
  
  
  /**
   * Returns the list of MessageStore objects in consumer.
   */
  public IMessageStore[] getMessageStores() throws TSException {
    checkStatus();
    
    return (IMessageStore[])_msgStores.toArray(new IMessageStore[_msgStores.size()]);
  }
  
  
  /**
   * Deletes the MessageStore with the given id. Fails if it does not exist
   * or still has active or pending messages.
   * @param id
   */
  public void deleteMessageStore(String id) throws TSException {
    ITransaction txn = null;
    IDataSharedCursor cursor = null;
    TSMessageStore ms = null;
    try {
      cursor = (IDataSharedCursor)_cursor.getCursorClone(); 
      // Initiate a TXN.
      txn = _startTXN(cursor);
      // The store may exist only in persisted form, so it is loaded before its emptiness can be
      // checked.
      ms = findMsgStore(id);
      if (ms == null) {
        if (_messageStoreExists(id, txn))
          ms = new TSMessageStore(this, _container, id, txn);
      }
      if (ms == null) {
        String[] parms = {_parent.getId(), id};
        throw new TSException(EXCP002, parms, "consumer {2} message store id {3} not found.");
      }
      // Do not delete it if it has messages in there.
      if (!ms._isEmpty(txn)) {
        String[] parms = {_parent.getId(), id};
        throw new TSException(EXCP003, parms, "consumer {2} message store {3} can not deleted, it has active or pending messages.");
      }
      // The node is deleted only if the cursor finds it; the store is closed first so that it does
      // not point at a deleted node.
      if (cursor.first(id)){
          // Close the message store before removing its node.
          ms.close();
          cursor.delete();
      }
      cursor.destroy();
      // Commit the TXN
      txn = _endTXN(txn); 
    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      // Abort the TXN
      if (txn != null) {
        try { txn = _abortTXN(txn); } catch (Exception x) {}
      }
      throw e;
    } catch (Throwable e) {
      if (cursor != null)
        cursor.destroy();
      // Abort the TXN
      if (txn != null) {
        try { txn = _abortTXN(txn); } catch (Exception x) {}
      }
      throw new TSException(e);
    }
  }
  
  
  /**
   * Loads the IMessageStore objects, fetched from the data node, into in-memory snapshot. These objects are to be used
   * with this IConsumer object.
   */
  private void loadAll(ITransaction txn) throws TSException {
    String[] ids = null;
    IDataSharedCursor cursor = null;
    try {
      cursor = (IDataSharedCursor) _cursor.getCursorClone();
      txn.joinTXN(cursor);
      ids = _getMessageStoreList(txn);
      for (int i = 0; i < ids.length; i++) {
        // Each new store object is assumed to register itself with this consumer, since the result
        // is not stored here.
        new TSMessageStore(this, _container, ids[i], txn);
      }
      cursor.destroy();
    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      throw e;
    } catch (Exception e) {
      if (cursor != null)
        cursor.destroy();
      throw new TSException(e);
    }
  }
  
  
  /** @return the IConsumer's default message handler in the form of an IMessageListner. */
  public IMessageListener getDefaultListener() {
    // A listener set on this consumer takes precedence over the parent's default consumer
    // listener.
    if(_msgListener == null)
      return _parent.getDefaultConsumerListener();
    else
      return _msgListener;
  }
  
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
  public void persist(String msgid, long seq, Object msg, IMessageStore store)
      throws TSException {
    checkStatus(true);
    // The sequence is checked against the store's own rule before anything is written.
    validateSeqNumber(seq, ((TSMessageStore)store).getMsgSeqCheck());
    store.persist(msgid, seq, msg);
  }
  
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
   public void persistVolatile(String msgid, long seq, Object msg, IMessageStore store) throws TSException {
    checkStatus(true);
    validateSeqNumber(seq, ((TSMessageStore)store).getMsgSeqCheck());
    store.persistVolatile(msgid, seq, msg);
  }
  
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
   public void persist(String msgid, long seq, Object msg, IMessageStore[] store)
      throws TSException {
    _persist(msgid, seq, msg, store, true);
  }
  

  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
   public void persistVolatile(String msgid, long seq, Object msg, IMessageStore[] store)
      throws TSException {
    _persist(msgid, seq, msg, store, false);
  }
  
  /**
   * All stores are written in one transaction held in _txn. The first store saves the message and
   * returns a reference, and the other stores save only that reference, so the message is stored
   * once. With 3 stores there is one full write and two reference writes.
   */
  private synchronized void _persist(String msgid, long seq, Object msg, IMessageStore[] store, boolean persist) throws TSException {
    Object o = null;
    IDataSharedCursor cursor = null;
    checkStatus(true);
    try {
      int i;
      // Create a txn if none is in place yet
      int retry = 0;
      // A deadlock aborts the transaction and retries with a new one after about 100 ms. The count
      // is checked after incrementing, so there are at most 4 attempts and the fourth deadlock is
      // thrown.
      for (;;) { // RETRY Loop
          try {
            if (_txn == null) {
              try {
                cursor = (IDataSharedCursor) _cursor.getCursorClone();
                _txn = cursor.startTXN();
                cursor.destroy();
                cursor = null;
              } catch (TransactionException e) {
                // Leaves _txn empty so the outer handler does not try to abort a transaction that
                // never started.
                _txn = null;
                throw new TSException(e);
              }
            }
            for (i = 0; i < store.length; i++) {
                // A null store fails the whole call; earlier writes in this transaction are
                // aborted by the outer handler.
                if(store[i] == null)
                    throw new TSException(EXCP008, new String[]{Integer.toString(i)}, "Invalid reference: MessageStore[{2}] is null.");
                validateSeqNumber(seq, ((TSMessageStore)store[i]).getMsgSeqCheck());
              if (i == 0) {
                o = ((TSMessageStore) store[i])._persistRef(msgid, seq, msg, _txn, persist);
              } else {
                ((TSMessageStore) store[i]). _persist(msgid, seq, o, _txn, persist);
              }
            }
          } catch (TSDeadlockException x) {
            try {
              _txn.abortTXN();
            } catch (Exception x1) {
            }
            _txn = null;
            if (++retry > 3)
              throw x; // Try three times upon Deadlock failure
            // wait needs this object's monitor, and it is used as a pause that notify can cut
            // short.
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException x2) {
                throw new TSInterruptedException(x2);
              }
            }
            continue; // new for loop to retry the operation
          }
          // Handlers are notified only after the commit, so they never see messages that could
          // still be rolled back.
          _txn.commitTXN();
          _txn = null;
            for (i=0; i<store.length; i++)
                ((TSMessageStore)store[i])._notifyMsgHandler();
          return;
      }
    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception x) {
        }
        _txn = null;
      }
      throw e;
    } catch (Throwable e) {
      if (cursor != null)
        cursor.destroy();
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception x) {
        }
        _txn = null;
      }
      throw new TSException(e);
    }
  }
  
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
  public void persist(String[] msgid, long[] seq, Object[] msg,
      IMessageStore store) throws TSException {
    checkStatus(true);
    store.persist(msgid, seq, msg);
  }
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
   public void persist(String[] msgid, long[] seq, Object[] msg, IMessageStore store, boolean[] overwrite)
      throws TSException {
    checkStatus(true);
    store.persist(msgid, seq, msg, overwrite);
  }  

  
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
   public void persistVolatile(String[] msgid, long[] seq, Object[] msg, IMessageStore store)
      throws TSException {
    checkStatus(true);
    store.persistVolatile(msgid, seq, msg);
  }


  
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
   public void persist(String[] msgid, long[] seq, Object[] msg, IMessageStore[] store)
      throws TSException {
    _persist(msgid, seq, msg, store, true);
  }
  
  /**
   * Persists the message to the cache for recovery. The TSException may be
   * thrown if there is a problem persisting the object. In such a case, the
   * object will not be recovered on a restart of the Consumer endpoint, nor
   * will it be known to the Consumer so that the producer can initiate
   * exactly-once processing by resending the object after recovery from such
   * a failure.
   * 
   * @param msgid used to ensure exactly-once producer semantics.
   * @param seq the sequence number for to ensure ordered delivery.
   * @param msg the message to be persisted.
   * @param store an instance of the message store (within an endpoint) in which the
   * message will be persisted.
   */
  
   public void persistVolatile(String[] msgid, long[] seq, Object[] msg, IMessageStore[] store)
      throws TSException {
    _persist(msgid, seq, msg, store, false);
  }  
  
  /**
   * Array form of _persist: every message in msgid is written to every store in one transaction,
   * with msgid, seq and msg read at the same index and expected to be the same length. The
   * transaction also joins the message state index cursor.
   */
  private synchronized void _persist(String[] msgid, long[] seq, Object[] msg, IMessageStore[] store, boolean persist) throws TSException {
    IDataSharedCursor cursor = null;
    checkStatus(true);
    try {
      
      int retry = 0;
      for (;;) { // RETRY Loop
          try {
            if (_txn == null) {
              try {
                cursor = (IDataSharedCursor) _cursor.getCursorClone();
                // Create a TXN
                _txn = cursor.startTXN();
                cursor.destroy();
                
                // Join the message state table cursor into the TXN
                cursor = (IDataSharedCursor) _msgStore._msgStateIndexCursor.getCursorClone();
                _txn.joinTXN(cursor);
                cursor.destroy();
              } catch (TransactionException e) {
                throw new TSException(e);
              }
            }
            Object msgref = null;
            // msgref is reset for each message i because store 0 comes first in the inner loop, so
            // later stores reference the current message.
            for (int i = 0; i < msgid.length; i++) {
              for (int j = 0; j < store.length; j++) {
                  if(store[j] == null)
                      throw new TSException(EXCP008, new String[]{Integer.toString(j)}, "Invalid reference: MessageStore[{2}] is null.");
                  validateSeqNumber(seq[i], ((TSMessageStore)store[j]).getMsgSeqCheck());
                if (j == 0) {
                  msgref = ((TSMessageStore) store[j])._persistRef(msgid[i], seq[i], msg[i], _txn, persist);
                } else {
                  ((TSMessageStore) store[j])._persist(msgid[i], seq[i], msgref, _txn, persist);
                }
              }
            }
          } catch (TSDeadlockException x) {
            // Same retry rule as the single-message form: at most 4 attempts about 100 ms apart,
            // then the deadlock is thrown.
            try {
              _txn.abortTXN();
            } catch (Exception x1) {
            }
            _txn = null;
            if (++retry > 3)
              throw x; // Try three times upon Deadlock failure
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException x2) {
                throw new TSInterruptedException(x2);
              }
            }
            continue; // new for loop to retry the operation
          }
          // Unlike the single-message form, _txn is cleared only after the notifications, so an
          // exception from a handler reaches the outer handler while _txn still refers to the
          // committed transaction.
          _txn.commitTXN();
            for (int i=0; i<store.length; i++) {
                ((TSMessageStore)store[i])._notifyMsgHandler();
            }
          _txn = null;
          return;
      }
    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception x) {
        }
        _txn = null;
      }
      throw e;
    } catch (Throwable e) {
      if (cursor != null)
        cursor.destroy();
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception x) {
        }
        _txn = null;
      }
      throw new TSException(e);
    }
  }
  
  
  
  /**
   * Checks in the cache to see of the message store with the specified name exists.
   * 
   * @param id -
   *          the unique name of the message store
   * @return - true if the message store alredy exists in the cache, false
   *         otherwise
   * @throws TSException
   */
  public boolean messageStoreExists(String id) throws TSException {
    boolean rc = false;
    ITransaction txn = null;
    IDataSharedCursor c = null;
    try {
      c = (IDataSharedCursor) _cursor.getCursorClone();
      txn = c.startTXN();
      rc = _messageStoreExists(id, txn);
      c.destroy();
      txn.commitTXN();
      txn = null;
      return rc;
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception e1) {
        }
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception e1) {
        }
      }
      throw new TSException(e);
    }
  }
  
  
  /**
   * The in-memory stores are checked first; the persisted list is read only when no store object
   * is held. Throws if the consumer is closed or stopped.
   */
  boolean _messageStoreExists(String id, ITransaction txn) throws TSException {
    boolean rc = false;

    // validate the endpoint status
    checkStatus();

    if (findMsgStore(id) == null) {
      String[] k = _getMessageStoreList(txn);
      for (int i = 0; i < k.length; i++) {
        if (k[i].equals(id)) {
          rc = true;
          break;
        }
      }
    } else {
      rc = true;
    }
    return rc;
  }
  
  
  /**
   * @return - the list of IMessageStore in the form of an array of String. The contents of the array will be the IDs of
   *         the message stores
   */
  public String[] getMessageStoreList() throws TSException {
    String[] mslist = null;
    IDataSharedCursor c = null;
    ITransaction txn = null;
    
    try {
      c = (IDataSharedCursor) _cursor.getCursorClone();
      txn = c.startTXN();
      mslist = _getMessageStoreList(txn);

      txn.commitTXN();
      txn = null;
      c.destroy();
      return mslist;
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception e1) {
        }
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception e1) {
        }
      }
      throw new TSException(e);
    }
  }
  
  
  String[] _getMessageStoreList(ITransaction txn) throws TSException {
    List<String> epids = new Vector<String>();
    String[] ids = null;
    IDataSharedCursor c = null;

    // validate the endpoint status
    checkStatus();

    try {
      c = (IDataSharedCursor) _cursor.getCursorClone();
      txn.joinTXN(c);

      while (c.next()) {
        String key = c.getKey();
        Object value = c.getValue();
        // Only nodes holding IData are message stores; DefaultMsgStore is left out, so it never
        // shows up in lists or existence checks.
        if( (value instanceof IData) && !key.equals("DefaultMsgStore")){
          epids.add(key);
        }
      }

      c.destroy();

      ids = (String[]) epids.toArray(new String[epids.size()]);
      epids.clear();

      return ids;
    } catch (Exception e) {
      if (c != null)
        c.destroy();

      throw new TSException(e);
    }
  }
  
  
  /** Removes this Consumer from its parent and closes it. */
  public void close() throws TSException {
    if (_status == 4) // closed
      throw new TSException(EXCP005, new String[] { getId(), "Consumer" }, "{2} {3} has been closed");

    // First remove itself from the list of Consumer in TSMessageHandler
    _parent.removeConsumer((IConsumer) this);

    // Now call super class close method
    super.close();
  }
  
  
  /**
   * Closes a consumer that was never closed when it is collected; any error is ignored because the
   * finalizer cannot report it.
   */
  protected void finalize() throws IOException {
    try {
      if (_status != 4) // not closed
        close();
    } catch (Exception e) {
      
    }
  }
}
