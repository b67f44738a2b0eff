/*
 * Receives a batch of JMS messages for one trigger, decodes and filters them, hands the survivors
 * to the trigger's service, and then acknowledges, recovers, commits or rolls back depending on
 * the outcome. processMessages drives the sequence. First, preprocess sets up the thread's invoke
 * state and server session through setup, decodes the messages, drops duplicates and
 * over-delivered messages, and starts a transaction when the alias is transacted. Next, process
 * runs the trigger, and postprocess settles non-transacted messages. For transacted aliases,
 * startTx registers the task as the completion listener, so serviceFailed can later classify the
 * error type. Static configuration, the in-doubt resolver and the session manager are shared by
 * all tasks, while dest, msgId, uuid, _jmsMessages and _serverSession carry state between the
 * steps of one run.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.talrero.jms.WmMessage;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JMSRetrievalFailureEvent;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.TransactedSessionMap;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.lifecycle.LifecycleManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * <code>ExecutionTask</code> contains all the logic to actually process the
 * event of receiving message(s) from the broker
 */
class ExecutionTask extends ServiceCompletionJMSListener {

	/**
	 * When true, a runtime error during preprocessing suspends the trigger even if its redelivery
	 * failure action is not suspend-and-retry; read once when the class loads.
	 */
	private static final boolean _preprocessingSuspendOnError = Config.getBooleanProperty(false,
			"watt.server.trigger.preprocess.suspendAndRetryOnError");
	/**
	 * Only consulted in handlePreProcessingRTE: when true, a wrapped ConnectionException is
	 * treated like an SQLException and sends the trigger to history-database monitoring.
	 */
	private static final boolean _preprocessingMonitorOnConEx = Config.getBooleanProperty(false,
			"watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");
	/**
	 * Upper bound for a message's delivery count, default 100; checkMaxDelivery rejects a message
	 * delivered 101 or more times, and a value of 0 or less turns the check off.
	 */
	private static final int _maxDeliveryCount = Config.getIntProperty(100,
			"watt.server.jms.trigger.maxDeliveryCount");
	/**
	 * Chooses in setup between the trigger's shared server session and a fresh session per run;
	 * when false, processMessages deletes that fresh session in its finally block.
	 */
	private static boolean _reuseSession = Config.getBooleanProperty(false, "watt.server.jms.trigger.reuseSession");

	/**
	 * Gates the retrieval-failure events sent for non-runtime exceptions in preprocessing and
	 * processing, and for non-transient transacted failures.
	 */
	private static final boolean _raiseEventOnException = Config.getBooleanProperty(true,
			"watt.server.jms.trigger.raiseEventOnException");

	/**
	 * Gates the retrieval-failure events sent for runtime errors and for messages rejected by
	 * checkMaxDelivery.
	 */
	private static final boolean _raiseEventOnRetryFailure = Config.getBooleanProperty(true,
			"watt.server.jms.trigger.raiseEventOnRetryFailure");

	/*
	 * Error types that are treated as transient (rollback) when a transacted
	 * service fails
	 */
	protected static String[] _allowRollbackList;

	static {
		// tx rollback filter list.
		String allowRollback = System.getProperty("watt.server.jms.trigger.tx.allowRollbackList");
		// This property is read from JVM system properties, not from the server Config used for
		// the fields above.
		if (allowRollback != null && allowRollback.length() > 0) {
			// The pattern splits on a comma followed by one whitespace character or on a bare
			// comma, so "a, b,c" yields a, b and c.
			_allowRollbackList = allowRollback.split(",\\s|,");
		}
		// An unset or empty property falls back to three default class names; serviceFailed
		// matches the error type against these entries by exact string comparison.
		if ((_allowRollbackList == null) || (_allowRollbackList.length < 1)) {
			_allowRollbackList = new String[] { "com.wm.app.b2b.server.ISRuntimeException",
					"com.wm.pkg.art.error.DetailedSystemException", "com.wm.app.b2b.server.jms.ResourceUnavailableException" };
		}
		// Both singletons are fetched once when the class loads and shared by every task.
		_inDoubtResolver = RedeliveryCountInDoubtResolver.getInstance();
		_isArtBridge = ISARTTransactionBridge.getInstance();
	}
	/**
	 * Taken from the trigger in the constructor; decodes raw JMS messages into JMSMessage objects
	 * in preprocess and in sendJMSRetrievalFailureEvent.
	 */
	private MessageCoder _decoder;
	private static RedeliveryCountInDoubtResolver _inDoubtResolver;
	protected static ISARTTransactionBridge _isArtBridge;

	protected ConnectionAlias _alias;
	protected Message[] _messages;
	/**
	 * Decoded messages that passed preprocessing; null until processMessages runs preprocess, and
	 * read later by handleTxProcessingException when a transacted service fails.
	 */
	protected JMSMessage[] _jmsMessages = null;
	protected JMSTrigger _trigger;
	/**
	 * Index of the trigger destination the messages came from; used in the message type string and
	 * in events, and setup may compute a different index for Nirvana aliases.
	 */
	protected int _destinationIndex;
	protected Session _session;
	protected JMSInvokeState _jmsState;
	/**
	 * Server session attached to the invoke state in setup; deleted and cleared at the end of
	 * processMessages unless sessions are reused.
	 */
	private com.wm.app.b2b.server.Session _serverSession = null;
	/**
	 * Created lazily by getSessionManager and cached for all tasks.
	 */
	private static SessionManager _ssnMgr;
	protected MessagingLogger _messagingLogger;

	/**
	 * These three are filled only when messaging logging is enabled, and are passed to each later
	 * log call of the same run, including those in postprocess.
	 */
	private String dest = null;
	private String msgId = null;
	private String uuid = null;

	/**
	 * The session given here is the one later used for commit, rollback, recover, the reply
	 * context and transaction enlistment.
	 */
	protected ExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int destinationIndex,
			Session session, MessagingLogger messagingLogger) {
		_alias = alias;
		_messages = messages;
		_trigger = trigger;
		_session = session;
		_destinationIndex = destinationIndex;
		_decoder = trigger.getMessageCoder();
		_messagingLogger = messagingLogger;
	}

	/**
	 * Returns at once on null or empty input. Each stage updates shouldAck and shouldProcess. For
	 * non-transacted persistent messages, shouldAck later decides in postprocess between
	 * acknowledging and recovering. When nothing was processed, it decides whether a pending
	 * transaction is committed or rolled back.
	 */
	public void processMessages(Message[] messages) {
		if ((messages == null) || (messages.length < 1))
			return;
		if (_messagingLogger.isLoggable()) {
			try {
				dest = messages[0].getJMSDestination().toString();
				// A destination printed as "/orders" is logged as "orders"; only the first message
				// of the batch is used for logging.
				if (dest != null && dest.startsWith("/"))
					dest = dest.substring(1);
				msgId = messages[0].getJMSMessageID();
			} catch (JMSException e) {
			}
			if (_messagingLogger.isLoggable())
				_messagingLogger.logDebugWithoutUUID(406, _alias.getName(), dest, msgId,
						_trigger.getName());
		}
		boolean shouldAck = true;
		boolean shouldProcess = true;
		boolean isKilled = false;

		try {
			try {
				// A null or empty result means every message was filtered out as duplicate or
				// over-delivered; those messages are still acknowledged or committed.
				_jmsMessages = preprocess(messages);
				if ((_jmsMessages == null) || (_jmsMessages.length < 1)) {
					shouldAck = true; // force the ack even if duplicate
					shouldProcess = false;
				}
			} catch (JMSCoderException jmsce) {
				JournalLogger.logCritical(89, 134,
						_trigger.getName(), jmsce);
				// A decoding failure leaves the messages unacknowledged and suspends the trigger.
				shouldAck = false;
				shouldProcess = false;
				_trigger.suspendTrigger(jmsce);
			} catch (ISRuntimeException rte) {
				JournalLogger.logError(41, 134,
						_trigger.getName(), rte);
				// handlePreProcessingRTE returns true (acknowledge) unless the suspend config or
				// the trigger's suspend-and-retry action makes it suspend the trigger, in which
				// case it returns false.
				shouldAck = handlePreProcessingRTE(messages, rte);
				shouldProcess = false;
			} catch (OutOfMemoryError oome) {
				JournalLogger.logError(41, 134,
						_trigger.getName(), oome);
				// Running out of memory during preprocessing leaves the messages unacknowledged,
				// with no events and no suspension.
				shouldAck = false;
				shouldProcess = false;
			} catch (Throwable ex) {
				JournalLogger.logError(41, 134,
						_trigger.getName(), ex);
				// Any other preprocessing failure still acknowledges the messages, after raising
				// failure events and possibly suspending the trigger.
				shouldAck = true;
				shouldProcess = false;
				handlePreProcessingException(messages, ex);
			}
			if ((shouldProcess) && (_jmsMessages != null)) {
				if (_messagingLogger.isLoggable()) {
					// The UUID of the first decoded message tags all later log entries of this
					// run.
					uuid = _jmsMessages[0].getUUID();
					if (_messagingLogger.isLoggable())
						_messagingLogger.logDebug(407, uuid, _alias.getName(), dest, msgId,
								_trigger.getName());
				}

				try {
					process(_jmsMessages);
					if (_messagingLogger.isLoggable())
						_messagingLogger.logInfo(409, uuid, _alias.getName(), dest, msgId,
								_trigger.getName());
				} catch (ISRuntimeException rte) {
					JournalLogger.logError(42, 134,
							_trigger.getName(), rte);
					// For a transacted alias handleProcessingRTE returns false, but postprocess
					// returns early for transacted aliases, so shouldAck has no effect there.
					shouldAck = handleProcessingRTE(_jmsMessages, rte);
				} catch (RetryInterruptedException rie) {
					// just bail quietly
				} catch (OutOfMemoryError oome) {
					JournalLogger.logError(42, 134,
							_trigger.getName(), oome);
					// handleProcessingOOME pauses three seconds and returns false, so persistent
					// messages are recovered. A RetryInterruptedException above leaves shouldAck
					// true, so the batch is still acknowledged.
					shouldAck = handleProcessingOOME(_jmsMessages);
				} catch (Throwable ex) {
					JournalLogger.logError(42, 134,
							_trigger.getName(), ex.toString());
					// Other processing failures acknowledge the batch after raising events; the
					// lifecycle kill state is sampled here so the trigger can be stopped after
					// postprocess.
					shouldAck = true;
					handleProcessingException(_jmsMessages, ex);
					isKilled = LifecycleManager.getLifecycleHandler().isKilled();
				}
			} else {
				// Nothing was processed: finish the pending transaction so no stale
				// transacted state is left on the thread
				if (_alias.getTransactionType() == 1) {
					// delegate Commit/Rollback to ACK/NACK for JMS Transaction Session
					if (shouldAck) {
						// Transaction type 1: the local JMS transaction is committed on ack and
						// rolled back otherwise; failures are only logged so postprocess still
						// runs.
						try {
							_session.commit();
							JournalLogger.logDebugPlus(5, 45,
									134, _trigger.getName());
						} catch (JMSException jmse) {
							JournalLogger.logWarning(998, 134,
									"JMS trigger " + _trigger.getName()
											+ " failed to to commit local transaction after experiencing preprocessing failure: "
											+ jmse);
						}
					} else {
						try {
							_session.rollback();
							JournalLogger.logDebugPlus(5, 46,
									134, _trigger.getName());
						} catch (JMSException jmse) {
							JournalLogger.logWarning(998, 134,
									"JMS trigger " + _trigger.getName()
											+ " failed to to rollback local transaction after experiencing preprocessing failure: "
											+ jmse);
						}
					}
				} else if (_alias.getTransactionType() == 2) {
					// delegate Commit/Rollback and transaction clean-up to WmTransactionManager
					// for distributed XA Transaction Session
					WmTransactionManager tm = null;
					// Transaction type 2: the XA transaction is committed or rolled back through
					// the transaction manager and then cleaned up; if the manager cannot be
					// obtained, only the critical log entry is written.
					try {
						tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
					} catch (Exception e) {
						JournalLogger.logCritical(998, 134,
								"JMS trigger " + _trigger.getName()
										+ " failed to to commit/clean transaction after experiencing preprocessing failure because WmTransactionManager cannot be retrieved: "
										+ e);
					}
					if (tm != null) {
						if (shouldAck) {
							try {
								tm.commit();
							} catch (Exception e) {
								JournalLogger.logError(998, 134,
										"JMS trigger " + _trigger.getName()
												+ " failed to to commit transaction after experiencing preprocessing failure: "
												+ e);
							}
						} else {
							try {
								tm.rollback();
							} catch (Exception e) {
								JournalLogger.logError(998, 134,
										"JMS trigger " + _trigger.getName()
												+ " failed to to rollback transaction after experiencing preprocessing failure: "
												+ e);
							}
						}
						// Cleanup runs whether the commit or rollback above succeeded or failed.
						try {
							tm.cleanup();
						} catch (Exception e) {
							JournalLogger.logError(998, 134,
									"JMS trigger " + _trigger.getName()
											+ " failed to to clean transaction after experiencing preprocessing failure: "
											+ e);
						}
					}
				}
			}
			// Errors from postprocess, including a rethrown JMSException from recover or
			// acknowledge, are logged and do not skip the stop check or the session cleanup.
			try {
				// acknowledge or recover the messages (non-transacted only)
				postprocess(messages, _jmsMessages, shouldAck);
			} catch (Throwable t) {
				JournalLogger.logError(43, 134,
						_trigger.getName(), t);
			}
			// Stop the Trigger for non-shared subscriptions
			if (isKilled && !_trigger.allowsConcurrent()) {
				// A kill seen during processing stops only triggers that do not allow concurrent
				// processing.
				try {
					_trigger.stopTrigger(true);
				} catch (Exception e) {
					JournalLogger.logError(9998, 134, e);
				}
			}
		} finally {
			// Runs even when an earlier step throws; a server session created per run in setup is
			// removed here so contexts do not pile up, while a reused session is left in place.
			if (_reuseSession == false) {
				if (_serverSession != null) {
					try {
						getSessionManager().deleteContext(_serverSession.getSessionID());
						_serverSession = null;
					} catch (Exception e) {
						JournalLogger.logError(9998, 134, e);

					}
				}
			}
		}
	}

	/**
	 * Prepares the invoke state of the current thread before decoding: user, protocol info, retry
	 * settings, trigger source, server session and reply context. The current thread must be a
	 * ServerThread, otherwise the cast throws ClassCastException. Only the first message of a
	 * batch is passed in, so all protocol and reply data come from it.
	 */
	protected void setup(Message message) {
		InvokeState iState = null;
		// Object to hold thread specific invoke state
		ServerThread svr_thread = (ServerThread) Thread.currentThread();

		iState = new InvokeState();
		svr_thread.setInvokeState(iState);
		iState.setUser(new User(_trigger.getExecuteUser()));

		// package up protocol specific info that will be passed to the executed
		// service
		String subprotocol = null;
		// The subprotocol is "jndi" for JNDI aliases and "native" for all others.
		if (_alias instanceof JNDIConnectionAlias) {
			subprotocol = "jndi";
		} else {
			subprotocol = "native";
		}
		int destinationIndex = _destinationIndex;
		if (_alias.isNirvana()) {
			// For Nirvana aliases with at least as many connections as destination filter pairs,
			// the index is recomputed from the message destination with slashes turned into dots,
			// so "a/b" matches a pair named "a.b". The loop has no break, so the last matching
			// pair wins; with no match, or if the destination cannot be read, the constructor's
			// index is kept.
			if (_trigger.getConnectionCount() >= _trigger.getDestinationFilterPairsCount()) {
				try {
					ArrayList<JMSDestinationFilterPair> destinationFilterPairList = _trigger
							.getDestinationFilterPairs();
					for (int i = 0; i < destinationFilterPairList.size(); i++) {
						if (String.valueOf(message.getJMSDestination()).replaceAll("/", ".")
								.equals(destinationFilterPairList.get(i).getDestinationName())) {
							destinationIndex = i;
						}
					}
				} catch (JMSException e) {
					// Nothing to do
				}
			}
		}
		JMSProtocolInfoIf protocolInfo = new JMSProtocolInfoIf(message, _trigger, destinationIndex, subprotocol);
		iState.setProtocolInfoIf(protocolInfo);

		// Retry count and delay go on the invoke state only for non-transacted aliases.
		if (isTransacted() == false) {
			iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
			iState.setRetryDelay(_trigger.getRedeliveryDelay());
		}

		// allow the service to retrieve optional tracking/session id
		iState.setFromTrigger(true);

		// package up the trigger invocation
		iState.setInvokeSource(_trigger);

		// create a session object to provide persistent data across threads
		if (_reuseSession) {
			_serverSession = _trigger.getServerSession();
		} else {
			// A failure here is logged and the task carries on with whatever _serverSession holds,
			// which is then put on the invoke state.
			try {
				_serverSession = getSessionManager().createContext(Long.MAX_VALUE, _trigger.getName());
				_serverSession.setTriggerSessionType(com.wm.app.b2b.server.Session.TriggerSessionType.Reusable);
			} catch (Exception e) {
				JournalLogger.logCritical(9998, 134, e);
			}
		}
		iState.setSession(_serverSession);

		// setup the context for acknowledgement and reply support
		_jmsState = iState.getJMSInvokeState();
		// _jmsState comes from the invoke state installed above, so it belongs to this thread and
		// this run.
		_jmsState.setJMSTrigger(_trigger);

		setupJMSReply(message, _jmsState);

		iState.setInvokeSource(_trigger);
	}

	/**
	 * Builds a reply context only when the message names a reply-to destination. The correlation
	 * ID comes from the wm_tag property, else from the uuid property, else from the JMS message
	 * ID; null and empty strings both count as missing. Any failure is logged and leaves the
	 * message without reply support.
	 */
	private void setupJMSReply(Message message, JMSInvokeState jmsState) {
		try {
			Destination replyTo = message.getJMSReplyTo();
			if (replyTo != null) {
				String correlationID = message.getStringProperty("wm_tag");
				if (correlationID == null || correlationID.length() < 1) {
					correlationID = message.getStringProperty("uuid");
					if (correlationID == null || correlationID.length() < 1)
						correlationID = message.getJMSMessageID();
				}
				jmsState.setReplyContext(new ReplyContext(_alias, _session, replyTo, correlationID));
			}
		} catch (Exception ex) {
			JournalLogger.logError(44, 134,
					_trigger.getName(), ex);
		}
	}

	/**
	 * The delivery mode of the first message decides for the whole batch whether duplicate and
	 * delivery-count checks run; non-persistent messages skip both. Each decoded message gets the
	 * type "JMS:" plus the destination index, e.g. "JMS:0". A transaction is started only when at
	 * least one message survives.
	 */
	protected JMSMessage[] preprocess(Message[] messages) throws JMSCoderException, ISRuntimeException, Exception {
		JMSMessage[] jmsList = null;
		boolean isPersistent = (messages[0].getJMSDeliveryMode() == DeliveryMode.PERSISTENT);

		// initialize our thread specific invoke state
		setup(messages[0]);

		// if not BatchMode then just decode one-by_one, otherwise
		// decode whole batch
		if (_trigger.getBatchSize() == 1) {
			// With batch size 1 only the first message is decoded, even if more were passed.
			JMSMessage msg = _decoder.fromMessage(messages[0], _trigger.shouldIncludeOriginalMessage());
			msg.setType("JMS:" + _destinationIndex);
			// Because of short-circuiting, checkMaxDelivery runs, and may raise its event, only
			// for messages that checkForDuplicates accepted; a rejected message leaves jmsList
			// null.
			if (isPersistent && ((checkForDuplicates(msg) == false) || (checkMaxDelivery(msg) == false))) {
				// checkForDups could ISRuntime when resolverService throws exception
			} else
				jmsList = new JMSMessage[] { msg };
		} else {
			// WmMessage batches outside XA collect rejected messages so they can be acknowledged
			// one by one with explicitAcknowledge.
			if ((messages[0] instanceof WmMessage) && _alias.getTransactionType() != 2) {
				ArrayList<JMSMessage> successArray = new ArrayList<JMSMessage>();
				ArrayList<WmMessage> errorArray = new ArrayList<WmMessage>();

				JMSMessage msg = null;

				for (int i = 0; i < messages.length; i++) {
					msg = _decoder.fromMessage(messages[i], _trigger.shouldIncludeOriginalMessage());
					msg.setType("JMS:" + _destinationIndex);

					if (isPersistent
							&& ((checkForDuplicates(msg) == false) || (checkMaxDelivery(msg) == false)))
						errorArray.add((WmMessage) messages[i]);
					else
						successArray.add(msg);
				}

				// ACK any failed jms message
				if (successArray.isEmpty() == false) {
					// Rejected messages are explicitly acknowledged only when at least one message
					// passed; if all were rejected, jmsList stays null and processMessages takes
					// its no-processing path with shouldAck true.
					if (errorArray.isEmpty() == false) {
						for (int i = 0; i < errorArray.size(); i++)
							((WmMessage) (errorArray.get(i))).explicitAcknowledge();

					}

					jmsList = new JMSMessage[successArray.size()];
					jmsList = (JMSMessage[]) successArray.toArray(jmsList);
				}
			} else {
				ArrayList<JMSMessage> successArray = new ArrayList<JMSMessage>();

				JMSMessage msg = null;
				for (int i = 0; i < messages.length; i++) {
					msg = _decoder.fromMessage(messages[i], _trigger.shouldIncludeOriginalMessage());
					msg.setType("JMS:" + _destinationIndex);
					// Other batches keep a message if it is non-persistent or passes both checks;
					// rejected messages are simply left out of the result.
					if ((isPersistent == false)
							|| ((checkForDuplicates(msg) && (checkMaxDelivery(msg)))))
							successArray.add(msg);
				}
				if (successArray.isEmpty() == false) {
					jmsList = new JMSMessage[successArray.size()];
					jmsList = (JMSMessage[]) successArray.toArray(jmsList);
				}
			}
		}

		// start the tx if necessary
		if (isTransacted() && jmsList != null && jmsList.length > 0)
			startTx();
				
		return jmsList;
	}

	/**
	 * Hands the whole decoded batch to the trigger in one call; exceptions propagate to
	 * processMessages, which maps them to an ack decision.
	 */
	protected void process(JMSMessage[] jmsMessage) throws Exception, ISRuntimeException {
		_trigger.processMessage(jmsMessage);
	}

	// Clean up resource and check disposition client response if necessary
	protected void postprocess(Message[] msg, JMSMessage[] jmsMessages, boolean ack)
			throws JMSSubsystemException, JMSException {
		
		// For transacted aliases, commit or rollback happens outside this method, so nothing is
		// acknowledged here. For the rest, the in-doubt history is updated first. With
		// auto-acknowledge nothing more happens. Otherwise a failed persistent batch is recovered,
		// and everything else, including failed non-persistent batches, is acknowledged.
		if (isTransacted()) {
			return;
		}

		completeInDoubtResolver(jmsMessages, ack);
		boolean isPersistent = (msg[0].getJMSDeliveryMode() == DeliveryMode.PERSISTENT);

		if (isAutoAcknowledge() == false) {
			if ((ack == false) && (isPersistent)) {
				try {
					// recover makes the session redeliver its unacknowledged messages; a failure
					// is logged at debug level and rethrown to processMessages.
					_session.recover();					
					if (_messagingLogger.isLoggable())
						_messagingLogger.logDebug(412, uuid, _alias.getName(), dest, msgId,
								_trigger.getName());
				} catch (JMSException jmse) {
					if (_messagingLogger.isLoggable())
						_messagingLogger.logDebug(413, uuid, _alias.getName(), dest,
								msgId, _trigger.getName());
					throw jmse;
				}
				JournalLogger.logError(46, 134,
						_trigger.getName());
			} else {
				// we do a BULK ACK ON THE LAST ELEMENT OF THE BATCH received
				int index = msg.length - 1;
				// Under client acknowledgement, acknowledging one message covers every message the
				// session consumed; with a batch of five, msg[4] is acknowledged.
				try {
					msg[index].acknowledge();
					if (_messagingLogger.isLoggable())
						_messagingLogger.logDebug(410, uuid, _alias.getName(), dest, msgId,
								_trigger.getName());
				} catch (JMSException jmse) {
					if (_messagingLogger.isLoggable())
						_messagingLogger.logDebug(411, uuid, _alias.getName(), dest, msgId,
								_trigger.getName());
					throw jmse;
				}
			}
		}
	}

	/**
	 * Acts only when decoded messages exist and the trigger uses in-doubt detection with
	 * message-ID history. On ack the history rows are marked complete; otherwise they are deleted.
	 * Failures are logged and never thrown, so acknowledgement in postprocess still happens.
	 */
	void completeInDoubtResolver(JMSMessage[] jmsMessages, boolean ack) {
		if (jmsMessages != null && _trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()) {
			// only do this when we are using Message Id history
			if (ack) {
				try {
					ackInDoubtResolver(jmsMessages);
				} catch (Exception ex) {
					JournalLogger.logError(84, 134, ex);
				}
			} else {
				// remove the history entry so that subsequent
				// redelivery of the same message wont be incorrectly
				// tagged as a duplicate
				try {
					removeInDoubtResolverEntry(jmsMessages);
				} catch (Exception ex) {
					JournalLogger.logError(85, 134,
							ex);
				}
			}
		}
	}

	/**
	 * Marks each message complete with the trigger's unique ID, display name and an expiry of now
	 * plus the resolution history TTL; with a TTL of 60000 and a current time of 1000000, EXP_TIME
	 * is "1060000".
	 */
	private void ackInDoubtResolver(IMessage[] msg) throws InDoubtException {
		// mark message as complete in InDoubtDetector
		for (int i = 0; i < msg.length; i++) {
			HashMap<String, String> information = new HashMap<String, String>();
			information.put("TRIG_NAME", _trigger.getUniqueId());
			information.put("TRIG_DISP_NAME", _trigger.getName());
			long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
			information.put("EXP_TIME", String.valueOf(expTime));
			_inDoubtResolver.markComplete(msg[i], information);
		}
	}

	/**
	 * Deletes one history row per message, keyed by trigger unique ID and message ID; the first
	 * failure ends the loop and is logged by the caller.
	 */
	private void removeInDoubtResolverEntry(JMSMessage[] jmsMessages) throws SQLException, InDoubtException {
		MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
		for (int i = 0; i < jmsMessages.length; i++) {
			jdbcHandler.deleteUUID(_trigger.getUniqueId(), jmsMessages[i].getMsgID());
		}
	}

	// Begin or join the thread's transaction and register this trigger's session in it
	private void startTx() throws Exception {
		// Tags the ART transaction manager with the alias name, reuses the thread's current
		// transaction or begins one, and registers this task as the completion listener. It also
		// stores the session in the invoke state's transacted session map. The map key is the
		// trigger's alias name, with "_MULTISEND_TRIGGER" appended for XA multisend aliases. Only
		// type 1 sessions are enlisted here. Any failure is rethrown through preprocess and
		// handled by processMessages as a preprocessing failure.
		Transaction transaction = null;

		try {
			// tag the transaction manager with this alias
			TransactionManager tm2 = (TransactionManager) _isArtBridge.getARTTransactionManager();
			((WmTransactionManager) tm2).setXRID(_alias.getName());

			transaction = tm2.getTransaction();
			if (transaction == null) {
				// no transaction on this thread yet: begin one
				JournalLogger.logDebugPlus(5, 55, 134,
						_trigger.getName());
				
				tm2.begin();
				transaction = tm2.getTransaction();
			}

			// register for service completion
			JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
			jmsState.setListener(this);

			TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();

			String key;
			if (this._alias.isXAMultisend()) {
				key = _trigger.getAliasName() + "_MULTISEND_TRIGGER";
			} else {
				key = _trigger.getAliasName();
			}

			sessionMap.put(key, (TransactedSession) _session);

			if (_alias.getTransactionType() == 1) {
				// enlist the resource
				((TransactedSession) _session).enlist(transaction);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * A JMSException while reading the mode counts as not auto-acknowledge, so postprocess then
	 * acknowledges or recovers explicitly.
	 */
	private boolean isAutoAcknowledge() {
		try {
			return (_session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException jmse) {
			return false;
		}
	}

	/**
	 * Returns false for a delivery count above the limit, after an optional event carrying the
	 * decoded pipeline and a log entry naming the trigger, message ID and limit; with the default
	 * 100, count 100 passes and 101 fails.
	 */
	private boolean checkMaxDelivery(JMSMessage msg) {
		// a message redelivered more than the configured count is given up on
		if ((_maxDeliveryCount > 0) && (msg.getDeliveryCount() > _maxDeliveryCount)) {
			if (_raiseEventOnRetryFailure) {
				EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex,
						msg.getDeliveryCount(), new Date(), null, msg.getIDataContainer()));
			}
			String[] args = { _trigger.getName(), msg.getMsgID(), String.valueOf(_maxDeliveryCount) };
			JournalLogger.logError(88, 134, args);
			return false;
		}
		return true;
	}

	/**
	 * Returns true when in-doubt detection is off or the message is null. Otherwise it builds the
	 * resolver's condition map. RED_COUNT is "0" for a first delivery and ">0" when the delivery
	 * count exceeds 1, so count 1 gives "0" and count 3 gives ">0". MSG_HIST and RES_SVC flag
	 * history and resolver-service use, and EXP_TIME is now plus the history TTL. The resolver's
	 * answer is returned, and its ISRuntimeException propagates.
	 */
	private boolean checkForDuplicates(JMSMessage msg) throws ISRuntimeException {
		boolean status = true;
		if (msg != null && _trigger.getInDoubtDetection()) {
			HashMap<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("TRIG_NAME", _trigger.getUniqueId());
			conditions.put("TRIG_DISP_NAME", _trigger.getName());
			conditions.put("UUID", msg.getMsgID());
			String redCount = "0";
			if (msg.getDeliveryCount() > 1)
				redCount = ">0";
			conditions.put("RED_COUNT", redCount);
			if (_trigger.getResolveWithHistory()) {
				conditions.put("MSG_HIST", "Y");
				conditions.put("TBL_VAL", null);
			} else
				conditions.put("MSG_HIST", "N");
			if (_trigger.getResolverServiceName() != null) {
				conditions.put("RES_SVC", "Y");
				conditions.put("SVC_EXEC", null);
				conditions.put("R_S_NAME", _trigger.getResolverServiceName().getFullName());
			} else
				conditions.put("RES_SVC", "N");
			// expiration time
			long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
			conditions.put("EXP_TIME", String.valueOf(expTime));
			status = _inDoubtResolver.resolveDocument(msg, conditions);
		}
		return status;
	}

	/**
	 * Decides the ack for a preprocessing runtime error. Without the suspend config and with a
	 * failure action other than 1, it raises one event per raw message and returns true. Otherwise
	 * it suspends the trigger, picks a restart route from the wrapped exception, and returns false
	 * so persistent messages are recovered.
	 */
	private boolean handlePreProcessingRTE(Message[] messages, ISRuntimeException rte) {
		// failure action 1 is suspend and retry
		if (!_preprocessingSuspendOnError && _trigger.getRedeliveryFailureAction() != 1) {
			if (messages != null && _raiseEventOnRetryFailure) {
				for (int i = 0; i < messages.length; i++) {
					sendJMSRetrievalFailureEvent(messages[i], rte);
				}
			}
			// return true to indicate message should be ack'ed for non-transacted triggers
			return true;
		}
		
		_trigger.suspendTrigger();
		
		// An SQLException, or a ConnectionException when connection monitoring is enabled,
		// switches the trigger's monitoring service to the history-database monitor and hands the
		// trigger to the resource monitor. A plain ConnectionException is only logged. Otherwise a
		// configured monitoring service takes over, and without one the trigger must be restarted
		// manually.
		Throwable wrappedException = rte.getWrappedException();
		if ((wrappedException instanceof SQLException)
				|| (wrappedException instanceof ConnectionException && _preprocessingMonitorOnConEx)) {
			JournalLogger.logError(87,
					134,
					new String[] { _trigger.getName(), wrappedException.toString() });
			_trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
			JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
			try {
				trm.addTrigger(_trigger);
			} catch (Exception ex) {
				JournalLogger.logError(999, 134,
						"ExecutionTask#handleProcessingRTE: " + ex);
			}
		} else if (wrappedException instanceof ConnectionException) {
			JournalLogger.logError(86,
					134,
					new String[] { _trigger.getName(), wrappedException.toString() });
		} else if (_trigger.getResourceMonitoringSvcName() != null) {
			String msg = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName()
					+ ": " + wrappedException
					+ ". The trigger will be automatically suspended. IS will start the Resource Monitoring Service. "
					+ "When the service has returned successfully, IS will restart the trigger.";
			JournalLogger.logError(998, 134, msg);
			JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
			try {
				trm.addTrigger(_trigger);
			} catch (Exception ex) {
				JournalLogger.logError(999, 134,
						"ExecutionTask#handleProcessingRTE: " + ex);
			}
		} else {
			String msg = "Trigger Preprocessing Failure occurred for trigger "
					+ _trigger.getNSName().getFullName() + ": " + wrappedException
					+ ". The trigger will be automatically suspended. You must restart it manually.";
			JournalLogger.logError(998, 134, msg);
		}
		return false;
	}
	
	/**
	 * Builds a failure event for one raw message. It first tries to decode the message for its
	 * pipeline and delivery count; if decoding throws or yields null, the pipeline becomes
	 * JMSMessage/body/message holding the raw Message and the delivery count stays -1.
	 */
	private void sendJMSRetrievalFailureEvent(Message message, Throwable t) {
		IData pipeline = null;
		int deliveryCount = -1;
		try {
			JMSMessage msg = _decoder.fromMessage(message, _trigger.shouldIncludeOriginalMessage());
			if (msg != null) {
				pipeline = msg.getIDataContainer();
				deliveryCount = msg.getDeliveryCount();
			}
		} catch (Throwable e) {
			//cannot decode
		}
		
		if (pipeline == null) {
			pipeline = IDataFactory.create();
			IDataCursor pipelineCursor = pipeline.getCursor();
			IData jmsMessageData = IDataFactory.create();
			IDataCursor jmsMessageCursor = jmsMessageData.getCursor();
			IData body = IDataFactory.create();
			IDataCursor bodyCursor = body.getCursor();
			IDataUtil.put(bodyCursor, "message", message);
			bodyCursor.destroy();
			IDataUtil.put(jmsMessageCursor, "body", body);
			jmsMessageCursor.destroy();
			IDataUtil.put(pipelineCursor,"JMSMessage", jmsMessageData);
			pipelineCursor.destroy();
		}
		EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex,
				deliveryCount, new Date(), t, pipeline));
	}

	/**
	 * Raises one event per raw message when enabled, and suspends the trigger if it is set to
	 * suspend on error; the caller has already chosen to acknowledge.
	 */
	private void handlePreProcessingException(Message[] messages, Throwable ex) {
		if (messages != null && _raiseEventOnException) {
			for (int i = 0; i < messages.length; i++) {
				sendJMSRetrievalFailureEvent(messages[i], ex);
			}
		}
		if (_trigger.getSerialSuspendOnError()) {
			_trigger.suspendTrigger();
		}
	}

	/**
	 * For non-transacted aliases, failure action 1 suspends the trigger, starts the resource
	 * monitor when a monitoring service is set, and returns false so the batch is recovered. Any
	 * other action raises one event per decoded message, optionally suspends the trigger, and
	 * returns true so the batch is acknowledged.
	 */
	private boolean handleProcessingRTE(JMSMessage[] jmsMessages, ISRuntimeException rte) {
		if (isTransacted()) {
			return false;
		}

		// failure action 1 is suspend and retry
		if (_trigger.getRedeliveryFailureAction() == 1) {
			_trigger.suspendTrigger();
			if (_trigger.getResourceMonitoringSvcName() != null) {
				// start retry Monitor for this Trigger
				try {
					JMSTriggerResourceMonitor triggerMonitor = JMSTriggerResourceMonitor.getInstance();
					triggerMonitor.addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 134,
							"ExecutionTask#handleProcessingRTE: " + ex);
				}
			}
			return false;
		}
		// SEND RETRY EVENT
		if (jmsMessages != null && _raiseEventOnRetryFailure) {
			for (int i = 0; i < jmsMessages.length; i++) {
				EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex,
						jmsMessages[i].getDeliveryCount(), new Date(), rte, jmsMessages[i].getIDataContainer()));
			}
		}
		if (_trigger.getSerialSuspendOnError()) {
			_trigger.suspendTrigger();
		}
		return true;
	}

	/**
	 * Skips transacted aliases; otherwise raises one event per decoded message and optionally
	 * suspends the trigger.
	 */
	private void handleProcessingException(JMSMessage[] jmsMessages, Throwable ex) {
		if (isTransacted()) {
			return;
		}
		if (jmsMessages != null && _raiseEventOnException) {
			for (int i = 0; i < jmsMessages.length; i++) {
				EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex,
						jmsMessages[i].getDeliveryCount(), new Date(), ex, jmsMessages[i].getIDataContainer()));
			}
		}
		if (_trigger.getSerialSuspendOnError()) {
			_trigger.suspendTrigger();
		}
	}

	/**
	 * Always returns false so persistent messages are recovered; an interrupt only cuts the
	 * three-second pause short.
	 */
	private boolean handleProcessingOOME(JMSMessage[] jmsMessages) {
		// sleep for three seconds mostly to let some RAM free up
		try {
			Thread.sleep(3000);
		} catch (InterruptedException ie) {
		}
		return false;
	}

	/**
	 * Handles a failed transacted service. A transient error suspends the trigger only under
	 * failure action 1, adding it to the resource monitor when a monitoring service is set. A
	 * non-transient error may suspend the trigger and, with history-based in-doubt detection,
	 * raises an event with delivery count -1. At the end, the history of _jmsMessages is deleted
	 * for transient errors, so redelivery is not taken for a duplicate, and marked complete
	 * otherwise.
	 */
	private void handleTxProcessingException(IData pipeline, String errorClass, String errorMessage,
			boolean isTransientError) {
		if (isTransientError) {
			// only deal with temporary errors
			if (_trigger.getRedeliveryFailureAction() == 1) {
				_trigger.suspendTrigger();
				if (_trigger.getResourceMonitoringSvcName() != null) {
					// start retry Monitor for this Trigger
					try {
						JMSTriggerResourceMonitor triggerMonitor = JMSTriggerResourceMonitor.getInstance();
						triggerMonitor.addTrigger(_trigger);
					} catch (Exception ex) {
						JournalLogger.logError(999, 134,
								"ExecutionTask#serviceFailed: " + ex);
					}
				}
			}

		} else {
			if (_trigger.getSerialSuspendOnError()) {
				_trigger.suspendTrigger();
			}

			// send JMS Retrieval Event for a non-transient failure when history based
			// in-doubt resolution is in use
			if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()) {
				if (_raiseEventOnException) {
					EventManager.sendEvent(
							new JMSRetrievalFailureEvent(_trigger.getName(), _destinationIndex, -1, new Date(),
									errorClass, errorMessage, pipeline));
				}
			}
		}
		completeInDoubtResolver(_jmsMessages, !isTransientError);
	}

	// transaction type 0 means non-transacted
	private boolean isTransacted() {
		return (_alias.getTransactionType() != 0);
	}

	// COMPLETION Handler
	@Override
	public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException {
		// The failure counts as transient only when $errorType exactly equals an entry of
		// _allowRollbackList, for example "com.wm.app.b2b.server.ISRuntimeException" with the
		// default list. A missing errorInfo or an error type of zero or one character is
		// non-transient. delistResources receives the inverse of that decision.
		boolean rollback = false;
		String errorClass = null;
		String errorMessage = null;

		// check the error type against the rollback list to determine
		// whether this is a transient error
		if ((errorInfo != null) && (_allowRollbackList != null)) {
			IDataCursor ic = errorInfo.getCursor();

			errorClass = IDataUtil.getString(ic, "$errorType");
			errorMessage = IDataUtil.getString(ic, "$error");

			if (errorClass != null && (errorClass.length() > 1)) {
				for (int i = 0; i < _allowRollbackList.length; i++) {
					if (errorClass.equals(_allowRollbackList[i])) {
						JournalLogger.logDebugPlus(5, 63,
								134, errorClass);
						rollback = true;
						break;
					}
				}
			}
		}
		handleTxProcessingException(pipeline, errorClass, errorMessage, rollback);
		delistResources(!rollback, pipeline);
	}

	/**
	 * Calls onComplete on each session in the map whose key differs from this alias's name; a
	 * failure on one session is logged and the loop continues with the rest.
	 */
	@Override
	protected void closeTransactedSessions(TransactedSessionMap sessionMap) {
		// complete every transacted session except the one of this trigger's alias
		Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
		while (it.hasNext()) {

			Map.Entry<String, TransactedSession> sessionEntry = it.next();

			if (!sessionEntry.getKey().equals(_alias.getName())) {
				try {
					TransactedSession ts = sessionEntry.getValue();
					ts.onComplete();
				} catch(Throwable t) {
					JournalLogger.logError(22, 134, t.toString());
				}
			}
		}
	}
	
	/**
	 * Creates the SessionManager on the first call and caches it in a static field shared by all
	 * tasks.
	 */
	private SessionManager getSessionManager() throws Exception{
		if ( _ssnMgr == null )
			_ssnMgr = SessionManager.create();
		return _ssnMgr;
	}
}
