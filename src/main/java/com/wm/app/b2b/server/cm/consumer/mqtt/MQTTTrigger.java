/*
 * Connects an MQTT trigger node to an MQTTListener that consumes messages through a connection
 * alias and passes each message's data to the trigger's configured service through the
 * InvokeManager. register and enable look up the alias in the shared runtime configuration and
 * start the listener only when the alias is connected; otherwise the alias records the trigger as
 * failed. enable, disable, suspend and stopTrigger(int) share one start/stop lock. The enabled
 * flag lives in memory and in a deep-cloned copy of the node data, which updateNode writes back to
 * the package store. getAsData(true) adds alias and runtime status records for display, and hot
 * deployment suspends and later resumes a running trigger.
 */
package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.ConsumerThreadPool;
import com.wm.app.b2b.server.cm.consumer.Listener;
import com.wm.app.b2b.server.cm.consumer.Trigger;
import com.wm.app.b2b.server.cm.consumer.TriggerControl;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Trigger for Listening to messages from MQTT
 */
public class MQTTTrigger extends NSMQTTTrigger implements Trigger, HotDeploymentLifecycleHandler {
	/**
	 * Deep clone of the node description taken in setFromData. isEnabledOnDisk and
	 * setEnabledOnDisk read and edit the "enabled" value of its "trigger" record, and updateNode
	 * persists it; all access is guarded by _nodeDataLock.
	 */
	private IData _nodeData;
	private final Object _nodeDataLock = new Object();
	/**
	 * Category of _lastError. setLastError sets both together and resetError clears both, and
	 * getAsData uses this value to choose what error text to display.
	 */
	private Trigger.FailureType _errorReason = null;
	private Throwable _lastError;
	/**
	 * Created lazily by getListener and then reused; while it is null, getStatus reports STOPPED.
	 */
	private MQTTListener _listener = null;
	private Session _serverSession;
	private final Object _serverSessionLock = new Object();
	/**
	 * Held by enable, disable, suspend and stopTrigger(int), so starting and stopping the listener
	 * cannot interleave.
	 */
	private final Object _startStopLock = new Object();
	/**
	 * Shared by all MQTT triggers and read once, when the class initializes.
	 */
	private static RuntimeConfiguration _runtimeConfiguration = CommonMessagingSubsystem.getInstance()
			.getRuntimeConfiguration();
	private TriggerControl _tc;
	/**
	 * Set only when hotDeploymentStarted suspended a running trigger, so the end or cancel of a
	 * hot deployment resumes only triggers it suspended itself.
	 */
	private boolean _suspendOnHotDeploy = false;
	/**
	 * False after temporarilyStopTrigger, when the in-memory disabled state differs from the
	 * stored one; getState then reports TEMP_DISABLED instead of DISABLED.
	 */
	private boolean _inSyncOnDisk = true;

	/**
	 * Keys of the display-only values that getAsData(true) inserts into the trigger record and
	 * into its alias and runtime sub-records.
	 */
	private static final String 
        KEY_TRIGGER_RUNTIME_DATA = "triggerRuntimeData",
        KEY_ALIAS_RUTIME_DATA = "aliasRuntimeData",
        KEY_STATUS = "status",
		KEY_STATUS_DISPLAY_VALUE = "status_display",
		KEY_CONNECTED = "connected",
		KEY_QUEUE_SIZE = "queueSize",
		KEY_THREAD_COUNT = "threadCount",
		KEY_LAST_ERROR = "lastError",
		KEY_LAST_ERROR_DISPLAY = "lastError_display",
		KEY_ERROR_REASON = "errorReason",
		KEY_ERROR_REASON_DISPLAY = "errorReason_display",
		KEY_COMBINED_STATUS = "combinedStatus",
		KEY_STATE = "state",
		KEY_STATE_DISPLAY = "state_display",
		KEY_QOS_DISPLAY = "qos_display",
		KEY_ACKNOWLEDGE_MODE_DISPLAY = "acknowledgmentMode_display",
		KEY_PROTOCOL_DISPLAY = "protocol_display";

	/**
	 * Millisecond cap for forced stops, so a long configured stop timeout is not waited out.
	 */
	private static final int STOP_REQUEST_TIMEOUT_DEFAULT = 3000;
	// property is in seconds, default 3
	private static final int STOP_REQUEST_TIMEOUT = 1000
			* Config.getPositiveIntProperty(3,
					"watt.server.commonmessaging.trigger.stopRequestTimeout");

	public MQTTTrigger(Namespace ns, IData data) {
		super(ns, data);
		// Built after the superclass constructor has run, so the thread limit is read from the
		// initialized trigger.
		_tc = new TriggerControl(getMaxConcurrentThreads());
	}

	@Override
	public TriggerControl getTriggerControl() {
		return _tc;
	}

	@Override
	public boolean isRunning() {
		return getStatus().equals(Listener.Status.RUNNING);
	}

	@Override
	public Listener.Status getStatus() {
		// Status comes from the listener; without one the trigger is STOPPED, which makes
		// isRunning and isSuspended both false.
		if (_listener != null) {
			return _listener.getStatus();
		}
		return Listener.Status.STOPPED;
	}

	/**
	 * Lazily creates a reusable server session for the Trigger
	 */
	@Override
	public Session getServerSession() {
		// The lock makes concurrent callers share one session. It never times out, is named after
		// the trigger and is marked reusable and kept. If creation fails, the error is logged,
		// null is returned, and the next call tries again.
		synchronized (_serverSessionLock) {
			if (_serverSession == null) {
				try {
					SessionManager ssnMgr = SessionManager.create();
					_serverSession = ssnMgr.createContext(Long.MAX_VALUE, getNSName().getFullName());
					_serverSession.setTriggerSessionType(Session.TriggerSessionType.Reusable);
					_serverSession.setKeepSession();
				} catch (Exception e) {
					JournalLogger.logCritical(9998, 173, e);
				}
			}
		}
		return _serverSession;
	}

	@Override
	public String getName() {
		return getNSName() != null ? getNSName().getFullName() : null;
	}

	@Override
	public NSName getService() {
		return _serviceName;
	}

	public Throwable getLastError() {
		return _lastError;
	}

	@Override
	public void setLastError(Throwable lastError, FailureType errorReason) {
		_lastError = lastError;
		_errorReason = errorReason;
	}

	@Override
	public boolean register() {
		// Only a trigger with a non-empty alias name is registered; otherwise false is returned
		// and nothing happens.
		if (_aliasName != null && _aliasName.length() > 0) {
			ConnectionAlias alias = null;

			// A disabled trigger skips the alias lookup and the start, but is still registered
			// with the trigger configuration below.
			if (_enabled) {
				try {
					// A failed lookup is recorded as ALIAS_ERROR and leaves alias null, so no
					// start is attempted.
					alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
				} catch (Exception ex) {
					JournalLogger.logError(205, 173, getName(), ex);
					setLastError(ex, FailureType.ALIAS_ERROR);
				}

				JournalLogger.logDebugPlus(4, 998, 173,
						"Trigger " + getName() + " is attempting to register using alias " + _aliasName
								+ " (alias status = " + (alias != null ? alias.getStatus() : "NA") + ", triggerStatus = "
								+ getStatus() + ")");

				// A connected alias starts the trigger; a start failure is recorded as
				// RUNTIME_ERROR and reported to the alias. An alias that is not connected gets the
				// trigger added with TRIGGER_FAILED_WHILE_REGISTERING, without a start attempt.
				if (alias != null) {
					if (alias.isConnected()) {
						try {
							startTrigger(alias);
						} catch (Exception ex) {
							JournalLogger.logError(205, 173, getName(), ex);
							setLastError(ex, FailureType.RUNTIME_ERROR);
							alias.addFailedTrigger(getName(),
									ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
						}
						// Logged even when startTrigger threw above.
						JournalLogger.logDebugPlus(2, 998, 173, "Trigger " + getName() + "is now registered.");
					} else {
						JournalLogger.logDebugPlus(2, 998, 173,
								"Trigger " + getName()
										+ " was not started during registration because its alias is still starting (alias staus = "
										+ alias.getStatus());
						alias.addFailedTrigger(getName(),
								ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
					}
				}
			} // end if (_enabled)

			// Registration happens whether or not the listener started, so true means registered,
			// not running.
			try {
				CommonMessagingSubsystem.getInstance().getTriggerConfiguration().registerTrigger(this);
				return true;
			} catch (Exception ex) {
				JournalLogger.logError(228, 173, getName(), ex);
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean unregister() {
		if (_aliasName != null && _aliasName.length() > 1) {

			// Because && binds before ||, the trigger is stopped when it is enabled and starting,
			// or when it is running whatever the flag. The enabled flag is cleared first and the
			// stop is forced with the capped timeout.
			if (_enabled && getStatus().equals(Listener.Status.STARTING)
					|| getStatus().equals(Listener.Status.RUNNING)) {
				_enabled = false;
				stopTrigger(true);
			}

			try {
				CommonMessagingSubsystem.getInstance().getTriggerConfiguration().unregisterTrigger(this);
				return true;
			} catch (Exception ex) {
				JournalLogger.logError(228, 173, getName(), ex);
				return false;
			}
		}
		return false;
	}

	@Override
	public void enable() throws Exception {
		synchronized (_startStopLock) {
			// A suspended trigger that has a listener is resumed rather than started again.
			if (getStatus().equals(Listener.Status.SUSPENDED) && _listener != null) {
				resume();
			} else {
				// Otherwise the method acts unless the trigger is already both enabled and
				// running. The flag is set first because validate returns immediately for a
				// disabled trigger.
				if (!isEnabled() || !isRunning()) {
					setEnabled(true);

					// Throws an exception if there's a problem; does nothing if OK.
					try {
						// validate throws for a missing alias name, topic or service, and the
						// alias lookup throws for an unknown alias. A known alias that is not
						// connected leaves the trigger enabled but not started.
						validate();
						ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
						if (alias.isConnected()) {
							startTrigger(alias);
						}
					} catch (Exception ex) {
						// On failure the flag is reverted. An error already recorded, for example
						// by startTrigger, is kept; otherwise this one is stored as RUNTIME_ERROR.
						// The exception is rethrown.
						setEnabled(false);
						if (getLastError() == null) {
							setLastError(ex, FailureType.RUNTIME_ERROR);
						}
						throw ex;
					}

					// The node is written only when the stored flag differs. Otherwise the trigger
					// is just marked in sync, which turns TEMP_DISABLED back into a normal state.
					if (!isEnabledOnDisk()) {
						setEnabledOnDisk(true);
						updateNode();
					} else {
						_inSyncOnDisk = true;
					}
				}
			}
		}
	}

	private void resume() {
		// Callers must ensure a listener exists; this clears any recorded error after resuming.
		_listener.resume();
		setEnabled(true);
		resetError();
		JournalLogger.logDebug(212, 173, getName());
	}

	@Override
	public void disable() throws Exception {
		// Takes _startStopLock, so it serializes with enable() and suspend().
		synchronized (_startStopLock) {
			// The flag is cleared before the stop, which uses the full configured timeout. The
			// node is rewritten only when the stored value is still true.
			_enabled = false;
			stopTrigger(false);
			if (isEnabledOnDisk()) {
				setEnabledOnDisk(false);
				updateNode();
			}
		}
	}

	@Override
	public void startTrigger() throws Exception {
		// The alias is looked up on every call, and lookup exceptions reach the caller.
		ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
		this.startTrigger(alias);
	}

	private void startTrigger(ConnectionAlias alias) throws Exception {
		JournalLogger.logDebugPlus(4, 998, 173, "Starting trigger " + getName() + "[status = " + getStatus()
				+ (getLastError() == null ? "" : ", lastError=" + getLastError()) + ", alias = "
				+ (alias == null ? "null" : alias.getName() + ", aliasType = " + alias.getType()) + "]");

		// A null, disconnected or disabled alias makes this a silent no-op.
		if ((alias != null) && (alias.isConnected()) && (alias.isEnabled())) {

			// Only MQTT3 aliases are accepted; any other type is rejected as an internal error.
			if (alias.getType() != ConnectionAlias.ConnectionType.MQTT3) {
				throw new CommonMessagingException(new Exception("Internal error: alias type is not MQTT"));
			} // end if

			// A listener that is neither stopped nor stopping is left as it is, so repeated start
			// requests never run it twice.
			if ((_listener != null) && (!_listener.isStoppedOrStopping())) {
				// listener is already active; nothing to start
				JournalLogger.logInfo(231, 173, new String[] { getName(), _listener.getStatus().toString() });
				return;
			}

			try {
				// getListener creates the listener on first use; runTarget starts it, and success
				// clears any earlier error.
				getListener().runTarget();
				resetError();
				JournalLogger.logInfo(209, 173, getName());
			} catch (Exception ex) {
				setLastError(ex, FailureType.RUNTIME_ERROR);
				throw ex;
			} catch (Throwable t) {
				setLastError(t, FailureType.RUNTIME_ERROR);
				t.printStackTrace();
				Server.logError(t);
				// convert Throwable to Exception since startTrigger() declares Exception
				throw new Exception("MQTTTrigger#startTrigger failed: " + t);
			}
		} // end if
	}

	/**
	 * Returns the listener of this trigger, creating it on first use.
	 * 
	 * @return MQTTListener
	 * @throws CommonMessagingException
	 */
	public MQTTListener getListener() throws CommonMessagingException {
		// The listener is created once, bound to the alias found at that moment and to the shared
		// consumer thread pool. Later calls return it without looking up the alias again.
		if (_listener == null) {
			JournalLogger.logDebugPlus(4, 998, 173, "Trigger: " + getName() + " is creating new listener.");
			ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
			ConsumerThreadPool threadPool = CommonMessagingSubsystem.getInstance().getTriggerConfiguration()
					.getThreadPool();
			_listener = new MQTTListener((MQTTConnectionAlias) alias, this, threadPool);
		} else {
			JournalLogger.logDebugPlus(4, 998, 173, "Trigger: " + getName() + " is using existing listener.");
		}
		return _listener;
	}

	private void resetError() {
		_lastError = null;
		_errorReason = null;
	}

	@Override
	public void prepareToStopTrigger() {
		if (_listener != null) {
			_listener.prepareToStop();
		}
	}

	@Override
	public void stopTrigger(boolean force) {
		// Set timeout based on force setting. Limit force shutdown
		// timeout to the normal shutdown timeout, so that if the
		// user has configured a really long timeout, we don't wait
		// it out at shutdown...
		final int timeout = ((force) && (STOP_REQUEST_TIMEOUT_DEFAULT < STOP_REQUEST_TIMEOUT))
				? STOP_REQUEST_TIMEOUT_DEFAULT
				: STOP_REQUEST_TIMEOUT;
		stopTrigger(timeout);
	}

	@Override
	public void stopTrigger(int timeout) {
		synchronized (_startStopLock) {
			if (_listener != null) {
				// The second argument is false here; unsubscribe passes true.
				_listener.stop(timeout, false);
			}
		}
	}

	@Override
	public void suspend() {
		synchronized (_startStopLock) {
			// With no listener this does nothing. _enabled is left set, so getState reports
			// SUSPENDED.
			if (_listener != null) {
				_listener.suspend();
				JournalLogger.logDebug(211, 173, getName());
			}
		}
	}

	@Override
	public boolean isSuspended() {
		return getStatus().equals(Listener.Status.SUSPENDED);
	}

	@Override
	public IData getAsData() {
		return getAsData(false);
	}

	@Override
	public IData getAsData(boolean forDisplay) {

		IDataCursor dc;
		// In non-display mode the superclass data is returned unchanged.
		IData data = super.getAsData();
		if (forDisplay) {
			// Add in some additional values for display
			dc = data.getCursor();
			// Display mode requires a "trigger" record and returns null without one, not the base
			// data.
			if (!dc.first("trigger"))
				return null;

			IData localInfo = (IData) dc.getValue();
			dc = localInfo.getCursor();
			// qos_display
			dc.insertAfter(KEY_QOS_DISPLAY, getQoS() != null ? getQoS().toString() : QOSMode.AT_LEAST_ONCE.toString());
			// acknowledgmentMode_display
			dc.insertAfter(KEY_ACKNOWLEDGE_MODE_DISPLAY, getAcknowledgeMode() != null ? getAcknowledgeMode().toString() : null);
			// protocol_display
			dc.insertAfter(KEY_PROTOCOL_DISPLAY, _protocol != null ? _protocol.toString() : "");

			IData aliasData = IDataFactory.create();
			dc = aliasData.getCursor();
			String aliasStatusName;
			String aliasStatusString;
			// Set only when the alias is not RUNNING or cannot be found, so a healthy alias adds
			// nothing to the combined status.
			String aliasStatusCombinedString = null; // use only for combining with trigger
														// status
			boolean aliasConnected;
			try {
				ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
				aliasStatusName = alias.getStatus().name();
				aliasStatusString = alias.getStatus().toString();
				aliasConnected = alias.isConnected();
				if (!alias.getStatus().equals(ConnectionAlias.ConnectionStatus.RUNNING)) {
					aliasStatusCombinedString = aliasStatusString;
				}
			} catch (Exception e) {
				// A failed lookup shows the alias as UNDEFINED and not connected.
				aliasStatusName = ConnectionAlias.ConnectionStatus.UNDEFINED.name();
				aliasStatusString = ConnectionAlias.ConnectionStatus.UNDEFINED.toString();
				aliasStatusCombinedString = ConnectionAlias.ConnectionStatus.UNDEFINED.toString();
				aliasConnected = false;
			}
			dc.insertAfter(KEY_STATUS, aliasStatusName);
			dc.insertAfter(KEY_STATUS_DISPLAY_VALUE, aliasStatusString);
			dc.insertAfter(KEY_CONNECTED, aliasConnected);

			dc = localInfo.getCursor();
			dc.insertAfter(KEY_ALIAS_RUTIME_DATA, aliasData);

			IData runtimeData = IDataFactory.create();
			dc = runtimeData.getCursor();
			dc.insertAfter(KEY_STATUS, getStatus().name());
			dc.insertAfter(KEY_STATUS_DISPLAY_VALUE, getStatus().toString());
			// For the trigger, "connected" means the listener is RUNNING.
			dc.insertAfter(KEY_CONNECTED, getStatus().equals(Listener.Status.RUNNING));
			dc.insertAfter(KEY_QUEUE_SIZE, _listener != null ? _listener.getQueueSize() : 0);
			dc.insertAfter(KEY_THREAD_COUNT, _listener != null ? _listener.getActiveThreadCount() : 0);
			dc.insertAfter(KEY_LAST_ERROR, getLastError());
			// Error text is shown only for non-alias errors; alias problems appear through the
			// alias status instead.
			if (getLastError() != null && !_errorReason.equals(Trigger.FailureType.ALIAS_ERROR)) {
				dc.insertAfter(KEY_LAST_ERROR_DISPLAY, getLastError().getLocalizedMessage() != null
						? getLastError().getLocalizedMessage()
						: getLastError().toString());
			}
			dc.insertAfter(KEY_ERROR_REASON, _errorReason != null ? _errorReason.name() : null);
			dc.insertAfter(KEY_ERROR_REASON_DISPLAY, _errorReason != null ? _errorReason.toString() : null);
			// The combined status is a multi-field status consisting of trigger status,
			// alias status, and state
			final State state = getState();
			dc.insertAfter(KEY_STATE, state.name());
			dc.insertAfter(KEY_STATE_DISPLAY, state.toString());

			// Build a single combined status value for display
			String combinedStatus = getStatus().toString();
			if (combinedStatus != null) {
				if (state.equals(Trigger.State.ENABLED)) {

					if ((aliasStatusCombinedString != null) && (aliasStatusCombinedString.length() > 0)) {
						combinedStatus += " (Connection Alias " + (aliasStatusCombinedString) + ")";
					} else if (_errorReason != null && _errorReason.toString() != null) {
						combinedStatus += " (" + _errorReason.toString() + ")";
					}
				} else {
					// We don't resolve between Trigger status and state. Just add state to
					// combined string
					combinedStatus += " (Trigger " + state.toString() + ")";
				}
				dc.insertAfter(KEY_COMBINED_STATUS, combinedStatus);
			}

			dc = localInfo.getCursor();
			dc.insertAfter(KEY_TRIGGER_RUNTIME_DATA, runtimeData);
			dc.destroy();
		}
		return data;
	}

	@Override
	public Trigger.State getState() {
		State state;
		// A disabled trigger is DISABLED when in sync with disk and TEMP_DISABLED otherwise. An
		// enabled trigger is SUSPENDED when its listener is suspended, and otherwise ENABLED, even
		// if the listener is stopped.
		if (!_enabled) {
			if (_inSyncOnDisk) {
				state = Trigger.State.DISABLED;
			} else {
				state = Trigger.State.TEMP_DISABLED;
			}
		} else if (getStatus().equals(Listener.Status.SUSPENDED)) {
			state = Trigger.State.SUSPENDED;
		} else {
			state = Trigger.State.ENABLED;
		}
		return state;
	}

	@Override
	public void setFromData(IData data) {
		super.setFromData(data);
		IDataCursor dc = data.getCursor();
		// Node data is kept only when a "trigger" record is present; the deep clone keeps later
		// setEnabledOnDisk edits out of the caller's data.
		if (!dc.first("trigger")) {
			return;
		}
		dc.destroy();

		try {
			_nodeData = IDataUtil.deepClone(data);
		} catch (IOException ioe) {
			// If cloning fails, the error is logged and the previous node data stays in place.
			JournalLogger.logError(999, 173, "MQTTTrigger#setFromData failed to clone data] " + ioe);
		}
	}

	private boolean isEnabledOnDisk() {
		synchronized (_nodeDataLock) {
			IDataCursor dc = _nodeData.getCursor();
			// A missing "trigger" record is logged and read as not enabled.
			if (!dc.first("trigger")) {
				JournalLogger.logError(999, 173, "[MQTTTrigger#isEnabledOnDisk] _nodedata is not correctly formatted.");
				return false;
			}
			IData localInfo = (IData) dc.getValue();
			dc.destroy();
			dc = localInfo.getCursor();

			boolean activeValue = IDataUtil.getBoolean(dc, "enabled");
			dc.destroy();
			return activeValue;
		}
	}

	/**
	 * Changes only the in-memory copy; updateNode must follow to persist it. A missing "trigger"
	 * record throws.
	 */
	private void setEnabledOnDisk(boolean enabledValue) throws Exception {
		synchronized (_nodeDataLock) {
			IDataCursor dc = _nodeData.getCursor();
			if (!dc.first("trigger"))
				throw new CommonMessagingException(CommonMessagingBundle.UNEXPECTED_ERROR,
						new String[] { getName(), "[MQTTTrigger#setEnabledOnDisk] _nodedata not formatted correctly." });
			IData localInfo = (IData) dc.getValue();
			dc.destroy();
			dc = localInfo.getCursor();
			IDataUtil.put(dc, "enabled", enabledValue);
			dc.destroy();
		}
	}

	private void updateNode() {
		// The trigger is marked in sync before the write. Write failures are logged and not passed
		// to the caller.
		_inSyncOnDisk = true;
		synchronized (_nodeDataLock) {
			try {
				com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());
				PackageStore pkgStore = pkg.getStore();
				pkgStore.updateDescription(getNSName(), _nodeData);
			} catch (Exception ex) {
				com.wm.app.b2b.server.Server.logError(ex);
			}
		}
	}

	@Override
	public void processMessage(MessageWrapper message) throws Exception {
		NSName service = this.getService();
		// With no service configured, the message is logged by its ID and dropped without
		// throwing.
		if (service == null) {
			JournalLogger.logError(213, 173, getName(), message.getMsgID());
		} else {
			invokeService(service, message.getIData());
		}
	}

	/**
	 * Invokes the trigger service with the message data.
	 * 
	 * @param svc
	 * @param inputs
	 * @throws Exception
	 */
	private void invokeService(NSName svc, IData inputs) throws Exception {
		InvokeManager invokeManager = InvokeManager.getDefault();
		// The service is resolved on every invocation; an unknown service throws
		// UnknownServiceException.
		BaseService bsvc = Namespace.getService(svc);
		if (bsvc == null) {
			throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
					UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
		}

		if (invokeManager != null) {
			// Adding this for tagging Audit events with correct information
			AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(this, bsvc);
			invokeManager.invoke(svc, inputs, art);
		} else {
			// if invokeManager is null, then we have nowhere to put the errors so throw an
			// Exception
			throw new CommonMessagingException(CommonMessagingBundle.TRIGGER_UNEXPECTED_ERROR, new String[] { getName(),
					"[MQTTTrigger#invokeService] can't get a reference to the InvokeManager." });
		}
	}

	/**
	 * create a new independent (deep-cloned) instance of this trigger from the node
	 * data return the new trigger
	 */
	public Object deepClone() {
		// Builds the copy through PackageManager from the non-display data of getAsData; any
		// failure returns null.
		MQTTTrigger newTrigger = null;
		try {
			IData data = getAsData();
			newTrigger = (MQTTTrigger) PackageManager.createNode((com.wm.app.b2b.server.Package) getPackage(),
					getNSName(), Values.use(data));
		} catch (Exception e) {
			// ok, newTrigger==null
		}
		return newTrigger;
	}

	/**
	 * Intentionally does nothing.
	 */
	@Override
	public void destroy() {
	}

	@Override
	public void unsubscribe() {
		// Stop trigger and remove it from the cluster
		if (_listener != null) {
			// Stops the listener with a 1 ms timeout and a true second argument; without a
			// listener nothing happens.
			_listener.stop(1, true);
		}
	}

	@Override
	public String[] getDestinations() {
		// Returns one destination when a topic is set, otherwise an empty array.
		if (getTopic() != null) {
			return new String[] { getTopic() };
		}
		return new String[0];
	}

	/**
	 * Fills this trigger from the given values.
	 * 
	 * @param vals clones data
	 */
	public void setValues(Values vals) {
		// fill cloned trigger from cloned data
		if (vals != null) {
			setFromData(vals.getIData());
		}
	}

	/**
	 * Replaces the node data of this trigger if the given data is not null.
	 * 
	 * @param data clones data
	 */
	public void setNodeData(IData data) {
		synchronized (_nodeDataLock) {
			// Stores the reference as given, without the clone that setFromData makes; null is
			// ignored.
			if (data != null) {
				_nodeData = data;
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MQTTTrigger trigger = (MQTTTrigger) o;

		// Two triggers are equal only when they are the same class and getNSName returns the same
		// NSName object; hashCode uses the full name string.
		if (getNSName() != trigger.getNSName()) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return getNSName().getFullName().hashCode();
	}

	/**
	 * When node name changes by cloning and renaming, unregister
	 * trigger, then re-register it.
	 */
	@Override
	public boolean nodeChanged(NSName oldName, NSName newName) {
		// unregister and register run only when the superclass reports that the node changed.
		boolean changed = super.nodeChanged(oldName, newName);
		if (changed) {
			unregister();
			register();
		}
		return changed;
	}

	/**
	 * Checks that alias name, topic and service of an enabled trigger are valid.
	 * 
	 * @throws CommonMessagingException
	 */
	public void validate() throws CommonMessagingException {
		// A disabled trigger is not checked, which is why enable sets the flag before calling
		// this.
		if (!_enabled) {
			return;
		}

		if ((getAliasName() == null) || (getAliasName().length() < 1)) {
			// no alias. Illegal.
			throw new CommonMessagingException(CommonMessagingBundle.INVALID_TRIGGER_MISSING_PARAMETER, "alias name");
		}

		if ((getTopic() == null) || (getTopic().length() < 1)) {
			// no topic. Illegal.
			throw new CommonMessagingException(CommonMessagingBundle.INVALID_TRIGGER_MISSING_PARAMETER, "topic");
		}

		// Check if service is valid
		if (getServiceName() == null) {
			throw new CommonMessagingException(CommonMessagingBundle.INVALID_TRIGGER_MISSING_PARAMETER, "service");
		}
		BaseService baseService = Namespace.getService(getServiceName());
		// A missing service or a specification is rejected, since neither can be invoked.
		if ((baseService == null) || (baseService instanceof SpecService)) {
			throw new CommonMessagingException(CommonMessagingBundle.INVALID_TRIGGER_MISSING_SERVICE,
					getServiceName().getFullName());
		}

		// retrieve alias; fails if it cannot be found
		_runtimeConfiguration.getConnectionAlias(getAliasName());
	}

	void acknowledgeMessage(MqttMessage message) throws CommonMessagingException {
		// Only CLIENT mode acknowledges; other modes return without action. In CLIENT mode a
		// missing listener throws.
		if (getAcknowledgeMode().equals(AckMode.CLIENT)) {
				if (_listener == null) {
					throw new CommonMessagingException(CommonMessagingBundle.CANNOT_ACK_BC_LISTENER_NULL, getName());
				}
				_listener.acknowledgeMessage(message);
		}
	}

	@Override
	public IData getProtocolInfo() {
		// Reports the alias name, trigger name and topic.
		final IData mqttData = IDataFactory.create();
		final IDataCursor mqttCr = mqttData.getCursor();

		IDataUtil.put(mqttCr, "connectionAliasName", getAliasName());
		IDataUtil.put(mqttCr, "triggerName", getName());
		IDataUtil.put(mqttCr, "topic", getTopic());
		mqttCr.destroy();
		return mqttData;
	}
	
	@Override
	public String getProtocolType() {
		return "mqtt";
	}

	@Override
	public void hotDeploymentStarted() {
		// Only a running trigger is suspended and flagged, so the end or cancel handlers know to
		// resume it.
		if (isRunning()) {
			_suspendOnHotDeploy = true;
			suspend();
			JournalLogger.logDebugPlus(2, 250, 173, getName());
		}
	}

	@Override
	public void hotDeploymentEnded() {
		// Resumes only a trigger that hotDeploymentStarted suspended, and clears the flag first.
		if (_suspendOnHotDeploy) {
			_suspendOnHotDeploy = false;
			// Calls resume() directly; only a running trigger was suspended, so a listener exists,
			// and it marks the trigger enabled.
			resume();
			JournalLogger.logDebugPlus(2, 251, 173, getName());
		}

	}

	@Override
	public void hotDeploymentCancelled() {
		if (_suspendOnHotDeploy) {
			// A cancelled hot deployment resumes the trigger in the same way as a completed one.
			_suspendOnHotDeploy = false;
			resume();
			JournalLogger.logDebugPlus(2, 252, 173, getName());
		}
	}

	/**
	 * This method stops the trigger and allows us to visually show the trigger
	 * saved to disk in the disabled state. This is a temporary state and will be
	 * corrected when the server is started.
	 * 
	 */
	public void temporarilyStopTrigger() {
		// Disables and force-stops the trigger without touching the stored node. The out-of-sync
		// mark makes getState report TEMP_DISABLED until enable marks it in sync or disable writes
		// the node.
		setEnabled(false);
		stopTrigger(true);
		_inSyncOnDisk = false;
	}

} // end class MQTTTrigger
