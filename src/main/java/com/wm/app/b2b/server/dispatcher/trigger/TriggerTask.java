package com.wm.app.b2b.server.dispatcher.trigger;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;

/**
 * This is the class used to launch the thread that processes a
 * trigger.  It manages the process by gathering all of the 
 * necessary information and states and processing results.
 * 
 */

public class TriggerTask implements Runnable {
	protected static final boolean _debug = false;
	
	//dispatcher manager
	protected IDispatcherManager _dm;
	//trigger
	protected Trigger _trigger;
	//task helper
	protected TriggerTaskHelper _helper;
	//message that needs to be delivered
	protected DispatcherMessage _msg;
	//name of the trigger
	protected String _triggerName;
	//trigger input control
	protected TriggerInputControl _tic;
	//trigger output control
	protected TriggerOutputControl _toc;
	//execute user (session user)
	protected static User _executeUser;

	// Properties used to control behavior when there is an exception in the trigger's
	// preprocessing
	private static final boolean _preprocessingSuspendOnError = Config.getBooleanProperty(false, 
			"watt.server.trigger.preprocess.suspendAndRetryOnError");
	/**
	 * When set, a ConnectionException during preprocessing suspends the trigger and monitors the
	 * history database. When false, the trigger must be restarted by hand.
	 */
	private static final boolean _preprocessingMonitorOnConEx = Config.getBooleanProperty(false,
			"watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");

	//flag to control if session is reused or not
	private static boolean _reuseSession = TriggerUtil.isReuseSession();
	
	//static reference to session manager
	private static SessionManager _ssnMgr;
	
	//trigger thread pool control
	protected static ControlledTriggerSvcThreadPool _triggerThreadPoolControl = ControlledTriggerSvcThreadPool.getInstance();
	//inbound broker doc strategy
	protected static InboundBrokerDocStrategy _inboundBrokerDocStrategy = InboundBrokerDocStrategy.getInstance();

	public TriggerTask(IDispatcherManager dm, DispatcherMessage msg, 
			TriggerOutputControl toc, 
			Trigger trigger) {
		_dm = dm;
		_msg = msg;
		_toc = toc;
		_trigger = trigger;
		// This is static but set on every construction. All tasks share the most recently fetched
		// trigger user.
		_executeUser = com.wm.app.b2b.server.dispatcher.trigger.TriggerManager.getTriggerUser();
		
		if(_trigger != null) {
			_triggerName = _trigger.getNSName().getFullName();
		}
		try {
			// When the lookup fails _tic stays null, and the low-water-mark reschedule after
			// processing is skipped.
			_tic = (TriggerInputControl) _inboundBrokerDocStrategy.find(_triggerName);
		} catch (ControlException e) {
		}
	}

	/*
	 * Get the shared SessionManager, creating it on first use.
	 */
	private SessionManager getSessionManager() throws Exception {
		// Unsynchronized lazy creation. Two tasks racing here could each create a SessionManager.
		if (_ssnMgr == null)
			_ssnMgr = com.wm.app.b2b.server.SessionManager.create();
		return _ssnMgr;
	}
	
	/**
	 * This method sets up the trigger thread to run. 
	 */
	public void run() {
		try {
			// display additional info on the thread name for debugging purposes
			Thread.currentThread().setName("TriggerTask:" +
					ControlledTriggerSvcThreadPool.getInstance().getActive() +
					":" +
					_triggerName);
		} catch (ControlException e) {
		}
		
		// Stays true except on the suspend-and-retry path, where the message is deliberately left
		// unacknowledged for redelivery.
		boolean acknowledge = true;
		Session newSession = null;
		try {
			//preprocess results
			boolean preprocessOk = false;
			//invoke state for the session
			InvokeState iState = null;
			//session
			Session session = null;
			try {
				// The cast assumes this runs on a ServerThread. If it does not, the Throwable
				// handler below logs the failure and the message is treated as a preprocessing
				// failure.
				ServerThread svr_thread = (ServerThread)Thread.currentThread();
				iState = new InvokeState();
				svr_thread.setInvokeState(iState);
				iState.setUser(_executeUser);
				if (_reuseSession) {
					session = _trigger.getSession();
					iState.setSession(session);
				} else {
					// A per-execution session is recorded in newSession so the finally block
					// deletes it.
					newSession = getSessionManager().createContext(Long.MAX_VALUE,_triggerName);
					newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
					iState.setSession(newSession);
				}
				preprocessOk = _helper.preProcess(_msg);
			} catch(ISRuntimeException irte) {
				// If suspend-and-retry is enabled or the trigger is set to retry on failure,
				// do not acknowledge the message at this time.
				if(_preprocessingSuspendOnError || _trigger.getRedeliveryFailureAction() == 1) {
					try {
						acknowledge = false;
						String msgDebug = null;

						// Suspend the trigger while it is retrying the preprocessing or it is
						// waiting for the resource to become available, using the common trigger facade.
						TriggerFacade facade = new TriggerFacade(_trigger);
						// Both processing and retrieval are suspended so no more documents arrive
						// while the resource is down.
						facade.setProcessingSuspended(true, false, true);
						facade.setRetrievalSuspended(true, false, true);
						
						// Now, determine if there's anything additional we need to do, such as 
						// starting a resource monitoring service or an internal monitoring mechanism
						// before we log the failure.
						Throwable wrappedException = irte.getWrappedException();

						// Loss of connection to the database, monitor the DocumentHistory
						// JDBC alias
						if(wrappedException instanceof SQLException) {
							msgDebug = "Trigger Preprocessing Failure occurred for trigger " + 
							_trigger.getNSName().getFullName() + 
							": " + wrappedException +
							" The trigger will be automatically suspended. "+
							"IS will monitor the DocumentHistory JDBC resource then "+
							"restart the trigger when the error has been resolved.";

							// update the TriggerResourceMonitor
							_trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
							TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
							trm.addTrigger(_trigger);
						} else if(wrappedException instanceof ConnectionException && //connection to the document store
								_preprocessingMonitorOnConEx) { // exception that we want to retry on?
							
							msgDebug = "Trigger Preprocessing Failure occurred for trigger " + 
							_trigger.getNSName().getFullName() + 
							": " + wrappedException +
							" The trigger will be automatically suspended. "+
							"IS will monitor the DocumentHistory JDBC resource then restart "+
							"the trigger when the error has been resolved.";

							// update the TriggerResourceMonitor
							_trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
							TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
							trm.addTrigger(_trigger);
						} else if(wrappedException instanceof ConnectionException) {
							// Not monitoring trigger on connection exception.
							// Document history alias is not configured correctly.
							msgDebug = "Trigger Preprocessing Failure occurred for trigger " +
							_trigger.getNSName().getFullName() + ": " + wrappedException +  
							". The DocumentHistory JDBC alias may not be configured correctly." +
							"  The trigger will be automatically suspended. You must restart it manually.";
						} else { 
							// We'll check to see if there's a designated management service and 
							// use that if we can.
							if( _trigger.getResourceMonitoringSvcName() != null) {
								msgDebug = "Trigger Preprocessing Failure occurred for trigger " + 
										_trigger.getNSName().getFullName() + 
										": " + wrappedException +
										". The trigger will be automatically suspended. " +
										"IS will start the Resource Monitoring Service. "+
										"When the service has returned successfully, IS will "+
										"restart the trigger.";

								// update the TriggerResourceMonitor
								TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
								trm.addTrigger(_trigger);
							} else { 

								// All other exceptions and a missing resource monitoring service
								// are logged and the trigger must be restarted manually.
								msgDebug = "Trigger Preprocessing Failure occurred for trigger " + 
								_trigger.getNSName().getFullName() + 
								": " + wrappedException +
								". The trigger will be automatically suspended. " +
								"You must restart it manually.";
							}
						}
						
						// Write the message to the server's log
						JournalLogger.logCritical(9999,
								98,
								msgDebug);
					} catch (Throwable t) {
						// Catch everything so the failure is logged instead of escaping the
						// trigger processing thread.
						JournalLogger.logCritical(9998,
								98,
								t);
					}
				} else {
					JournalLogger.logCritical(9998,
							98,
							irte);
				}
				// Every preprocessing failure path ends in postProcess with processing marked as
				// failed.
				preprocessOk = false;	
			} catch (Throwable unse) {
				JournalLogger.logCritical(9998,
						98,
						unse);
				preprocessOk = false;
			}
			
			if (preprocessOk) {
				// decode the message
				try {
					IData data = _dm.getDispatcherMessageCoder().
					decodeToIData(_msg, true);

					//configure the invoke state from the message envelope
					if(iState != null) {
						iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
						iState.setRetryDelay(_trigger.getRedeliveryDelay());
						iState.setFromTrigger(true);
						IDataCursor dataCr = data.getCursor();
						IData env = IDataUtil.getIData(dataCr,"_env");
						iState.setIncomingMsgEnvelope(env);
						// msg trigger name so we can find the trigger later
						_msg.setHeader("trgr", _triggerName);
						
						// Create a ProtocolInfoIf object from the message information so we can provide it
						// to the trigger service
						ProtocolInfoIf protocolInfo = getProtocolInfoIf(_msg);
						
						iState.setProtocolInfoIf(protocolInfo);
						
						//check to see if the locale needs to be set differently than the default
						IDataCursor envCr = env.getCursor();
						String eventLocale = IDataUtil.getString(envCr, "locale");
						// Locales of one character or less are ignored.
						if(eventLocale != null && eventLocale.length()>1) {
							iContext ic = new iContext(eventLocale);
							if(!ic.equals(iContext.getDefault())) {
								// An event locale that differs from the default needs its own
								// session even when sessions are reused, so the shared trigger
								// session is never altered.
								if(newSession == null) { 
									//in case we haven't instantiated a session
									newSession = getSessionManager().createContext(Long.MAX_VALUE,_triggerName);
									newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
								}
								newSession.setIContext(ic);
								iState.setSession(newSession);
							}
						} 
						// A non-reused session may not exist yet if setup failed before
						// createContext.
						if (!_reuseSession && newSession == null) {
							newSession = getSessionManager().createContext(Long.MAX_VALUE,_triggerName);
							newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
							iState.setSession(newSession);
						}
					}
				} catch(Throwable t) {
					JournalLogger.logCritical(9998,
							98, t);
				}
				
				try {
					boolean processOk = _helper.process(_msg);
					_helper.postProcess(_msg, processOk, true);
				}catch(RetryInterruptedException rie) {
					// intentionally left blank
				}catch (ISRuntimeException isre) {
					//restore the original data before post-processing
					if(_msg.get_originalData()!=null) {
						_msg.setData(_msg.get_originalData());
					}
					_helper.postProcess(_msg, false, false);
				}
			} else {
				// When acknowledge is false, the message is left unacknowledged for redelivery
				// after the trigger resumes.
				_helper.postProcess(_msg, false, acknowledge);
			}
			
			// if the messages have dropped below the
			// low water mark, reschedule
			if(_tic!=null)
				if(_tic.belowLowMark()) {
					_tic.reschedule();
				}
		} catch(CommException tse) {
			// intentionally left blank
		} finally {
			// Only per-execution sessions are deleted. A reused trigger session is kept.
			if (newSession != null) {
				try {
					getSessionManager().deleteContext(newSession.getSessionID());
				}catch (Exception e) {
					JournalLogger.logError(9998,98, e);
				}
			}
			// Slots are released on every path so the thread pool and the output control never
			// leak capacity.
			_triggerThreadPoolControl.onComplete();
			_toc.onComplete();
		}
	}
	
	
	public void setHelper(TriggerTaskHelper helper) {
		_helper = helper;
	}
	private ProtocolInfoIf getProtocolInfoIf(DispatcherMessage dm) {
		ProtocolInfoIf protocolInfo = null;
		if (dm != null) {
			// Collect values from the message headers and the trigger
			// Get the trigger name
			String triggerName = null;
			Header tgrHeader = dm.getHeader("trgr");
			if (tgrHeader != null) {
				triggerName = tgrHeader.getValue();
			}

			// Get the document type name
			String documentTypeName = dm.getType();

			String replyTo = null;
			// Get the rmsg header, the message ID of the reply to destination
			Header replyEventNameHdr = dm.getHeader("rmsg");

			if (replyEventNameHdr != null) {
				replyTo = replyEventNameHdr.getValue();
			}

			// Get the value of the delivery count from the "delc" header.
			Header retryCountHdr = dm.getHeader("delc");
			int redeliveryCount = 0;
			if (retryCountHdr != null) {
				redeliveryCount = 
					Integer.valueOf(retryCountHdr.getValue());
			}

			String connectionAliasName = _trigger.getConnectionAliasName();

			String receiptEventId = dm.getMsgID();
			String receiptSequence = null;
			Header receiptHdr = dm.getHeader("rseqn");
			if (receiptHdr != null) {
				receiptSequence = receiptHdr.getValue();
			}

			protocolInfo = 
				new WmMessagingProtocolInfoImpl(
						WmMessagingProtocolInfoImpl.SubProtocol.BROKER,     
						connectionAliasName,
						triggerName,
						documentTypeName,
						redeliveryCount,
						replyTo,
						receiptEventId,
						receiptSequence
				);
		}
		return protocolInfo;	
	}
	
}
