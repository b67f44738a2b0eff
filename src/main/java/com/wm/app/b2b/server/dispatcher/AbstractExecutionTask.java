/*
 * Runs one trigger message through a fixed lifecycle on a pool thread. run renames the thread and
 * calls processMessage, which gets the message from the subclass's preprocess and hands it to the
 * trigger. It then always calls the subclass's postprocess with flags saying whether processing
 * succeeded and whether to acknowledge. Failures at each stage set those flags and may suspend the
 * trigger or register it with the resource monitor, depending on configuration and the trigger's
 * redelivery failure action. setup binds invoke state and a session to the thread, and the
 * in-doubt helpers check and record message IDs when the subclass reports the task as persistent.
 */
package com.wm.app.b2b.server.dispatcher;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerUtil;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.Message;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Represents an execution task.
 *
 * 
 * @param <T>
 *            Type of the event.
 */

public abstract class AbstractExecutionTask <T> implements Runnable {

	/**
	 * Read once at class load; when true, setup attaches the trigger's shared session instead of
	 * creating a session for each execution.
	 */
	protected static boolean                        _reuseSession   = TriggerUtil.isReuseSession();

	protected static RedeliveryCountInDoubtResolver _inDoubtResolver  = RedeliveryCountInDoubtResolver.getInstance();

	/**
	 * When true, a runtime exception during preprocessing withholds the acknowledgement and
	 * suspends the trigger even if the trigger's redelivery failure action is not 1; defaults to
	 * false.
	 */
	protected static final boolean _preprocessingSuspendOnError = Config.getBooleanProperty(false, "watt.server.trigger.preprocess.suspendAndRetryOnError");

	/**
	 * Lets a ConnectionException wrapped in a preprocessing runtime exception start history
	 * database monitoring in the same way an SQLException does.
	 */
	protected static final boolean _preprocessingMonitorOnConEx = Config.getBooleanProperty(false, "watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");

	protected boolean	 				_debugTrace;

	public static final String          DEBUG_TRACE_PROPERTY = "watt.server.messaging.debugTrace";

	protected ConnectionAlias           _alias;
	protected T 						_event;
	protected Trigger                   _trigger;     
	protected Session                   _serverSession; 
	/**
	 * Session created by setup for this execution only; a non-null value makes processMessage
	 * delete it in its finally block.
	 */
	protected Session                   _newSession; 
	protected String                    _pdtName;

	protected ControlledTriggerSvcThreadPool _threadPool;
	protected TriggerOutputControl			 _toc;
	/**
	 * One instance shared by all tasks, created on first use by getSessionManager.
	 */
	protected static SessionManager 			_ssnMgr;
	protected TriggerStatTracker        _stats;
	/**
	 * Set by processMessage from preprocess; stays null when the message was rejected or
	 * preprocessing threw, and is then passed to postprocess as null.
	 */
	protected IMessage                      _msg;


	/**
	* Creates a new AbstractExecutionTask.
	*
	* @param alias
	*            {@link com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias} This execution task
	*            was created for.
	* @param event
	*            UM/JMS message event.
	* @param pdtName
	*            represents the type of the message
	* @param trigger
	*            {@link com.wm.app.b2b.server.dispatcher.trigger.Trigger} for message.
	* @param toc
	*            TriggerOutputControl to be used to find out if there is resource available to invoke the trigger service.
	* @param threadPool
	*            ControlledTriggerSvcThreadPool 
	* @param debugTrace
	*               indicates to enable or disable debugtracing
 	* @throws CommException
	*/

	protected AbstractExecutionTask (ConnectionAlias alias, T event,  
		String pdtName, Trigger trigger, TriggerOutputControl toc, 
		ControlledTriggerSvcThreadPool threadPool, boolean debugTrace)
		throws CommException 
		{
			_pdtName = pdtName;
			_alias = alias;
			_event = event;
			_trigger = trigger;
			_threadPool = threadPool;
			_toc = toc;
			// The trigger must be non-null here; its stats tracker is the one processMessage
			// increments.
			_stats = _trigger.getTriggerStats();
			// Boolean parsing of the property gives true only for "true" in any case, so an unset
			// property means false.
			_debugTrace = new Boolean(System.getProperty(DEBUG_TRACE_PROPERTY));
 			if (!_debugTrace) {
 				// A trigger named "orders" is checked under
 				// watt.server.messaging.debugTrace.orders when the global property is not true.
 				String local = DEBUG_TRACE_PROPERTY + '.' + trigger.getName();
 				_debugTrace = new Boolean(System.getProperty(local));
 			}	
		}

	/**
	* Creates a new AbstractExecutionTask.
	*
	* @param event
	*               UM/JMS Message event.
	* @param pdtName
	*            represents the type of the message
	*/
	protected AbstractExecutionTask (T event, String pdtName , AbstractListener<T> listener) {
		// Takes the debug flag, alias, pool, output control and trigger from the listener instead
		// of separate arguments.
		_event = event;
		_pdtName = pdtName;
		_debugTrace = listener.isDebugTraceEnabled();
		_alias = listener.getConnectionAlias();
		_threadPool = listener.getThreadPool();
		_toc = listener.getTriggerOutputControl();
		_trigger = listener.getTrigger();
		_stats = _trigger.getTriggerStats();
	}

		/**
	 * Processes the message on the current thread, renamed after the trigger.
	 */
	@Override
	public void run() {
		
		try {
			String currentThreadName =Thread.currentThread().getName(); 
			// The suffix ties the thread name to the trigger for logs and thread dumps while the
			// message runs.
			Thread.currentThread().setName(currentThreadName + " - Trigger ExecutionTask - " + _trigger.getName());
			processMessage();
		} finally {
			// Runs in finally so the pool slot and output control are released even if
			// processMessage throws.
			_threadPool.onComplete();
			_toc.onComplete(false);
		}
	}

	/**
	 * Preprocesses, processes and post-processes the message.
	 */
	protected void processMessage() {
		// A null event ends the run without preprocess, postprocess or any acknowledgement.
		if(_event == null) {
			return;
		}
		// Defaults are acknowledge and process; each failure branch overrides these flags, and
		// they decide what postprocess does and whether the trigger is suspended.
		boolean shouldAck = true;
		boolean shouldProcess = true;
		boolean processOk = false;
		boolean suspendTrigger = false;

		try {
			try {
				_msg = preprocess();

				// A null message means rejection: it is acknowledged without processing and
				// counted as REJECT.
				if (_msg == null) {
					shouldAck = true;
					shouldProcess = false;
					_stats.increment(TriggerStatTracker.Type.REJECT);
				}
			} catch (MessagingCoderException jmsce) {
				// A coder failure acknowledges the message, skips processing and marks the trigger
				// for suspension below.
				JournalLogger.logCritical(89, 153, _trigger.getName(), jmsce);
				shouldAck = true;
				shouldProcess = false;
				suspendTrigger = true;
			} catch (ISRuntimeException rte) {
				JournalLogger.logError(41, 153, _trigger.getName(), rte);
				// The acknowledgement depends on handlePreProcessingRTE, which returns false when
				// suspend on error is configured or the redelivery failure action is 1, leaving
				// the message unacknowledged.
				shouldAck = handlePreProcessingRTE(rte);
				shouldProcess = false;
				suspendTrigger = true;
			} catch (Throwable ex) {
				// Any other preprocessing failure is acknowledged; suspendTrigger stays false, so
				// only handlePreProcessingException can suspend the trigger.
				JournalLogger.logError(41, 153, _trigger.getName(), ex);
				shouldAck = true;
				shouldProcess = false;
				handlePreProcessingException(ex);
			}

			if (shouldProcess && _msg != null) {
				try {
					process(_msg);
					processOk = true;
					_stats.increment(TriggerStatTracker.Type.PROCESS);
					if (_debugTrace) {
						JournalLogger.logDebugPlus(4, 998, 153, "Message processing is finished. messageId='"
								+ (_msg == null ? "NULL" : _msg.getMsgID()) + "', shouldAck='" + shouldAck
								+ "', shouldProcess='" + shouldProcess + "'" + ", suspendTrigger='"
								+ suspendTrigger + "'");
					}
				} catch(ISRuntimeException rte) {
					_stats.increment(TriggerStatTracker.Type.TRANSIENT_ERROR);
					JournalLogger.logError(42, 153, new String[] { _trigger.getName(), _msg.getMsgID(), rte.toString() });
					// A transient processing error lets handleProcessingRTE decide between
					// acknowledging and leaving the message for redelivery.
					shouldAck = handleProcessingRTE(rte);
				} catch (RetryInterruptedException rie) {
					_stats.increment(TriggerStatTracker.Type.TRANSIENT_ERROR);
					JournalLogger.logError(42, 153, new String[] { _trigger.getName(), _msg.getMsgID(), rie.toString() });
					// An interrupted retry is not acknowledged, so the message is left for
					// redelivery.
					shouldAck = false;
				} catch (Throwable ex) {
					_stats.increment(TriggerStatTracker.Type.FATAL_ERROR);
					JournalLogger.logError(42, 153, new String[] { _trigger.getName(), _msg.getMsgID(), ex.toString() });
					Server.logError(ex);
					// A fatal processing error is acknowledged, so the message is not delivered
					// again.
					shouldAck = true;
					handleProcessingException(ex);
				}
			}

			// allow override method(s) to handle the acknowledgment as necessary
			try {
				// Called on every path that gets past the null event check, including rejection
				// and preprocessing failure, so the subclass must accept a null message.
				postprocess(_msg, processOk, shouldAck);
				if (_debugTrace) {
					JournalLogger.logDebugPlus(4, 998, 153, "Message post-processing is finished. msgId='"
							+ (_msg == null ? "NULL" : _msg.getMsgID()) + "', processOk='" + processOk
							+ "', shouldAck='" + shouldAck + "', shouldProcess='" + shouldProcess + "'"
							+ ", suspendTrigger='" + suspendTrigger + "'");
				}
			} catch (Throwable t) {
				// A postprocess failure is counted and logged but does not skip the suspension
				// check below.
				_stats.increment(TriggerStatTracker.Type.ACK_ERROR);
				JournalLogger.logError(43, 153, new String[] { _trigger.getName(),
						_msg == null ? "NULL" : _msg.getMsgID(), t.toString() });
			}

			// suspendTrigger is set only by coder and runtime preprocessing failures; suspension
			// then needs the global flag or a redelivery failure action of 1.
			if ((_preprocessingSuspendOnError || _trigger.getRedeliveryFailureAction() == 1)
					&& suspendTrigger) {
				suspendThisTrigger();
			}
		} finally {
			// The per-execution session is deleted whatever the outcome; a deletion failure is
			// only logged.
			if (_newSession != null) {
				try {
					getSessionManager().deleteContext(_newSession.getSessionID());
				} catch (Exception e) {
					JournalLogger.logError(9998, 134, e);
					return;
				}
			}
		}
	}

	/**
	 * Process this message. 
	 * 
	 * @param msg the message to process
	 * @throws Exception
	 */
	protected void process(IMessage msg) throws Exception, ISRuntimeException {
		
		// By default the trigger itself processes the message; subclasses may override.
		_trigger.processMessage(msg);
	}

	protected void setup(Message<T> message) {
		InvokeState iState = null;
		// The cast requires the task to run on a ServerThread and throws ClassCastException
		// otherwise.
		ServerThread svr_thread = (ServerThread) Thread.currentThread();
		iState = new InvokeState();
		svr_thread.setInvokeState(iState);
		// Retry count, delay and user come from the trigger, so services invoked under this state
		// run as the trigger's execute user.
		iState.setUser(new User(_trigger.getExecuteUser()));
		iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
		iState.setRetryDelay(_trigger.getRedeliveryDelay());
		iState.setFromTrigger(true);
		iState.setInvokeSource(_trigger);
		iState.setProtocolInfoIf(getProtocolInfoIf(message));
		IData data = message.getIData();
		IData env = null;
		if (data != null) {
			IDataCursor dataCr = data.getCursor();
			// The envelope is read from the "_env" entry; its "locale" value chooses the context
			// built below.
			env = IDataUtil.getIData(dataCr, "_env");
			if(env != null) {
				iState.setIncomingMsgEnvelope(env);
			}
		}

		String eventLocale = env == null ? null : IDataUtil.getString(env.getCursor(),"locale");
		iContext ic = new iContext(eventLocale);

		try {
			if (_reuseSession) {
				_serverSession = _trigger.getSession();
				iState.setSession(_serverSession);
			}
			else {
				// The session name joins trigger name and message ID, so "orders" and "42" give
				// "orders42".
				String name = _trigger.getName() + message.getMsgID();
				_newSession = getSessionManager().createContext(Long.MAX_VALUE, name);
				_newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
				iState.setSession(_newSession);
			}

			// For a non-default locale the shared session is left unchanged; a per-execution
			// session carrying the locale is created instead, but only if the locale has at least
			// two characters. An existing per-execution session just gets the locale.
			if(!ic.equals(iContext.getDefault())){
				String name = _trigger.getName() + message.getMsgID();
				if (eventLocale != null && eventLocale.length() > 1 && _newSession == null ) {
					_newSession = getSessionManager().createContext(Long.MAX_VALUE, name);
					_newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
					_newSession.setIContext(ic);
					iState.setSession(_newSession);
				} else if (_newSession != null) {
					_newSession.setIContext(ic);
				}
			} 

		} catch (Exception e) {
			// Session failures are logged, not thrown, so the invoke state may end up without a
			// session.
			JournalLogger.logCritical(999, 153, "unable to retrieve IS session: " + e);
		}	
	}

	/**
	* Returns true if triggers are suspended and retried on preprocessing errors
	*/
	public static boolean isSuspendOnError() {
		return _preprocessingSuspendOnError;
	}

	/**
	* suspend the trigger if the process message failure action is suspend
	**/
	protected void suspendThisTrigger() {
		try {
			TriggerFacade facade = new TriggerFacade(_trigger);
			// Both processing and retrieval are suspended; any failure is logged and swallowed.
			facade.setProcessingSuspended(true, false, true);
			facade.setRetrievalSuspended(true, false, true);
		} catch (Throwable t) {
			Server.logError(t);
			JournalLogger.logCritical(999, 153, "unable to suspend trigger: " + t);
		}
	}

	protected SessionManager getSessionManager() throws Exception {

		// Created on the first call and reused by later calls from any task.
		if (_ssnMgr == null) {
			_ssnMgr = SessionManager.create();
		}
		return _ssnMgr;
	}

	/**
	** Checks the incoming message with the in doubt resolver to determine if it is a duplicate.
	**/
	protected boolean checkForDuplicates(IMessage message, boolean isRedelivered) throws ISRuntimeException {

		// Returns true without asking the resolver when the message is null, in-doubt detection is
		// off, or the task is not persistent.
		boolean status = true;

		if (message != null && _trigger.getInDoubtDetection() && isPersistent()) {

			HashMap<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("TRIG_NAME", _trigger.getUniqueId());
			conditions.put("TRIG_DISP_NAME", _trigger.getName());
			conditions.put("UUID", message.getMsgID());

			String redCount = "0";

			if (isRedelivered) {
				// RED_COUNT is "0" for a first delivery and ">0" for a redelivered message.
				redCount = ">0";
			}

			conditions.put("RED_COUNT", redCount);

			if (_trigger.getResolveWithHistory()) {
				conditions.put("MSG_HIST", "Y");
				conditions.put("TBL_VAL",  null);
			} else {
				conditions.put("MSG_HIST", "N");
			}

			if (_trigger.getResolverServiceName() != null) {
				conditions.put("RES_SVC", "Y");
				conditions.put("SVC_EXEC", null);
				conditions.put("R_S_NAME", _trigger.getResolverServiceName().getFullName());
			} else {
				conditions.put("RES_SVC", "N");
			}

			// The transport recorded is the UM sub-protocol whatever the subclass; the transport
			// name is the alias prefix followed by the trigger name.
			conditions.put("TPT", WmMessagingProtocolInfoImpl.SubProtocol.UM);
			conditions.put("TPT_NAME", _alias.getPrefix() + _trigger.getName());

			// Expiry is now plus the history TTL, so a clock of 1000000 ms and a TTL of 3600000 ms
			// give "4600000".
			long expTime = System.currentTimeMillis();
			expTime += _trigger.getResolutionHistoryTTL();
			conditions.put("EXP_TIME", String.valueOf(expTime));

			status = _inDoubtResolver.resolveDocument(message, conditions);
		}

		return status;
	}


	/**
	 * Records the message as complete with the trigger's IDs and a fresh expiry; an
	 * InDoubtException reaches the caller.
	 */
	protected void ackInDoubtResolver(IMessage message) throws InDoubtException {
		HashMap<String, String> information = new HashMap<String, String>();
		information.put("TRIG_NAME", _trigger.getUniqueId());
		information.put("TRIG_DISP_NAME", _trigger.getName());

		long expTime = System.currentTimeMillis();
		expTime += _trigger.getResolutionHistoryTTL();
		information.put("EXP_TIME", String.valueOf(expTime));

		_inDoubtResolver.markComplete(message, information);
	}

	/**
	* Complete the processing of the message with the in doubt resolver
	* by either acking the resolver with the UUID or removing the UUID
	* from the in doubt database
	*/
	protected void completeInDoubtResolver(IMessage message, boolean ack) {
		// Also requires history resolution, unlike checkForDuplicates; ack true marks the ID
		// complete, false deletes its entry, and failures are logged rather than thrown.
		if (message != null && _trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()
				&& isPersistent()) {
			if (ack) {
				try {
					ackInDoubtResolver(message);
				} catch (InDoubtException ex) {
					JournalLogger.logError(84, 153, ex);
				}
			} else {
				try {
					removeInDoubtResolverEntry(message);
				} catch (InDoubtException | SQLException ex) {
					JournalLogger.logError(85, 153, ex);
				}
			}
		}
	}

	/**
	* Removes the UUID of the message from the in doubt database
	*/
	protected void removeInDoubtResolverEntry(IMessage message) throws SQLException, InDoubtException {

		MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
		// The entry is keyed by the trigger's unique ID and the message ID.
		jdbcHandler.deleteUUID(_trigger.getUniqueId(), message.getMsgID());
	}

	/**
	 * Handles exceptions thrown during pre-processing.
	 */
	protected boolean handlePreProcessingRTE(ISRuntimeException rte) {
		// Returns true to acknowledge when neither the global suspend flag nor redelivery failure
		// action 1 applies; otherwise it picks a monitoring path and returns false.
		if (!_preprocessingSuspendOnError && _trigger.getRedeliveryFailureAction() != 1) {
			return true;
		} else {
			Throwable wrappedException = rte.getWrappedException();

			// An SQLException, or a ConnectionException with the monitoring flag set, switches the
			// trigger's monitoring service to monitorHistoryDB and registers the trigger with the
			// resource monitor.
			if ((wrappedException instanceof SQLException)
					|| ((wrappedException instanceof ConnectionException) && _preprocessingMonitorOnConEx)) {
				JournalLogger.logError(87, 153, new String[] { _trigger.getName(), wrappedException.toString() });

				_trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));

				TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();

				try {
					trm.addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 153, "ExecutionTask#handleProcessingRTE: " + ex);
				}
			} else if (wrappedException instanceof ConnectionException) {
				JournalLogger.logError(86, 153, new String[] { _trigger.getName(), wrappedException.toString() });
			} else {
				// Other wrapped exceptions register the trigger for monitoring only if it has its
				// own monitoring service; otherwise the log says a manual restart is needed.
				if (_trigger.getResourceMonitoringSvcName() != null) {
					String msg = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName() + ": " + wrappedException +
							". The trigger will be automatically suspended. IS will start the Resource Monitoring Service. When the service has returned successfully, IS will restart the trigger.";
					JournalLogger.logError(998, 134, msg);

					TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();

					try {
						trm.addTrigger(_trigger);
					} catch (Exception ex) {
						JournalLogger.logError(999, 153, "ExecutionTask#handleProcessingRTE: " + ex);
					}
				}
				else {
					String msg = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName() + ": " + wrappedException +
							". The trigger will be automatically suspended. You must restart it manually.";
					JournalLogger.logError(998, 134, msg);
				}

			}

			// Returning false leaves the message unacknowledged, and since processMessage has set
			// suspendTrigger, it then suspends the trigger.
			return false;
		}
	}

	/**
	 * Handles general exceptions thrown during pre-processing.
	 */
	protected void handlePreProcessingException(Throwable ex) {
		// Suspends only when the trigger is set to suspend on error; the caller still acknowledges
		// the message.
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
	}

	/**
	 * Handles exceptions thrown during processing.
	 */
	protected boolean handleProcessingRTE(ISRuntimeException rte) {
		// With redelivery failure action 1 the trigger is suspended at once and registered for
		// monitoring if it names a service, and the message is left unacknowledged.
		if (_trigger.getRedeliveryFailureAction() == 1) {
				suspendThisTrigger();

			if (_trigger.getResourceMonitoringSvcName() != null) {
				try {
					TriggerResourceMonitor.getInstance().addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 153, "ExecutionTask#handleProcessingRTE: " + ex);
				}
			}
			return false;
		}

		// Otherwise the message is acknowledged, and the trigger is suspended only when set to
		// suspend on error.
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
		return true;
	}

	/**
	 * Handles general exceptions thrown during processing.
	 */
	protected void handleProcessingException(Throwable ex) {
		// Fatal processing errors are already acknowledged by the caller; this only decides
		// suspension.
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
	}

	/**
	* Retrieves the actual message from the event.
	*
	* @returns IMessage object for the message if message was retrieved.
	*         Otherwise, null is returned and the message is rejected.
	*/
	protected abstract IMessage preprocess() throws MessagingCoderException;

	/**
	* Creates a protocol info for the given message.
	*
	* @param message
	*            Message to create protocol info for.
	* @return ProtocolInfoIf representing the message.
	*/
	protected abstract ProtocolInfoIf getProtocolInfoIf(Message<T> message);

	/**
	* Perform post-processing on acking the message once the main processing
	* of the message has occurred.
	*
	* @param isProcessed
	*            True if process was successfully executed; false if an error
	*            occurred or processing was skipped.
	* @param isAcked
	*            Determines whether or not to acknowledge message.
	*/
	protected abstract void postprocess(IMessage msg, boolean isProcessed, boolean isAcked)
			throws Exception;

	/**
 	* Determines whether in doubt resolution features apply for messages from this task instance
 	*/
	protected abstract boolean isPersistent();

}
