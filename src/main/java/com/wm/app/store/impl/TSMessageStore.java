/*
 * Keeps the messages of one store id in a parent container's transactional data tree, split into
 * message bodies, per-message state records, a volatile ordered index of ids awaiting delivery,
 * and an optional sequence index. Public calls clone the shared cursors, open a transaction via
 * _startTXN, run an underscore-prefixed worker, then commit or abort, retrying after deadlocks
 * when the store is not transacted. Delivery takes the head of the index and marks its state
 * pending; ack and reject purge the message, while nack and ack timeouts put the id back.
 * MessageHandler feeds a listener on a daemon or pooled thread, woken through _msgLock.
 */
package com.wm.app.store.impl;

import com.wm.app.b2b.server.Server;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSMsgNotFoundException;
import com.wm.app.store.TSStoppedException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.DataInterruptedException;
import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.BasisRuntimeException;
import com.wm.util.JournalLogger;
import com.wm.util.data.ITxnDataCursor;
import com.wm.util.pool.PooledThread;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TSMessageStore
	implements
		IMessageStore {

	/**
	 * System property read with Boolean.getBoolean in logException; only when it is set to true
	 * are errors caught by the handler loop written to the journal log.
	 */
	public static String LOG_EXCPTN_PROP =
		"watt.core.transientStore.logExceptions";

	// Error strings
	private static final String EXCP002 = "BAT.0000.0014";
	private static final String EXCP003 = "BAT.0000.0015";
	private static final String EXCP005 = "BAT.0000.0018";
	private static final String EXCP006 = "BAT.0000.0019";
	private static final String EXCP007 = "BAT.0000.0020";
	private static final String EXCP008 = "BAT.0000.0024";
	private static final String EXCP009 = "BAT.0000.0026";
	private static final String EXCP010 = "BAT.0000.0027";
	private static final String EXCP011 = "BAT.0000.0032";
	private static final String EXCP012 = "BAT.0000.0033";
	private static final String EXCP013 = "BAT.0000.0034";

	/**
	 * Owning container. It supplies default timeouts, the default listener, parameter storage,
	 * thread pool, endpoint, factory and activity counts. close sets it to null, so any later call
	 * that reaches it fails.
	 */
	ITSCommon _parent;

	String _id;

	/**
	 * Acknowledge mode: 1 is auto-acknowledge and 2 is client-acknowledge. In mode 1 a delivered
	 * message is acked inside the same transaction that delivers it.
	 */
	byte _ackmode;

	/**
	 * When true, public calls share the single _txn, and acks and rejects are deferred into
	 * _pendingDeletes until commit. The public ack, nack and purge calls then refuse to run.
	 */
	boolean _transacted = false;

	/**
	 * This store's own node under the parent container, keyed by _id. It holds the stored
	 * parameters and the four sub-containers below.
	 */
	IData _container;

	/**
	 * Message bodies keyed by message id, kept in insertion order.
	 */
	IData _msgContainer;

	/**
	 * TSMessageState records keyed by message id. They can outlive the body as history when a
	 * history lifetime is set.
	 */
	IData _msgStateContainer;

	/**
	 * Volatile queue of ids ready for delivery. Delivery takes from its front, and nack and
	 * redelivery insert ids ahead of later active messages.
	 */
	IData _msgStateIndexContainer;

	/**
	 * Maps Long.toString(seq) to a reference to the stored body. It is written and cleaned only
	 * while sequence checking is enabled.
	 */
	IData _msgIndexContainer;

	/**
	 * Ack timeout in milliseconds, where -1 means unset. For example, setAckTimeout(30) stores
	 * 30000 and getAckTimeout() reports 30 again.
	 */
	long _msgAckTimeout = -1;

	/**
	 * History lifetime in milliseconds, where -1 means unset. A value of zero or below makes
	 * _purgeMessage delete the state record together with the message.
	 */
	long _msgHistLifetime = -1;

	/**
	 * Local sequence-check flag. When it is false, getMsgSeqCheck falls back to the parent's
	 * default, so locally it can only switch checking on.
	 */
	boolean _msgSeqCheck = false;

	IMessageListener _msgListener;

	/**
	 * At most one handler is tracked. start replaces it only when it is null or no longer running,
	 * and close stops and clears it.
	 */
	MessageHandler _msgHandler;

	/**
	 * Lifecycle code: 1 init, 2 started, 3 stopped, 4 closed. The is* methods and checkStatus read
	 * it.
	 */
	byte _status = 1;

	/**
	 * Set by registerNotify. The next _notifyMsgHandler fires parent.notifyEvent once and then
	 * clears it.
	 */
	boolean _notify = false;

	/**
	 * When on, acking a message (purge status 4) puts every earlier pending-ack state back into
	 * delivery.
	 */
	boolean _autoRedelivery = false;

	/**
	 * Gate that start posts and stop or quiesce reset. checkState blocks on it, so handler loops
	 * pause while the store is stopped; close posts it to release them.
	 */
	LatchedSemaphore _state = new LatchedSemaphore();

	/**
	 * Base cursors over the containers. Operations never move these directly; they clone them with
	 * getCursorClone, join the clone to a transaction and destroy it afterwards. close destroys
	 * the base cursors.
	 */
	protected IDataSharedCursor _cursor;

	protected IDataSharedCursor _msgCursor;

	protected IDataSharedCursor _msgStateCursor;

	protected IDataSharedCursor _msgStateIndexCursor;

	protected IDataSharedCursor _msgIndexCursor;

	/**
	 * Store-wide transaction used only when transacted. _startTXN creates it lazily, and commit,
	 * rollback or close ends it. MessageHandler keeps its own separate one.
	 */
	protected ITransaction _txn;

	/**
	 * Starts at 1. incrActivity takes one unit per listener call in progress and decrActivity
	 * returns it, so quiesce can wait on it until no call is in flight.
	 */
	protected CountingSemaphore _activityCount = new CountingSemaphore(1);

	/**
	 * Guards _txn and the handler's _txn. commit and rollback notifyAll on it when they finish.
	 */
	Object _txnLock = new Object();

	/**
	 * Starts at 0. _notifyMsgHandler posts it when no thread pool is used, and findActiveMessage
	 * waits on it when the index is empty; shutdown floods it to release waiters.
	 */
	protected CountingSemaphore _msgLock = new CountingSemaphore(0);

	private Thread _msgThread;

	private PooledThread _pooledThread;

	/**
	 * Maps message id to the Integer purge status (4 for ack, 3 for reject) deferred until commit
	 * in transacted mode. A second entry for the same id overwrites the first.
	 */
	private Hashtable _pendingDeletes = new Hashtable();

	private boolean _debug = false; // debugging only


	/**
	 * Reopens a store from its stored parameters, or creates it with default ones. All reads join
	 * the caller's transaction, and nothing is committed here.
	 */
	public TSMessageStore(ITSCommon parent, IData container, String id,
			ITransaction txn) throws TSException {
		_parent = parent;
		_id = id;
		IDataSharedCursor c = null;

		// The locals start from the field defaults: ack mode 0, not transacted, and -1 timeouts.
		// With -1, init substitutes the parent's defaults for a newly created store.
		byte ack = _ackmode;
		boolean trans = _transacted;
		long ackto = _msgAckTimeout;
		long hist = _msgHistLifetime;

		try {
			c = container.getSharedCursor();
			txn.joinTXN(c);
			// Only an existing node carries parameters; for a new id the defaults above go
			// straight to init.
			if (c.first(id)) {
				// load message store parameters
				Object o = this.getParm(c, "ackmode");
				// The values are boxed Byte, Boolean and Long, as init wrote them through setParm.
				// A different stored type raises ClassCastException, which the catch below wraps
				// in TSException.
				if (o != null)
					ack = ((Byte) o).byteValue();

				o = this.getParm(c, "transacted");
				if (o != null)
					trans = ((Boolean) o).booleanValue();

				o = this.getParm(c, "acktimeout");
				if (o != null)
					ackto = ((Long) o).longValue();

				o = this.getParm(c, "histtimeout");
				if (o != null)
					hist = ((Long) o).longValue();

				// The sequence-check and auto-redelivery flags go straight into the fields because
				// init has no parameters for them; init then writes these fields back to storage.
				o = this.getParm(c, "msgseqcheck");
				if (o != null)
					_msgSeqCheck = ((Boolean) o).booleanValue();

				o = this.getParm(c, "autoredelivery");
				if (o != null)
					_autoRedelivery = ((Boolean) o).booleanValue();
			}
			// The lookup cursor is destroyed before init, which opens its own cursor on the same
			// container.
			c.destroy();

			init(parent, container, id, ack, trans, ackto, hist, txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			throw e;
		} catch (Exception e) {
			if (c != null)
				c.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Creates the store node if needed and overwrites any stored parameters with the given values.
	 * The timeouts are taken as milliseconds, or -1 to use the parent defaults.
	 */
	public TSMessageStore(ITSCommon parent, IData container, String id,
			byte ackmode, boolean transacted, long acktimeout, long histlife,
			ITransaction txn) throws TSException {
		init(parent, container, id, ackmode, transacted, acktimeout, histlife,
				txn);

	}


	/**
	 * Copy used by clone. It shares the same containers and settings but has its own base cursors,
	 * no open transaction, fresh semaphores and an empty pending-delete table.
	 */
	public TSMessageStore(TSMessageStore store) throws TSException {
		_parent = store._parent;
		_container = store._container;
		_id = store._id;
		_ackmode = store._ackmode;
		_transacted = store._transacted;
		_msgAckTimeout = store._msgAckTimeout;
		_msgHistLifetime = store._msgHistLifetime;
		_msgSeqCheck = store._msgSeqCheck;
		_msgListener = store._msgListener;
		_status = store._status;
		_debug = store._debug;
		_autoRedelivery = store._autoRedelivery;

		_msgContainer = store._msgContainer;
		_msgStateContainer = store._msgStateContainer;
		_msgStateIndexContainer = store._msgStateIndexContainer;
		_msgIndexContainer = store._msgIndexContainer;

		_txn = null;
		_cursor = _container.getSharedCursor();
		_msgCursor = _msgContainer.getSharedCursor();
		_msgStateCursor = _msgStateContainer.getSharedCursor();
		_msgStateIndexCursor = _msgStateIndexContainer.getSharedCursor();
		_msgIndexCursor = _msgIndexContainer.getSharedCursor();

		// create and run message listener if specified
		_msgThread = null;
		_msgHandler = null;
		// Thread name is "msg:<endpoint id>:<parent id>:<store id>", the same form that start
		// uses.
		if (_msgListener != null) {
			String name = "msg:" + _parent.getEndpoint().getId() + ":"
					+ _parent.getId() + ":" + getId();

			_msgHandler = new MessageHandler(this, _msgListener);
			if (!this.isThreadPoolEnabled()) {
				_msgThread = new Thread(_msgHandler);
				_msgThread.setDaemon(true);
				_msgThread.setName(name);
				// The control latch is reset before the thread starts, so waitControl blocks until
				// run() posts it, which guarantees the handler is active before the constructor
				// returns.
				_msgHandler.setControl();
				_msgThread.start();
				_msgHandler.waitControl();
			} else
				this.invokeMsgHandler(_msgHandler);
		}

		// Copies the start gate, so a copy of a started store does not block in checkState.
		if (store._state.isSignaled())
			_state.semPost();
	}


	/**
	 * Shared setup for both constructors. It sets the timeouts, finds or creates the store node
	 * and its sub-containers in txn, saves the parameters, registers with the parent and rebuilds
	 * the volatile delivery index.
	 */
	private void init(ITSCommon parent, IData container, String id,
			byte ackmode, boolean transacted, long acktimeout, long histlife,
			ITransaction txn) throws TSException {
		_parent = parent;
		_id = id;
		_ackmode = ackmode;
		_transacted = transacted;

		// -1 means use the parent default, which is given in seconds and converted here; a
		// negative default stays -1. For example, a default of 60 becomes 60000. Any other value
		// is stored as given.
		if (acktimeout == -1) {
			long t = _parent.getDefaultAckTimeout();
			_msgAckTimeout =
				(t < 0) ? -1 : t * 1000;
		} else
			_msgAckTimeout = acktimeout;
		if (histlife == -1) {
			long t = _parent.getDefaultMsgHistLifetime();
			_msgHistLifetime =
				(t < 0) ? -1 : t * 1000;
		} else
			_msgHistLifetime = histlife;

		// create the message containers
		IData ps = (container);
		// The parent container is searched by store id; the existing node is reused, otherwise a
		// new one is inserted.
		IDataSharedCursor pc = ps.getSharedCursor();
		try {
			txn.joinTXN(pc);
			if (pc.first(id))
				_container = (IData) pc.getValue();
			else
				_container = pc.insertDataAfter(id);
			_cursor = _container.getSharedCursor();

			pc.destroy();

			// The parameters are rewritten on every construction, so the values passed to the
			// explicit constructor replace any stored ones.
			txn.joinTXN(_cursor);
			this.setParm(_cursor, "ackmode", _ackmode);
			this.setParm(_cursor, "transacted", _transacted);
			this.setParm(_cursor, "acktimeout", _msgAckTimeout);
			this.setParm(_cursor, "histtimeout", _msgHistLifetime);
			this.setParm(_cursor, "msgseqcheck", _msgSeqCheck);
			this.setParm(_cursor, "autoredelivery", _autoRedelivery);

			// msg container first
			if (_cursor.first("MessageStore"))
				_msgContainer = (IData) _cursor.getValue();
			else
				_msgContainer = _cursor.insertDataAfter("MessageStore");
			// Each sub-container is found by key first and inserted only if absent, so reopening a
			// store keeps its existing messages and states.
			_msgCursor = _msgContainer.getSharedCursor();

			// followed by the msg state
			if (_cursor.first("MessageState"))
				_msgStateContainer = (IData) _cursor.getValue();
			else
				_msgStateContainer = _cursor.insertDataAfter("MessageState");

			// followed by the message container
			if (_cursor.first("MessageStore"))
				_msgContainer = (IData) _cursor.getValue();
			else
				_msgContainer = _cursor.insertDataAfter("MessageStore");

			// index on message state - this is volatile
			if (_cursor.first("MessageStateIndex"))
				_msgStateIndexContainer = (IData) _cursor.getValue();
			else
				_msgStateIndexContainer = ((ITxnDataCursor) _cursor).insertDataAfterVolatile("MessageStateIndex");

			// The base cursors are created only after every container exists, because each cursor
			// belongs to one container.
			_msgCursor = _msgContainer.getSharedCursor();
			_msgStateCursor = _msgStateContainer.getSharedCursor();
			_msgStateIndexCursor = _msgStateIndexContainer.getSharedCursor();

			// followed by the msg seq index
			if (_cursor.first("MessageSeqIndex"))
				_msgIndexContainer = (IData) _cursor.getValue();
			else
				_msgIndexContainer = _cursor.insertDataAfter("MessageSeqIndex");

			_msgIndexCursor = _msgIndexContainer.getSharedCursor();

			// Registration happens before the rebuild, so the parent already knows this store when
			// the state records are read.
			_parent.addMsgStore(this);

			// rebuild state index
			String[] msgids = this._getMsgIds(txn, null, -1);
			// Rebuild: each message id is read in store order. Active states get a volatile index
			// entry, and pending-ack states, delivered but never acked, are returned to delivery
			// with status 1 and one more delivery count.
			IDataSharedCursor stateIdx = _msgStateIndexCursor.getCursorClone();
			txn.joinTXN(stateIdx);
			for (int i = 0; i < msgids.length; i++) {
				IMessageState ms = _peekMsgState(msgids[i], txn);
				if (ms.isActive())
				{
					((ITxnDataCursor) stateIdx).insertAfterVolatile(msgids[i], null);
				}
				// Same placement as _nackMessage: the id goes ahead of the next active state after
				// it in store order, or to the end when no later state is active.
				if (ms.isPendingAck()) {
					_updateMsgState(msgids[i], 1, txn, true);
					IDataSharedCursor state = _msgStateCursor.getCursorClone();
					txn.joinTXN(state);
					state.first(msgids[i]);
					String msgid = this._findNextActive(state);
					if (msgid == null) {
						stateIdx.home();
						((ITxnDataCursor) stateIdx).insertAfterVolatile(msgids[i], null);
					} else {
						stateIdx.first(msgid);
						((ITxnDataCursor) stateIdx).insertBeforeVolatile(msgids[i], null);
					}
					state.destroy();
				}
			}
			stateIdx.destroy();

		} catch (TSException e) {
			throw e;
		} catch (Exception e) {
			throw new TSException(e);
		} catch (Throwable e) {
			throw new TSException(e);
		}
	}


	/**
	 * Builds the copy through the copy constructor. The checked TSException is wrapped in
	 * BasisRuntimeException because clone may only throw CloneNotSupportedException.
	 */
	public Object clone() throws CloneNotSupportedException {
		Object o = null;
		try {
			o = (Object) new TSMessageStore(this);
		} catch (TSException e) {
			throw new BasisRuntimeException(e);
		}
		return o;
	}


	public final Object getParm(IDataSharedCursor cursor, String key)
			throws TSException {
		return _parent.getParm(cursor, key);
	}


	public final void setParm(IDataSharedCursor cursor, String key, Object value)
			throws TSException {
		_parent.setParm(cursor, key, value);

	}


	boolean isAutoRedeliveryEnabled() {
		return _autoRedelivery;
	}


	public boolean isStarted() throws TSException {
		return _status == 2;
	}


	public boolean isInit() throws TSException {
		return _status == 1;
	}


	/**
	 * The parent decides; this store only reports whether it is currently stopped or still in
	 * init.
	 */
	public boolean isStartable() throws TSException {
		return _parent.isStartable(this.isStopped() || this.isInit());
	}


	/**
	 * Returns null unless the parent implements IConsumer.
	 */
	public IConsumer getConsumer() throws TSException {
		IConsumer consumer = null;
		if (_parent instanceof IConsumer) {
			consumer = (IConsumer) _parent;
		}
		return consumer;
	}


	public IEndPoint getEndpoint() throws TSException {
		return _parent.getEndpoint();
	}


	public ITSFactory getFactory() throws TSException {
		return _parent.getFactory();
	}


	public void disableAutoRedelivery() throws TSException {
		_autoRedelivery = false;
	}


	public void enableAutoRedelivery() throws TSException {
		_autoRedelivery = true;
	}


	void log(String msg) {
		if (_debug)
			System.out.println(Thread.currentThread().getName() + ": " + msg);
	}


	void validateSeqNumber(long seq, boolean check) throws TSException {
		_parent.validateSeqNumber(seq, check);
	}


	void _notifyRejectHandler() throws TSException {
		_parent._notifyRejectHandler();
	}


	/**
	 * Runs after new or returned messages have been committed. It fires the one-shot notify event
	 * if registered, then wakes the handler: it posts _msgLock for a dedicated thread, or asks
	 * invokeMsgHandler to start a pooled run.
	 */
	void _notifyMsgHandler() throws TSException {
		if (_notify) {
			_parent.notifyEvent(this);
			_notify = false;
		}
		if (_msgHandler != null) {
			if (!this.isThreadPoolEnabled())
				_msgLock.semPost();
			else
				this.invokeMsgHandler(_msgHandler);
		}
	}


	final void checkStatus() throws TSException {
		this.checkStatus(false);
	}


	/**
	 * A closed store always throws. A stopped store throws only when chkcloseonly is false, so
	 * persist and the parameter setters pass true and still work while stopped, while receive and
	 * ack calls use the stricter check.
	 */
	final void checkStatus(boolean chkcloseonly) throws TSException {
		if (this.isClosed()) {
			String[] parms = {this.getId(), "Message Store"};
			throw new TSClosedException(EXCP009, parms,
					"{2} {3} has been closed");
		}
		if (!chkcloseonly && this.isStopped()) {
			String[] parms = {this.getId(), "Message Store"};
			throw new TSStoppedException(EXCP013, parms,
					"{2} {3} has been stopped");
		}
	}


	public boolean isTransacted() {
		return _transacted;

	}


	/**
	 * Parent check first, then a block until the store is started or closed. An interrupt becomes
	 * TSInterruptedException.
	 */
	void checkState() throws TSException {
		_parent.checkState();
		try {
			_state.semWait();
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP010, null,
					"thread has been interrupted");
		}
	}


	public boolean isAutoAcknowledge() throws TSException {
		return (_ackmode == 1);
	}


	public boolean isClientAcknowledge() throws TSException {
		return (_ackmode == 2);
	}


	public byte getAckMode() throws TSException {
		return _ackmode;
	}


	/**
	 * Both counters change under one lock, so the parent's count and this store's count stay in
	 * step.
	 */
	void incrActivity() {
		synchronized (_activityCount) {
			_parent.incrActivity();
			_activityCount.semDecrBy(1);
		}
	}


	void decrActivity() {
		synchronized (_activityCount) {
			_parent.decrActivity();
			_activityCount.semPost();
		}
	}


	/**
	 * Rejects null and "" ids alike; the offending id is passed as the only message parameter.
	 */
	void validateMessageId(String id) throws TSException {
		if (id == null || id != null && id.length() == 0) {
			String[] parms = {id};
			throw new TSException(EXCP008, parms,
					"message id can not be null, {2}");
		}
	}


	/**
	 * Stores the body and its state record durably. persistVolatile stores both volatile, and in
	 * either case the index entry is always volatile.
	 */
	public void persist(String msgid, long seq, Object message)
			throws TSException {
		this._persist(msgid, seq, message, true);
	}


	public void persistVolatile(String msgid, long seq, Object message)
			throws TSException {
		this._persist(msgid, seq, message, false);
	}


	/**
	 * Single-message entry point. It checks only for closed and validates the sequence number
	 * before any transaction is opened, so a bad sequence fails without touching storage.
	 */
	private void _persist(String msgid, long seq, Object message, boolean persist)
			throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;

		this.checkStatus(true);
		this.validateSeqNumber(seq, this.getMsgSeqCheck());

		try {
			int retry = 0;
			// Retry loop used by every public operation: on deadlock the transaction is aborted
			// and the attempt repeated after a 100 ms wait, for at most four attempts in total.
			while (true) {
				try {
					// The message and state-index clones exist only to bind those containers into
					// the transaction; the transaction stays alive after the clones are destroyed,
					// and the worker clones its own cursors and joins the same txn.
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy(); // for txn joins

					msg = null;

					this._persist(msgid, seq, message, txn, persist);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					// With a transacted store, _abortTXN leaves the shared transaction open, so no
					// retry is made and the deadlock goes to the caller.
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				// Commits only when not transacted; otherwise the insert waits in _txn until
				// commit().
				txn = this._endTXN(txn);
				break;
			}
			// The handler is woken only after the commit, so it cannot look for a message that is
			// not yet visible.
			this._notifyMsgHandler();
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			// Cleanup after failure aborts the transaction and ignores any second error, so the
			// original exception is the one rethrown.
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Persists each element in the same caller-supplied transaction. The arrays must already have
	 * equal lengths, which the public callers check.
	 */
	void _persist(String[] msgid, long[] seq, Object[] message,
			ITransaction txn, boolean persist) throws TSException {
		for (int i = 0; i < msgid.length; i++)
			this._persist(msgid[i], seq[i], message[i], txn, persist);
	}


	void _persist(String msgid, long seq, Object message, ITransaction txn, boolean persist)
			throws TSException {
		this._persist(msgid, seq, message, txn, false, persist);
	}


	/**
	 * Like _persist, but returns a reference to the stored body value for callers that need it.
	 */
	Object _persistRef(String msgid, long seq, Object message, ITransaction txn, boolean persist)
			throws TSException {
		return this._persist(msgid, seq, message, txn, true, persist);
	}


	/**
	 * Worker that appends one message. The order is: duplicate check on the state records,
	 * optional sequence check, body insert, optional sequence-index entry, state record, then the
	 * index entry at the tail.
	 */
	Object _persist(String msgid, long seq, Object message, ITransaction txn,
			boolean ref, boolean persist) throws TSException {
		Object o = null;
		IDataSharedCursor msg = null;
		IDataSharedCursor state = null;
		IDataSharedCursor index = null;
		IDataSharedCursor stateIdx = null;

		// The id and sequence are validated again here because package callers may reach this
		// without going through the public entry points.
		this.validateMessageId(msgid);
		this.validateSeqNumber(seq, this.getMsgSeqCheck());

		try {
			msg = _msgCursor.getCursorClone();
			state = _msgStateCursor.getCursorClone();
			stateIdx = _msgStateIndexCursor.getCursorClone();
			index = _msgIndexCursor.getCursorClone();
			txn.joinTXN(msg);
			txn.joinTXN(state);
			txn.joinTXN(stateIdx);

			// insert msg in store
			stateIdx.last();
			// The duplicate test uses the state records, not the bodies, so a state kept as
			// history after its message was purged still blocks reuse of that id.
			if (state.first(msgid)) {
				String[] parms = {_id, _parent.getId()};
				throw new TSDupeMsgException(EXCP011, parms,
					"duplicate message for store id {2} in parent container id {3}");
			}

			// Positioning at the last entry makes each insertAfter append, keeping bodies in
			// arrival order.
			msg.last();
			// With sequence checking on, the body reference taken right after the insert is stored
			// under the sequence key; for example, seq 42 is indexed under "42".
			if (this.msgSeqCheckEnabled()) {
				this.checkMsgSequence(msgid, seq, state, txn);

				// update seq index
				txn.joinTXN(index);
				if (persist)
					msg.insertAfter(msgid, message);
				else
					((ITxnDataCursor) msg).insertAfterVolatile(msgid, message);

				o = msg.getValueReference();
				// The sequence-index cursor joins the transaction only in this branch, which is
				// the only one that uses it.
				index.last();
				index.insertAfter(Long.toString(seq), o);
			} else {
				if (persist)
					msg.insertAfter(msgid, message);
				else
					((ITxnDataCursor) msg).insertAfterVolatile(msgid, message);
			}

			// insert msg state
			TSMessageState ms = new TSMessageState(msgid, seq);
			state.last();
			// The state record follows the body's durability, while the delivery-index entry is
			// always volatile; the earlier last() call on the index makes the new id its tail.
			if (persist) {
				state.insertAfter(msgid, ms);
				((ITxnDataCursor) stateIdx).insertAfterVolatile(msgid, null);
			} else {
				((ITxnDataCursor) state).insertAfterVolatile(msgid, ms);
				((ITxnDataCursor) stateIdx).insertAfterVolatile(msgid, null);
			}

			// return ref to persisted message if requested
			if (ref && o == null) {
				// The reference is taken here only when it was requested and the sequence branch
				// did not already take it.
				o = msg.getValueReference();
			}

			msg.destroy();
			state.destroy();
			stateIdx.destroy();
			index.destroy();
			return o;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (index != null)
				index.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (index != null)
				index.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (index != null)
				index.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * The new sequence must exceed the one on the last state record in store order. For example,
	 * with last 7, seq 8 passes while 7 or 5 throw TSDupeMsgException. An empty state container
	 * accepts any value, and history records still count as the last.
	 */
	private void checkMsgSequence(String msgid, long seq,
			IDataSharedCursor state, ITransaction txn) throws TSException {
		try {
			String seqkey = Long.toString(seq);
			// msgs must be persisted in order
			if (state.last()) {
				// get last seq msg
				TSMessageState ms2 = (TSMessageState) state.getValue();
				long snum = ms2.getMsgSequence();
				if (snum >= seq) {
					String lseq = Long.toString((snum - 1));
					String[] parms = {seqkey, lseq, msgid, _id,
							_parent.getId()};
					throw new TSDupeMsgException(EXCP006, parms,
							"out of sequence message seq {2}, last seq {3} "
									+ "id {4} in store id {5} in parent container id {6}");

				}
			}
		} catch (TSException e) {
			throw e;
		} catch (DataDeadlockException e) {
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			throw new TSException(e);
		}
	}


	/**
	 * Mixed batch: type[i] true stores element i durably and false volatile. All four arrays must
	 * match in length, and the whole batch shares one transaction, so one failure aborts every
	 * insert.
	 */
	public void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type)
			throws TSException {
		IDataSharedCursor cursor = null;
		ITransaction txn = null;

		this.checkStatus(true);
		// A length mismatch is reported with TSMsgNotFoundException and this message key before
		// any storage is touched.
		if (msgid.length != seq.length || seq.length != msg.length
				|| msg.length != type.length) {
			String[] parms = {_id, _parent.getId()};
			throw new TSMsgNotFoundException(EXCP007, parms,
					"argument arrays must be same length, "
							+ "message store id {2} for parent container id {3}");
		}

		try {
			int retry = 0;

			while (true) {
				try {
					cursor = _msgCursor.getCursorClone();
					txn = this._startTXN(cursor);
					cursor.destroy();

					cursor = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();

					cursor = null;

					for (int i = 0; i < type.length; i++)
						this._persist(msgid[i], seq[i], msg[i], txn, type[i]);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			this._notifyMsgHandler();
			return;
		} catch (TSException e) {
			if (cursor != null)
				cursor.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (cursor != null)
				cursor.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	public void persist(String[] msgid, long[] seq, Object[] message)
			throws TSException {
		this._persist(msgid, seq, message, true);
	}


	public void persistVolatile(String[] msgid, long[] seq, Object[] message)
			throws TSException {
		this._persist(msgid, seq, message, false);
	}


	/**
	 * Batch variant where all elements share one durability; the three arrays must have equal
	 * lengths.
	 */
	private void _persist(String[] msgid, long[] seq, Object[] message,
			boolean persist) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;

		this.checkStatus(true);
		if (msgid.length != seq.length || seq.length != message.length) {
			String[] parms = {_id, _parent.getId()};
			throw new TSMsgNotFoundException(EXCP007, parms,
					"argument arrays must be same length, "
							+ "message store id {2} for parent container id {3}");
		}

		try {
	
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;

					this._persist(msgid, seq, message, txn, persist);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			this._notifyMsgHandler();
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Acks one message by purging it with status 4. It is refused on a transacted store, where
	 * acks happen through delivery and commit instead.
	 */
	public void ackMessage(String id) throws TSException {
		ITransaction txn = null;
		IDataSharedCursor msg = null;
		this.checkStatus();

		// Throws unless the store is not transacted.
		this.checkTransState(false);
		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					// Uses the store's own pending-delete table; the handler's callback passes its
					// own table instead.
					this._ackMessage(id, txn, _pendingDeletes);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * In transacted mode the purge is only recorded and runs inside commit(); otherwise the
	 * message is purged now within txn.
	 */
	void _ackMessage(String id, ITransaction txn, Hashtable deletes) // non-public
			throws TSException {
		this.validateMessageId(id);

		if (_transacted) {
			deletes.put(id, new Integer(4));
		} else {
			this._purgeMessage(id, 4, txn);
		}
	}


	/**
	 * Acks several ids in one transaction, so an unknown id aborts the acks of all the others.
	 */
	public void ackMessage(String[] id) throws TSException {
		ITransaction txn = null;
		IDataSharedCursor msg = null;
		this.checkStatus();

		this.checkTransState(false);
		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					for (int i = 0; i < id.length; i++)
						this._ackMessage(id[i], txn, _pendingDeletes);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Returns a delivered message for redelivery. It is refused when transacted, and after the
	 * commit the handler is woken because the index gained an entry.
	 */
	public void nackMessage(String id) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;

		this.checkStatus();

		this.checkTransState(false);

		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					this._nackMessage(id, txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			this._notifyMsgHandler();
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Resets the state to status 1 with one more delivery count, then reinserts the id ahead of
	 * the next active state after it in store order, so redelivery keeps the original order. For
	 * example, with order A, B, C, B nacked and C active, the index gets B before C.
	 */
	void _nackMessage(String id, ITransaction txn) throws TSException {
		IDataSharedCursor state = null;
		IDataSharedCursor stateIdx = null;

		this.validateMessageId(id);

		try {
			state = _msgStateCursor.getCursorClone();
			stateIdx = _msgStateIndexCursor.getCursorClone();
			txn.joinTXN(state);
			txn.joinTXN(stateIdx);

			// update index - redeliver returned msg id before next in sequence
			stateIdx.first();

			// This throws TSMsgNotFoundException for an unknown id before the index is touched.
			this._updateMsgState(id, 1, txn, true);
			state.first(id);
			// The search starts just after this id because state is positioned on it.
			String msgid = this._findNextActive(state);
			if (msgid == null) {
				stateIdx.home();
				((ITxnDataCursor) stateIdx).insertAfterVolatile(id, null); // add to the end of the index
			} else {
				stateIdx.first(msgid);
				((ITxnDataCursor) stateIdx).insertBeforeVolatile(id, null); // add before next active msgs
			}
			state.destroy();
			stateIdx.destroy();
			return;
		} catch (TSException e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Nacks several ids in one transaction, then wakes the handler once.
	 */
	public void nackMessage(String[] id) throws TSException {
		ITransaction txn = null;
		IDataSharedCursor msg = null;

		this.checkStatus();
		this.checkTransState(false);

		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					for (int i = 0; i < id.length; i++)
						this._nackMessage(id[i], txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			this._notifyMsgHandler();
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Moves one message to the parent's reject handling. This variant does not check the
	 * transaction mode, so on a transacted store the purge waits for commit.
	 */
	public void rejectMessage(String id, Object errinfo) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;

		this.checkStatus();

		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					// Rejects pass _pendingDeletes, where a transacted store records status 3 for
					// commit.
					this._rejectMessage(id, errinfo, txn, _pendingDeletes);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			// Fires the reject notification only after the transaction has ended.
			this._notifyRejectHandler();
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Batch reject; unlike the single-id form, it is refused on a transacted store. errinfo[i]
	 * goes with id[i], so errinfo must be at least as long as id.
	 */
	public void rejectMessage(String[] id, Object[] errinfo) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;

		this.checkStatus();

		this.checkTransState(false);

		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					for (int i = 0; i < id.length; i++)
						this._rejectMessage(id[i], errinfo[i], txn, _pendingDeletes);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			_parent._notifyRejectHandler();
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Takes up to maxmsg messages without waiting, all in one transaction. It stops at the first
	 * empty result and returns an array sized to what was found; a maxmsg of zero or less gives an
	 * empty array.
	 */
	public Object[] getMessages(int maxmsg) throws TSException {
		Object data = null;
		Object[] o = null;
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		Vector msgs = new Vector();
		this.checkStatus();

		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					// Each _getMessage call takes the next index entry in this same transaction.
					for (int i = 0; i < maxmsg; i++) {
						data = this._getMessage(txn, _pendingDeletes);
						if (data == null)
							break;
						msgs.add(data);
					}
					// Zero results produce a zero-length array, not null.
					o = new Object[msgs.size()];
					if (o.length > 0) {
						msgs.copyInto(o);
						msgs.clear();
					}
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return o;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Takes the index head, marks its state pending-ack with a delivery time and returns the body,
	 * or null if the body is absent. In transacted or auto-ack mode the ack is queued or done in
	 * txn immediately.
	 */
	Object _getMessage(ITransaction txn, Hashtable deletes) throws TSException,
			InterruptedException {
		TSMessageState ms = null;
		Object o = null;
		String msgid = null;
		IDataSharedCursor msg = null;
		IDataSharedCursor state = null;
		IDataSharedCursor stateIdx = null;

		try {

			// A closed store returns null rather than throwing, so callers looping on this stop
			// quietly.
			if (this.isClosed())
				return null;

			stateIdx = _msgStateIndexCursor.getCursorClone();
			txn.joinTXN(stateIdx);

			// get next active msg -
			// the stateIdx will already be placed in correct order (least recently active msg first)
			if (!stateIdx.first()) {
				// An empty index returns null without waiting; only the blocking path in
				// findActiveMessage waits.
				stateIdx.destroy();
				return null;
			}
			// The index entry is deleted even when its state turns out to be missing or inactive,
			// so such stale ids are dropped rather than retried.
			msgid = stateIdx.getKey();

			// get active msg state --
			stateIdx.delete();
			// home() parks the cursor so it no longer holds the deleted position.
			stateIdx.home();
			state = _msgStateCursor.getCursorClone();
			txn.joinTXN(state);
			if (state.first(msgid))
				ms = (TSMessageState) state.getValue();
			// A missing or inactive state returns null even if more ids wait in the index; the
			// caller treats that as no message.
			if (ms == null) {
				state.destroy();
				stateIdx.destroy();
				return null;
			}
			if (!ms.isActive()) {
				state.destroy();
				stateIdx.destroy();
				return null;
			}

			// get message and change the state to pendingack
			ms.setStatus(2, _transacted);
			// The delivery time is what ageMessageStore measures against the ack timeout.
			ms.setTimeLastDelivery();

			// update the state cursor
			state.setValue(ms);

			// put cursor back to beginning for later value retrieval
			state.home();

			// get message object if it has been persisted
			msg = _msgCursor.getCursorClone();
			txn.joinTXN(msg);
			// A state without a body yields null, yet the state stays pending-ack.
			if (msg.first(msgid)) {
				o = msg.getValue();
				msg.home();
			}

			// Auto-ack and transacted stores ack at delivery: auto-ack purges now, while
			// transacted defers the purge to commit.
			if ((_transacted && msgid != null)
					|| (_ackmode == 1 && msgid != null)) {
				this._ackMessage(msgid, txn, deletes);
			}

			// The cursors are not destroyed on this early return.
			if (this.isClosed())
				return null;

			msg.destroy();
			state.destroy();
			stateIdx.destroy();

			return o;

		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new TSDeadlockException(e);
		} catch (DataInterruptedException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new InterruptedException(e.getMessage());
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Time 0 means wait until a message arrives, on a store without a thread pool.
	 */
	public Object nextMessage() throws TSException {
		return this.nextMessage(0);
	}


	/**
	 * Returns only the body of the delivered message. For time, 0 blocks until a message arrives,
	 * a positive value waits once for that long and then gives up, and a negative value does not
	 * wait; with a thread pool, neither 0 nor a positive value blocks.
	 */
	public Object nextMessage(long time) throws TSException {
		IData data = null;
		Object o = null;
		IDataSharedCursor msg = null;
		ITransaction txn = null;

		this.checkStatus();
		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					// The worker returns the state record with the body attached; only the body is
					// returned here.
					data = this._nextMessage(time, txn, _pendingDeletes);
					if (data != null)
						o = ((TSMessageState) data).getMessage();
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return o;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Blocking delivery worker. findActiveMessage removes the head id in its own committed
	 * transaction, the state is read in another short transaction, and the status change and ack
	 * then run in txn. It returns the state record carrying the body.
	 */
	IData _nextMessage(long time, ITransaction txn, Hashtable deletes)
			throws TSException, InterruptedException {
		TSMessageState ms = null;
		Object o = null;
		String msgid = null;
		IDataSharedCursor msg = null;
		IDataSharedCursor state = null;
		IDataSharedCursor stateRead = null;
		ITransaction stateReadTxn = null;
		IDataSharedCursor stateIdx = null;
		long wait = time;

		try {

			// Loops until an id with both a state and a body is found; ids whose state or body has
			// vanished are skipped and the next one is taken.
			while (true) {
				try {
					if (this.isClosed())
						return null;

					// get next active message
					msgid = this.findActiveMessage(time);

					// Null means the wait ended with nothing to deliver, or the store was closed
					// meanwhile.
					if (msgid == null || this.isClosed())
						return null;

					// get active msg state
					stateRead = _msgStateCursor.getCursorClone();
					// A separate short transaction reads the state, so the read does not depend on
					// txn.
					stateReadTxn = stateRead.startTXN();
					if (stateRead.first(msgid))
						ms = (TSMessageState) stateRead.getValue();
					stateReadTxn.commitTXN();
					stateRead.destroy();

					if (ms != null) {
						// reset state cursors in state index to home
						stateIdx = _msgStateIndexCursor.getCursorClone();
						txn.joinTXN(stateIdx);
						stateIdx.first();
						state = _msgStateCursor.getCursorClone();
						txn.joinTXN(state);

						// get message and change the state to pendingack
	
						// if active, update the state
						if (ms.isActive()) {
							// Only a still-active state is switched to pending-ack; one already
							// handled elsewhere is not rewritten.
							ms.setStatus(2,	_transacted);
							ms.setTimeLastDelivery();
	
							// only update state table if its still active
							state.first(msgid);
							state.setValue(ms);
							state.home();
						}

						// get msg because we got a valid state
						msg = _msgCursor.getCursorClone();
						txn.joinTXN(msg);
						// On success the cursors stay open for the ack below and are destroyed
						// before returning.
						if (msg.first(msgid)) {
							o = msg.getValue();
							msg.home();
							break;
						}

						// there should always be a msg, if there's a state
						stateIdx.destroy();
						// The state-index clone is released before the next pass clones a fresh
						// one.
						stateIdx = null;
						ms = null;
					}
				} catch (DataDeadlockException e) {
					// findActiveMessage already committed the removal of the id from the index, so
					// after a deadlock the id must be put back or it would never be delivered.
					ms = null;
					// reinsert the msg id into the state index
					try {
						this.reinsertMsgIdx(msgid);
					} catch (Exception e1) {}
					throw e;
				}
			}

			// Same immediate ack rule as _getMessage: transacted or auto-ack.
			if ((_transacted && msgid != null)
				|| (_ackmode == 1 && msgid != null)) {
				this._ackMessage(msgid, txn, deletes);
			}

			if (this.isClosed())
				return null;

			// The body travels inside the state object; MessageHandler takes it out again with
			// removeMessage before calling the listener.
			ms.setMessage(o);

			msg.destroy();

			state.destroy();

			stateIdx.destroy();

			return ms;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new TSDeadlockException(e);
		} catch (DataInterruptedException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new InterruptedException(e.getMessage());
		} catch (InterruptedException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw e;
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Puts an id back into the delivery index in its own committed transaction, using the same
	 * before-next-active placement as _nackMessage.
	 */
	private void reinsertMsgIdx(String id) throws TSException {
		IDataSharedCursor state = null;
		IDataSharedCursor stateIdx = null;
		ITransaction txn = null;

		try {
			state = this._msgStateCursor.getCursorClone();
			stateIdx = this._msgStateIndexCursor.getCursorClone();
			txn = state.startTXN();
			txn.joinTXN(stateIdx);

			state.first(id);
			String msgid = this._findNextActive(state);
			if (msgid == null) {
				stateIdx.home();
				((ITxnDataCursor) stateIdx).insertAfterVolatile(id, null);
			} else {
				stateIdx.first(msgid);
				((ITxnDataCursor) stateIdx).insertBeforeVolatile(id, null);
			}

			state.destroy();
			stateIdx.destroy();
			txn.commitTXN();

		} catch (TSException e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {}
			}
			throw e;
		} catch (Throwable e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Removes and returns the index head in a transaction committed here. When the index is empty
	 * it waits according to time: below 0 returns null, 0 blocks on _msgLock until woken, and
	 * above 0 makes one timed wait and then gives up on the next empty pass.
	 */
	private String findActiveMessage(long time) throws TSException,
			InterruptedException {
		String msgid = null;
		IDataSharedCursor stateIdx = null;
		long wait = time;
		ITransaction txn = null;

		try {
			if (this.isClosed())
				return null;

			// get next message (optimized via index) to process
			stateIdx = _msgStateIndexCursor.getCursorClone();
			// Each pass opens a new transaction on the index clone, and an empty pass commits it
			// before waiting so no transaction is held while blocked.
			while (msgid == null) {
				txn = stateIdx.startTXN();
				try {
					if (stateIdx.first())
						msgid = stateIdx.getKey();
					// The entry is deleted inside the transaction that is committed after the
					// loop, so the id is claimed before the caller reads its state.
					if (msgid != null) {
						stateIdx.delete();
						stateIdx.home();
					} else {
						txn.commitTXN();
						txn = null;
						stateIdx.home();
						if (wait < 0) {
							stateIdx.destroy();
							return null;
						}
						// With a thread pool, waiting would tie up a pooled thread, so the method
						// breaks out and returns null; invokeMsgHandler starts a new run when a
						// message arrives.
						if (wait == 0) {
							if (this.isClosed())
								break;
							else if (!_parent.isThreadPoolEnabled())
								_msgLock.semWait();
							else
								break;
						}
						// For example, with time 5000 an empty index causes one timed wait of 5000
						// on _msgLock; wait then becomes -1, so if the index is still empty the
						// next pass returns null.
						if (wait > 0) {
							if (this.isClosed())
								break;
							else if (!_parent.isThreadPoolEnabled()) {
								_msgLock.semWait((int) wait);
								wait = -1;
							} else
								break;
						}
					}
				} catch (DataDeadlockException e) {
					// Any failure aborts the pass's transaction and destroys the clone before the
					// exception is converted and rethrown.
					msgid = null;
					if (txn != null) {
						try {
							txn.abortTXN();
						} catch (Exception e1) {}
						txn = null;
					}
					if (stateIdx != null)
						stateIdx.destroy();
					throw new TSDeadlockException(e);
				} catch (Throwable e) {
					msgid = null;
					if (txn != null) {
						try {
							txn.abortTXN();
						} catch (Exception e1) {}
						txn = null;
					}
					if (stateIdx != null)
						stateIdx.destroy();
					throw new TSException(e);
				}
			}

			if (stateIdx != null)
				stateIdx.destroy();
			// Commits the deletion of the claimed id; txn is null when the loop ended through an
			// empty pass.
			if (txn != null) {
				txn.commitTXN();
				txn = null;
			}
			return msgid;
		} catch (TSException e) {
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {}
				txn = null;
			}
			throw e;
		} catch (DataInterruptedException e) {
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {}
				txn = null;
			}
			throw new InterruptedException(e.getMessage());
		} catch (Throwable e) {
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {}
				txn = null;
			}
			throw new TSException(e);
		}
	}


	/**
	 * Reads one body without changing its state or the index; an unknown id throws
	 * TSMsgNotFoundException.
	 */
	public Object peekMessage(String id) throws TSException {
		Object o = null;
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		this.checkStatus();

		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy(); // destroy cursor after txn join
					msg = null;
					o = this._peekMessage(id, txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return o;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Shared body lookup that joins only the message container.
	 */
	Object _peekMessage(String id, ITransaction txn) throws TSException {
		Object o = null;
		IDataSharedCursor msg = null;
		this.validateMessageId(id);
		try {
			msg = _msgCursor.getCursorClone();
			txn.joinTXN(msg);
			if (msg.first(id))
				o = msg.getValue();
			else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}
			msg.destroy();
			return o;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Reads several bodies in one transaction; results follow the order of id, and one unknown id
	 * fails the whole call.
	 */
	public Object[] peekMessage(String[] id) throws TSException {
		IDataSharedCursor msg = null;
		Object[] o = new Object[id.length];
		ITransaction txn = null;
		this.checkStatus();

		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();
					msg = null;
					for (int i = 0; i < id.length; i++)
						o[i] = this._peekMessage(id[i], txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return o;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Returns the state record for one id, the same object kept in the state container.
	 */
	public IMessageState peekMsgState(String id) throws TSException {
		IMessageState ms = null;
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		this.checkStatus();

		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();
					msg = null;
					ms = this._peekMsgState(id, txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return ms;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Throws TSMsgNotFoundException for an unknown id instead of returning null.
	 */
	final IMessageState _peekMsgState(String id, ITransaction txn)
			throws TSException {
		TSMessageState ms = null;
		IDataSharedCursor state = null;

		this.validateMessageId(id);

		try {
			state = _msgStateCursor.getCursorClone();
			txn.joinTXN(state);

			if (state.first(id))
				ms = (TSMessageState) state.getValue();
			else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}

			state.destroy();
			return ms;
		} catch (TSException e) {
			if (state != null)
				state.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (state != null)
				state.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (state != null)
				state.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Reads several state records in one transaction, in the order of id.
	 */
	public IMessageState[] peekMsgState(String[] id) throws TSException {
		IDataSharedCursor msg = null;
		IMessageState[] ms = new IMessageState[id.length];
		ITransaction txn = null;
		this.checkStatus();

		try {

			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();
					msg = null;
					for (int i = 0; i < id.length; i++)
						ms[i] = this._peekMsgState(id[i], txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return ms;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	public String[] getMsgIds() throws TSException {
		return this.getMsgIds(null, -1);
	}


	public String[] getMsgIds(int limit) throws TSException {
		return this.getMsgIds(null, limit);
	}


	/**
	 * Lists message ids in store order, optionally starting after skiptoid; a limit of zero or
	 * less means no limit.
	 */
	public String[] getMsgIds(String skiptoid, int limit) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		this.checkStatus();

		try {

			int retry = 0;
			while (true) {
				String[] ids;
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();
					msg = null;
					ids = this._getMsgIds(txn, skiptoid, limit);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				return ids;
			}
		} catch (TSException e) {
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * A fresh clone starts before the first entry, so next() visits every id. With skiptoid the
	 * cursor is first placed on that id, so the listing starts just after it and skiptoid itself
	 * is left out.
	 */
	final String[] _getMsgIds(ITransaction txn, String skiptoid, int limit)
			throws TSException {
		String[] ids = null;
		Vector mids = new Vector();
		IDataSharedCursor msg = null;
		int idcnt = 0;
		try {
			msg = _msgCursor.getCursorClone();
			txn.joinTXN(msg);
			if (skiptoid != null)
				msg.first(skiptoid);
			while (msg.next()) {
				mids.add(msg.getKey());
				// A positive limit ends the scan early; any other value lists everything.
				if (limit > 0 && idcnt++ > limit)
					break;
			}
			msg.destroy();
			ids = new String[mids.size()];
			mids.copyInto(ids);
			return ids;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			throw new TSException(e);
		}
	}


	public String[] getMsgStateIds() throws TSException {
		return this.getMsgStateIds(null, -1);
	}


	public String[] getMsgStateIds(int limit) throws TSException {
		return this.getMsgStateIds(null, limit);
	}


	/**
	 * Lists the ids of state records, including history states whose bodies are already gone.
	 */
	public String[] getMsgStateIds(String skiptoid, int limit)
			throws TSException {
		IDataSharedCursor state = null;
		ITransaction txn = null;
		this.checkStatus();

		try {
			int retry = 0;
			while (true) {
				String[] ids;
				try {
					state = _msgStateCursor.getCursorClone();
					txn = this._startTXN(state);
					state.destroy();
					state = null;
					ids = this._getMsgStateIds(txn, skiptoid, limit);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				return ids;
			}
		} catch (TSException e) {
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Same scan as _getMsgIds over the state container. ageMessageStore uses it to pick the states
	 * it examines.
	 */
	String[] _getMsgStateIds(ITransaction txn, String skiptoid, int limit)
			throws TSException {
		String[] ids = null;
		Vector mids = new Vector();
		IDataSharedCursor state = null;
		int idcnt = 0;
		try {
			state = _msgStateCursor.getCursorClone();
			txn.joinTXN(state);
			if (skiptoid != null)
				state.first(skiptoid);
			while (state.next()) {
				mids.add(state.getKey());
				if (limit > 0 && idcnt++ > limit)
					break;
			}
			state.destroy();
			ids = new String[mids.size()];
			mids.copyInto(ids);
			return ids;
		} catch (DataDeadlockException e) {
			if (state != null)
				state.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (state != null)
				state.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Transacted-only. Under _txnLock it runs every deferred purge in _txn with its recorded
	 * status, then commits. Afterwards it clears the deferrals and wakes the handler and the
	 * reject handler.
	 */
	public void commit() throws TSException {
		this.checkStatus();
		this.checkTransState(true);
		try {
			synchronized (_txnLock) {
				// note this txn object is uniq to this mgr
				if (_txn != null) {
					// Deferred acks (4) and rejects (3) are purged here, in the transaction being
					// committed, so they become visible together with the rest of its work.
					Enumeration enumvar = _pendingDeletes.keys();
					while (enumvar.hasMoreElements()) {
						String msgid = (String) enumvar.nextElement();
						int status =
							((Integer) _pendingDeletes.get(msgid)).intValue();
						this._purgeMessage(msgid, status, _txn);
					}
					_txn.commitTXN();
					_txn = null;
				}
				_txnLock.notifyAll();
			}
			// Cleared only after the commit succeeded; the failure paths below clear it too, so
			// deferred deletions never carry over to the next transaction.
			_pendingDeletes.clear();
			this._notifyMsgHandler();
			this._notifyRejectHandler();
			return;
		} catch (TSException e) {
			// On failure the shared transaction is aborted and dropped, so the next call starts a
			// fresh one.
			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception e1) {
				}
				_txn = null;
			}
			synchronized (_txnLock) {
				_txnLock.notifyAll();
			}
			_pendingDeletes.clear();
			throw e;
		} catch (Throwable e) {
			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception e1) {
				}
				_txn = null;
			}
			synchronized (_txnLock) {
				_txnLock.notifyAll();
			}
			_pendingDeletes.clear();
			throw new TSException(e);
		}
	}


	/**
	 * Guards the mode-specific calls: true requires a transacted store, and false requires a
	 * non-transacted one.
	 */
	void checkTransState(boolean mustBeTrans) throws TSException {
		if (mustBeTrans && !_transacted) {
			String[] parms = {_id, _parent.getId()};
			throw new TSException(EXCP002, parms,
					"transactions not enabled for message store id {2} "
							+ "for parent container id {3}");
		}
		if (!mustBeTrans && _transacted) {
			String[] parms = {_id, _parent.getId()};
			throw new TSException(EXCP003, parms,
				"method disabled because transactions are enabled for message store id "
						+ "{2} for parent container id {3}");
		}
	}


	/**
	 * Transacted-only. It aborts the shared transaction and then repairs the volatile index, so
	 * messages handed out in the aborted transaction can be delivered again.
	 */
	public void rollback() throws TSException {
		this.checkStatus();
		this.checkTransState(true);
		try {
			synchronized (_txnLock) {
				if (_txn != null) {
					// although unlikely, again this txn object is uniq to this mgr
					_txn.abortTXN();
					_txn = null;
				}
				// Runs inside _txnLock, so no handler transaction starts while the index is being
				// repaired.
				this._reconActiveMsgs();
				_txnLock.notifyAll();
				_pendingDeletes.clear();
			}
			return;
		} catch (Throwable e) {
			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception e1) {
				}
			}
			_txn = null;
			synchronized (_txnLock) {
				_txnLock.notifyAll();
			}
			_pendingDeletes.clear();
			throw new TSException(e);
		}
	}


	/**
	 * Puts at the front of the index every active state whose id the index lacks, in its own
	 * committed transaction. Each one goes to the very front, so states A then B, both missing,
	 * end up indexed as B, A.
	 */
	void _reconActiveMsgs() throws TSException {
		IDataSharedCursor state = null;
		IDataSharedCursor stateIdx = null;
		ITransaction txn = null;

		try {
			state = _msgStateCursor.getCursorClone();
			stateIdx = _msgStateIndexCursor.getCursorClone();
			txn = state.startTXN();
			txn.joinTXN(stateIdx);
			stateIdx.first();
			while (state.next()) {
				TSMessageState ms = (TSMessageState) state.getValue();
				// The first(id) check keeps ids already queued from being added twice.
				if (ms.isActive() && !stateIdx.first(ms.getMsgId())) {
					// add to front of index
					stateIdx.first();
					((ITxnDataCursor) stateIdx).insertBeforeVolatile(ms.getMsgId(), null);
				}
			}
			state.destroy();
			stateIdx.destroy();
			txn.commitTXN();
			txn = null;
		} catch (Throwable e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {
				}
				txn = null;
			}
			throw new TSException(e);
		}
	}


	/**
	 * The new listener is used by the next start, and only if no handler is running by then.
	 */
	public void setListener(IMessageListener l) throws TSException {
		this.checkStatus(true);
		_msgListener = l;
	}


	/**
	 * Clears the ack timeout to -1 and saves it. With -1, ageMessageStore no longer redelivers
	 * expired pending messages, because its timeout works out negative.
	 */
	public void resetAckTimeout() throws TSException {
		this.checkStatus(true);
		ITransaction txn = null;
		IDataSharedCursor c = null;
		try {
			_msgAckTimeout = -1;
			c = _cursor.getCursorClone();
			txn = this._startTXN(c);
			this.setParm(c, "acktimeout", _msgAckTimeout);
			c.destroy();
			// On a transacted store the parameter write stays in _txn until commit().
			txn = this._endTXN(txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Switches the local sequence check off and saves it; the parent default can still turn
	 * checking on.
	 */
	public void resetMsgSeqCheck() throws TSException {
		this.checkStatus(true);
		ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			_msgSeqCheck = false;
			c = _cursor.getCursorClone();
			txn = this._startTXN(c);
			this.setParm(c, "msgseqcheck", _msgSeqCheck);
			c.destroy();
			txn = this._endTXN(txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Sets the history lifetime to -1, so later purges delete state records immediately.
	 */
	public void resetMsgHistLifetime() throws TSException {
		this.checkStatus(true);
		ITransaction txn = null;
		IDataSharedCursor c = null;
		try {
			_msgHistLifetime = -1;
			c = _cursor.getCursorClone();
			txn = this._startTXN(c);
			this.setParm(c, "histtimeout", _msgHistLifetime);
			c.destroy();
			txn = this._endTXN(txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Takes seconds and stores milliseconds: for example, 30 becomes 30000. Zero and negative
	 * values are stored unchanged.
	 */
	public void setAckTimeout(long to) throws TSException {
		this.checkStatus(true);
		ITransaction txn = null;
		IDataSharedCursor c = null;
		// The parent validates the value before anything is changed.
		_parent.validateTimeout(to);
		try {
			_msgAckTimeout = to;
			if (to > 0)
				_msgAckTimeout *= 1000;
			c = _cursor.getCursorClone();
			txn = this._startTXN(c);
			this.setParm(c, "acktimeout", _msgAckTimeout);
			c.destroy();
			txn = this._endTXN(txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Turns sequence checking on and saves it. Later persists must then carry increasing sequence
	 * numbers.
	 */
	public void setMsgSeqCheck() throws TSException {
		this.checkStatus(true);
		ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			_msgSeqCheck = true;
			c = _cursor.getCursorClone();
			txn = this._startTXN(c);
			this.setParm(c, "msgseqcheck", _msgSeqCheck);
			c.destroy();
			txn = this._endTXN(txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Takes seconds and stores milliseconds; a positive lifetime keeps state records as history
	 * until ageMessageStore removes them.
	 */
	public void setMsgHistLifetime(long life) throws TSException {
		this.checkStatus(true);
		ITransaction txn = null;
		IDataSharedCursor c = null;
		_parent.validateTimeout(life);
		try {
			_msgHistLifetime = life;
			if (life > 0)
				_msgHistLifetime *= 1000;
			c = _cursor.getCursorClone();
			txn = this._startTXN(c);
			this.setParm(c, "histtimeout", _msgHistLifetime);
			c.destroy();
			txn = this._endTXN(txn);
			return;
		} catch (TSException e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Throws on a closed store, which stops handler code that asks for the threading mode after
	 * close.
	 */
	public final boolean isThreadPoolEnabled() throws TSException {
		this.checkStatus(true);
		return _parent.isThreadPoolEnabled();
	}


	public PooledThread getPooledThread() {
		return _parent.getPooledThread();
	}


	public final String getId() {
		return _id;
	}


	private boolean msgSeqCheckEnabled() {
		return this.getMsgSeqCheck();
	}


	/**
	 * Falls back to the parent's default listener when none was set here; start uses the result to
	 * decide whether to run a handler.
	 */
	IMessageListener getListener() {
		if (_msgListener == null)
			return _parent.getDefaultListener();
		else
			return _msgListener;
	}


	/**
	 * Converts the stored milliseconds back to whole seconds by integer division: 1500 gives 1. -1
	 * and 0 pass through unchanged.
	 */
	public long getAckTimeout() {
		long t = _msgAckTimeout;
		if (t > 0)
			t = t / 1000;
		return t;
	}


	public long getMsgHistLifetime() {
		long life = _msgHistLifetime;
		if (life > 0)
			life = life / 1000;
		return life;
	}


	/**
	 * A local false defers to the parent default, so the result is true if either this store or
	 * the parent enables checking.
	 */
	public boolean getMsgSeqCheck() {
		if (_msgSeqCheck == false)
			return _parent.getDefaultMsgSeqCheck();
		else
			return _msgSeqCheck;
	}


	/**
	 * Reports whether no bodies are stored. Every failure, including TSException, is wrapped in a
	 * new TSException.
	 */
	public boolean isEmpty() throws TSException {
		boolean rc = true;
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		this.checkStatus();
		try {
			msg = _msgCursor.getCursorClone();
			txn = this._startTXN(msg);
			msg.destroy();
			rc = this._isEmpty(txn);
			txn = this._endTXN(txn);
			return rc;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	public boolean _isEmpty(ITransaction txn) throws TSException {
		boolean rc = true;
		IDataSharedCursor msg = null;
		this.checkStatus();

		try {
			msg = _msgCursor.getCursorClone();
			txn.joinTXN(msg);
			// Only the body container is checked, so history-only state records do not make the
			// store non-empty.
			rc = !msg.first();
			msg.destroy();
			return rc;
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Resets the gate so handler loops block in checkState. Status 3 also makes checkStatus()
	 * reject receives and acks, while persists are still accepted.
	 */
	public void stop() throws TSException {
		this.checkStatus();
		_state.semReset();
		_status = 3;
	}


	/**
	 * Blocks until the store is started or closed; an interrupt is swallowed and the method just
	 * returns.
	 */
	public void waitForStart() throws TSException {
		try {
			_state.semWait();
		} catch (InterruptedException e) {}
	}


	public void start() throws TSException {
		this.start(true);
	}


	/**
	 * Opens the gate and sets status 2, then starts a handler when a listener exists and none is
	 * running. Finally it registers the store for timeout handling with the factory; close
	 * unregisters it.
	 */
	public void start(boolean enableThreads) throws TSException {
		String name = "msg:" + _parent.getEndpoint().getId() + ":"
				+ _parent.getId() + ":" + getId();

		// Only a store that is already started is rejected, so a stopped or newly initialised
		// store can be started.
		if (_status == 2) {
			String[] parms = {"Message Store", name};
			throw new TSException(EXCP012, parms, "{2} {3} is already started.");
		}

		_state.semPost();
		_status = 2;
		// Also runs the parent's state check, which may block or throw before any handler is
		// created.
		this.checkState();

		if (enableThreads) {
			IMessageListener ml = this.getListener();
			// A handler that has stopped on its own is replaced by a new one bound to the current
			// listener.
			if (ml != null
					&& (_msgHandler == null || (_msgHandler != null && !_msgHandler.isActive()))) {
				_msgHandler = new MessageHandler(this, ml);
				if (!this.isThreadPoolEnabled()) {
					_msgThread = new Thread(_msgHandler);
					_msgThread.setDaemon(true);
					_msgThread.setName(name);
					_msgHandler.setControl();
					_msgThread.start();
					_msgHandler.waitControl();
				} else
					this.invokeMsgHandler(_msgHandler);
			}
		}

		((TransientStoreFactory) _parent.getFactory())
				.registerTimeout(this);
	}


	/**
	 * A second close throws. Status 4 is set first, so loops and delivery calls see the store as
	 * closed. The gate is then posted to release blocked threads, the open transaction is aborted,
	 * and the handler is stopped before cursors are destroyed and the store leaves its parent.
	 */
	public void close() throws TSException {
		if (this.isClosed()) {
			String[] parms = {this.getId(), "Message Store"};
			throw new TSException(EXCP009, parms, "{2} {3} has been closed");
		}

		_status = 4;
		_state.semPost();
		if (_txn != null) {
			try {
				_txn.abortTXN();
			} catch (Exception e) {
			}
			_txn = null;
		}

		((TransientStoreFactory) _parent.getFactory())
				.unregisterTimeout(this);

		// shutdown resets the control latch and waitControl waits until run() posts on exit, so
		// the cursors below are not destroyed while the handler still uses them.
		if (_msgThread != null && _msgThread.isAlive() && _msgHandler != null
				&& _msgHandler.isActive()) {
			_msgHandler.shutdown();
			_msgHandler.waitControl();
			_msgThread = null;
		}
		if (_pooledThread != null && _msgHandler != null
				&& _msgHandler.isActive()) {
			if (_msgHandler.isActive()) {
				_msgHandler.shutdown();
				_msgHandler.waitControl();
			}
			_pooledThread = null;
		}
		_msgHandler = null;

		_container = null;
		_msgContainer = null;
		_msgStateContainer = null;
		_msgIndexContainer = null;

		if (_cursor != null) {
			_cursor.destroy();
			_cursor = null;
		}
		if (_msgCursor != null) {
			_msgCursor.destroy();
			_msgCursor = null;
		}
		if (_msgStateCursor != null) {
			_msgStateCursor.destroy();
			_msgStateCursor = null;
		}
		if (_msgIndexCursor != null) {
			_msgIndexCursor.destroy();
			_msgIndexCursor = null;
		}
		if (_msgStateIndexCursor != null) {
			_msgStateIndexCursor.destroy();
			_msgStateIndexCursor = null;
		}

		_msgStateIndexContainer = null;
		// The parent reference is cleared last, after the store has been removed from the parent's
		// list.
		_parent.removeMsgStore(this);
		_parent = null;
	}


	public boolean isClosed() throws TSException {
		return _status == 4;
	}


	public boolean isStopped() throws TSException {
		return _status == 3;
	}


	/**
	 * Stops the store only after in-flight listener calls finish; it returns at once if already
	 * stopped and throws if closed.
	 */
	public void quiesce() throws TSException {
		this.checkStatus();
		if (_status == 3)
			return;
		try {
			// Closing the gate first keeps handlers from starting new listener calls while this
			// waits.
			_state.semReset();
			// Blocks until every active listener call has returned its unit, then gives the
			// borrowed unit back.
			_activityCount.semWait();
			_activityCount.semIncrBy(1);
			this.stop();
			return;
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP010, null,
					"thread has been interrupted");
		}
	}


	/**
	 * Deletes one message whatever its state, with purge status 5. It is refused on a transacted
	 * store.
	 */
	public void purgeMessage(String msgid) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		this.checkStatus();

		this.checkTransState(false);
		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					this._purgeMessage(msgid, 5, txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	public void purgeMessage(String[] msgid) throws TSException {
		IDataSharedCursor msg = null;
		ITransaction txn = null;
		this.checkStatus();

		this.checkTransState(false);
		try {
			int retry = 0;
			while (true) {
				try {
					msg = _msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;
					for (int i = 0; i < msgid.length; i++)
						this._purgeMessage(msgid[i], 5, txn);
				} catch (TSDeadlockException e) {
					txn = this._abortTXN(txn);
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								throw new TSInterruptedException(ex);
							}
						}
						continue;
					}
					throw e;
				}
				txn = this._endTXN(txn);
				break;
			}
			return;
		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw e;
		} catch (Throwable e) {
			if (msg != null)
				msg.destroy();
			if (txn != null) {
				try {
					txn = this._abortTXN(txn);
				} catch (Exception e1) {
				}
			}
			throw new TSException(e);
		}
	}


	/**
	 * Removes a message: it stamps the state with status, deletes the body, the index entry and
	 * the sequence entry, then optionally re-queues earlier pending messages and drops the state
	 * when no history is kept. An unknown body or state throws, so the caller's transaction
	 * aborts.
	 */
	void _purgeMessage(String id, int status, ITransaction txn)
			throws TSException {
		IDataSharedCursor msg = null;
		IDataSharedCursor state = null;
		IDataSharedCursor stateIdx = null;
		IDataSharedCursor index = null;
		TSMessageState ms = null;

		try {
			stateIdx = _msgStateIndexCursor.getCursorClone();
			txn.joinTXN(stateIdx);
			stateIdx.first();

			// The status is written before the body is deleted, so a state kept as history shows
			// how the message ended.
			this._updateMsgState(id, status, txn, false);

			msg = _msgCursor.getCursorClone();
			state = _msgStateCursor.getCursorClone();
			index = _msgIndexCursor.getCursorClone();
			txn.joinTXN(msg);
			txn.joinTXN(state);
			state.first();

			if (msg.first(id))
				msg.delete();
			else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}

			if (state.first(id))
				ms = (TSMessageState) state.getValue();
			else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}

			// The index entry may already be gone, for example after delivery took it, so it is
			// removed only if present.
			if (stateIdx.first(id)) {
				stateIdx.delete();
				stateIdx.home();
			}

			// The sequence entry is removed under the state's own sequence number.
			if (this.msgSeqCheckEnabled()) {
				txn.joinTXN(index);
				if (index.first(Long.toString(ms.getMsgSequence())))
					index.delete();
			}

			// update msg state
			if (this.isAutoRedeliveryEnabled() && status == 4) {
				// Auto-redelivery on ack: walking back from the acked message, every earlier
				// pending-ack state is set back to status 1 and inserted before the first index
				// entry.
				stateIdx.first();
				while (state.previous()) {
					ms = (TSMessageState) state.getValue();
					if (ms.isPendingAck()) {
						ms.setStatus(1, _transacted);
						state.setValue(ms);
						Object msref = state.getValueReference();
						((ITxnDataCursor) stateIdx).insertBeforeVolatile(ms.getMsgId(), msref);
					}
				}
			}

			// if histlifetime is not set, delete mstate
			if (this.getMsgHistLifetime() <= 0) {
				// A lifetime of zero or below keeps no history, so the state record is deleted in
				// the same transaction.
				state.home();
				this._deleteMsgHist(id, txn);
			}

			msg.destroy();
			state.destroy();
			stateIdx.destroy();
			index.destroy();

		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (index != null)
				index.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (index != null)
				index.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (index != null)
				index.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Adds TYPE, STORE_ID, CONTAINER_ID, ENDPOINT_ID and ERRORINFO fields, together with the body,
	 * to the message's state record, hands the record to the parent's reject handling in txn, then
	 * purges the message with status 3, now or at commit.
	 */
	void _rejectMessage(String id, Object errinfo, ITransaction txn, Hashtable deletes)
			throws TSException {
		IDataSharedCursor msg = null;
		IDataSharedCursor state = null;
		TSMessageState ms = null;
		Object o = null;
		this.validateMessageId(id);

		try {
			msg = _msgCursor.getCursorClone();
			state = _msgStateCursor.getCursorClone();
			txn.joinTXN(msg);
			txn.joinTXN(state);

			// A missing state throws before anything is handed to the parent.
			if (state.first(id))
				ms = (TSMessageState) state.getValue();
			else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}

			// need to insert message type, exception, and msg store id
			IDataCursor c = ms.getCursor();

			if (msg.first(id)) {
				o = msg.getValue();
				ms.setMessage(o);
			}
			msg.home();

			// The fields are appended to the state record itself, the same object kept in the
			// state container.
			c.insertAfter("TYPE", _parent.getType());
			c.insertAfter("STORE_ID", _id);
			c.insertAfter("CONTAINER_ID", _parent.getId());
			c.insertAfter("ENDPOINT_ID", _parent.getEndpoint()
					.getId());
			c.insertAfter("ERRORINFO", errinfo);
			c.destroy();

			// move ms to error store
			_parent._rejectMessage(ms, txn);

			// delete in message store at txn commit or asap
			if (_transacted)
				deletes.put(id, new Integer(3));
			else {
				// Non-transacted stores purge at once; transacted ones recorded status 3 in
				// deletes for commit.
				state.home();
				this._purgeMessage(id, 3, txn);
			}

			msg.destroy();
			state.destroy();

		} catch (TSException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (msg != null)
				msg.destroy();
			if (state != null)
				state.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Sets the status on the stored state record and writes it back. redelivery adds one to the
	 * delivery count, and any status other than pending-ack stamps the ack/nack time.
	 */
	void _updateMsgState(String id, int status, ITransaction txn, boolean redelivery)
			throws TSException {
		IDataSharedCursor state = null;
		try {
			state = _msgStateCursor.getCursorClone();
			txn.joinTXN(state);
			if (state.first(id)) {
				TSMessageState ms = (TSMessageState) state.getValue();
				ms.setStatus(status, _transacted);
				if(redelivery)
					ms.incrDeliveryCount();
				if (!ms.isPendingAck())
					ms.setTimeAckNack();
				state.setValue(ms);
			} else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}
			state.destroy();

		} catch (TSException e) {
			if (state != null)
				state.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (state != null)
				state.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (state != null)
				state.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Deletes the state record for id; a missing record throws TSMsgNotFoundException.
	 */
	void _deleteMsgHist(String id, ITransaction txn) throws TSException {
		IDataSharedCursor state = null;
		try {
			state = _msgStateCursor.getCursorClone();
			txn.joinTXN(state);
			if (state.first(id))
				state.delete();
			else {
				String[] parms = {id, _id, _parent.getId()};
				throw new TSMsgNotFoundException(EXCP005, parms,
						"message id {2} not found in message store id {3} "
								+ "for parent container id {4}");
			}
			state.destroy();

		} catch (TSException e) {
			if (state != null)
				state.destroy();
			throw e;
		} catch (DataDeadlockException e) {
			if (state != null)
				state.destroy();
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			if (state != null)
				state.destroy();
			throw new TSException(e);
		}
	}


	/**
	 * Scans forward from the cursor's current position and returns the id of the first active
	 * state, or null. Callers place the cursor on a message first, so the search starts after it.
	 */
	private String _findNextActive(IDataSharedCursor state)
			throws TSException {
		String msgid = null;
		try {
			while (state.next()) {
				TSMessageState ms = (TSMessageState) state.getValue();
				if (ms.isActive()) {
					msgid = ms.getMsgId();
					break;
				}
			}
			return msgid;
		} catch (DataDeadlockException e) {
			throw new TSDeadlockException(e);
		} catch (Exception e) {
			throw new TSException(e);
		}
	}


	/**
	 * Transacted: one shared _txn is started by the first call and later cursors join it.
	 * Otherwise each call gets a new transaction. _txnLock keeps two threads from creating _txn at
	 * once.
	 */
	ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {
		synchronized (_txnLock) {
			if (_transacted) {
				if (_txn == null)
					_txn = c.startTXN();
				else
					_txn.joinTXN(c);
				return _txn;
			} else
				return c.startTXN();
		}
	}


	/**
	 * Commits and returns null only for per-call transactions. A transacted store gets the same
	 * transaction back, still open, for commit() or rollback().
	 */
	ITransaction _endTXN(ITransaction txn) throws TransactionException {
		synchronized (_txnLock) {
			if (!_transacted) {
				// if not an instance txn
				txn.commitTXN();
				if (txn == _txn)
					_txn = null;
				return null;
			} else
				return txn;
		}
	}


	/**
	 * Like _endTXN, but aborts. A transacted store's shared transaction is returned untouched, so
	 * work already done in it survives until rollback().
	 */
	ITransaction _abortTXN(ITransaction txn) throws TransactionException {
		synchronized (_txnLock) {
			if (!_transacted) {
				// if not an instance txn
				txn.abortTXN();
				if (txn == _txn)
					_txn = null;
				return null;
			} else
				return txn;
		}
	}


	/**
	 * Skipped when close has already detached the parent.
	 */
	void addException(IData data) {
		if (_parent != null)
			_parent.addException(data);
	}


	/**
	 * Periodic upkeep over state records after id. With a positive ack timeout it redelivers
	 * pending messages that have waited too long, and it deletes finished states older than the
	 * history lifetime. It stops at the first state still pending or active; every error is
	 * swallowed and the open transaction aborted.
	 */
	public String ageMessageStore(String id, int limit) {
		ITransaction txn = null;
		IMessageState ms = null;
		long current = System.currentTimeMillis();
		IDataSharedCursor state = null;
		IDataSharedCursor stateIdx = null;
		final int MAX_DELETES = 50;
		int delcnt = 0;
		String retnId = null;

		try {
			if (this.isClosed())
				return null;

			// The getters return seconds, so these are milliseconds again. For example, a stored
			// 30000 reads as 30 and becomes 30000; -1 becomes -1000.
			long to = this.getAckTimeout() * 1000;
			long life = this.getMsgHistLifetime() * 1000;

			state = _msgStateCursor.getCursorClone();
			stateIdx = _msgStateIndexCursor.getCursorClone();
			txn = state.startTXN();
			txn.joinTXN(stateIdx);
			stateIdx.first();

			// The ids are taken as a snapshot in a short committed transaction, and each is then
			// handled in a transaction reopened as needed.
			String[] msids = this._getMsgStateIds(txn, id, limit);
			txn.commitTXN();
			txn = null;

			// Returning null with no states is the same value the method returns after a full
			// scan.
			if (msids.length == 0)
				return null;

			for (int i = 0; i < msids.length; i++) {
				if (txn == null) {
					txn = state.startTXN();
					txn.joinTXN(stateIdx);
					stateIdx.first();
				}
				ms = null;
				try {
					// the message state may already have been deleted
					ms = this._peekMsgState(msids[i], txn);
				} catch (TSMsgNotFoundException e) {}
				if (ms != null) {
					// resub active msgs
					if (to > 0) {
						// For example, with to 30000 a state delivered 45000 ms ago and still
						// pending is reset to status 1 and requeued.
						long dur = (current - ms.getTimeLastDelivery());
						if (ms.isPendingAck() && dur > to) {
							this._updateMsgState(msids[i], 1, txn, true);
							state.first(msids[i]);
							String msgid = this._findNextActive(state);
							if (msgid == null) {
								stateIdx.home();
								((ITxnDataCursor) stateIdx).insertAfterVolatile(msids[i], null);
							} else {
								stateIdx.first(msgid);
								((ITxnDataCursor) stateIdx).insertBeforeVolatile(msids[i], null);
							}
							stateIdx.home();
							state.home();
						}
					}

					// clean up delivered msg states
					long dur = (current - ms.getTimePersisted());
					// With life at or below zero (for example -1000), any non-negative age exceeds
					// it, so every finished state is deleted.
					if (dur > life && !ms.isPendingAck() && !ms.isActive()) {
						this._deleteMsgHist(msids[i], txn);
						delcnt++;
					}

					// Ends the scan at the first state still pending or active, so later states
					// wait for the next run.
					if (ms.isPendingAck() || ms.isActive()) {
						retnId = null;
						break;
					}
				}
				// After the 51st deletion the batch is committed and the scan ends, which keeps
				// each transaction bounded.
				if (delcnt > MAX_DELETES) {
					// preemptively commit changes
					txn.commitTXN();
					txn = null;
					delcnt = 0;
					break;
				}
			}

			state.destroy();
			stateIdx.destroy();
			if (txn != null) {
				txn.commitTXN();
				txn = null;
			}
		} catch (Throwable e) {
			if (state != null)
				state.destroy();
			if (stateIdx != null)
				stateIdx.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1) {}
				txn = null;
			}
		}
		return retnId;
	}


	/**
	 * Closes a store that was never closed when it is garbage collected; any error is ignored.
	 */
	protected void finalize() throws IOException {
		try {
			if (!this.isClosed())
				this.close();
		} catch (Exception e) {}
	}


	/**
	 * Starts a pooled handler run only when the store is started and the handler is idle. It
	 * blocks until the run has marked itself active, so repeated notifications do not start it
	 * twice.
	 */
	final void invokeMsgHandler(MessageHandler listener) throws TSException {
		if (_status == 2 && !listener.isActive()) {
			this.checkStatus();
			this.checkState();

			_pooledThread = this.getPooledThread();
			// The latch is reset before the target is handed over, so waitControl returns only
			// after run() posts it.
			listener.setControl();
			_pooledThread.runTarget(listener);
			listener.waitControl();
		}
	}


	/**
	 * Records a failure: it attaches the exception and the store's context fields to the given
	 * state record, or to a new empty TSMessageState, and passes it to the parent unless the store
	 * is closed. Every error raised here is swallowed.
	 */
	void processException(IData data, Exception e) {
		try {
			IDataCursor c = null;
			if (data != null)
				c = data.getCursor();
			else {
				data = new TSMessageState();
				c = data.getCursor();
			}
			c.insertAfter("EXCEPTION", e);
			c.insertAfter("TYPE", this._parent.getType());
			c.insertAfter("STORE_ID", _id);
			c.insertAfter("CONTAINER_ID", _parent.getId());
			c.insertAfter("ENDPOINT_ID", this._parent.getEndpoint().getId());
			c.destroy();
			if (!this.isClosed())
				this.addException(data);
		} catch (Exception e1) {}
	}


	/**
	 * Returns -1 when the container is absent, lacks IDataAdmin, or its size lookup fails.
	 */
	public int getMsgStoreSize() throws TSException {
		int sz = -1;

		try {
			if (_msgContainer != null && _msgContainer instanceof IDataAdmin)
				sz = ((IDataAdmin) _msgContainer).size();
		} catch (DataException e) {}
		return sz;
	}


	public int getMsgStateSize() throws TSException {
		int sz = -1;

		try {
			if (_msgStateContainer != null
					&& _msgStateContainer instanceof IDataAdmin)
				sz = ((IDataAdmin) _msgStateContainer).size();
		} catch (DataException e) {}
		return sz;
	}


	/**
	 * Arms the one-shot notify flag and registers the listener with the parent, which receives
	 * this store on the next notifyEvent.
	 */
	public void registerNotify(INotifyListener listener) throws TSException {
		_notify = true;
		_parent.registerNotify(this, listener);
	}

	/**
	 * Drives a listener: it takes messages through the store's delivery worker and calls
	 * handleMessage with the body, the state and itself as callback. The callback's ack, nack,
	 * reject, commit and rollback apply to the message being handled, using a transaction and
	 * pending-delete table separate from the store's.
	 */
	class MessageHandler implements IMessageCB, Runnable {

		private TSMessageStore _parent;

		private IMessageListener _listener;

		private boolean _done = false;

		private boolean _active = false;

		private int _exceptCnt;

		// controlling semaphore used to synchronize closing
		private LatchedSemaphore _control = new LatchedSemaphore(true);

		private ITransaction _txn;

		/**
		 * Id of the message given to the listener. It is set before the call and cleared after a
		 * normal return, so callback calls act on this message.
		 */
		private String _msgid;

		/**
		 * Deferred purges made through this callback in transacted mode; only this handler's
		 * commit runs them.
		 */
		private Hashtable _pendingDeletes = new Hashtable();


		public MessageHandler(TSMessageStore parent, IMessageListener listener) {
			_parent = parent;
			_listener = listener;
		}


		/**
		 * Same rules as the store's _startTXN, but the shared transaction is this handler's own
		 * _txn, while the lock and transacted flag are the store's.
		 */
		ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {
			synchronized (_parent._txnLock) {
				if (_parent._transacted) {
					if (_txn == null)
						_txn = c.startTXN();
					else
						_txn.joinTXN(c);
					return _txn;
				} else
					return c.startTXN();
			}
		}


		ITransaction _endTXN(ITransaction txn) throws TransactionException {
			synchronized (_parent._txnLock) {
				if (!_parent._transacted) {
					// if not an instance txn
					txn.commitTXN();
					if (txn == _txn)
						_txn = null;
					return null;
				} else
					return txn;
			}
		}


		ITransaction _abortTXN(ITransaction txn) throws TransactionException {
			synchronized (_parent._txnLock) {
				if (!_parent._transacted) {
					// if not an instance txn
					txn.abortTXN();
					if (txn == _txn)
						_txn = null;
					return null;
				} else
					return txn;
			}
		}


		/**
		 * Acks the message currently being handled; with no current message, validateMessageId
		 * throws.
		 */
		public void ackMessage() throws TSException {
			IDataSharedCursor msg = null;
			ITransaction txn = null;
			_parent.checkStatus();

			_parent.checkTransState(false);
			try {

				int retry = 0;
				while (true) {
					try {
						msg = _parent._msgCursor.getCursorClone();
						txn = this._startTXN(msg);
						msg.destroy();

						msg = _parent._msgStateIndexCursor.getCursorClone();
						txn.joinTXN(msg);
						msg.destroy();

						msg = null;
						_parent._ackMessage(_msgid, txn, _pendingDeletes);
					} catch (TSDeadlockException e) {
						txn = this._abortTXN(txn);
						// The retry rule reads the store's transacted flag.
						if (++retry <= 3
								&& _transacted == false) {
							synchronized (this) {
								try {
									wait(100L);
								} catch (InterruptedException ex) {
									throw new TSInterruptedException(ex);
								}
							}
							continue;
						}
						throw e;
					}
					txn = this._endTXN(txn);
					break;
				}
				return;
			} catch (TSException e) {
				if (msg != null)
					msg.destroy();
				if (txn != null) {
					try {
						txn = this._abortTXN(txn);
					} catch (Exception e1) {}
				}
				throw e;
			} catch (Throwable e) {
				if (msg != null)
					msg.destroy();
				if (txn != null) {
					try {
						txn = this._abortTXN(txn);
					} catch (Exception e1) {}
				}
				throw new TSException(e);
			}
		}


		/**
		 * Returns the current message for redelivery and then wakes the store's handler signal.
		 */
		public void nackMessage() throws TSException {
			IDataSharedCursor msg = null;
			ITransaction txn = null;
			_parent.checkStatus();

			_parent.checkTransState(false);
			try {

				int retry = 0;
				while (true) {
					try {
						msg = _parent._msgCursor.getCursorClone();
						txn = this._startTXN(msg);
						msg.destroy();

						msg = _parent._msgStateIndexCursor.getCursorClone();
						txn.joinTXN(msg);
						msg.destroy();

						msg = null;
						_parent._nackMessage(_msgid, txn);
					} catch (TSDeadlockException e) {
						txn = this._abortTXN(txn);
						if (++retry <= 3
								&& _transacted == false) {
							synchronized (this) {
								try {
									wait(100L);
								} catch (InterruptedException ex) {
									throw new TSInterruptedException(ex);
								}
							}
							continue;
						}
						throw e;
					}
					txn = this._endTXN(txn);
					break;
				}
				_parent._notifyMsgHandler();
				return;
			} catch (TSException e) {
				if (msg != null)
					msg.destroy();
				if (txn != null) {
					try {
						txn = this._abortTXN(txn);
					} catch (Exception e1) {}
				}
				throw e;
			} catch (Throwable e) {
				if (msg != null)
					msg.destroy();
				if (txn != null) {
					try {
						txn = this._abortTXN(txn);
					} catch (Exception e1) {}
				}
				throw new TSException(e);
			}
		}


		/**
		 * Rejects the current message. It is allowed in transacted mode, where the purge is
		 * deferred into this handler's table.
		 */
		public void rejectMessage(Object errinfo) throws TSException {
			IDataSharedCursor msg = null;
			ITransaction txn = null;
			_parent.checkStatus();

			try {

				int retry = 0;
				while (true) {
					try {
						msg = _parent._msgCursor.getCursorClone();
						txn = this._startTXN(msg);
						msg.destroy();

						msg = _parent._msgStateIndexCursor.getCursorClone();
						txn.joinTXN(msg);
						msg.destroy();

						msg = null;
						_parent._rejectMessage(_msgid, errinfo, txn, _pendingDeletes);
					} catch (TSDeadlockException e) {
						txn = this._abortTXN(txn);
						if (++retry <= 3
								&& _transacted == false) {
							synchronized (this) {
								try {
									wait(100L);
								} catch (InterruptedException ex) {
									throw new TSInterruptedException(ex);
								}
							}
							continue;
						}
						throw e;
					}
					txn = this._endTXN(txn);
					break;
				}
				_parent._notifyRejectHandler();
				return;
			} catch (TSException e) {
				if (msg != null)
					msg.destroy();
				if (txn != null) {
					try {
						txn = this._abortTXN(txn);
					} catch (Exception e1) {}
				}
				throw e;
			} catch (Throwable e) {
				if (msg != null)
					msg.destroy();
				if (txn != null) {
					try {
						txn = this._abortTXN(txn);
					} catch (Exception e1) {}
				}
				throw new TSException(e);
			}
		}


		/**
		 * Purges this handler's deferred acks and rejects inside its own transaction and commits,
		 * under the store's lock. Afterwards only the reject handler is notified.
		 */
		public void commit() throws TSException {
			_parent.checkStatus();
			_parent.checkTransState(true);
			try {
				synchronized (_parent._txnLock) {
					// note this txn object is uniq to this message handler thread
					if (_txn != null) {
						Enumeration enumvar = _pendingDeletes.keys();
						while (enumvar.hasMoreElements()) {
							String msgid = (String) enumvar.nextElement();
							int status =
								((Integer) _pendingDeletes.get(msgid))
									.intValue();
							_parent._purgeMessage(msgid, status, _txn);
						}
						_txn.commitTXN();
						_txn = null;
					}
					_parent._txnLock.notifyAll();
				}
				_pendingDeletes.clear();

				_parent._notifyRejectHandler();
				return;
			} catch (TSException e) {
				if (_txn != null) {
					try {
						_txn.abortTXN();
					} catch (Exception e1) {}
					_txn = null;
				}
				_pendingDeletes.clear();
				throw e;
			} catch (Throwable e) {
				if (_txn != null) {
					try {
						_txn.abortTXN();
					} catch (Exception e1) {}
					_txn = null;
				}
				_pendingDeletes.clear();
				throw new TSException(e);
			}
		}


		/**
		 * Aborts this handler's transaction and drops its deferred deletions. Unlike the store's
		 * rollback, it does not repair the delivery index.
		 */
		public void rollback() throws TSException {
			_parent.checkStatus();
			_parent.checkTransState(true);
			try {
				synchronized (_parent._txnLock) {
					if (_txn != null) {
						_txn.abortTXN();
						_txn = null;
					}
					_parent._txnLock.notifyAll();
				}
				_pendingDeletes.clear();
				return;
			} catch (Throwable e) {
				if (_txn != null) {
					try {
						_txn.abortTXN();
					} catch (Exception e1) {}
				}
				_txn = null;
				synchronized (_parent._txnLock) {
					_parent._txnLock.notifyAll();
				}
				_parent._pendingDeletes.clear();
				throw new TSException(e);
			}
		}


		public String getId() {
			return _parent.getId();
		}


		public boolean isTransacted() throws TSException {
			_parent.checkStatus();
			return _parent.isTransacted();
		}


		public boolean isAutoAcknowledge() throws TSException {
			_parent.checkStatus();
			return _parent.isAutoAcknowledge();
		}


		public boolean isClientAcknowledge() throws TSException {
			_parent.checkStatus();
			return _parent.isClientAcknowledge();
		}


		/**
		 * Handler loop. Each pass waits for the store gate when running on its own thread, takes
		 * the next message in a handler transaction, ends that transaction, then calls the
		 * listener while holding one activity unit. A pooled run ends once nothing is waiting; a
		 * dedicated thread keeps looping until shutdown or close.
		 */
		public void run() {
			Object o = null;
			IData data = null;
			IDataSharedCursor msg = null;
			ITransaction txn = null;
			// Marked active before posting control, so a starter released by waitControl already
			// sees isActive() true.
			_active = true;

			_control.semPost();
			_exceptCnt = 0;
			int retry = 0;
			while (!_done) {
				try {
					if (_parent.isClosed())
						break;
					// Only a dedicated thread pauses on the gate; a pooled run is started only
					// while the store is started.
					if (!_parent.isThreadPoolEnabled()) {
						_parent.checkState();
						if (_done)
							break;
					}
					msg = _parent._msgCursor.getCursorClone();
					txn = this._startTXN(msg);
					msg.destroy();

					msg = _parent._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(msg);
					msg.destroy();

					msg = null;

					// without a thread pool wait for the next message, otherwise return at once
					if (!_parent.isThreadPoolEnabled())
						data = _parent._nextMessage(0, txn, _pendingDeletes);
					else
						data = _parent._nextMessage(-1, txn, _pendingDeletes);

					// A dedicated thread waits for a message (0), while a pooled run takes one
					// only if available (-1), leaving no pooled thread blocked.
					if (data != null) {
						// The body is taken out of the state record before the call, so the
						// listener gets it as a separate argument.
						_msgid = ((TSMessageState) data).getMsgId();
						o = ((TSMessageState) data).getMessage();
						((TSMessageState) data).removeMessage();
	
						// Non-transacted stores commit delivery here; a transacted store keeps the
						// transaction open for the listener's commit or rollback.
						if (txn != null)
							txn = this._endTXN(txn);
	
						// A stop issued during delivery holds the message here until the store
						// restarts, before the listener is called.
						_parent.checkState();
						if (_done)
							break;
	
						// increment listener activity counter
						_parent.incrActivity();
						// Listener exceptions are recorded through processException and do not end
						// the loop.
						try {
							_listener.handleMessage(o, (IMessageState) data, this);
							_msgid = null;
						} catch (Exception e) {
							_parent.processException(data, e);
						}
						// Once the store is closed the activity unit is not returned, and a
						// transacted delivery transaction is aborted.
						if (_parent.isClosed()) {
							if (_parent._transacted) {
								if (txn != null) {
									try {
										txn = _abortTXN(txn);
									} catch (Exception e1) {}
								}
							}
						} else
							_parent.decrActivity();
					} else {
						// Empty result: a dedicated thread loops again unless shut down, while a
						// pooled run ends here.
						if (txn != null)
							txn = this._endTXN(txn);
						if (!_parent.isThreadPoolEnabled()) {
							if (!_done)
								continue;
							else
								break;
						}
						break;
					}
				} catch (TSInterruptedException e) {
					if (msg != null)
						msg.destroy();
					if (txn != null) {
						try {
							txn = this._abortTXN(txn);
						} catch (Exception e1) {}
					}
					// Interruption ends the handler for good.
					_done = true;
					logException(e);
					break;
				} catch (TSDeadlockException e) {
					if (msg != null)
						msg.destroy();
					if (txn != null) {
						try {
							txn = this._abortTXN(txn);
						} catch (Exception e1) {}
					}
					// Deadlock retries follow the store's rule, but the counter spans the whole
					// run, so at most three retries occur over the handler's lifetime.
					if (++retry <= 3
							&& _transacted == false) {
						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ex) {
								logException(e);
								break;
							}
						}
						continue;
					}
					// After the retries run out the deadlock is recorded and the handler stops.
					_parent.processException(data, e);
					logException(e);
					break;
				} catch (DataInterruptedException e) {
					if (msg != null)
						msg.destroy();
					if (txn != null) {
						try {
							txn = this._abortTXN(txn);
						} catch (Exception e1) {}
					}
					_done = true;
					logException(e);
					break;
				} catch (InterruptedException e) {
					if (msg != null)
						msg.destroy();
					if (txn != null) {
						try {
							txn = this._abortTXN(txn);
						} catch (Exception e1) {}
					}
					_done = true;
					logException(e);
					break;
				} catch (Throwable e) {
					if (msg != null)
						msg.destroy();
					if (txn != null) {
						try {
							txn = this._abortTXN(txn);
						} catch (Exception e1) {}
					}
					// Other errors are recorded and the loop goes on, up to four times (_exceptCnt
					// 0 through 3). A stopped store, or a fifth error, ends the handler and drops
					// its transaction reference.
					if (_exceptCnt <= 3
							&& _parent._status != 3) {
						_exceptCnt++;
						_parent.processException(data, new TSException(e));
						logException(e);
					} else {
						_txn = null;
						logException(e);
						break;
					}
				}
			}
			// Clearing active before the final post lets close, released by waitControl, see the
			// handler as finished.
			_active = false;
			_control.semPost();
		}


		/**
		 * Stops the loop once. It resets the control latch so close can wait for run's exit post,
		 * then floods the store's _msgLock so a thread blocked in findActiveMessage wakes. For
		 * example, a count of -2 adds 3 units and then posts once more.
		 */
		void shutdown() {
			if (!_done) {
				_done = true;
				this.setControl();
				int cnt = _msgLock.getSignalCount();
				if (cnt < 0)
					cnt *= -1; // just to be sure
				_msgLock.semIncrBy(cnt + 1);
				_msgLock.semPost();
			}
		}


		boolean isActive() {
			return _active;
		}


		void setControl() {
			_control.semReset();
		}


		void waitControl() {
			try {
				_control.semWait();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Writes to the journal only when the system property named by LOG_EXCPTN_PROP is true.
	 */
	private final void logException(Throwable t) {
		if (Boolean.getBoolean(TSMessageStore.LOG_EXCPTN_PROP)) {
			JournalLogger.logError(9998, 77, Server.getErrorText(t));
		}
	}
}
