package com.wm.app.b2b.server.streaming.consumer;

import com.zallador.eventstreaming.api.serialization.Deserializer;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.RuntimeConfiguration;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streamprocessing.Invokable;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.operations.Terminal;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Streaming trigger. Manages the trigger's runtime state and the life cycle of its consumers
 * through a {@code ConsumerTaskDispatcher}.
 */
public class Trigger extends NSStreamingTrigger
  implements HotDeploymentLifecycleHandler, Invokable {

    private static final String KEY_TRIGGER_RUNTIME_DATA = "triggerRuntimeData";
    private static final String KEY_ALIAS_RUTIME_DATA = "aliasRuntimeData";
    private static final String KEY_STATUS = "status";
    private static final String KEY_STATUS_DISPLAY_VALUE = "status_display";
    private static final String KEY_CONNECTED = "connected";
    private static final String KEY_CONSUMER_COUNT = "consumerCount";
    private static final String KEY_LAST_ERROR = "lastError";
    private static final String KEY_LAST_ERROR_DISPLAY = "lastError_display";
    private static final String KEY_ERROR_REASON = "errorReason";
    private static final String KEY_ERROR_REASON_DISPLAY = "errorReason_display";
    private static final String KEY_COMBINED_STATUS = "combinedStatus";
    private static final String KEY_STATE = "state";
    private static final String KEY_STATE_DISPLAY = "state_display";

    enum State {
        ENABLED("Enabled"), SUSPENDED("Suspended"), DISABLED("Disabled"),
        TEMP_DISABLED("Disabled*");

        private final String displayName;

        private State(String display) {
            displayName = display;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    enum FailureType {
        RUNTIME_ERROR("Trigger Failure"), ALIAS_ERROR("Connection Alias Error"), INVALID("Invalid Configuration");

        private final String display;

        private FailureType(String value) {
            display = value;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    private static final Object _nodeDataLock = new Object();

    private static final RuntimeConfiguration _runtimeConfiguration;

    private Throwable _lastError;

    private FailureType _errorReason = null;

    private ConsumerTaskDispatcher _dispatcher = null;

    private com.wm.app.b2b.server.Session _serverSession;

    private final Object _serverSessionLock = new Object();

    private static final int STOP_REQUEST_TIMEOUT_DEFAULT = 10; // seconds
    private static final int STOP_REQUEST_TIMEOUT =
      Config.getPositiveIntProperty(STOP_REQUEST_TIMEOUT_DEFAULT,
                                    "watt.server.streaming.trigger.stopRequestTimeout");

    private final Instant _createdAt = Instant.now();

    private static final String DEFAULT_CONSUMER_GROUP_ID = "$default";

    private static final String NONE_CONSUMER_GROUP_ID = "$none";

    static {
        // Resolved once when the class loads, so the streaming subsystem must already exist before
        // any Trigger is used.
        _runtimeConfiguration = StreamingSubsystem.getInstance().getRuntimeConfiguration();
    }

   
    /**
     * Constructor
     */
    public Trigger(Namespace ns, IData data) {
        super(ns, data);
    }

    /**
     * Sets the trigger from its IData configuration.
     * Automatically adds the trigger type.
     */
    @Override
    public void setFromData(IData data) {
        IDataCursor dc = data.getCursor();
        // The type marker is written into the caller's IData before the superclass reads it.
        IDataUtil.put(dc, "trigger_type", "streaming-trigger");
        super.setFromData(data);
    }

    /**
     * Get a consumer configuration.
     * Contains the native consumer configuration values that are managed by the trigger.
     */
    public Map<String, Object> getConsumerConfig() {
        // The group id may be null (client id "$none") and there may be no first source name, so
        // a map that accepts null values is used.
        Map<String, Object> config = new HashMap<>();
        config.put("streaming.topic", getFirstSourceName());
        config.put("group.id", getClientIdValue());
        config.put("enable.auto.commit", isAutoCommit());
        config.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        config.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        config.put("max.poll.records", "500");
        config.put("streaming.consumer.validate.consumers.not.greater.than.partitions", String.valueOf(true));
        config.put("streaming.consumer.partition.assignment.handler", _dispatcher != null ? _dispatcher :
            "disabled trigger dispatcher");
        return Collections.unmodifiableMap(config);
    }

    /**
     * Validate that there is no unresolved variables in the trigger client id
     */
    public void validateClientIdValue() throws Exception {
        String clientIdValue = getClientIdValue();
        // Any "$" left after substitution is treated as an unresolved variable. A "$none" client
        // id passes because its value is null.
        if (clientIdValue != null && clientIdValue.contains("$")) {
            throw new Exception(
              "Streaming trigger " + getName() + " has a clientId with unsupported substitution variable. " +
                                  "Supported variables are '$none', '$default', '$alias.id', and '$trigger.name'. Value = "
                + _clientId);
        }
    }

    /**
     * Get the actual value of the combined client Id (consumer group id)
     * that will be set as the Kafka group id.
     * Returns null when the client id is '$none'.
     */
    public String getClientIdValue() {
        String groupIdValue = null;
        // Dots become "_" and the colon becomes "__", so "pkg.a:t1" encodes as "pkg_a__t1".
        String encodedTriggerName = getName().replaceAll("\\.", "_").replace(":", "__");
        String aliasClientId = "";
        // A missing or failing alias is tolerated here so that display and config code still get a
        // group id; it then starts with an empty alias prefix.
        try {
            ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
            aliasClientId = alias.getClientId();
        } catch(Exception ex) {
            // alias not available; use an empty alias client id
        }

        // A null, empty or "$default" client id yields "<alias client id>##<encoded name>", e.g.
        // "c1##pkg_a__t1", or "##pkg_a__t1" when the alias can't be resolved.
        if (_clientId == null || _clientId.length() < 1 || _clientId.equals(DEFAULT_CONSUMER_GROUP_ID)) {
            groupIdValue = aliasClientId + "##" + encodedTriggerName;
        } else if (_clientId.equals(NONE_CONSUMER_GROUP_ID)) {
            // the group id stays null
        } else {
            // Only "$alias.id" and "$trigger.name" are substituted; any remaining "$" is logged as
            // a warning but the value is still returned unchanged.
            groupIdValue = _clientId;
            if (groupIdValue.contains("$alias.id")) {
                groupIdValue = groupIdValue.replace("$alias.id", aliasClientId);
            }
            if (groupIdValue.contains("$trigger.name")) {
                groupIdValue = groupIdValue.replace("$trigger.name", encodedTriggerName);
            }
            if (groupIdValue.contains("$")) {
                JournalLogger.logWarning(998, 180,
                  "Streaming trigger " + getName() + " has a groupId with unsupported substitution variable. " +
                                      "Supported variables are '$none', '$default', '$alias.id', and '$trigger.name'. " + "Value = " + _clientId);

            }
        }
        return groupIdValue;
    }

    /**
     * Gets the trigger's configuration info as an IData object.
     * Invokes getAsData(boolean) passing false to forDisplay.
     */
    @Override
    public IData getAsData() {
        return getAsData(false);
    }

    /**
     * Returns the trigger config as IData. 
     * If forDisplay == false, this method is semantically identical to the superclass method.
     * If forDisplay == true, the returned data also contains runtime display data of the trigger
     * and its connection alias.
     * <p>
     * @param forDisplay Set to true when called by programs that generate user displays
     */
    public IData getAsData(boolean forDisplay) {
        // Get persistent config data
        IData data = super.getAsData();
        // With forDisplay false the persisted config is returned untouched. Returns null when
        // there is no "trigger" entry.
        if (forDisplay) {
            IDataCursor dc = data.getCursor();
            // Adds display values to the trigger config data
            if (!dc.first("trigger"))
                return null;
            IData localInfo = (IData) dc.getValue();
            dc = localInfo.getCursor();

            String clientIdValue = getClientIdValue();
            dc.insertAfter("clientIdValue", clientIdValue);
            // The raw client id is shown in brackets only when substitution changed it, e.g.
            // "$trigger.name-grp" displays as "[$trigger.name-grp] pkg_a__t1-grp". For "$none" the
            // value is null, so the display becomes "[$none] null".
            if (_clientId == null || _clientId.length() < 1 || _clientId.equals(clientIdValue)) {
                dc.insertAfter("clientIdDisplay", clientIdValue);
            } else {
                dc.insertAfter("clientIdDisplay", "[" + _clientId + "] " + clientIdValue);
            }

            // This inserts "clientIdValue" a second time on the same cursor.
            dc.insertAfter("clientIdValue", clientIdValue);
            dc.insertAfter("consumerExpansionDelayDisplay",
              formatTimeAndTimeUnit(getConsumerExpansionDelay(), getConsumerExpansionDelayUnit()));
            dc.insertAfter("consumerCleanupDelayDisplay",
              formatTimeAndTimeUnit(getConsumerCleanupDelay(), getConsumerCleanupDelayUnit()));
            dc.insertAfter("pollingIntervalDisplay",
              formatTimeAndTimeUnit(getPollingInterval(), getPollingIntervalUnit()));

            // Alias runtime data
            IData aliasData = IDataFactory.create();
            // Status of owning alias

            dc = aliasData.getCursor();

            String aliasStatusCombinedString = null;
            String aliasStatusName;
            String aliasStatusString;
            boolean aliasConnected;
            Map<String, Object> connectionConfig = null;
            try {
                ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());

                aliasStatusName = alias.getStatus().name();
                aliasStatusString = alias.getStatus().toString();
                aliasConnected = alias.isConnected();

                // Only a non-running alias contributes to the combined status; a running alias
                // leaves it null, so the trigger's own error reason is shown instead.
                if (!alias.getStatus().equals(ConnectionAlias.ConnectionStatus.RUNNING)) {
                    aliasStatusCombinedString = aliasStatusString;
                }
                connectionConfig = alias.getConnectionConfig();

            } catch(Exception e) {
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
            // Adds trigger related runtime data to the runtime display object.
            IData runtimeData = IDataFactory.create();
            dc = runtimeData.getCursor();
            dc.insertAfter(KEY_STATUS, getStatus().name());
            dc.insertAfter(KEY_STATUS_DISPLAY_VALUE, getStatus().toString());
            dc.insertAfter(KEY_CONNECTED, getStatus().equals(ConsumerTaskDispatcher.Status.RUNNING));
            if (_dispatcher != null) {
                dc.insertAfter(KEY_CONSUMER_COUNT, _dispatcher.count());
            } else {
                dc.insertAfter(KEY_CONSUMER_COUNT, 0);
            }
            dc.insertAfter(KEY_LAST_ERROR, getLastError());
            // _errorReason is assumed non-null whenever a last error is set; setLastError always
            // pairs the two, but a null reason with an error would throw here. Alias errors get no
            // display text because the alias runtime data already reports them.
            if (getLastError() != null && _errorReason.equals(Trigger.FailureType.ALIAS_ERROR) == false) {
                dc.insertAfter(KEY_LAST_ERROR_DISPLAY,
                  getLastError().getLocalizedMessage() != null ? getLastError().getLocalizedMessage() : getLastError().toString());
            }
            dc.insertAfter(KEY_ERROR_REASON, _errorReason != null ? _errorReason.name() : null);
            dc.insertAfter(KEY_ERROR_REASON_DISPLAY, _errorReason != null ? _errorReason.toString() : null);
            State state = getState();

            dc.insertAfter(KEY_STATE, state.name());
            dc.insertAfter(KEY_STATE_DISPLAY, state.toString());

            String combinedStatus = getStatus().toString();
            if (combinedStatus != null) {
                // An alias problem takes precedence over the trigger's error reason; for a
                // disabled or suspended trigger only the state is appended, e.g. "Stopped (Trigger
                // Disabled)".
                if (state.equals(State.ENABLED)) {
                    if (aliasStatusCombinedString != null && aliasStatusCombinedString.length() > 0) {
                        combinedStatus += " (Connection Alias " + aliasStatusCombinedString + ")";
                    } else if (_errorReason != null && _errorReason.toString() != null) {
                        combinedStatus += " (" + _errorReason + ")";
                    }
                } else {
                    combinedStatus += " (Trigger " + state + ")";
                }
                dc.insertAfter(KEY_COMBINED_STATUS, combinedStatus);
            }

            // Add the runtime display data to the info.
            dc = localInfo.getCursor();
            dc.insertAfter(KEY_TRIGGER_RUNTIME_DATA, runtimeData);
            // Add consumer config to the trigger config.

            // connection alias config plus the consumer config managed by the trigger.
            Map<String, Object> consumerConfig = getConsumerConfig();

            // The array is sized for both maps together. Keys present in both maps appear twice,
            // alias entries first, then the trigger's own.
            int configSize = (consumerConfig != null ? consumerConfig.size() : 0) + (connectionConfig != null ? connectionConfig.size() : 0);

            IData[] configurationParameters = new IData[configSize];
            int i = 0;

            if (connectionConfig != null) {
                // TreeMap gives the parameters a stable, key-sorted display order.
                Map<String, Object> treeMap = new TreeMap<>(connectionConfig);
                for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
                    configurationParameters[i] = IDataFactory.create();
                    dc = configurationParameters[i++].getCursor();
                    IDataUtil.put(dc, entry.getKey(), entry.getValue());
                }
            }

            if (consumerConfig != null) {
                Map<String, Object> treeMap = new TreeMap<>(consumerConfig);
                for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
                    configurationParameters[i] = IDataFactory.create();
                    dc = configurationParameters[i++].getCursor();
                    IDataUtil.put(dc, entry.getKey(), entry.getValue());
                }
            }

            dc = localInfo.getCursor();
            IDataUtil.put(dc, "configurationParameters", configurationParameters);

            // Generate a consumer report
            IData[] triggerConsumers;
            if (_dispatcher != null) {
                triggerConsumers = _dispatcher.getConsumerReport();
            } else {
                triggerConsumers = new IData[] {};
            }
            IDataUtil.put(dc, "triggerConsumers", triggerConsumers);

            Duration duration;
            // Without a dispatcher the elapsed time counts from object creation, because no status
            // change has been recorded.
            if (_dispatcher != null) {
                // Retrieve the time the dispatcher last changed status.
                duration = Duration.between(_dispatcher.getLastStatusChangeTime(), Instant.now());
            } else {
                // return the time since this trigger object was created.
                duration = Duration.between(_createdAt, Instant.now());
            }

            IDataUtil.put(dc, "lastDispatcherStatusChange", duration.toMillis());
            IDataUtil.put(dc, "lastDispatcherStatusChangeDisplay", formatDurationDisplay(duration));

            dc.destroy();
        }
        return data;
    }

    /**
     * Gets the name of this trigger from the {@code NSName}.
     */
    @Override
    public String getName() {
        return getNSName() != null ? getNSName().getFullName() : null;
    }

    /**
     * Gets the source topic name for the trigger.
     */
    @Override
    public String getSourceName() {
        return getFirstSourceId();
    }

    /**
     * Gets the flag that indicates whether the trigger should process the input from Kafka in sequential or parallel streams.
     */
    @Override
    public boolean useParallelStreams() {
        return _useParallelStreams;
    }

    /**
     * prepare to disable the trigger, but don't stop the consumers.
     */
    public void prepareToStopTrigger() {
        if (_dispatcher != null) {
            _dispatcher.prepareToStop();
        }
    }

    /**
     * Stops the trigger with the timeout value set to the server property: watt.server.streaming.trigger.stopRequestTimeout
     * When forced, the timeout is at most the default timeout.
     */
    public void stopTrigger(boolean force) {
        if (force) {
            // A forced stop never waits longer than the 10-second default, even if the property is
            // set higher.
            stopTrigger(Math.min(STOP_REQUEST_TIMEOUT, STOP_REQUEST_TIMEOUT_DEFAULT));
        } else {
            stopTrigger(STOP_REQUEST_TIMEOUT);
        }
    }

    /**
     * Stops the trigger and sets a timeout value, in seconds, for the consumers to be stopped.
     * The dispatcher is released afterwards.
     */
    public void stopTrigger(int timeoutInSeconds) {
        if (_dispatcher != null) {
            _dispatcher.stopConsumers(timeoutInSeconds);
        }
        // The dispatcher is always dropped, so the next start builds a new one. getStatus then
        // reports STOPPED.
        _dispatcher = null;
    }

    /**
     * Suspends all consumer tasks of the trigger.
     */
    public void suspend() {
        if (_dispatcher != null) {
            _dispatcher.suspendAllTasks();
            JournalLogger.logDebug(212, 180, getName());
        }
    }

    /**
     * Determines if any of the consumers for the trigger are currently running.
     */
    public boolean isRunning() {
        if (_dispatcher != null) {
            return _dispatcher.areAnyConsumersRunning();
        }
        return false;
    }

    /**
     * Enables the trigger. 
     * Resumes a suspended trigger, otherwise flips the enabled flag ON, validates the trigger
     * and starts it if its alias is connected.
     */
    public void enable() throws Exception {
        // A suspended dispatcher is resumed in place instead of being rebuilt, which keeps its
        // consumers.
        if (getStatus().equals(ConsumerTaskDispatcher.Status.SUSPENDED) && _dispatcher != null) {

            resume();
        } else if (isEnabled() && isRunning()) {
            _dispatcher.resumeAllTasks();
        } else {
            // The flag is set before validate so that validation and the start both see the
            // trigger as enabled. It is rolled back on any failure, and the disk state is written
            // only on success.
            setEnabled(true);
            try {
                validate();
                ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
                // With a disconnected alias the trigger is enabled but not started.
                if (alias.isConnected()) {
                    startTrigger(alias);
                }
            } catch (Exception ex) {
                // reset the trigger to disabled and rethrow the exception.
                setEnabled(false);
                // An error already recorded by startTrigger keeps its more specific reason.
                if (getLastError() == null) {
                    setLastError(ex, FailureType.RUNTIME_ERROR);
                }
                throw ex;
            }
            setEnabledOnDisk(true);
        }
        JournalLogger.logInfo(998, 179, "Streaming trigger " + getName() + " has been enabled");
    }

    /**
     * Disables the trigger, stops its consumers and persists the disabled state.
     */
    public void disable() throws Exception {
        // The flag is cleared before stopping so that getState reports DISABLED while the
        // consumers shut down.
        _enabled = false;
        stopTrigger(false);
        setEnabledOnDisk(false);

        JournalLogger.logInfo(998, 179, "Streaming trigger " + getName() + " has been disabled");

    }

    /**
     * Gets the status of this trigger from its dispatcher.
     * Returns STOPPED when there is no dispatcher.
     */
    public ConsumerTaskDispatcher.Status getStatus() {
        if (_dispatcher != null) {
            return _dispatcher.getStatus();
        }
        return ConsumerTaskDispatcher.Status.STOPPED;
    }

    /**
     * Method for returning the a proposed asset dependency target for the trigger.
     * Currently returns a dummy value.
     */
    public IData getProtocolInfo() {
        IData kafkaData = IDataFactory.create();
        IDataCursor kafkaCr = kafkaData.getCursor();
        IDataUtil.put(kafkaCr, "connectionAliasName", getAliasName());
        IDataUtil.put(kafkaCr, "triggerName", getName());
        IDataUtil.put(kafkaCr, "topic", "todo");
        kafkaCr.destroy();
        return kafkaData;
    }

    /**
     * Gets the protocol type.
     * Currently returns a dummy value.
     */
    public String getProtocolType() {
        return "???";
    }

    /**
     * Method that should be extended with implementation specific actions when hot
     * deployment is started.
     */
    @Override
    public void hotDeploymentStarted() {}

    /**
     * Method that should be extended with implementation specific actions when hot
     * deployment ends.
     */
    @Override
    public void hotDeploymentEnded() {}


    /**
     * Method that should be extended with implementation specific actions when hot
     * deployment is cancelled.
     */
    @Override
    public void hotDeploymentCancelled() {}

    /**
     * Starts the trigger using its configured connection alias.
     */
    public void startTrigger() throws Exception {
        ConnectionAlias alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
        startTrigger(alias);
    }

    /**
     * Starts the trigger's consumers if the alias is connected and enabled.
     * If this method throws an error it is recorded as the last error and thrown again.
     */
    private void startTrigger(ConnectionAlias alias) throws Exception {
        if (JournalLogger.isLogEnabled(179, 5))
            JournalLogger.logDebugPlus(2, 998, 179, "Starting streaming trigger " + getName() + "[status = " + getStatus() +
              (getLastError() == null ? "" : ", lastError=" + getLastError()) + ", alias = " +
              (alias == null ? "null" : (alias.getName() + ", aliasType = " + alias.getProviderType())) + "]");
        else {
            JournalLogger.logInfo(998, 179, "Starting streaming trigger " + getName());
        }

        // Not starting is not an error: nothing is recorded and no exception is thrown.
        if (alias == null || alias.isConnected() == false || alias.isEnabled() == false) {
            return;
        }

        // The dispatcher is already runnable
        if (_dispatcher != null && _dispatcher.isRunnable()) {
            JournalLogger.logInfo(232, 179, new String[] {getName(), _dispatcher.getStatus().toString()});
            return;
        }
        try {
            // An existing dispatcher that is not runnable is reused and restarted rather than
            // replaced.
            if (_dispatcher == null) {
                ConsumerThreadPool threadPool = StreamingSubsystem.getInstance().getTriggerConfiguration().getThreadPool();
                _dispatcher = new ConsumerTaskDispatcher(alias, this, threadPool);
            }
            _dispatcher.startConsumers();
            resetError();
            JournalLogger.logInfo(210, 179, getName());

        } catch (Exception ex) {
            setLastError(ex, FailureType.RUNTIME_ERROR);
            throw ex;
        } catch (Throwable t) {
            setLastError(t, FailureType.RUNTIME_ERROR);
            t.printStackTrace();
            Server.logError(t);
            throw new Exception("Starting Streaming trigger failed: " + t);
        }
    }

    /**
     * Gets the last error condition when the trigger was started.
     */
    public Throwable getLastError() {
        return _lastError;
    }

    /**
     * Sets the trigger's last error.
     * Accepts and saves a throwable representing the most recent error.
     */
    public void setLastError(Throwable lastError, FailureType errorReason) {
        _lastError = lastError;
        _errorReason = errorReason;
    }

    private void setEnabledOnDisk(boolean enabledValue) throws Exception {
        // Updates the enabled flag in the node data and writes the node description to the package.
        synchronized (_nodeDataLock) {
            // The lock is static, so writes of node data are serialized across all triggers.
            IDataCursor dc = getAsData().getCursor();

            if (!dc.first("trigger"))
                throw new StreamingSubsystemException(StreamingBundle.UNEXPECTED_ERROR, new String[] {getName(),
                                                                                                      "[StreamingTrigger#setEnabledOnDisk] nodedata not formatted correctly."});

            IData localInfo = (IData) dc.getValue();
            dc.destroy();

            dc = localInfo.getCursor();
            // The flag is changed only in the returned IData. The second getAsData call below is
            // expected to reflect it; whether it does depends on whether getAsData returns shared
            // node data.
            IDataUtil.put(dc, "enabled", enabledValue);
            dc.destroy();

            try {
                com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());
                PackageStore pkgStore = pkg.getStore();
                pkgStore.updateDescription(getNSName(), getAsData());
            } catch (Exception ex) {
                Server.logError(ex);
            }
        }
    }

    /**
     * resumes all stopped consumers for the dispatcher.
     */
    private void resume() {
        _dispatcher.resumeAllTasks();
        setEnabled(true);
        resetError();
        JournalLogger.logDebug(213, 179, getName());
    }

    /**
     * Clears the trigger's last error.
     */
    private void resetError() {
        _lastError = null;
        _errorReason = null;
    }

    /**
     * Register the trigger with the system.
     */
    @Override
    public boolean register() {
        // Without an alias the trigger is neither started nor registered.
        if (_aliasName == null || _aliasName.length() <= 0) {
            return false;
        }
        ConnectionAlias alias = null;
        
        JournalLogger.logInfo(998, 179, "Registering streaming trigger " + getName() + " using alias " + _aliasName);
 
        if (_enabled) {
            try {
                alias = _runtimeConfiguration.getConnectionAlias(getAliasName());
            } catch(Exception aliasEx) {
                JournalLogger.logError(206, 179, getName(), aliasEx);
                this.setLastError(aliasEx, FailureType.ALIAS_ERROR);
            }
            // When the alias lookup failed, the trigger is still registered, just not started.
            if (alias != null) {
                if (alias.isConnected()) {
                    try {
                        this.startTrigger(alias);
                    } catch(Exception startEx) {
                        JournalLogger.logError(205, 179, getName(), startEx);
                        this.setLastError(startEx, FailureType.RUNTIME_ERROR);
                        alias.addFailedTrigger(getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
                    }
                    JournalLogger.logInfo(998, 179, "Trigger " + getName() + "is now registered.");
                } else if (alias.isEnabled() == false) {
                    JournalLogger.logInfo(
                      998, 179, "Streaming trigger " + getName()
                        + " was not started during registration because alias " + alias.getName() + " is disabled.");
                } else {
                    // An enabled alias that is not yet connected records the trigger as failed on
                    // the alias, to be handled later. A disabled alias does not.
                    JournalLogger.logInfo(
                      998, 179, "Streaming trigger " + getName()
                        + " was not started during registration because alias " + alias.getName()
                        + " is still starting (alias status = " + alias.getStatus() + ")");
                    alias.addFailedTrigger(getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
                }
            }
        }
        
        try {
            StreamingSubsystem.getInstance().getTriggerConfiguration().registerTrigger(this);
        } catch(Exception ex) {
            JournalLogger.logError(229, 179, getName(), ex);
            return false;
        }
        return true;
    }

    /**
     * Unregister the trigger with the system.
     * A running trigger is disabled and stopped first.
     */
    @Override
    public boolean unregister() {
        // This check uses "<= 1" while register uses "<= 0", so a one-character alias name
        // registers but never unregisters.
        if (_aliasName == null || _aliasName.length() <= 1) {
            return false;
        }
        // _enabled is cleared in memory only; unlike disable(), the enabled state on disk stays as
        // it was.
        if (_enabled && _dispatcher != null && _dispatcher.isRunnable()) {  // Check the state of the trigger before disabling.
            _enabled = false;
            this.stopTrigger(true);
        }
        
        try {
            StreamingSubsystem.getInstance().getTriggerConfiguration().unregisterTrigger(this);
        } catch(Exception ex) {
            JournalLogger.logError(229, 179, getName(), ex);
            return false;
        }
        return true;
    }

    /**
     * Validates the trigger for runtime.
     * Only an enabled trigger is validated: its configuration is checked, it must have an alias name
     * and the connection alias must be resolvable.
     */
    public void validateForRuntime() throws StreamingSubsystemException {
        // Disabled triggers skip validation entirely, even when their alias is missing.
        if( !_enabled ) { return; }

        try {
            super.validate();
        } catch(IllegalArgumentException e) {
            throw new StreamingSubsystemException(e);
        }

        if( getAliasName() == null || getAliasName().length() < 1 ) {
            throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER, new String[] {getName(),
                                                                                                 "missing alias name"});
        }
        
        // Throws if the alias can't be resolved.
        _runtimeConfiguration.getConnectionAlias(getAliasName());
    }

    /**
     * Implements the interface method by providing a reusable session context and returns that instance.
     */
    @Override
    public Session getServerSession() {
        // A single session is created lazily and shared by all invocations. If creation fails,
        // null is returned and creation is tried again on the next call.
        synchronized (_serverSessionLock) {
            if (_serverSession == null) {
                try {
                    com.wm.app.b2b.server.SessionManager ssnMgr = com.wm.app.b2b.server.SessionManager.create();
                    // Long.MAX_VALUE is passed as the session timeout, together with
                    // setKeepSession.
                    _serverSession = ssnMgr.createContext(Long.MAX_VALUE, getNSName().getFullName());
                    _serverSession.setTriggerSessionType(Session.TriggerSessionType.Reusable);
                    _serverSession.setKeepSession();
                } catch(Exception e) {
                    JournalLogger.logCritical(9998, 179, e);
                }
            }
        }
        return _serverSession;
    }

    /**
     * Returns a processing rules object built from the key and value coders, the window,
     * the intermediate and terminal operations and the target of the trigger.
     */
    public ProcessingRules createProcessingRules() throws Exception {
        // A missing list of operations stays null instead of becoming an empty list. LinkedList
        // keeps the configured order.
        List<Intermediate> intermediateRuntimeOperations = null;
        List<IntermediateConfig> intermediateConfigOperations = getFirstIntermediateConfigList();
        if (intermediateConfigOperations != null) {
            intermediateRuntimeOperations = new LinkedList<>();
            for (IntermediateConfig entry : intermediateConfigOperations) {
                intermediateRuntimeOperations.add(Intermediate.newInstance(entry));
            }
        }

        List<Terminal> terminalRuntimeOperations = null;
        List<TerminalConfig> terminalConfigOperations = getFirstTerminalConfigList();
        if (terminalConfigOperations != null) {
            terminalRuntimeOperations = new LinkedList<>();
            for (TerminalConfig entry : terminalConfigOperations) {
                terminalRuntimeOperations.add(Terminal.newInstance(entry));
            }
        }
        ProcessingRules rules = new ProcessingRules(Coder.newInstance(this.getFirstKeyCoder()),
                                                    Coder.newInstance(this.getFirstValueCoder()), this._window,
                                                    intermediateRuntimeOperations, terminalRuntimeOperations,
                                                    Target.newInstance(_target), this);
        return rules;
    }


    /**
     * Compute the state to display for the trigger in the UI and tree.
     */
    public State getState() {
        State state;
        // The enabled flag comes first, so a disabled trigger with a suspended dispatcher still
        // shows DISABLED. TEMP_DISABLED is never returned here.
        if (!_enabled) {
            state = State.DISABLED;
        } else if (this.getStatus().equals(ConsumerTaskDispatcher.Status.SUSPENDED)) {
            state = State.SUSPENDED;
        } else {
            state = State.ENABLED;
        }
        return state;
    }

    public static class StringDeserializer implements Deserializer<String> {
        /**
         * Return a string from a byte array using the default character encoding.
         */
        @Override
        public String deserialize(String topic, byte[] data) {
            if (data == null) {
                return null;
            }
            // This decodes with the platform default charset, so the result can differ between
            // JVMs.
            return new String(data);
        }
    }


    /**
     * Each unit is truncated, never rounded: 3,725,500 ms gives "1 hours 2 minutes 5 seconds" and
     * 61,500 ms gives "1 minutes 1 seconds". Plurals are not adjusted.
     */
    public static String formatDurationDisplay(Duration d) {
        long millis = d.toMillis();
        String result;
        if (millis >= 3600000L) {
            // 1 hour or more. Format as "X hours Y minutes Z seconds".
            long hoursPart = d.toHours();
            long minutesPart = d.minusHours(hoursPart).toMinutes();
            long secondsPart = d.minusHours(hoursPart).minusMinutes(minutesPart).getSeconds();

            result = hoursPart + " hours " + minutesPart + " minutes " + secondsPart + " seconds";
        } else if (millis >= 60000L) {
            // 1 minute or more (but less than 1 hour).
            long minutesPart = d.toMinutes();
            long secondsPart = d.minusMinutes(minutesPart).getSeconds();

            result = minutesPart + " minutes " + secondsPart + " seconds";
        } else {
            // Less than 1 minute. Format as "X seconds Y milliseconds".
            long secondsPart = d.getSeconds();
            // 1,234 ms gives "1 seconds 234 milliseconds".
            long milliPart = d.minusSeconds(secondsPart).toMillis();

            result = secondsPart + " seconds " + milliPart + " milliseconds";
        }
        return result;
    }

    public String formatTimeAndTimeUnit(long value, TimeUnit unit) {

        String display = value + " " + unit.name().toLowerCase();
        // Only a value of exactly 1 drops the plural "s": (1, SECONDS) gives "1 second", while (0,
        // SECONDS) gives "0 seconds".
        if (value == 1) {
            // If only 1 time unit drop the s
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }
}
