package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * Abstract class representing asynchronous execution of a trigger task. The
 * decode method decodes the message and the invoke method results in a call to
 * the registered trigger service.
 *
 */
public abstract class ExecutionTask implements Runnable {
	/**
	 * Config switch that, when set to true, causes trigger to reuse session
	 * instead of creating a new one each time
	 */

	private static boolean _reuseSession = Config.getBooleanProperty(false, "watt.server.commonmessaging.trigger.reuseSession");

	protected ConnectionAlias _alias;
	private Trigger _trigger;
	protected MessageWrapper _message;
	// if trigger is set to use new session
	private Session _newSession;
	protected ConsumerThreadPool _threadPool;
	private static SessionManager _ssnMgr;

	/**
	 * Initializes the task with its connection alias, message, trigger and
	 * thread pool.
	 *
	 * @param alias
	 *            the connection alias to associate with this
	 *            ExecutionTask
	 * @param message
	 *            - the {@link MessageWrapper} data from provider endpoint
	 * @param trigger
	 * 			  - the trigger associated with the task
	 * @param threadPool
	 * 			  - the ConsumerThreadPool to use to to execute our task
	 */
	protected ExecutionTask(ConnectionAlias alias, MessageWrapper message, Trigger trigger, ConsumerThreadPool threadPool) {
		_alias = alias;
		_message = message;
		_threadPool = threadPool;
		_trigger = trigger;
	}

	/** Executes the message processing. Called by the thread pool */
	@Override
	public void run() {
		try {
			String currentThreadName = Thread.currentThread().getName();
			// The trigger name is appended to the thread name so that thread dumps show which
			// trigger is running. The name is not restored after the task finishes.
			Thread.currentThread().setName(currentThreadName + " - Common Messaging Trigger ExecutionTask - " + _trigger.getName());
			try {
				processMessage();
			} catch (Throwable t) {
				// Just in case nobody above us has caught a runtime exception
				// or error, recover.
				JournalLogger.logCritical(998, 173, new String[] { "processMessage failed: " + t});
			}
		} finally {
			// Both completion callbacks run even when processing throws, so pool and trigger
			// capacity are always released.
			_threadPool.onComplete();
			_trigger.getTriggerControl().onComplete();			
		}
	} 

	/* Processes the incoming message */
	protected void processMessage() {
		if (_message == null) {
			return;
		}

		boolean shouldAck = true;
		boolean shouldProcess = true;
		boolean suspendTrigger = false;

		try {
			try {
				preprocess();
				// A preprocess step may null the message, for example after a duplicate is
				// detected, to skip invocation while still acknowledging.
				if (_message == null) {
					shouldProcess = false;
				}
			} catch (CommonMessagingException e) {
				JournalLogger.logCritical(214, 173, _trigger.getName(), e);
				shouldAck = true;
				shouldProcess = false;
				suspendTrigger = true;
			} catch (ISRuntimeException rte) {
				JournalLogger.logError(201, 173, _trigger.getName(), rte);
				shouldAck = handlePreProcessingRTE(rte);
				shouldProcess = false;
				suspendTrigger = true;
			} catch (Throwable ex) {
				JournalLogger.logError(201, 173, _trigger.getName(), ex);
				shouldAck = true;
				shouldProcess = false;
				handlePreProcessingException(ex);
			}

			if (shouldProcess) {
				try {
					process();
				} catch (ISRuntimeException rte) {
					// Subclasses decide through handleProcessingRTE whether a runtime failure of
					// the service is acknowledged.
					shouldAck = handleProcessingRTE(rte);
					JournalLogger.logError(202, 173, new String[] { _trigger.getName(), _message.getMsgID(), rte.toString(), String.valueOf(shouldAck) });
				} catch (Throwable ex) {
					shouldAck = true;
					JournalLogger.logError(202, 173, new String[] { _trigger.getName(), _message.getMsgID(), ex.toString(), String.valueOf(shouldAck) });
					Server.logError(ex);
					handleProcessingException(ex);
				}
			}

			try {
				// Postprocessing runs on every path that reaches here, and its failures are logged
				// rather than thrown.
				postprocess(shouldAck, suspendTrigger);			
			} catch (Throwable t) {
				// Just in case nobody above us has caught a runtime exception or
				// error, recover.
				JournalLogger.logError(203, 173, new String[] { _trigger.getName(), _message == null ? "NULL" : _message.getMsgID(), t.toString() });
			}
		} finally {
			// The per-execution session is deleted even when processing fails. It is set only when
			// reuseSession is off.
			if (_newSession != null) {
				try {
					getSessionManager().deleteContext(_newSession.getSessionID());
				} catch (Exception e) {
					JournalLogger.logError(9998, 173, e);
				}
			}
		}
	}

	/**
	 * Perform common processing for each execution task.
	 */
	protected void setup() {
		// Set the invoke state for the trigger execution in the thread.
		InvokeState iState = new InvokeState();
		// This assumes the task runs on a ServerThread. Any other thread causes a
		// ClassCastException here.
		ServerThread svr_thread = (ServerThread) Thread.currentThread();
		svr_thread.setInvokeState(iState);
		// expose the trigger's protocol info
		CommonMessagingProtocolInfoIf protocolInfo = new CommonMessagingProtocolInfoIf(_trigger);
		iState.setProtocolInfoIf(protocolInfo);

		iState.setUser(new User(_trigger.getExecuteUser()));
		iState.setFromTrigger(true);
		if (_reuseSession) {
			// each ExecutionTask will reuse the trigger's session
			iState.setSession(_trigger.getServerSession());
		} else {
			// create a new session for each ExecutionTask
			try {
				String name = _trigger.getName() + _message.getMsgID();
				// The session is created with no expiry (Long.MAX_VALUE), so it relies on the
				// finally block in processMessage to be deleted.
				_newSession = getSessionManager().createContext(Long.MAX_VALUE, name);
				_newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
				iState.setSession(_newSession);
			} catch (Exception e) {
				JournalLogger.logCritical(9998, 173, e);
			}
		}
	}

	/* returns the shared session manager, creating it on first use */
	private SessionManager getSessionManager() throws Exception {
		// Lazily created and not synchronized, so concurrent first use could create more than one
		// manager.
		if (_ssnMgr == null) {
			_ssnMgr = SessionManager.create();
		}
		return _ssnMgr;
	}

	/**
	 * Default is to acknowledge.
	 * 
	 * @param rte
	 *            - the ISRuntimeException
	 */
	private boolean handlePreProcessingRTE(ISRuntimeException rte) {
		return true;
	}

	/**
	 * Hook for pre-processing failures; does nothing.
	 * 
	 * @param ex
	 *            - the exception
	 */
	private void handlePreProcessingException(Throwable ex) {
	}

	/**
	 * Implement with producer specific details. Should make any logging calls
	 * necessary based on Exception information. Default is to acknowledge.
	 * 
	 * @param rte
	 *            - the ISRuntimeException
	 */
	protected boolean handleProcessingRTE(ISRuntimeException rte) {
		return true;
	}

	/**
	 * Hook for processing failures; does nothing.
	 * 
	 * @param ex
	 *            - the exception
	 */
	private void handleProcessingException(Throwable ex) {
	}

	/**
	 * Perform all of the pre-processing steps. These include
	 * <ul>
	 * <li>Check for duplicates</li>
	 * <li>Decode the message</li>
	 * <li>Set up the invoke state for the execution</li>
	 * </ul>
	 * 
	 * @throws ISRuntimeException,
	 *             {@link CommonMessagingException}
	 */
	protected void preprocess() throws ISRuntimeException, CommonMessagingException {
		// This order matters: the duplicate check runs before decode, and setup needs the message
		// id, so setup comes last.
		checkForDuplicates();
		decode();
		setup();
	}

	/**
	 * Acknowledge the message if requested.
	 * 
	 * @throws {@link CommonMessagingException}
	 */
	protected void postprocess(boolean shouldAck, boolean suspendTrigger) throws CommonMessagingException {
		if (shouldAck) {
			acknowledge();
		}
	}

	/**
	 * Invokes the trigger service.
	 */
	private void process() throws Exception {
		invokeService();
	}

	/**
	 * Decode the message wrapper.
	 * 
	 * @throws {@link CommonMessagingException}
	 */
	protected abstract void decode() throws CommonMessagingException;

	/**
	 * Do whatever check is necessary to ensure that this message has been asked
	 * to be processed exactly once by the trigger.
	 * 
	 * @throws {@link CommonMessagingException}
	 */
	protected abstract void checkForDuplicates() throws CommonMessagingException;

	/**
	 * Invoke the service.
	 * 
	 * @throws Exception
	 */
	protected abstract void invokeService() throws Exception;

	/**
	 * Perform all of the necessary tasks to acknowledge the message back to the
	 * provider.
	 * 
	 * @throws {@link CommonMessagingException}
	 */
	protected abstract void acknowledge() throws CommonMessagingException;
}
