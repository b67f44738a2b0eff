package com.wm.app.b2b.server.cm.admin;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An object representing a connection to a messaging server.
 * 
 */
public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias> {

    /** The connection status lifecycle */
    public enum ConnectionStatus {

        /** State: the connection is being restarted after an unexpected disconnection from messaging server. */
        RECONNECTING("Reconnecting"),
        /** State: the connection is shutting down. */
        SERVER_SHUTDOWN("Stopping because of server shutdown"),
        /** State: the connection is up. */
        RUNNING("Running"),
        /** State: In the process of connecting but not yet RUNNING  */
        STARTING("Starting"),
        /** State: The connection established from an alias is stopped. */
        STOPPED("Not Running"),
        /** State: If a connection is in the process of gracefully shutting down  */
        STOPPING("Stopping"),
        /** State: the alias does not exist. */
        UNDEFINED("Does Not Exist");

        /** Text for display. */
        private String display;

        /**
         * Hidden constructor.
         * 
         * @param value Localizable variable for the enum.
         */
        ConnectionStatus(String value) {
            display = value;
        }

        /**
         * Returns the display value to use.
         * 
         * @return The display value.
         */
        @Override
        public String toString() {
            return display;
        }
    }

    /** Valid types of connection: MQTT, STOMP. */
    public enum ConnectionType {

        MQTT3("MQTT 3.1.1"), STOMP1("STOMP 1.2"), UNDEFINED("Undefined");

        /** Text for display. */
        private String display;

        /**
         * Hidden constructor.
         * 
         * @param v
         *            Localizable variable to use for the enum.
         */
        ConnectionType(String v) {
            display = v;
        }

        /**
         * Returns the display value to use.
         * 
         * @return The display value.
         */
        @Override
        public String toString() {
            return display;
        }

        /**
         * Returns the enum of ConnectionType that corresponds to the supplied value string.
         * 
         * @param s
         *            Value for connection type.
         * @exception CommonMessagingException
         *                Thrown if the supplied value does not correspond to a known enum of ConnectionType.
         * 
         * @return The enum of ConnectionType that corresponds to the value 's'.
         */
        public static ConnectionType value(String s) throws CommonMessagingException {
            try {
                // valueOf matches the constant names such as "MQTT3", not the display text such as
                // "MQTT 3.1.1". A null or unknown string is turned into an invalid-parameter
                // error.
                return valueOf(s);
            } catch (Exception e) {
                throw new CommonMessagingException(CommonMessagingBundle.INVALID_PARAMETER,
                        new String[] { "connection alias type", s });
            }
        }

        /**
         * Returns the enum of ConnectionType that corresponds to the supplied value string.
         * 
         * @param s
         *            Value for connection type.
         * @param defaultType
         *            Default value for a ConnectionType if 's' does not correspond to a known enum.
         * 
         * @see #value(String)
         * 
         * @return The enum of ConnectionType that corresponds to the value 's' (otherwise, 'defaultType').
         */
        public static ConnectionType value(String s, ConnectionType defaultType) {
            try {
                // A null or unknown string returns defaultType instead of throwing.
                return valueOf(s);
            } catch (Exception e) {
                return defaultType;
            }
        }
    }

    /** The map containing all of the consumer triggers where we failed to establish the consumer or start the trigger. 
     * The map key is the trigger name. The failed state is the value. The map and its entries should only be updated
     * within synchronized (_failedTriggerMap) block. */
    private final HashMap<String, FailedState> _failedTriggerMap = new HashMap<>();
    /** The monitoring thread pool. */
    private ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
    /** The monitoring task handle. */
    private ScheduledFuture<?> _monitorHandle;
    /** The monitor lock */
    private static final Object _monitorLock = new Object();
    /** The number of times to retry an individual trigger that failed to start. */
    private static int TRIGGER_RETRY_COUNT = Config.getIntProperty(6,
            "watt.server.commonmessaging.trigger.restartTaskRetryCount");
    /** The time between retries, in seconds, for an individual trigger failure. */
    private static int TRIGGER_RETRY_INTERVAL = Config.getPositiveIntProperty(30,
            "watt.server.commonmessaging.trigger.restartTaskRetryInterval");

    /**
     * Create a connection alias object given a specified ConnectionType and IData object.
     * 
     * @param type
     *            The type of alias object.
     * @param data
     *            The IData object to use for constructing the alias object.
     * 
     * @exception CommonMessagingException
     *                Thrown if an error occurs creating the alias object.
     * @see #ConnectionAlias(IData)
     * 
     * @return A ConnectionAlias for the specified channel type.
     */
    public static ConnectionAlias createConnectionAlias(ConnectionType type, IData data)
            throws CommonMessagingException {
        // Only MQTT3 aliases can be created here. Any other type, STOMP1 included, raises an
        // error.
        if (type.equals(ConnectionType.MQTT3)) {
            return new MQTTConnectionAlias(data);
        }

        throw new CommonMessagingException("Invalid alias type: " + type.name());
    }

    /**
     * Constructs a new ConnectionAlias.
     * 
     * @param map
     *            An IData object containing the connection parameters used to establish the connection to the remote
     *            messaging server.
     * 
     * @exception CommonMessagingException
     *                Thrown if an error occurs while configuring the alias.
     * 
     * @see #setFromData(IData)
     */
    public ConnectionAlias(IData map) throws CommonMessagingException {
        // The status is set first so that getStatus() and isConnected() never see a null status,
        // even if setFromData throws.
        setConnectionStatus(ConnectionStatus.STOPPED);
        setFromData(map);
    }

    /**
     * Get short name for this alias.
     * 
     * @return The name for this alias.
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the name for this alias.
     * 
     * @param name
     *            Alias name to set.
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Get description of this alias.
     * 
     * @return The description of this alias.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Set the description of this alias
     * 
     * @param description
     *            The alias description.
     */
    public void setDescription(String description) {
        this._description = description;
    }

    /**
     * Get the client ID to use when connecting to the remote server.
     * 
     * @return Client ID to use when connecting.
     */
    public String getClientId() {
        return _clientId;
    }

    /**
     * Set the client ID to use when connecting to the remote server.
     * 
     * @param clientId The client ID to use when connecting.
     */
    public void setClientId(String clientId) {
        this._clientId = clientId;
    }

    /**
     * Gets the wire protocol version being used by the client for this connection alias.
     * 
     * @return Messaging protocol to use for connecting (ex.MQIsdp, MQTT, etc.).
     */
    public String getVersion() {
        return _version;
    }

    /**
     * Sets the messaging protocol for this connection alias.
     * 
     * @param version
     *            Name of the protocol to use for connecting (ex.MQIsdp, MQTT, etc.).
     */
    public void setVersion(String version) {
        this._version = version;
    }

    /**
     * Get the package for this connection alias.
     * 
     * @return Name of the package this connection alias is associated with.
     */
    public String getPackage() {
        return _package;
    }

    /**
     * Set the package for this connection alias.
     * 
     * @param packageName Name of package to be associated with this connection alias.
     */
    public void setPackage(String packageName) {
        this._package = packageName;
    }

    /**
     * True if connection will persist outgoing messages while the connection is down.
     * 
     * @return True to save outgoing messages while down otherwise false will discard notifies when disconnected.
     */
    public boolean useCSQ() {
        return _useCSQ;
    }

    /**
     * Sets whether or not non-QOS_0 messages should be persisted while the alias is not connected to the broker.
     * 
     * @param useCSQ
     *            <b>True</b> to persist messages created when the broker is down, saved messages will be the first to be
     *            sent upon connecting. <b>False</b> and messages will not be persisted when the broker is offline.
     */
    public void setUseCSQ(boolean useCSQ) {
        _useCSQ = useCSQ;
    }

    /**
     * Get the maximum number of messages to store while the alias is not connected.
     * 
     * @return The maximum number of messages that will be persisted while the alias is not connected to the broker.
     * @see #useCSQ()
     */
    public int getCSQSize() {
        return _csqSize;
    }

    /**
     * Gets the last error encountered when working with this alias
     * 
     * @return Returns the last error reported by the broker or client.
     */
    public Throwable getLastError() {
        return _lastError;
    }

    /**
     * Set the last error associated with this alias.
     * 
     * @param t
     *            The error encountered.
     */
    public void setLastError(Throwable t) {
        _lastError = t;
    }

    /**
     * Set whether any triggers are dependent on this alias for successful delivery
     * 
     * @param b
     *            True to indicate any push triggers are subscribed on this alias.
     */
    public void setTriggerDependency(boolean b) {
        _triggerDependency = b;
    }

    /** The number of failed attempts this alias has made to connect to the service. */
    private int _failedAttempts;

    /**
     * Returns the number of failed attempts this alias has made to connect to the service
     * 
     * @param t
     *            The java error that caused the failed attempt
     * @return The number of failed attempts to connect this alias to the service.
     */
    public int getFailedAttempts(Throwable t) {
        // The counter survives only while the same failure repeats. It is reset to zero when there
        // is no recorded last error, when no error is passed, or when the two errors' toString()
        // text differs. So a new kind of failure always starts counting from zero again.
        if (_lastError == null || t == null || !t.toString().equals(_lastError.toString())) {
            _failedAttempts = 0;
        }
        return _failedAttempts;
    }

    /**
     * Set the number of failed attempts this alias has made to reconnect to the service
     * 
     * @param failedAttempts
     *            The number of failed attempts this alias has made to reconnect to the service
     */
    public void setFailedAttempts(int failedAttempts) {
        _failedAttempts = failedAttempts;
    }

    /** The alias name. */
    private String _name;
    /** Short description of the alias. */
    private String _description;
    /** The client ID to use when connecting. */
    private String _clientId;
    /** Address of broker where connection is established. */
    private String _host;
    /** Wire protocol name and version to use for connecting. */
    private String _version;
    /** Package to associate with this connection alias. */
    private String _package;
    /** True if client should save outgoing messages until connected. */
    private boolean _useCSQ = true;
    /** Max number of messages to save if CSQ is enabled. */
    private int _csqSize = -1;
    /** True means this connection alias should connect to the broker, otherwise false. */
    private boolean _enabled = false;
    /**
     * This stays null only until the constructor sets it to STOPPED.
     */
    private ConnectionStatus _connectionStatus;
    /** If this connection alias has an error, then this object contains information describing that error */
    private Throwable _lastError;
    /** If this alias has push triggers subscribed, this value is true; otherwise false. */
    private boolean _triggerDependency;

    /**
     * Map keys for ConnectionAlias configuration.
     * 
     *
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_HOST = "host";
    private static final String KEY_TYPE_DISPLAY = "type_display";
    public static final String KEY_DESCRIPTION = "description";
    private static final String KEY_VERSION = "version";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_CLIENTID = "clientId";
    private static final String KEY_USE_CSQ = "useCsq";
    private static final String KEY_CSQ_SIZE = "csqSize";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_CONNECTED = "connected";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_DISPLAY_VALUE = "status_display";
    private static final String KEY_LASTERROR = "lastError";
    private static final String KEY_LASTERROR_DISPLAY = "lastError_display";
    private static final String KEY_HAS_TRIGGERS = "hasTriggers";

    /**
     * Configures this alias from IData object
     * 
     * @param data IData object encapsulating this alias's settings
     * @exception CommonMessagingException If an error occurs while configuring the alias.
     */
    public void setFromData(IData data) throws CommonMessagingException {
        IDataCursor cr = data.getCursor();
        String clientId = IDataUtil.getString(cr, KEY_CLIENTID);
        String version = IDataUtil.getString(cr, KEY_VERSION);
        String useCSQ = IDataUtil.getString(cr, KEY_USE_CSQ);
        int csqSize = IDataUtil.getInt(cr, KEY_CSQ_SIZE, -1);

        // All settings are overwritten on every call. Absent string keys become null instead of
        // keeping their earlier values.
        _name = IDataUtil.getString(cr, KEY_NAME);
        // A missing or empty client ID is replaced by "wm" followed by a newly generated UUID.
        // Each reload without an ID therefore yields a different client ID.
        _clientId = (clientId == null || clientId.length() <= 0) ? "wm" + UUID.generate() : clientId;
        _host = IDataUtil.getString(cr, KEY_HOST);
        // A missing or empty version falls back to the "MQTT3" name.
        _version = (version == null || version.length() <= 0) ? "MQTT3" : version; // Default version is MQTT 3.1.1
        _package = IDataUtil.getString(cr, KEY_PACKAGE);
        _description = IDataUtil.getString(cr, KEY_DESCRIPTION);
        // Only "true" or "on", in any case, enables the queue. A missing value yields false here,
        // even though the field starts out as true.
        _useCSQ = useCSQ != null && (useCSQ.equalsIgnoreCase("true") || useCSQ.equalsIgnoreCase("on"));
        // Any size below -1 is clamped to -1, which is also the value used when the key is absent.
        // For example, -7 becomes -1, while 0 and 100 are kept as they are.
        _csqSize = Math.max(csqSize, -1);
        // The enabled flag defaults to false when the key is absent.
        _enabled = IDataUtil.getBoolean(cr, KEY_ENABLED, false);
        cr.destroy();
    }

    /**
     * Get this alias as an IData business object (to send to the client).
     * 
     * @param includeRuntimeData
     *            Set to <b>true</b> to include runtime state information in the IData object being sent to the client;
     *            otherwise, <b>false</b>.
     * 
     * @return The alias represented as an IData object (for the client).
     */
    public IData getAsData(boolean includeRuntimeData) {
        IData data = IDataFactory.create();
        IDataCursor cr = data.getCursor();
        
        IDataUtil.put(cr, KEY_NAME, _name);
        // Both the enum name and the display text are sent. The name is the one that
        // ConnectionType.value accepts when read back.
        IDataUtil.put(cr, KEY_TYPE, getType().name());
        IDataUtil.put(cr, KEY_TYPE_DISPLAY, getType().toString());
        IDataUtil.put(cr, KEY_DESCRIPTION, _description);
        IDataUtil.put(cr, KEY_CLIENTID, _clientId);
        IDataUtil.put(cr, KEY_VERSION, _version);
        IDataUtil.put(cr, KEY_PACKAGE, _package);
        // The boolean and numeric settings are written as strings, matching the string forms that
        // setFromData reads back. The exception is the hasTriggers flag, which is stored as a
        // Boolean object.
        IDataUtil.put(cr, KEY_USE_CSQ, String.valueOf(_useCSQ));
        IDataUtil.put(cr, KEY_CSQ_SIZE, String.valueOf(_csqSize));
        IDataUtil.put(cr, KEY_ENABLED, String.valueOf(isEnabled()));
        if (includeRuntimeData) {
            // Runtime values are added only on request. The last-error keys are omitted entirely
            // when there is no error.
            IDataUtil.put(cr, KEY_CONNECTED, String.valueOf(isConnected()));
            if (_lastError != null) {
                IDataUtil.put(cr, KEY_LASTERROR, _lastError.toString());
                // The localized message is preferred for display, with a fallback to toString()
                // when it is null.
                IDataUtil.put(cr, KEY_LASTERROR_DISPLAY,
                        _lastError.getLocalizedMessage() != null ? _lastError.getLocalizedMessage()
                                : _lastError.toString());
            }
            IDataUtil.put(cr, KEY_HAS_TRIGGERS, _triggerDependency);
            IDataUtil.put(cr, KEY_STATUS, getStatus().name());
            IDataUtil.put(cr, KEY_STATUS_DISPLAY_VALUE, getStatus().toString());
        }
        cr.destroy();
        return data;
    }

    /**
     * Returns hostname and port of broker.
     * 
     * @return Hostname and port of broker.
     */
    public String getHost() {
        return _host;
    }

    /**
     * Set hostname and port of broker host
     * 
     * @param host Hostname and port of broker, formatted as host:port.
     */
    public void setHost(String host) {
        this._host = host;
    }

    /**
     * True if this connection alias is connected to the messaging server.
     * 
     * @return True if the connection alias is connected to the messaging server otherwise false.
     */
    public boolean isConnected() {
        // Only RUNNING counts as connected. STARTING, RECONNECTING and STOPPING all report false.
        return _connectionStatus.equals(ConnectionStatus.RUNNING);
    }

    /**
     * Indicates whether or not this alias is automatically connected when the system starts.
     * 
     * @return True if this alias connects when the system starts.
     */
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Sets whether or not this alias will establish a connection to the messaging server upon server startup.
     * 
     * @param enabled
     *            True to enable automatic connection when the server starts, otherwise false.
     */
    protected void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Set enabled flag to <b>true</b> and try to start the connection.
     * 
     * @exception Exception
     *                Thrown if there is a problem starting the connection.
     */
    public void enableAndStartConnection() throws Exception {
        startConnection(true);

    }

    /**
     * (re)Start the connection to the messaging server.
     * 
     * @exception Exception
     *                Thrown if there is a problem restarting the connection.
     */
    public void startConnection() throws Exception {
        startConnection(false);

    }

    /**
     * Start the connection to the messaging server.
     * 
     * @param enableBeforeStarting If set to true, set _enabled to true before attempting to start the connection.
     *
     * @exception CommonMessagingException If an error occurs creating or configuring connection.
     */
    private synchronized void startConnection(boolean enableBeforeStarting) throws Exception {

        boolean wasEnabled = this.isEnabled();
        if (enableBeforeStarting) {
            this.setEnabled(true);
        }

        if (!isConnected() && isEnabled()) {
            // If the alias is already running or is disabled, this method does nothing and sets no
            // status.
            setConnectionStatus(ConnectionStatus.STARTING);

            try {
                validate(); // or throw CommonMessagingException
                connect(); // or throw CommonMessagingException
            } catch (CommonMessagingException e) {
                setConnectionStatus(ConnectionStatus.STOPPED);
                // Enabling is undone only if this call turned the flag on. An alias that was
                // already enabled stays enabled after a failed connect.
                if (enableBeforeStarting && !wasEnabled) { // if we change enableFlag from false to true
                    this.setEnabled(false); // reset enabled flag on failure to connect
                }
                throw e;
            }
            // The status is set to RUNNING before observers are notified, so isConnected() already
            // returns true inside observer callbacks. The last error and the failure count are
            // cleared only on a successful connect.
            setConnectionStatus(ConnectionStatus.RUNNING);
            setLastError(null);
            setFailedAttempts(0);
            super.setChanged();
            super.notifyObservers(ConnectionStatus.RUNNING);
            JournalLogger.logInfo(22, 173, getName());
        }
    }

    protected abstract void connect() throws CommonMessagingException;

    /**
     * Stop the connection to the messaging server.
     */
    public void stopConnection() {
        stopConnection(false);
    }

    /**
     * Disable connection alias and shut it down
     */
    public void disableAndStopConnection() {
        stopConnection(true);
    }

    /**
     * Stops the connection to the remote messaging server
     * 
     * @param disableBeforeStopping If set to true, set _enabled to false, before attempting to stop the connection
     */
    private synchronized void stopConnection(boolean disableBeforeStopping) {
        if (disableBeforeStopping) {
            setEnabled(false);
        }

        // The status is STOPPING while disconnect runs and while observers are told. Observers
        // therefore see isConnected() as false, and a failed-trigger monitor run that fires during
        // the stop ends on its next check.
        setConnectionStatus(ConnectionStatus.STOPPING);

        disconnect();
        super.setChanged();
        super.notifyObservers(ConnectionStatus.STOPPING);
        destroy();
        setConnectionStatus(ConnectionStatus.STOPPED);
        JournalLogger.logInfo(21, 173, getName());
    }

    /**
     * Closes the connection to any messaging server
     */
    protected void disconnect() {
        // cancel any failed trigger monitoring
        if (_monitorHandle != null) {
            // This passes true, so a monitor run that is in progress is interrupted when the
            // connection is stopped.
            _monitorHandle.cancel(true);
        }
    }

    /**
     * Reports the failure to the service log and then stops the connection to a service.
     * 
     * @param e
     *            The exception describing the failure with the connection.
     */
    public void reportFailureAndStop(Throwable e) {
        setLastError(e);
        // The error is recorded before stopping, so it is still readable through getLastError
        // after the stop. It is cleared only by a later successful start.
        JournalLogger.logError(23, 173, new String[] { getName(), e.toString() });
        stopConnection();
    }

    /**
     * Called if the connection alias is shutdown by the server.
     */
    public void shutdown() {

        super.setChanged();
        // Observers are only notified here. The status is not changed and the connection is not
        // closed by this method.
        super.notifyObservers(ConnectionStatus.SERVER_SHUTDOWN);
    }

    /**
     * Destroy this alias. Do any necessary clean up.
     */
    private void destroy() {
    }

    /**
     * get the status of the connection with the messaging server.
     * 
     * @return The status of the connection.
     */
    public ConnectionStatus getStatus() {
        // A status that was never set is reported as STOPPED.
        return ((_connectionStatus == null) ? ConnectionStatus.STOPPED : _connectionStatus);
    }

    /**
     * Get the connection alias type.
     *
     * @return The type of connection.
     */
    public abstract ConnectionType getType();

    /**
     * Compares alias types, then alias names, and returns a value indicating the sorting order.
     * 
     * @param other
     *            The connection alias to compare with this alias.
     * @exception ClassCastException
     *                The supplied "other" object is not a connection alias.
     * 
     * @return A negative value if this alias is less than the other alias; 0 if this alias has the same name and
     *         alias type as the other alias; a positive value if this alias is greater than the other alias.
     */
    @Override
    public int compareTo(ConnectionAlias other) throws ClassCastException {
        // The ordering is by type in enum declaration order (MQTT3, then STOMP1, then UNDEFINED),
        // and then by name. Two aliases with the same type and name compare as equal.
        return this.getType().equals(other.getType()) ? this.getName().compareTo(other.getName())
                : this.getType().compareTo(other.getType());
    }

    /**
     * Schedule the failed trigger monitor if the alias is connected and any triggers have failed.
     */
    public void checkForFailedTriggers() {

        // Monitoring is started only for a connected alias. Failures recorded while the alias is
        // down wait until this method is called again after it reconnects.
        if (isConnected()) {
            if (!_failedTriggerMap.isEmpty()) {
                // if the connection is active and the _failedTriggerMap is not empty
                scheduleFailedTriggerMonitor();
            }
        }
    }

    // ------------------------------------------------
    // Consumer Trigger Failure Tracking Methods
    // 
    // Alias keeps track of triggers that failed to be
    // started successfully and for what reason.
    //
    // Failed trigger monitoring is done via a scheduled 
    // task with a delayed retry based on number of 
    // retries and time between retries.
    // ------------------------------------------------

    /**
     * The code for why the trigger failed.
     * 
     */
    public enum FailedStateCode {
        /** The trigger failed while being registered. */
        TRIGGER_FAILED_WHILE_REGISTERING,
        /** The trigger failed while being started. */
        TRIGGER_FAILED_WHILE_STARTING,
        /** The trigger failed while running. */
        TRIGGER_FAILED_WHILE_RUNNING
    }

    /** Failed State Class. Attaches additional information to a key. */
    private static class FailedState {
        /** The code for the reason the trigger failed. */
        FailedStateCode code;
        /** The time when key/failedState was first entered into the _failedTriggerMap. */
        long initialEntry;
        /** The time when key/failedState was newly entered into _failedTriggerMap or last update. */
        long lastEntry;
        /** The number of updates/retries after the initial entry. */
        int retryCount;

        /**
         * Constructor
         *
         * @param code The code for the reason the trigger failed.
         */
        private FailedState(FailedStateCode code) {
            this.code = code;
            // Both times start out equal at creation. Only lastEntry moves on each retry.
            this.initialEntry = System.currentTimeMillis();
            this.lastEntry = initialEntry;
            this.retryCount = 0;
        }

        /** Updates the last entry time to now and increments the retry count. */
        private void increment() {
            this.lastEntry = System.currentTimeMillis();
            // The retry count is bumped on every restart attempt and on every repeated failure
            // report for the trigger.
            this.retryCount++;
        }
    }

    /**
     * Add a trigger name to the failed trigger map or if it already exists in the map increment its retryCount.
     * 
     * @param triggerName The name of the trigger that has failed starting.
     * @param code A code for why the trigger failed.
     */
    public void addFailedTrigger(String triggerName, FailedStateCode code) {

        JournalLogger.logDebugPlus(4, 998, 173,
                "Adding trigger " + triggerName + " to FailedTriggerMonitor. " + "FailedStateCode = " + code);

        // Blank names and null codes are ignored, although the debug line above has already logged
        // them.
        if (triggerName == null || triggerName.length() < 1 || code == null) {
            return;
        }

        synchronized (_failedTriggerMap) {
            if (_failedTriggerMap.containsKey(triggerName)) {
                // For a trigger that is already recorded, only the retry count and the time are
                // updated. The code from the first failure is kept.
                _failedTriggerMap.get(triggerName).increment();
            } else {
                _failedTriggerMap.put(triggerName, new FailedState(code));
            }
        }
    }

    /**
     * Removes a trigger from the failed trigger map.
     * 
     * @param triggerName The name of the trigger to remove from the failed trigger list.
     */
    public void removeFailedTrigger(String triggerName) {

        JournalLogger.logDebugPlus(4, 998, 173, "Removing trigger " + triggerName + " from FailedTriggerMonitor.");

        synchronized (_failedTriggerMap) {
            // Removing a name that is not in the map does nothing.
            _failedTriggerMap.remove(triggerName);
        }
    }

    /**
     * Return an array of the failed trigger names to retry, if any. If shouldIncrement is true then the retryCount is
     * incremented for each trigger in the map.
     * 
     * @param shouldIncrement Whether to increment the retryCount for each trigger.
     * @return An array of trigger names or empty array.
     */
    private String[] getFailedTriggersForRetry(boolean shouldIncrement) {

        // An empty map returns an empty array without taking the lock.
        if (_failedTriggerMap.isEmpty()) {
            return new String[0];
        }

        List<String> triggers = new ArrayList<>();
        synchronized (_failedTriggerMap) {
            for (Map.Entry<String, FailedState> entry : _failedTriggerMap.entrySet()) {
                String triggerName = entry.getKey();
                FailedState failedState = entry.getValue();
                // Counting a retry happens only when a restart is actually attempted. The
                // monitor's plain check passes false so that looking at the map does not consume
                // retries.
                if (shouldIncrement) {
                    failedState.increment();
                    // retries 1-5 are added, after that only every 5th retry
                    if (failedState.retryCount <= 5 || failedState.retryCount % 5 == 0) {
                        triggers.add(triggerName);
                    }
                } else {
                    triggers.add(triggerName);
                }
            }
        }
        // The result is a snapshot copy, so callers can use it after the lock is released while
        // the map changes.
        return triggers.toArray(new String[] {});
    }

    class FailedTriggerMonitor implements Runnable {
        int _repeat;
        int _count;

        FailedTriggerMonitor(int repeat) {
            this._repeat = repeat;
        }

        @Override
        public void run() {
            // _count counts every run, including runs that only find the alias disconnected or the
            // map empty.
            _count++;
            JournalLogger.logInfo(219, 173, new String[] { getName(), String.valueOf(_count), String.valueOf(_repeat) });

            boolean isTaskComplete = false;
            // A disconnected alias ends the task. checkForFailedTriggers must be called again to
            // resume retries after reconnecting.
            if (!isConnected()) {
                JournalLogger.logInfo(220, 173, getName());
                isTaskComplete = true;
            } else {
                // This is only an emptiness check, so retry counts are left unchanged.
                String[] failedTriggerList = getFailedTriggersForRetry(/* don't increment retryCount */false);
                if (failedTriggerList.length < 1) {
                    JournalLogger.logInfo(221, 173, getName());
                    isTaskComplete = true;
                } else {
                    JournalLogger.logInfo(222, 173, getName());
                    // This assigns the restart result to isTaskComplete before testing it. A full
                    // success ends the task, and a partial failure lets it run again until the
                    // repeat limit.
                    if (isTaskComplete = restartTriggersThatFailedToStart()) {
                        JournalLogger.logInfo(223, 173, getName());
                    } else {
                        JournalLogger.logInfo(224, 173, getName());
                    }
                }
            }
            // The monitor cancels itself after TRIGGER_RETRY_COUNT runs, even if triggers still
            // fail. With the defaults of 6 runs 30 seconds apart, the retries stop after about two
            // and a half minutes.
            if (_count >= _repeat || isTaskComplete) {
                cancelFailedTriggerMonitor();
            }
        }
    }

    private boolean restartTriggersThatFailedToStart() {
        // An empty retry list, whether because the map is empty or because of the
        // every-fifth-retry throttling, counts as success. That success ends the monitor task.
        boolean totalSuccess = true; // nothing to restart counts as success

        /*
         * Restart the triggers in the failed trigger list through TriggerConfiguration.startTriggers.
         */
        String[] failedTriggerList = getFailedTriggersForRetry(/* retryCount++ */ true);

        if (failedTriggerList.length > 0) { // ensure that there is reason to do so
            // Restarting is delegated to the subsystem's trigger configuration. Its boolean result
            // decides whether monitoring continues.
            TriggerConfiguration triggerConfig = CommonMessagingSubsystem.getInstance().getTriggerConfiguration();
            totalSuccess = triggerConfig.startTriggers(this, failedTriggerList);
        }
        return totalSuccess;
    }

    private void scheduleFailedTriggerMonitor() {
        // Setting the retry count or the interval to zero or less turns off failed-trigger retries
        // entirely. The interval property is read as a positive int, but the count may be
        // configured as zero.
        if (!_failedTriggerMap.isEmpty() && TRIGGER_RETRY_COUNT > 0 && TRIGGER_RETRY_INTERVAL > 0) {
            JournalLogger.logInfo(216, 173, new String[] { getName() });
            JournalLogger.logDebugPlus(2, 217, 173,
                    new String[] { String.valueOf(TRIGGER_RETRY_COUNT), String.valueOf(TRIGGER_RETRY_INTERVAL),
                            _monitorHandle == null ? "NA" : String.valueOf(_monitorHandle.isDone()),
                            _monitorHandle == null ? "NA" : String.valueOf(_monitorHandle.isCancelled()) });
            synchronized (_monitorLock) {
                // A new monitor is scheduled only when none is pending or running, so repeated
                // calls do not stack up tasks. The first run starts at once (zero delay), and each
                // later run starts TRIGGER_RETRY_INTERVAL seconds after the previous one ends.
                if (_monitorHandle == null || _monitorHandle.isDone() || _monitorHandle.isCancelled()) {
                    // Clearing the handle first means a failure in scheduleWithFixedDelay leaves
                    // no stale finished handle behind.
                    _monitorHandle = null;
                    _monitorHandle = _scheduler.scheduleWithFixedDelay(new FailedTriggerMonitor(TRIGGER_RETRY_COUNT), 0,
                            TRIGGER_RETRY_INTERVAL, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void cancelFailedTriggerMonitor() {
        // This is logged on every call, even when no monitor is active.
        JournalLogger.logInfo(218, 173, getName());
        synchronized (_monitorLock) {
            if (_monitorHandle != null) {
                // This passes false rather than true because the task usually cancels itself from
                // inside run(). Interrupting the current thread there would disturb the logging
                // and the restart work that is still in progress.
                _monitorHandle.cancel(false);
                _monitorHandle = null;
            }
        }
    }

    /*
     * Miscellaneous methods
     */

    /**
     * Returns the boolean equivalent of the string value contained in cursor for key.
     * 
     * A value of "on" (regardless of case) is stored back as "true"; a missing value is stored back as "false".
     * 
     * @param cursor Cursor into the IData object
     * @param key The String key to the object we are trying to retrieve as a boolean
     * 
     * @return The boolean representation of the string value for the object associated with key. False or true.
     */
    protected static boolean getBooleanFromIData(IDataCursor cursor, String key) {
        String value = IDataUtil.getString(cursor, key);
        if (value != null) {
            // A value of "on" is written back as "true", so later reads of the same data see a
            // standard boolean string.
            if (value.equalsIgnoreCase("on")) {
                value = "true";
                IDataUtil.put(cursor, key, value);
            }
        } else {
            // A missing key is written back as "false".
            value = "false";
            IDataUtil.put(cursor, key, value);
        }
        // Any text other than "true" or "on", in any case, such as "yes" or "1", yields false.
        return Boolean.parseBoolean(value);
    }

    /**
     * Set the connectionStatus value
     * 
     * @param connectionStatus
     *            The status of the connection with the messaging server.
     */
    private void setConnectionStatus(ConnectionStatus connectionStatus) {
        JournalLogger.logDebugPlus(4, 998, 173,
                "Connection alias status changed from: " + _connectionStatus + " to " + connectionStatus);
        // The previous status is logged first so that each transition can be traced.
        _connectionStatus = connectionStatus;
    }

    /**
     * Perform basic validation of the alias configuration
     * 
     * @throws CommonMessagingException thrown if the alias is invalid.
     * 
     */
    public void validate() throws CommonMessagingException {
        // The name is trimmed before the check, so a name made only of spaces is rejected. Package
        // and host are not trimmed, and a blank host with spaces passes.
        if (_name == null || _name.trim().length() < 1) {
            throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "name");
        }
        if (_package == null || _package.length() < 1) {
            // The checks run in the order name, package, host, and only the first missing value is
            // reported.
            throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "package");
        }
        if (_host == null || _host.length() < 1) {
            throw new CommonMessagingException(CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "host");
        }
    }

}
