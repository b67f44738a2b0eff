/*
 * Pairs outgoing broker requests with their replies. publishReq stamps each message's "_env"
 * envelope with a rising integer tag and registers a Request in the shared mailbox under that tag.
 * It then persists the message through the producer, and waitReply blocks on that Request until a
 * reply or error arrives or the wait runs out. start launches one reader thread per reply
 * transport and a sweeper that drops expired mailbox entries. Readers read the tag back from each
 * reply and route it through unblockRequestorWithReply, which checks the reply type before waking
 * the caller.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.RequestReplyException;
import com.wm.app.b2b.server.dispatcher.exceptions.TimeoutException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RequestReplyHandler implements Runnable {
	BrokerTransportFactory _btf;
	/**
	 * Maps a tag, as a decimal string, to its pending Request. It is static and every constructor
	 * replaces it. All access synchronizes on the map itself.
	 */
	private static HashMap _mailBox;
	/**
	 * Default time between checks for events (in milliseconds).
	 */
	private static int _timeBetweenGetEvents = 5 * 60 * 1000;
	/**
	 * The most events fetched per getEvents call. The constructor can override it from the
	 * fetch-size property.
	 */
	private static int _maxReplies = 5;
	/**
	 * Milliseconds the sweeper sleeps between passes. The constructor can override it from the
	 * sweeper-interval property.
	 */
	private static int _sweeperInterval = 30000;
	private static final boolean _debug = false;
	/**
	 * Starts at 0, so the first tag handed out is 1.
	 */
	private static int _tag = 0;

	/**
	 * Reader threads are named NAME or NAME_i, and run parses that name to choose its transport.
	 * The name must therefore contain no other underscore.
	 */
	public final String NAME = "webM IS RequestReplyHandler";
    private static final String ERROR_REPLY = "pub.publish.notification:error";
    private static final String MAX_REPLY = "watt.server.broker.replyConsumer.fetchSize";
    private static final String SWEEPER_INTERVAL_KEY = "watt.server.broker.replyConsumer.sweeperInterval";
	Thread[] _readers;
    Thread _sweeper;
    /**
     * Checked by the reader and sweeper loops. stop clears it before interrupting them, so a woken
     * thread exits.
     */
    boolean _keepRunning;
	private BrokerTransport[] _multiTransport;
	private BrokerSensor _brokerSensor;
	protected BrokerTransportFactory _brokerTransportFactory;

	public RequestReplyHandler(BrokerTransportFactory btf, BrokerSensor brokerSensor) {
		_mailBox = new HashMap(11);
		_btf = btf;
        _brokerSensor = brokerSensor;
        // The default is passed first as a string. A value that fails to parse, such as "abc",
        // leaves the previous value in place.
        String sInterval = Config.getProperty("" + _sweeperInterval, SWEEPER_INTERVAL_KEY); // $NON-NLS-1$
        try {
        	_sweeperInterval = Integer.parseInt(sInterval);
		} catch (Exception e) {
			//ignore it
		}
        String sMax = Config.getProperty("" + _maxReplies, MAX_REPLY); // $NON-NLS-1$
        try {
        	_maxReplies = Integer.parseInt(sMax);
		} catch (Exception e) {
			//ignore it
		}
	}

	public void start() {
        _keepRunning = true;
		// In multi-transport mode thread i gets transport i. Otherwise a single thread uses the
		// factory's request/reply transport.
		if(_btf.isReplyMultiTransport() && _btf.getMultiReqRep() != null) {
			_multiTransport = _btf.getMultiReqRep();
			_readers = new Thread[_multiTransport.length];
			for(int i = 0; i < _readers.length; i++){
				_readers[i] = new Thread(this, NAME + "_" + i); // $NON-NLS-1$
			}
		} else {
			_readers = new Thread[1];
			_readers[0] = new Thread(this, NAME);
			_multiTransport = new BrokerTransport[1];
			_multiTransport[0] = _btf.getRequestReplyTransport();
		}
		
		for(int i = 0; i < _readers.length; i++){
			_readers[i].start();			
		}
        // The sweeper is started after the readers and shares _keepRunning with them.
        _sweeper = new Thread(new MailBoxSweeper(_sweeperInterval), "webM IS RequestReplySweeper"); // $NON-NLS-1$
        _sweeper.start();
	}

	private synchronized int getTag() {
		return ++_tag;
	}

	/**
	 * Reader thread loop: fetches replies from the broker transport picked by the
	 * thread name and hands them to the waiting requestors.
	 */
	@Override
	public void run() {
		BrokerTransport bt = null;
		// A name such as "webM IS RequestReplyHandler_2" gives lastIndexOf("_"), then "2", then
		// transport 2. A bad suffix or out-of-range index leaves bt null, and the thread only logs
		// its exit.
		String tname =  Thread.currentThread().getName();
		DispatcherMessage[] brokerEvents = null;
		if(tname.equals(NAME)){
			bt = _multiTransport[0];
		} else {
			try {
				int index = tname.lastIndexOf("_"); // $NON-NLS-1$
				String sindex = tname.substring(index + 1);
				int i = Integer.parseInt(sindex);
				bt = _multiTransport[i];
			} catch (Throwable e) {
				// nothing
			}
		}
		if (bt != null) {
			JournalLogger.logDebug(34, 98, tname);
			while (_keepRunning) {
				try {
					// Blocks here while the broker is disconnected, so getEvents is not called
					// against a dead connection.
					_brokerSensor.waitIfNotConnected();
					// Waits up to _timeBetweenGetEvents, 5 minutes by default. A TimeoutException
					// from an empty wait is caught below as normal.
					brokerEvents = bt.getEvents(_maxReplies, -1, _timeBetweenGetEvents);
					if (brokerEvents != null && brokerEvents.length > 0) {
						long[] ackSeqNo = new long[brokerEvents.length];
						boolean needAck = false;
						for (int i = 0; i < brokerEvents.length; i++) {
							Header hdr = brokerEvents[i].getHeader("rseqn"); // $NON-NLS-1$
							// The rseqn header carries the ack sequence number. A 0 becomes -1, so
							// for rseqn values 0 and 7 the array sent to acknowledge is [-1, 7].
							// acknowledge is called only if at least one value was nonzero.
							ackSeqNo[i] = Long.parseLong(hdr.getValue());
							if (ackSeqNo[i] == 0){
								ackSeqNo[i] = -1;
							} else {
								needAck = true;
							}
							// The event must be decoded before getData holds the IData whose
							// "_env"/"tag" Integer names the mailbox entry. With no tag, stag
							// stays "" and matches no entry.
							BrokerEventCoder.decodeToIData(brokerEvents[i], true);
							String stag = ""; // $NON-NLS-1$
							IData envelope;

							IData data1 = (IData) brokerEvents[i].getData();
							IDataCursor cursor = data1.getCursor();
							envelope = (IData) IDataUtil.get(cursor, "_env"); // $NON-NLS-1$
							if (envelope != null) {
								IDataCursor eCr = envelope.getCursor();
								if (eCr.first("tag")) { // $NON-NLS-1$
									stag = ((Integer) eCr.getValue()).toString();
								}
								eCr.destroy();
							}
							cursor.destroy();
							try {
								// CommExceptions are caught per event so one unmatched reply does
								// not abandon the rest of the batch or its acknowledgement. They
								// are logged only while running.
								unblockRequestorWithReply(stag, brokerEvents[i]);
							} catch (CommException e) {
								if (_keepRunning) {
									JournalLogger.logError(36, 98, tname, e);
								}
							}
						}//for
						// The acknowledgement is sent after every event in the batch has been
						// routed.
						if (needAck) {
							bt.acknowledge(ackSeqNo);
						}
					}
				} catch (TimeoutException te) {
					// this is normal
				} catch (Throwable t) {
					if (t instanceof EndpointUnavailableException) {
						JournalLogger.logDebugPlus(1, 35, 98, tname);
					} else if (t instanceof CommException) {
						JournalLogger.logError(36, 98, tname, t);
					} else {
						JournalLogger.logDebug(62, 98, NAME,
						t.toString());
					}
					if (_keepRunning) {
						try {
							// Pauses for the broker polling interval plus 30 ms before retrying,
							// so a persistent failure does not spin.
							Thread.sleep(_brokerSensor.getBrokerPollingInterval() + 30);
						} catch (InterruptedException ie) {
							// shouldn't happen, but ok
						}
					}
				}
			}//while
		} //bt
		JournalLogger.logDebugPlus(4, 37, 98, tname);
	}

	public void stop() {
		try {
            // The flag is cleared before the interrupts so that woken threads leave their loops.
            _keepRunning = false;
            _sweeper.interrupt();
			
			for(int i = 0; i < _readers.length; i++){
				_readers[i].interrupt();
			}
		} catch (Exception e) {
			//it shouldn't happen
		}

	}

	public DispatcherMessage publishAndWait(String uuid, DispatcherMessage msg, Producer producer, long wait)
		throws CommException {
		// The tag returned by publishReq is the mailbox key that waitReply blocks on.
		String stag = publishReq(uuid, msg, producer, wait);
		DispatcherMessage dm = waitReply(stag);
		return dm;
	}

	public String publishReq(String uuid, DispatcherMessage msg, Producer producer, long wait) throws CommException {
		String replyMsgName = null;
		int itag = getTag();
		String stag = Integer.toString(itag);
		// The rmsg header names the expected reply type. Without it, any non-null reply type is
		// delivered as data.
		Header header = msg.getHeader("rmsg"); // $NON-NLS-1$
		if (header != null) {
			replyMsgName = header.getValue();
		}

		IData data = (IData) msg.getData();
		IDataCursor cursor = data.getCursor();

		// Creates the envelope if absent. An existing tag is overwritten, so the message always
		// carries this call's tag.
		IData envelope = (IData) IDataUtil.get(cursor, "_env"); // $NON-NLS-1$
		if (envelope == null) {
			envelope = IDataFactory.create();
			cursor.insertAfter("_env", envelope); // $NON-NLS-1$
		}
		IDataCursor eCr = envelope.getCursor();
		if (eCr.first("tag")) { // $NON-NLS-1$
			eCr.setValue(itag);
		} else {
			eCr.insertAfter("tag", itag); // $NON-NLS-1$
		}

		eCr.destroy();
		cursor.destroy();

		Request r = new Request(replyMsgName, wait);
		// Registered before persist, so a reply that arrives quickly still finds its entry.
		synchronized (_mailBox) {
			_mailBox.put(stag, r);
		}
		producer.persist(uuid, 1, msg);
		Statistics.addBrokerXportSent(1);
		return stag;
	}

	/**
	 * Returns null when the tag is unknown, for example already swept. It blocks outside the
	 * mailbox lock so readers can still deliver, then removes the entry.
	 */
	public DispatcherMessage waitReply(String tag) throws CommException {
		Request mreq = null;
		DispatcherMessage msg = null;
		synchronized (_mailBox) {
			mreq = (Request) _mailBox.get(tag);
			if (mreq == null) {
				return null;
			}
		}
		msg = mreq.getData();
		synchronized (_mailBox) {
			_mailBox.remove(tag);
		}
		Statistics.addBrokerXportRecv(1);
		return msg;
	}

	/**
	 * Extracts the tag from the reply's envelope the same way run does, then delegates.
	 */
	public void unblockRequestorWithReply(DispatcherMessage returnMsg) throws CommException {
		BrokerEventCoder.decodeToIData(returnMsg, true);
		String stag = ""; // $NON-NLS-1$
		IData envelope;

		IData data1 = (IData) returnMsg.getData();
		IDataCursor cursor = data1.getCursor();
		envelope = (IData) IDataUtil.get(cursor, "_env"); // $NON-NLS-1$
		if (envelope != null) {
			IDataCursor eCr = envelope.getCursor();
			if (eCr.first("tag")) { // $NON-NLS-1$
				stag = ((Integer) eCr.getValue()).toString();
			}
			eCr.destroy();
		}
		cursor.destroy();
		unblockRequestorWithReply(stag, returnMsg);
	}

	/**
	 * The uuid argument is the mailbox tag. The checks run in order: an error reply when a
	 * non-error type was expected, then a null reply type, then a type mismatch. For example,
	 * expected "a:reply" and received "a:other" raises INCORRECT_REPLY_TYPE. Each check ends the
	 * call after waking the caller with an error.
	 */
	public void unblockRequestorWithReply(String uuid, DispatcherMessage returnMsg) throws CommException {
		String replyName = null;
		String brokerEventName = null;
		Request mreq = null;
		synchronized (_mailBox) {
			mreq = (Request) _mailBox.get(uuid);
			if (mreq == null) {
				throw new RequestReplyException(DispatchExceptionBundle.class,
										DispatchExceptionBundle.REQUEST_REPLY_ERROR,
										"", uuid);
			}
			replyName = mreq.getReplyMsgName();
			brokerEventName = returnMsg.getType();

			if (replyName != null && !replyName.equals(ERROR_REPLY)
					&& (brokerEventName != null && brokerEventName.equals(ERROR_REPLY))) {
				BrokerEventCoder.decodeToIData(returnMsg, true); 
				IDataCursor cursor;
				IData data1 = (IData) returnMsg.getData();
				cursor = data1.getCursor();

				String adapterType = null;
				String errorCategory = null;
				String errorText = null;
				String eventId = null;

				adapterType = IDataUtil.getString(cursor, "adapterType");
				errorCategory = IDataUtil.getString(cursor, "errorCategory");
				errorText = IDataUtil.getString(cursor, "errorText");
				eventId = IDataUtil.getString(cursor, "eventId");

				Object[] args = new String[] { brokerEventName, adapterType, errorCategory, errorText, eventId };

				CommException ce = new CommException(DispatchExceptionBundle.class,
										DispatchExceptionBundle.REQUEST_REPLY_ERROR_REPLY,
										"", args);
				// Re-enters the mailbox lock already held by this thread, which Java monitors
				// allow.
				unblockRequestorWithError(uuid, ce);

				return;
			} else if (brokerEventName == null) {
				CommException ce =
					new CommException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.NOT_PUB_RECORD,
						"",
						(brokerEventName != null ? brokerEventName : null));
				unblockRequestorWithError(uuid, ce);
				return;
			} else if (replyName != null && !replyName.equals(brokerEventName)) {
				Object[] args = new String[] { (replyName != null ? replyName : null), returnMsg.getType()};
				CommException ce = new CommException(DispatchExceptionBundle.class,
													DispatchExceptionBundle.REQUEST_REPLY_INCORRECT_REPLY_TYPE,
													"", args);
				unblockRequestorWithError(uuid, ce);
				return;
			}
			mreq.setData(returnMsg);
		}
	}

	/**
	 * Throws if the entry is gone, for example swept or already collected by waitReply.
	 */
	public void unblockRequestorWithError(String uuid, CommException ce) throws CommException {
		Request mreq;
		synchronized (_mailBox) {
			mreq = (Request) _mailBox.get(uuid);
			if (mreq == null) {
				throw new CommException(DispatchExceptionBundle.class,
										DispatchExceptionBundle.REQUEST_REPLY_ERROR,
										"", uuid);
			}
		}
		mreq.setError(ce);
	}

	/**
	 * One pending call. The delivering thread sets msg or err, and the waiting thread reads them,
	 * both under this object's monitor.
	 */
	static final class Request {
		private DispatcherMessage msg;
		private CommException err;
		private String _replyMsgName = null;
		private long _wait;
		private long _expires;

		Request(String replyMsgName, long wait) {
			_replyMsgName = replyMsgName;
			_wait = wait;
			// A wait of 0 means no deadline. _expires = -1 then makes isExpired false, so the
			// sweeper never removes the entry.
			if (_wait != 0) {
				_expires = System.currentTimeMillis() + wait;
			} else {
				_expires = -1;
			}
		}

		String getReplyMsgName() {
			return _replyMsgName;
		}

		boolean isExpired() {
			if (_expires < 0) {
				return false;
			}
			if (_expires > System.currentTimeMillis()) {
				return false;
			}
			return true;
		}

		synchronized void setData(DispatcherMessage msg) {
			this.msg = msg;
			notifyAll();
		}

		synchronized void setError(CommException err) {
			this.err = err;
			notifyAll();
		}

		/**
		 * Waits at most once. If data or an error was set earlier, it returns at once.
		 * Interruption is reported as a timeout.
		 */
		synchronized DispatcherMessage getData() throws CommException {
			if (msg == null && err == null) {
				try {
					if (_wait == 0) {
						wait(0);
					} else {
						long remaining = _expires - System.currentTimeMillis();
						if (remaining > 0) {
							wait(remaining);
						}
					}
				} catch (InterruptedException ie) {
					throw new CommException(DispatchExceptionBundle.class,
										DispatchExceptionBundle.REQUEST_REPLY_TIMED_OUT, "");
				}
			}
			// An error takes precedence over a message.
			if (err != null) {
				throw err;
			}
			// A reply seen after the deadline is discarded. With wait 1000, a reply present at
			// 1200 ms yields null.
			if (_wait != 0) {
				if (_expires < System.currentTimeMillis()) {
					msg = null;
				}
			}
			return msg;
		}
	}

    /**
     * Every _interval milliseconds, removes expired Requests under the mailbox lock. An interrupt
     * from stop only cuts the sleep short so _keepRunning is rechecked.
     */
    class MailBoxSweeper implements Runnable {
        private long _interval;
        MailBoxSweeper(long interval) { 
            _interval = interval; 
        }

        @Override
		public void run() {
			while (_keepRunning) {
				try {
					Thread.sleep(_interval);
					synchronized (_mailBox) {
						if (!_mailBox.isEmpty()) {
							Set entrySet = _mailBox.entrySet();
							Iterator entries = entrySet.iterator();
							while (entries.hasNext()) {
								Map.Entry re = (Map.Entry) entries.next();
								Request r = (Request) re.getValue();
								if (r.isExpired()) {
									entries.remove();
								}
							}
						}
					}
				} catch (InterruptedException ie) {
					// thread has been interrupted; check keepRunning and try again.
				}
			}
		}
	}
}
