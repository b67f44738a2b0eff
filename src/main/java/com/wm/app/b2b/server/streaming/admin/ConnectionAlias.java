package com.wm.app.b2b.server.streaming.admin;

import com.zallador.eventstreaming.api.ConnectionDefinition;
import com.zallador.eventstreaming.api.ConnectionGroup;
import com.zallador.eventstreaming.api.Producer;
import com.zallador.eventstreaming.api.exceptions.StreamingException;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Parent class that represents connection parameters and authentication information needed to connect to an external server.
 * 
 */
public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias> { 

	public static enum ConnectionStatus {
		RECONNECTING("Reconnecting"), SERVER_SHUTDOWN("Stopping because of server shutdown"), RUNNING("Running"), STARTING("Starting"), STOPPED("Not Running"), STOPPING("Stopping"), UNDEFINED("Does Not Exist");
		private final String display;
		ConnectionStatus(String value) {
			display = value;
		}
		@Override
		public String toString() {
		    return display;
		}
	}

	public static enum ConnectionType {
		KAFKA("Kafka"), MOCK("Mock"), UNDEFINED("Undefined");
		private final String display;
		ConnectionType(String d) {
			display = d;
		}
		@Override
		public String toString() {
		    return this.display;
		}
		
		public static ConnectionType value(String s, ConnectionType defaultType) {
			try {
				// A null or unknown name makes valueOf or toUpperCase throw. The exception is
				// caught and the given default is returned.
				return valueOf(s.toUpperCase());
			}catch(Exception e){
				return defaultType;
			}
		}
	}

    // Generic streaming properties
    public static final String      KEY_CONNECTED                 = "connected";
    public static final String      KEY_STATUS                    = "status";
    public static final String      KEY_STATUS_DISPLAY_VALUE      = "status_display";
    public static final String      KEY_NAME                      = "name";
    public static final String      KEY_DESCRIPTION               = "description";
    public static final String      KEY_PACKAGE                   = "package";
    public static final String      KEY_TYPE                      = "type";
    public static final String      KEY_HOST                      = "host";
    public static final String      KEY_CLIENT_ID                 = "clientId";
    public static final String      KEY_OTHER_PROPERTIES          = "other_properties";
    public static final String		KEY_ENABLED                   = "enabled";
    private static final String     KEY_LAST_ERROR                = "lastError";
    private static final String     KEY_LAST_ERROR_DISPLAY        = "lastError_display";
    private static final String     KEY_HAS_TRIGGERS              = "hasTriggers";

    /**
     * The default is 6 retry runs. A value of zero or less disables the retry monitor.
     */
    private static final int        TRIGGER_RETRY_COUNT           = Config.getIntProperty(6, "watt.server.streaming.trigger.restartTaskRetryCount");
    /**
     * The default is 30 seconds between the end of one retry run and the start of the next.
     */
    private static final int        TRIGGER_RETRY_INTERVAL        = Config.getPositiveIntProperty(30, "watt.server.streaming.trigger.restartTaskRetryInterval");

    /** ConnectionGroup for this ConnectionAlias */
	private ConnectionGroup _connectionGroup;
    /**
     * This lock is static and shared by all aliases. It guards producer creation on any connection
     * group.
     */
    private static final Object _connectionGroupLock = new Object();
    
	/** Status of this ConnectionAlias */
	private ConnectionStatus         _connectionStatus;
	
	/**
	 * Access to this map is guarded by synchronizing on the map itself. Its emptiness checks are
	 * made without that lock.
	 */
	private final HashMap<String, FailedState> _failedTriggerMap = new HashMap<String, FailedState>();

	/** Executor for FailedTriggerMonitor */
    private final ScheduledExecutorService _scheduler     = Executors.newSingleThreadScheduledExecutor();
    
	/** Handle for task that attempts to restart consumers */
	private ScheduledFuture<?>             _monitorHandle;
    /**
     * This lock is static, so scheduling and cancelling monitors is serialized across all aliases.
     */
    private static final Object            _monitorLock   = new Object();

    
    private final Map<String, Producer<byte[],byte[]>> _producerCache = new ConcurrentHashMap<String,Producer<byte[],byte[]>>();
    private final Object _producerLock = new Object();
	
	/** Last Throwable cached in ConnectionAlias */
	private Throwable _lastError;
	
	/** Does this ConnectionAlias qualify as a "dependency" for the trigger? If true, it has a registered trigger.*/
	private boolean _triggerDependency;
	
	/** Value set to positive whenever the ConnectionAlias fails to start */
	private int _failedAttempts;

    // streaming common properties
	private String _name;
	private String _description;
	private String _package;
	private String _providerType;
	private String _host;
	private String _clientId;
	private Properties _otherProperties;
	private boolean _enabled = false; // default disabled

	/**
	 * Get the name of this connection alias.
	 *
	 * @return name of this connection alias
	 */
	public String getName() {
		return this._name;
	}

	/**
	 * Get the description of this connection alias.
	 *
	 * @return description of this connection alias
	 */
	public String getDescription() {
		return this._description;
	}

	/**
	 * Get the package of this connection alias.
	 *
	 * @return package of this connection alias
	 */
	public String getPackage() {
		return this._package;
	}

	/**
	 * Get the streaming provider type of this connection alias.
	 *
	 * @return streaming provider type of this connection alias
	 */
	public String getProviderType() {
		return this._providerType;
	}

	/**
	 * Get the host of this connection alias.
	 *
	 * @return host of this connection alias
	 */
	public String getHost() {
		return this._host;
	}

	/**
	 * Get the client ID of this connection alias.
	 *
	 * @return client ID of this connection alias
	 */
	public String getClientId() {
		return this._clientId;
	}

	/**
	 * Get other streaming properties of this connection alias.
	 *
	 * @return other streaming properties of this connection alias
	 */
	public Properties getOtherProperties() {
		return this._otherProperties;
	}

	/**
	 * Set the name of this connection alias.
	 *
	 * @param name
	 *            name of this connection alias
	 */
	public void setName(String name) {
		this._name = name;
	}

	/**
	 * Set the description of this connection alias.
	 *
	 * @param description
	 *            description of this connection alias
	 */
	public void setDescription(String description) {
		this._description = description;
	}

	/**
	 * Set the package of this connection alias.
	 *
	 * @param pkg
	 *            package of this  connection alias
	 */
	public void setPackage(String pkg) {
		this._package = pkg;
	}

	/**
	 * Set the host of this connection alias.
	 *
	 * @param host
	 *            host of this connection alias
	 */
	public void setHost(String host) {
		this._host = host;
	}

	/**
	 * Set the client ID of this connection alias.
	 *
	 * @param clientId
	 *            client ID of this  connection alias
	 */
	public void setClientId(String clientId) {
		this._clientId = clientId;
	}

	/**
	 * Set other streaming properties for this connection alias.
	 *
	 * @param otherProperties
	 *            other streaming properties for this connection alias
	 */
	public void setOtherProperties(Properties otherProperties) {
		this._otherProperties = otherProperties;
	}

	/**
	 * Whether this connection alias is enabled or not
	 *
	 * @return enabled
	 */
	public boolean isEnabled() {
		return this._enabled;
	}

	/**
	 * Change the enabled state of this connection alias
	 *
	 * @param state
	 */
	protected void setEnabled(boolean state) {
		this._enabled = state;
	}


    /**
     * Create a connection alias based on the connection type.
     *
	 * @param data
	 *            containing connection information
	 * @param providerName
	 *            indicates the kind of ConnectionAlias that should be created
	 * @return new ConnectionAlias object from input data
     * @throws StreamingSubsystemException 
     */
    public static ConnectionAlias createConnectionAlias(IData data, String providerName) throws StreamingSubsystemException {
    	ConnectionAlias alias;
    	// Any provider name other than Kafka or Mock falls through to DefaultConnectionAlias.
    	ConnectionType connectionType = ConnectionType.value(providerName, ConnectionType.UNDEFINED);
    	if(connectionType.equals(ConnectionType.KAFKA)) {
    		alias = new KafkaConnectionAlias(data);
    	}else if(connectionType.equals(ConnectionType.MOCK)) {
    		alias = new MockConnectionAlias(data);
    	}else {
    		alias = new DefaultConnectionAlias(data);
    	}
    	JournalLogger.logInfo(26, 179, new String[]{ providerName, alias.getName(), data.toString() });
		return alias;
    }

	/**
	 * With an input of data, initializes this ConnectionAlias. This includes
	 * retrieving and setting overall streaming properties for this
	 * ConnectionAlias such as name, description, host, etc.
	 * 
	 * @param data containing ConnectionAlias information
	 */
	public ConnectionAlias(IData data) throws StreamingSubsystemException {
    	// The status is set before the fields are read, so an alias whose data fails to load still
    	// reports STOPPED.
    	this.setConnectionStatus(ConnectionStatus.STOPPED);
    	setFromData(data);
    }

	public void setFromData(IData data) throws StreamingSubsystemException {
		IDataCursor cr = data.getCursor();
		this._name = IDataUtil.getString(cr, KEY_NAME);
		this._description = IDataUtil.getString(cr, KEY_DESCRIPTION);
		this._providerType = IDataUtil.getString(cr, KEY_TYPE);
		this._package = IDataUtil.getString(cr, KEY_PACKAGE);
		this._host = IDataUtil.getString(cr, KEY_HOST);
		this._enabled = IDataUtil.getBoolean(cr, KEY_ENABLED, false);
		// Generate a client ID when none is given
		String clientId = IDataUtil.getString(cr, KEY_CLIENT_ID);
	    // When no client ID is supplied, one is generated as "IS" followed by the first 10
	    // characters of a fresh UUID string, so every load without a client ID gets a different
	    // value.
	    this._clientId = (clientId == null || clientId.length() <= 0) ? "IS" + UUID.generate().substring(0, 10) : clientId;
		String otherPropertiesString = IDataUtil.getString(cr, KEY_OTHER_PROPERTIES);
		if (otherPropertiesString != null && otherPropertiesString.length() > 0) {
			this._otherProperties = new Properties();
			try {
				// Commas are turned into line breaks before parsing, so "a=1,b=2" loads as two
				// properties. A value that itself contains a comma is split at that comma.
				this._otherProperties.load(new StringReader(otherPropertiesString.replaceAll(",","\n")));
			} catch (IOException e) {
				throw new StreamingSubsystemException(e);
			}
		}
		cr.destroy();
	}

	public int compareTo(ConnectionAlias other) throws ClassCastException {
		// Aliases are ordered by provider type, then by name. A null type or name throws
		// NullPointerException.
		if(getProviderType().equals(other.getProviderType())) {
			return this.getName().compareTo(other.getName());
		}
		return getProviderType().compareTo(other.getProviderType());
	}

	/**
	 * Check if key information of this connection alias is filled in. This includes name, package, and host,
	 * and that the package exists on the server.
	 */
	public void validate() throws StreamingSubsystemException {
		// The name must contain something other than whitespace. Package and host only need to be
		// non-empty.
		if (this._name == null || this._name.trim().length() < 1) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "name");
		}

		if (this._package == null || this._package.length() < 1) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "package");
		}
		
		if (this._host == null || this._host.length() < 1) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "host");
		}
		
	    // check if package exists on server
	    File serverDir = Server.getHomeDir();
	    Resources resources = new Resources(serverDir, false);
	    String[] validPkgList = resources.getPackageList();
	    // The package has to be one of the packages listed under the server home directory, not
	    // just a non-empty string.
	    boolean doesPackageExistOnServer = Arrays.asList(validPkgList).contains(this.getPackage());
	    
    	if(!doesPackageExistOnServer){
    		throw new StreamingSubsystemException(CommonMessagingBundle.PKG_NOT_PRESENT, this.getPackage());
    	}
    	
	}
	
	/**
	 * Return all ConnectionAlias information in an IData.
	 * 
	 * @param includeRuntimeData whether to include runtime information or not
	 * @return IData contains ConnectionAlias information
	 */
	public IData getAsData(boolean includeRuntimeData) {
 		IData data = IDataFactory.create();
		IDataCursor cr = data.getCursor();

		IDataUtil.put(cr, KEY_NAME, this._name);
		IDataUtil.put(cr, KEY_DESCRIPTION, this._description);
		IDataUtil.put(cr, KEY_PACKAGE, this._package);
		IDataUtil.put(cr, KEY_TYPE, getProviderType());
		IDataUtil.put(cr, KEY_HOST, this._host);
		IDataUtil.put(cr, KEY_CLIENT_ID, this._clientId);
		if (this._otherProperties != null && !this._otherProperties.isEmpty()) {
			// Properties are written back one "key=value" per line. Reading this text through
			// setFromData gives the same keys, because line breaks and commas both act as
			// separators there.
			String otherPropertiesString = this._otherProperties.entrySet().stream()
					.map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
			IDataUtil.put(cr, KEY_OTHER_PROPERTIES, otherPropertiesString);
		}
		IDataUtil.put(cr, KEY_ENABLED, String.valueOf(isEnabled()));
		if (includeRuntimeData) {
			// A fresh cursor is taken for the runtime keys, and only this second cursor is
			// destroyed. The first cursor stays open when includeRuntimeData is false.
			cr = data.getCursor(); // refresh the cursor
			IDataUtil.put(cr, KEY_CONNECTED, String.valueOf(isConnected()));
			if(this._lastError != null){
				IDataUtil.put(cr, KEY_LAST_ERROR, this._lastError.toString());
				IDataUtil.put(cr, KEY_LAST_ERROR_DISPLAY, this._lastError.getLocalizedMessage() != null ? this._lastError.getLocalizedMessage() : this._lastError.toString() );
			}
			IDataUtil.put(cr, KEY_HAS_TRIGGERS, this._triggerDependency);
			IDataUtil.put(cr, KEY_STATUS, this.getStatus().name());
			IDataUtil.put(cr, KEY_STATUS_DISPLAY_VALUE, this.getStatus().toString());
			cr.destroy();
		}
		return data;
	}
	

	/**
	 * Check if ConnectionAlias is connected.  Connected acts as a convenience for a status of RUNNING
	 *
	 * @return boolean false if corresponding ConnectionStatus is not running, true otherwise
	 */
	public boolean isConnected() {
		return this._connectionStatus.equals(ConnectionStatus.RUNNING);
	}

	/**
	 * Sets enabled to true, then invokes start
	 *
	 */
	public void enableAndStartConnection() throws Exception {
	    startConnection(true);
	}

	/**
	 * Starts the connection without changing the enabled state.
	 */
	public void startConnection() throws Exception {
        startConnection(false);
    }

	/**
	 * @param enableBeforeStarting - if true then set enabled to true
	 */
    private synchronized void startConnection(boolean enableBeforeStarting) throws Exception {
        boolean wasEnabled = isEnabled();
        if(enableBeforeStarting) {
            setEnabled(true);
        }
		// Starting an alias that is already RUNNING does nothing. So does starting a disabled one
		// when this call did not enable it.
		if (isConnected() || !isEnabled()) {
			return;
		}
		
		this.setConnectionStatus(ConnectionStatus.STARTING);
		try {
			validate();
			ConnectionDefinition connectionDefinition = getConnectionDefinition();
			Map<String, Object> connectionConfig = getConnectionConfig();
			this._connectionGroup = connectionDefinition.createConnectionGroup(connectionConfig);
		} catch(StreamingSubsystemException | StreamingException se) {
			this.setConnectionStatus(ConnectionStatus.STOPPED);
			setLastError(se);
			// If the start fails, the enabled flag is reset only when this call was the one that
			// turned it on. An alias that was already enabled stays enabled.
			if(enableBeforeStarting && !wasEnabled) {
			    setEnabled(false);
			}
			// The status is STOPPED and the error is recorded before the exception is rethrown, so
			// callers see a consistent state.
			throw se;
		}

		this.setConnectionStatus(ConnectionStatus.RUNNING);
		setLastError(null);
		// A successful start clears the last error and resets the failure counter. That makes
		// getFailedAttempts count from zero again for the next error.
		setFailedAttempts(0);
		// Observers are notified only after a successful start, and the state is passed as the
		// argument. A failed start sends no notification.
		super.setChanged();
		super.notifyObservers(ConnectionStatus.RUNNING);
		JournalLogger.logInfo(22, 179,
				new String[] { getName(), getProviderType() });
	}

	/**
	 * Wrapper around ConnectionGroup.validate().
	 */
	public void testConnection() throws StreamingException, StreamingSubsystemException  {
		validate();
		// When no group is open, a temporary group is built only for the check. It is always
		// closed afterwards, even if validate throws. A close failure is logged and not rethrown.
		if (this._connectionGroup == null) {
			ConnectionDefinition connectionDefinition = getConnectionDefinition();
			Map<String, Object> connectionConfig = getConnectionConfig();
			ConnectionGroup connectionGroup = connectionDefinition.createConnectionGroup(connectionConfig);
			try {
				connectionGroup.validate();
			}finally {
				try {
					connectionGroup.close();
				} catch (IOException e) {
					Server.logError(e);
				}
			}
		} else {
			this._connectionGroup.validate();
		}
	} 
	
	/**
	 * Get connection config from this ConnectionAlias' own properties.
	 * 
	 * @return Map of config
	 */
	public abstract Map<String, Object> getConnectionConfig();

	
	protected abstract ConnectionDefinition getConnectionDefinition() throws StreamingSubsystemException;

	
	/**
	 * Get the {@link ConnectionGroup} of this ConnectionAlias.
	 * 
	 * @return ConnectionGroup of this ConnectionAlias
	 */
	public ConnectionGroup getConnectionGroup() {
		return this._connectionGroup;
	}
	
	public Producer<byte[],byte[]> getProducer(String topicName) throws StreamingSubsystemException {

        if (!getStatus().equals(ConnectionStatus.RUNNING)) {
            throw new StreamingSubsystemException(new Exception("Cannot send events. Connection alias " + getName() + "  is not running. Status = " + getStatus()));
        }
        
        if(topicName == null || topicName.length() < 1) {
            throw new StreamingSubsystemException(new Exception("Cannot send events. Missing required input, topicName"));
        }
        
        // The cache is first read without the lock as a fast path. The second lookup under
        // _producerLock makes sure only one producer is created per topic when several threads
        // miss at the same time.
        Producer<byte[],byte[]> producer = _producerCache.get(topicName);
        if(producer != null) {
            return producer;
        }
        
        synchronized(_producerLock) {
            // in case another thread already created
            producer = _producerCache.get(topicName);
            if(producer != null) {
                return producer;
            }
            
            // Create a Producer:
            Map<String, Object> producerConfig = Map.of(
                    "streaming.topic", topicName,
                    "key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer",
                    "value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer"
                );
            try {
                // This lock is static, so producer creation is serialized across every alias, not
                // just this one.
                synchronized (_connectionGroupLock) {
                    producer = _connectionGroup.createProducer(producerConfig);
                }
                // A null producer is treated as an error, so a null entry is never cached.
                if(producer == null) {
                    throw new StreamingSubsystemException("Cannot send events. Error occurred while creating Producer: Producer is null");
                }
            }catch(StreamingException se) {
                // StreamingException is wrapped using its text only, so the original cause is not
                // chained.
                throw new StreamingSubsystemException("Cannot send events. Error occurred while creating Producer: " + se);
            }

            // Add the Producer to the cache:
            _producerCache.put(topicName, producer);
        }

        return producer;
	}

	/**
	 * Sets enabled to false, then invokes stop
	 *
	 */
	public void disableAndStopConnection() {
	    stopConnection(true);
	}

	public void stopConnection() {
	    stopConnection(false);
	}

	/**
	 * Disconnect from the message broker, destroy connection information for this ConnectionAlias, and close any cached
	 * Producers.
	 * 
	 * @param disableBeforeStopping - if true then set enabled to false
	 */
	private synchronized void stopConnection(boolean disableBeforeStopping) {
	    if(disableBeforeStopping) {
	        setEnabled(false);
	    }
		// Observers see STOPPING before the group is closed. This gives them a chance to react
		// while the connection is still open.
		this.setConnectionStatus(ConnectionStatus.STOPPING);
		super.setChanged();
		super.notifyObservers(ConnectionStatus.STOPPING);
		disconnect();
		destroy();
		this.setConnectionStatus(ConnectionStatus.STOPPED);
		JournalLogger.logInfo(21, 179, new String[] { getName() });
		// Cached producers are closed and cleared only after the group is closed and the status is
		// STOPPED. If one producer fails to close, the error is logged and the rest are still
		// closed.
		if(!_producerCache.isEmpty()) {
    		synchronized(_producerLock) {
    			_producerCache.values().forEach(v -> {
    			    try {
                        v.close();
                    } catch(IOException e) {
                        JournalLogger.logError(999, 179, "Unable to close Producer: " + e);
                    }
                });
    			_producerCache.clear();
    		}
		}
	}
	
	private void disconnect() {
		if(this._monitorHandle != null) {
			// The retry monitor is cancelled with interruption before the group is closed, so a
			// retry in progress does not keep using a group that is shutting down.
			this._monitorHandle.cancel(true);
		}
		if(this._connectionGroup == null) {
			return;
		}
		Exception lastException = null;
		try {
		    this._connectionGroup.close();
		} catch (ConcurrentModificationException cm) {
	        int i=0;
	        while(i<10) {
	            try {
                    // An interrupt during the wait is swallowed and the retry loop carries on.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
	            try {
	                this._connectionGroup.close();
                    lastException = null;
                    break;
	            } catch(ConcurrentModificationException e) {
	                lastException = e;
	                i++;
	            } catch(IOException e) {
                    lastException = e;
                    break;
	            }
	        }
		} catch (IOException e) { 
			lastException = e;
		}
		if(lastException != null) {
		    JournalLogger.logError(999, 179, "Unable to close ConnectionGroup: " + lastException);
         }
		this._connectionGroup = null;
	}

	/**
	 * Sets this connection alias to STOPPING and disconnects.
	 *
	 * @param e
	 *            to save and journal log reason for failure.
	 */
	public void reportFailureAndStop(Throwable e) {
		setLastError(e);
		JournalLogger.logError(23, 179, new String[] {getName(), e.toString()});
		this.stopConnection();
	}

	/**
	 * Notify the observers that the server is shutting down.
	 *
	 */
	public void shutdown() {
    	super.setChanged();
    	super.notifyObservers(ConnectionStatus.SERVER_SHUTDOWN);
	}

	/**
	 * Nothing to release.
	 *
	 */
	private void destroy() {
	}

	public ConnectionStatus getStatus() {
		// The status is reported as STOPPED whenever no status has been set yet.
		return Objects.requireNonNullElse(this._connectionStatus, ConnectionStatus.STOPPED);
	}

	public Throwable getLastError() {
		return _lastError;
	}

	public void setLastError(Throwable lastError) {
		this._lastError = lastError;
	}

	public void setTriggerDependency(boolean triggerDependency) {
		this._triggerDependency = triggerDependency;
	}

	/**
	 * Get the number of attempts that this ConnectionAlias has failed.
	 * @param t
	 *            to which the failed attempts is related.
	 * @return positive int or zero.
	 */
	public int getFailedAttempts(Throwable t) {
		// Errors are treated as the same when their toString() texts match. Any other error, or a
		// null, resets the counter to 0 and returns 0.
		if(_lastError != null && t != null && t.toString().equals(_lastError.toString())) {
			return this._failedAttempts;
		}
		
		return (this._failedAttempts = 0);
	}


	/**
	 * Set the number of failed attempts for this ConnectionAlias.
	 * 
	 * @param failedAttempts
	 *            number of failed attempts.
	 */
	public void setFailedAttempts(int failedAttempts) {
		this._failedAttempts = failedAttempts;
	}

	public static enum FailedStateCode {
		TRIGGER_FAILED_WHILE_REGISTERING, TRIGGER_FAILED_WHILE_STARTING,
		TRIGGER_FAILED_WHILE_RUNNING
	}

	/**
	 * This tracks one failing trigger: the first failure code, when it was first and last seen,
	 * and how many retries have counted against it.
	 */
	private static class FailedState {

		FailedStateCode code;
		long initialEntry;
		long lastEntry;
		int retryCount;

		private FailedState(FailedStateCode _code) {
			this.code = _code;
			initialEntry = System.currentTimeMillis();
			lastEntry = initialEntry;
			retryCount = 0;
		}

		private void increment() {
			lastEntry = System.currentTimeMillis();
			retryCount++;
		}
	}

	/**
	 * Check if some triggers of this ConnectionAlias failed to start. Schedule
	 * the task to re-try failed triggers if necessary.
	 */
	public void checkForFailedTriggers() {
		// Retries are scheduled only while the alias is RUNNING and at least one trigger is
		// recorded as failed.
		if (!isConnected() || _failedTriggerMap.isEmpty()) {
			return;
		}
		this.scheduleFailedTriggerMonitor();
	}

	/**
	 * Add a entry to the failed trigger map.
	 * 
	 * @param triggerName
	 * @param code
	 */
	public void addFailedTrigger(String triggerName, FailedStateCode code) {
		JournalLogger.logInfo(998, 179, "Adding trigger " + triggerName
						+ " to FailedTriggerMonitor. FailedStateCode = "
						+ code);
		// The request is logged before it is checked. A blank name or a null code is then ignored
		// without an error.
		if (triggerName == null || triggerName.length() < 1 || code == null) {
			return;
		}

		synchronized (_failedTriggerMap) {
			// A trigger that is already recorded keeps its first code and start time. Only its
			// count and last-entry time are updated.
			if (_failedTriggerMap.containsKey(triggerName)) {
				_failedTriggerMap.get(triggerName).increment();
			} else {
				_failedTriggerMap.put(triggerName, new FailedState(code));
			}
		}
		JournalLogger.logInfo(998, 179,
				"_failedTriggerMap: " + _failedTriggerMap.size());
	}

	/**
	 * Remove a trigger from the failed trigger map.
	 * 
	 * @param triggerName
	 */
	public void removeFailedTrigger(String triggerName) {
		JournalLogger.logInfo(998, 179,
				"Removing trigger " + triggerName + " from FailedTriggerMonitor.");
		synchronized (_failedTriggerMap) {
			_failedTriggerMap.remove(triggerName);
		}
	}

	/**
	 * Collect the failed triggers to retry. When incrementing, a trigger is
	 * retried on each of its first five attempts and afterwards only on every
	 * fifth attempt.
	 */
	private String[] getFailedTriggersForRetry(boolean shouldIncrement) {
		JournalLogger.logInfo(998, 179,
				"Get failed trigger for retry: " + _failedTriggerMap.size());

		if (_failedTriggerMap.isEmpty()) {
			return new String[0];
		}

		List<String> triggers = new ArrayList<String>();
		synchronized (_failedTriggerMap) {
			for (Map.Entry<String, FailedState> entry : _failedTriggerMap
					.entrySet()) {
				String triggerName = entry.getKey();
				FailedState failedState = entry.getValue();
				// Every entry's count is incremented on each pass, even for the triggers that are
				// skipped this time.
				if (shouldIncrement) {
					failedState.increment();

					// after five attempts, retry only on every fifth attempt
					if (failedState.retryCount > 5) {
						if (failedState.retryCount % 5 == 0) {
							triggers.add(triggerName);
						}
					} else {
						triggers.add(triggerName);
					}
				} else {
					triggers.add(triggerName);
				}
			}
		}

		return triggers.toArray(new String[0]);
	}

	/**
	 * Schedule a task to re-start trigger(s) that previously failed to start.
	 */
	private void scheduleFailedTriggerMonitor() {
		// A retry count or interval of zero or less turns the monitor off completely.
		if (_failedTriggerMap.isEmpty() || TRIGGER_RETRY_COUNT <= 0
				|| TRIGGER_RETRY_INTERVAL <= 0) {
			return;
		}

		JournalLogger.logInfo(217, 179, new String[] { getName() });

		JournalLogger.logDebugPlus(2, 218, 179, new String[] {
						String.valueOf(TRIGGER_RETRY_COUNT),
						String.valueOf(TRIGGER_RETRY_INTERVAL),
						(_monitorHandle == null ? "NA"
								: String.valueOf(_monitorHandle.isDone())),
						(_monitorHandle == null ? "NA"
								: String.valueOf(_monitorHandle.isCancelled())) });

		synchronized (_monitorLock) {
			// Only one monitor task runs at a time. A new one is scheduled only if none exists or
			// the previous one has finished or been cancelled.
			if (_monitorHandle == null
					|| (_monitorHandle.isDone() || _monitorHandle
							.isCancelled())) {
				_monitorHandle = null;
				// The first run happens immediately. Later runs start TRIGGER_RETRY_INTERVAL
				// seconds after the previous run ends. With the defaults that means up to 6 runs,
				// 30 seconds apart.
				_monitorHandle = _scheduler.scheduleWithFixedDelay(
						new FailedTriggerMonitor(TRIGGER_RETRY_COUNT), 0,
						TRIGGER_RETRY_INTERVAL, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Cancel this task if running.
	 */
	private void cancelFailedTriggerMonitor() {
		JournalLogger.logInfo(219, 179, getName());

		synchronized (_monitorLock) {
			if (_monitorHandle != null) {
				// The cancel does not interrupt, because it is normally called from inside the
				// monitor's own run.
				_monitorHandle.cancel(false);
				_monitorHandle = null;
			}
		}
	}

	/**
	 * Task that attempts to restart failed triggers.
	 */
	class FailedTriggerMonitor implements Runnable {

		int _repeat, _count;

		FailedTriggerMonitor(int repeat) {
			this._repeat = repeat;
		}

		public void run() {
			boolean isTaskComplete;

			// _count goes up once per run. Once it reaches _repeat, or once a run reports the task
			// complete, the monitor cancels itself.
			this._count++;

			JournalLogger.logInfo(220, 179, new String[] {
							ConnectionAlias.this.getName(),
							String.valueOf(this._count),
							String.valueOf(this._repeat) });

			// Losing the connection ends the monitor. Failed triggers stay in the map and are
			// picked up again by checkForFailedTriggers once the alias is running.
			if (!ConnectionAlias.this.isConnected()) {
				JournalLogger.logInfo(221, 179,
						ConnectionAlias.this.getName());
				isTaskComplete = true;

			} else if (ConnectionAlias.this._failedTriggerMap.isEmpty()) {
				JournalLogger.logInfo(222, 179,
						ConnectionAlias.this.getName());
				isTaskComplete = true;

			} else {
				JournalLogger.logInfo(223, 179,
						ConnectionAlias.this.getName());

				isTaskComplete = restartTriggersThatFailedToStart();

				if (isTaskComplete) {
					JournalLogger.logInfo(224, 179,
							ConnectionAlias.this.getName());
				} else {
					JournalLogger
							.logInfo(225, 179,
									ConnectionAlias.this.getName());
				}
			}

			if ((this._count >= this._repeat) || isTaskComplete) {
				ConnectionAlias.this.cancelFailedTriggerMonitor();
			}
		}
	}

	/**
	 * If connection alias is running try to start any triggers that failed to
	 * start previously.
	 * 
	 * @return boolean 'true' if all triggers are running either previously or
	 *         recently aside from this method failing to restart.
	 */
	private boolean restartTriggersThatFailedToStart() {

		boolean totalSuccess = false;

		// Each monitor run increments the retry counts, which drives the every-fifth-attempt
		// throttling.
		String[] failedTriggerList = getFailedTriggersForRetry(true);
		if (failedTriggerList.length > 0) {
			TriggerConfiguration triggerConfig = StreamingSubsystem
					.getInstance().getTriggerConfiguration();
			// This returns true only when the trigger configuration reports that every listed
			// trigger started. An empty list counts as not complete.
			totalSuccess = triggerConfig.startTriggers(this, failedTriggerList);
		}

		return totalSuccess;
	}

	protected static boolean getBooleanFromIData(IDataCursor cursor, String key) {
        String value = IDataUtil.getString(cursor, key);
        if (value != null) {
            // The checkbox value "on" is rewritten as "true", and a missing key is written back as
            // "false". This changes the caller's IData as a side effect. Any other text is parsed
            // by Boolean.parseBoolean, so it is false unless it equals "true".
            if (value.equalsIgnoreCase("on")) {
                value = "true";
                IDataUtil.put(cursor, key, value);
            }
        } else {
            value = "false";
            IDataUtil.put(cursor, key, value);
        }
        return Boolean.parseBoolean(value);
    }

	private void setConnectionStatus(ConnectionStatus connectionStatus) {
		JournalLogger.logDebugPlus(4, 998, 179, "Connection alias status changed from: " + _connectionStatus + " to " + connectionStatus);
		this._connectionStatus = connectionStatus;
	}
}
