/*
 * Manages one configured JMS connection alias: its settings parsed from an IData record, a
 * ConnectionHandle that owns the live provider connection, and the caches and pools built on top
 * of that connection. startConnection looks up the factory through subclass hooks, opens and
 * starts the handle, builds producer session pools, picks an ErrorResolver from the provider name,
 * notifies observers with state code 0 and wakes threads waiting for startup. onException,
 * stopConnection and stopConnectionWithDelay take this down again, clearing the cached state and
 * notifying observers with code 1 or 3; shutdown sends 2. Triggers that fail are recorded in a map
 * and retried by a background task on a per-alias single-thread scheduler.
 */
package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerClientSession;

import com.zallador.msc.Features;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageTrackingConfigable;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.jms.producer.ClientSideQueue;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.jms.producer.PooledSessionContext;
import com.wm.app.b2b.server.jms.producer.SessionContextPool;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.XAConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Abstract base whose subclasses supply factory and destination lookup, listing and policy checks
 * through the abstract hooks at the end. It extends Observable so the trigger configuration can
 * react to the integer state codes passed to notifyObservers. It is also the JMS ExceptionListener
 * for sessions made with the two-argument createSession. compareTo orders aliases by name alone.
 */
public abstract class ConnectionAlias extends Observable implements ExceptionListener, Comparable<ConnectionAlias>, MessageTrackingConfigable {
    /**
     * Read once at class load from server configuration, default true, and not changed afterwards.
     */
    public static final boolean _generateJMSMessageIDByClient = Config.getBooleanProperty(true, "watt.server.jms.producer.clientSetJmsMessageId");
    /**
     * Defaults to true, but useBatchSendAPI also requires isBroker(), so the flag has no effect on
     * other connection types.
     */
    private static boolean _useBatchSendAPI = Config.getBooleanProperty(true, "watt.server.jms.useBatchSendAPI");
    /**
     * When true (the default), encodeNirvanaDurableSubscriberName prefixes durable subscriber
     * names with the client ID.
     */
    protected static final boolean INCLUDE_NIRVANA_SUB_ID = Config.getBooleanProperty(true, "watt.server.jms.nirvana.durableSubscriber.includeClientId");
    private static final ResourceBundle _bundle = new JMSBundle();
    private static final String POLL_TIMEOUT_PROPERTY = "watt.server.jms.producer.poll.timeout";
    private static final int POLL_TIMEOUT_DEFAULT = 10;
    /**
     * Set in the static initializer from server configuration; values below 1 fall back to 10.
     */
    public static final int pollTimeout;
    /**
     * One SessionContextPool per cached destination, plus the default pool stored under the null
     * key, which HashMap accepts; getPooledSessionContext falls back to that null entry when a
     * destination has no pool of its own.
     */
    private HashMap<Destination, SessionContextPool> _sessionPoolMap;
    protected ConnectionHandle _connectionHandle;
    /**
     * Keyed by name + "_" + type, e.g. "orders_0" for queue orders. It is cleared when
     * destinations are created, when the connection starts or stops, and when the provider reports
     * a deleted store, so a stale Destination is not handed out again.
     */
    private HashMap<String, Destination> _destinationCache;
    /**
     * Created once in the constructor, and only when the subsystem supplies a
     * ClientSideQueueFactory; it may stay null, which getAsData reports as messageCount -1.
     */
    private ClientSideQueue _csq;
    private RequestReplyHandler _requestReplyHandler;
    private ErrorResolver _errorResolver;
    /**
     * Wall-clock millis at which setPublishSuspended(true) was called, or 0 when not suspended;
     * isPublishingSuspended lets it lapse after 30000 ms.
     */
    private long _publishSuspendTimeStamp;
    /**
     * Trigger name to FailedState. Guarded by synchronizing on the map itself; filled by
     * addFailedTrigger and emptied when the connection stops.
     */
    private HashMap<String, FailedState> _failedTriggerMap;
    /**
     * One scheduler thread per alias instance, created in the constructor; it runs
     * FailedTriggerMonitor.
     */
    private ScheduledExecutorService _scheduler;
    /**
     * Handle of the currently scheduled monitor task, or null; replaced and cleared only under
     * _monitorLock.
     */
    private ScheduledFuture _monitorHandle;
    /**
     * Static, so every alias shares this single lock when scheduling or cancelling its monitor
     * task.
     */
    private static final Object _monitorLock;
    /**
     * Retry limits for FailedTriggerMonitor, read in the static initializer;
     * scheduleFailedTriggerMonitor does nothing unless both are above 0, and the interval is in
     * seconds.
     */
    private static int TRIGGER_RETRY_COUNT;
    private static int TRIGGER_RETRY_INTERVAL;
    /**
     * Compared with the provider name from ConnectionMetaData in startConnection to choose an
     * ErrorResolver; canInterruptRetrieval also checks one of them.
     */
    public static final String UM_JMS_PROVIDER = "Universal Messaging";
    public static final String WEBM_JMS_PROVIDER = "webMethods JMS Provider";
    public static final String IBM_WEBSPHERE_MQ = "IBM WebSphere MQ";
    public static final String BEA_WEBLOGIC = "BEA Systems, Inc.";
    public static final String SONIC_MQ = "SonicMQ";
    /**
     * Values for createConnectionAlias: 0 builds a JNDIConnectionAlias, and any other value builds
     * a NativeWMConnectionAlias.
     */
    public static final int ASSOCIATION_TYPE_JNDI = 0;
    public static final int ASSOCIATION_TYPE_WM = 1;
    /**
     * The three values setFromData accepts as transactionType; isTransacted is true for anything
     * but 0, and startConnection requires an XAConnectionFactory when the type is 2.
     */
    public static final int TRANSACTION_TYPE_NONE = 0;
    public static final int TRANSACTION_TYPE_LOCAL = 1;
    public static final int TRANSACTION_TYPE_XA = 2;
    /**
     * State codes sent to observers: 0 after startConnection succeeds, 1 from stopConnection, 2
     * from shutdown, 3 from stopConnectionWithDelay.
     */
    public static final int CONNECTION_STARTED = 0;
    public static final int CONNECTION_CLOSING = 1;
    public static final int CONNECTION_SHUTDOWN = 2;
    public static final int CONNECTION_REFRESHING = 3;
    /**
     * Asset names passed down to the session factory; unsubscribeDurableSubscriberFromBroker opens
     * its session with the consumer one.
     */
    public static final String DEFAULT_CONSUMER_ASSET = "DEFAULT_CONSUMER_ASSET";
    public static final String DEFAULT_PRODUCER_ASSET = "DEFAULT_PRODUCER_ASSET";
    /**
     * Returned by getClassLoaderName when no class loader name is configured.
     */
    public static final String DEFAULT_CLASS_LOADER_NAME = "INTEGRATION_SERVER";
    /**
     * Mask used in place of a stored password: setFromData treats an incoming value equal to it as
     * unchanged, and getAsData and toString write it instead of the real password.
     */
    public static final String displayPass = "*****";
    protected String _name;
    protected String _description;
    protected String _clientID;
    protected String _classLoaderName;
    protected String _jmsUser;
    /**
     * Holds the password as passed to savePassword, the value read back from the outbound password
     * manager, or null if that step failed.
     */
    protected String _jmsPass;
    protected int _transactionType;
    protected boolean _enabled;
    /**
     * -1 when the key is absent; setFromData lifts any value below -1 to -1.
     */
    protected int _csqSize;
    protected boolean _csqDrainInOrder;
    protected boolean _manageDestinations;
    protected boolean _allowNewConnectionPerTrigger;
    protected String _providerName;
    protected String _providerVersion;
    protected int _providerMajorVersion;
    protected int _providerMinorVersion;
    /**
     * While true, any non-null error given to setLastError disables the alias; a successful
     * startConnection clears it.
     */
    protected boolean _systemGenerated;
    protected boolean _tempQueueCreateOption;
    /**
     * Kept within 0..2: setProducerCachingMode and setFromData map out-of-range values to 0, and
     * setFromData uses 2 when the key is missing.
     */
    protected int _producerCachingMode;
    /**
     * 0 turns producer session pooling off entirely (see isProducerSessionPoolingEnabled and the
     * pool setup in startConnection).
     */
    protected int _defaultPoolMaxSize;
    protected int _defaultPoolMinSize;
    protected int _cacheProducersPoolMaxSize;
    protected int _cacheProducersPoolMinSize;
    /**
     * Semicolon-separated names; startConnection trims each token, skips empty ones and builds one
     * pool per remaining name.
     */
    protected String _cacheProducersQueueList;
    protected String _cacheProducersTopicList;
    /**
     * Age limit passed to PooledSessionContext.hasTimedOut; setFromData forces it to 60000 when
     * the caching mode is 0.
     */
    protected int _poolTimeout;
    protected long _producerMaxRetryAttempts;
    protected long _producerRetryInterval;
    protected boolean _allowReplyToConsumer;
    protected Throwable _lastError;
    protected boolean _triggerDependency;
    /**
     * Reset by setEnabled, by a successful start, and by getFailedAttempts whenever the error
     * passed in differs from _lastError.
     */
    protected int _failedAttempts;
    protected int _clusterPolicy;

    public enum Mode {
        QUEUE,
        TOPIC
    }

    protected boolean _isUsingClusterPolicy;
    protected boolean _isClusterPolicyOverride;
    protected boolean _isXAMultiSend;
    protected boolean _isBEMultiSend;
    /**
     * Monitor object for waitForAliasStartup; aliasStarted is set true at the end of
     * startConnection and false on every stop or shutdown.
     */
    private Object startupLock;
    private boolean aliasStarted;

    /**
     * Called by startConnection only after aliasStarted has been set true, so every thread blocked
     * in waitForAliasStartup is released.
     */
    private void notifyForAliasStartup() {
        synchronized (this.startupLock) {
            this.startupLock.notifyAll();
        }
    }

    /**
     * Chooses the subclass by association type, 0 (ASSOCIATION_TYPE_JNDI) for the JNDI alias and
     * anything else for the native one; the shared setup runs in the protected constructor below.
     */
    public static ConnectionAlias createConnectionAlias(final int associationType, final IData data) throws Exception {
        if (associationType == 0) {
            return new JNDIConnectionAlias(data);
        }
        return new NativeWMConnectionAlias(data);
    }

    /**
     * The connection handle and request-reply handler are created before setFromData, so if
     * parsing throws, no client-side queue has been made and no observer registered. The
     * client-side queue and the trigger observer come afterwards because both depend on the parsed
     * name. Throws whatever setFromData throws for a missing name or a bad transaction type.
     */
    protected ConnectionAlias(final IData data) throws Exception {
        this._sessionPoolMap = new HashMap<Destination, SessionContextPool>();
        this._requestReplyHandler = null;
        this._errorResolver = null;
        this._failedTriggerMap = new HashMap<String, FailedState>();
        // Created for every alias, whether or not it ever needs trigger retries.
        this._scheduler = Executors.newSingleThreadScheduledExecutor();
        this._isUsingClusterPolicy = false;
        this._isClusterPolicyOverride = false;
        this._isXAMultiSend = false;
        this._isBEMultiSend = false;
        this.startupLock = new Object();
        this.aliasStarted = false;
        // The handle receives this alias while its configuration fields are still unset.
        this._connectionHandle = ConnectionHandle.createConnectionHandle(this);
        this._destinationCache = new HashMap<String, Destination>();
        this._requestReplyHandler = new RequestReplyHandler(this);
        this.setFromData(data);
        final ClientSideQueueFactory csqFactory = JMSSubsystem.getInstance().getClientSideQueueFactory();
        if (csqFactory != null) {
            this._csq = csqFactory.create(this);
        }
        final JMSTriggerConfiguration triggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
        // The trigger configuration becomes an observer only when it has triggers on this alias
        // name, and from then on receives the start and stop state codes.
        if (triggerConfig != null && triggerConfig.hasConnectionAlias(this._name)) {
            this.addObserver(triggerConfig);
            this.setTriggerDependency(true);
        }
    }

    public String getName() {
        return this._name;
    }

    /**
     * Package-private; enabling or disabling also resets the failed-attempt counter.
     */
    void setEnabled(final boolean enabled) {
        this._enabled = enabled;
        this._failedAttempts = 0;
    }

    /**
     * These type checks all delegate to the connection handle.
     */
    public boolean isWebMethods() {
        return this._connectionHandle.isWebMethods();
    }

    public boolean isBroker() {
        return this._connectionHandle.isBroker();
    }

    public boolean isNirvana() {
        return this._connectionHandle.isNirvana();
    }

    /**
     * Example: client ID "c1" and name "sub" give "c1##sub". The name is returned unchanged if
     * isNirvana() is false, the flag is off, the name is null, or the client ID is null or empty.
     */
    public String encodeNirvanaDurableSubscriberName(String name) {
        if (this.isNirvana() && ConnectionAlias.INCLUDE_NIRVANA_SUB_ID && name != null && this._clientID != null && this._clientID.length() > 0) {
            name = this._clientID + "##" + name;
        }
        return name;
    }

    /**
     * Strips everything up to and including the first "##", so "c1##sub" becomes "sub"; names
     * without "##" pass through. Decoding does not look at INCLUDE_NIRVANA_SUB_ID.
     */
    public String decodeNirvanaDurableSubscriberName(String name) {
        if (this.isNirvana() && name != null && name.length() > 0) {
            final int pos = name.indexOf("##");
            if (pos > -1) {
                name = name.substring(pos + 2);
            }
        }
        return name;
    }

    /**
     * Batch sending requires both the configuration flag and a connection handle that reports
     * isBroker().
     */
    public boolean useBatchSendAPI() {
        return ConnectionAlias._useBatchSendAPI && this.isBroker();
    }

    public boolean isEnabled() {
        return this._enabled;
    }

    String getDescription() {
        return this._description;
    }

    public String getProviderName() {
        return this._providerName;
    }

    String getProviderVersion() {
        return this._providerVersion;
    }

    int getProviderMajorVersion() {
        return this._providerMajorVersion;
    }

    int getProviderMinorVersion() {
        return this._providerMinorVersion;
    }

    public String getClientID() {
        return this._clientID;
    }

    public String getClassLoaderName() {
        // A null or empty configured name falls back to DEFAULT_CLASS_LOADER_NAME.
        if (this._classLoaderName == null || this._classLoaderName.length() < 1) {
            return "INTEGRATION_SERVER";
        }
        return this._classLoaderName;
    }

    public int getTransactionType() {
        return this._transactionType;
    }

    /**
     * True for both local (1) and XA (2).
     */
    public boolean isTransacted() {
        return this._transactionType != 0;
    }

    public boolean isXAMultisend() {
        return this._isXAMultiSend;
    }

    public boolean isBEMultisend() {
        return this._isBEMultiSend;
    }

    public boolean isClusterPolicyOverride() {
        return this._isClusterPolicyOverride;
    }

    public boolean isUsingClusterPolicy() {
        return this._isUsingClusterPolicy;
    }

    /**
     * Throws unless reply-to-consumer is allowed, so callers never receive a handler whose
     * listener was not started by startConnection.
     */
    public RequestReplyHandler getRequestReplyHandler() throws JMSSubsystemException {
        if (!this.getAllowReplyToConsumer()) {
            throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "request reply handler not configured");
        }
        if (this._requestReplyHandler == null) {
            throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "request reply handler is null");
        }
        return this._requestReplyHandler;
    }

    public boolean isXAMultisendAvailable() {
        return this._connectionHandle.isXAMultisendAvailable();
    }

    /**
     * Depends only on the manage-destinations setting, not on enabled state or on the factory
     * type.
     */
    public boolean canUnsubscribe() throws JMSSubsystemException {
        return this._manageDestinations;
    }

    /**
     * Needs destination management, a non-cluster factory and an enabled alias;
     * canCreateDestinations applies the same three conditions.
     */
    public boolean canSynchronize() throws JMSSubsystemException {
        return this._manageDestinations && !this._connectionHandle.isClusterFactory() && this._enabled;
    }

    public boolean canListDestinations() throws JMSSubsystemException {
        return !this._connectionHandle.isClusterFactory() && this._enabled;
    }

    public boolean canCreateDestinations() throws JMSSubsystemException {
        return this._manageDestinations && !this._connectionHandle.isClusterFactory() && this._enabled;
    }

    public abstract String[][] listDestinations() throws JMSSubsystemException;

    public abstract Map<String, WmQueue> listQueues() throws JMSSubsystemException;

    public abstract Map<String, Map<String, String>> listNirvanaDestinations() throws JMSSubsystemException;

    public abstract Map<String, WmTopic> listTopics() throws JMSSubsystemException;

    public abstract String[] listDurableSubscribers(final String p0) throws JMSSubsystemException;

    /**
     * Returns the existing queue when one of the same name has matching shared-state,
     * shared-state-ordering and priority-ordering flags, whatever override says. A same-named
     * queue with different flags is an error unless override is true, in which case it is deleted
     * and recreated. key is not used here. JMSExceptions from the handle are wrapped, and an alias
     * that cannot create destinations throws at once.
     */
    public WmQueue createQueue(final String key, final String queueName, final boolean sharedState, final boolean sharedStateOrdering, final boolean priorityOrdering, final boolean override) throws JMSSubsystemException {
        WmQueue returnQueue = null;
        if (this.canCreateDestinations()) {
            try {
                boolean queueExists = false;
                boolean sameProperties = false;
                // Matches by exact, case-sensitive name; a null array counts as no queues.
                final WmQueue[] existingQueues = this._connectionHandle.listQueues();
                WmQueue existingQueue = null;
                if (existingQueues != null) {
                    for (final WmQueue queue : existingQueues) {
                        if (queue.getName().equals(queueName)) {
                            queueExists = true;
                            existingQueue = queue;
                            break;
                        }
                    }
                }
                if (queueExists) {
                    // The existing queue reports ordering as an int, and only 1 counts as on.
                    // Example: existing (shared true, ordering 1, priority false) against a
                    // request of (true, true, false) gives sameProperties true, so nothing is
                    // deleted or created.
                    final boolean existingQueueOrdering = existingQueue.getSharedStateOrdering() == 1;
                    sameProperties = ((existingQueue.getSharedState() ^ sharedState) == false && !(existingQueueOrdering ^ sharedStateOrdering) && !(existingQueue.getPriorityOrdering() ^ priorityOrdering));
                }
                if (queueExists && !override && !sameProperties) {
                    throw new JMSSubsystemException(JMSBundle.DESTINATION_ALREADY_EXISTS, new String[] { queueName, this._name });
                }
                if (queueExists && !sameProperties) {
                    this._connectionHandle.deleteQueue(queueName);
                    queueExists = false;
                }
                if (!queueExists) {
                    returnQueue = this._connectionHandle.createQueue(queueName, sharedState, sharedStateOrdering, priorityOrdering);
                }
                else {
                    returnQueue = existingQueue;
                }
                // Clears the whole destination cache after any create, so a cached Destination
                // never outlives a replaced queue.
                synchronized (this._destinationCache) {
                    this._destinationCache.clear();
                }
                return returnQueue;
            }
            catch (JMSException e) {
                throw new JMSSubsystemException(e);
            }
        }
        throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName, this._name });
    }

    /**
     * Unlike createQueue, an existing topic is never reused: without override it is an error, with
     * override it is deleted and recreated. key is not used here.
     */
    public WmTopic createTopic(final String key, final String topicName, final boolean override) throws JMSSubsystemException {
        WmTopic returnTopic = null;
        if (this.canCreateDestinations()) {
            try {
                boolean topicExists = false;
                final WmTopic[] existingTopics = this._connectionHandle.listTopics();
                if (existingTopics != null && existingTopics.length > 0) {
                    for (final WmTopic topic : existingTopics) {
                        if (topic.getName().equals(topicName)) {
                            topicExists = true;
                            break;
                        }
                    }
                }
                if (topicExists && !override) {
                    throw new JMSSubsystemException(JMSBundle.DESTINATION_ALREADY_EXISTS, new String[] { topicName, this._name });
                }
                if (topicExists) {
                    this._connectionHandle.deleteTopic(topicName);
                }
                returnTopic = this._connectionHandle.createTopic(topicName);
                synchronized (this._destinationCache) {
                    this._destinationCache.clear();
                }
                return returnTopic;
            }
            catch (JMSException e) {
                throw new JMSSubsystemException(e);
            }
        }
        throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { topicName, this._name });
    }

    public int getCSQSize() {
        return this._csqSize;
    }

    public void setCSQSize(final int csqSize) {
        this._csqSize = csqSize;
    }

    public boolean isCSQDrainInOrder() {
        return this._csqDrainInOrder;
    }

    public void setTempQueueCreateOpt(final boolean tmpQCreateOption) {
        this._tempQueueCreateOption = tmpQCreateOption;
    }

    public boolean isTempQueueCreateAllowed() {
        return this._tempQueueCreateOption;
    }

    /**
     * These four methods forward to the max-size accessors of the default pool and the
     * cached-producer pool.
     */
    public void setProducerSessionPoolSize(final int defaultPoolMaxSize) {
        this.setDefaultPoolMaxSize(defaultPoolMaxSize);
    }

    public int getProducerSessionPoolSize() {
        return this.getDefaultPoolMaxSize();
    }

    public int getCacheProducersPoolSize() {
        return this.getCacheProducersPoolMaxSize();
    }

    public void setCacheProducersPoolSize(final int cacheProducersPoolMaxSize) {
        this.setCacheProducersPoolMaxSize(cacheProducersPoolMaxSize);
    }

    public void setDefaultPoolMaxSize(final int defaultPoolMaxSize) {
        this._defaultPoolMaxSize = defaultPoolMaxSize;
    }

    public int getDefaultPoolMaxSize() {
        return this._defaultPoolMaxSize;
    }

    /**
     * Values outside 0..2 are stored as 0; e.g. 5 or -1 both become 0. setFromData maps a missing
     * value to 2 instead.
     */
    public void setProducerCachingMode(final int producerCachingMode) {
        int mode = producerCachingMode;
        if (producerCachingMode < 0 || producerCachingMode > 2) {
            mode = 0;
        }
        this._producerCachingMode = mode;
    }

    public int getProducerCachingMode() {
        return this._producerCachingMode;
    }

    public void setDefaultPoolMinSize(final int defaultPoolMinSize) {
        this._defaultPoolMinSize = defaultPoolMinSize;
    }

    public int getDefaultPoolMinSize() {
        return this._defaultPoolMinSize;
    }

    public void setCacheProducersPoolMaxSize(final int cacheProducersPoolMaxSize) {
        this._cacheProducersPoolMaxSize = cacheProducersPoolMaxSize;
    }

    public int getCacheProducersPoolMaxSize() {
        return this._cacheProducersPoolMaxSize;
    }

    public void setCacheProducersPoolMinSize(final int cacheProducersPoolMinSize) {
        this._cacheProducersPoolMinSize = cacheProducersPoolMinSize;
    }

    public int getCacheProducersPoolMinSize() {
        return this._cacheProducersPoolMinSize;
    }

    public String getCacheProducersQueueList() {
        return this._cacheProducersQueueList;
    }

    public void setCacheProducersQueueList(final String cacheProducersQueueList) {
        this._cacheProducersQueueList = cacheProducersQueueList;
    }

    public void setCacheProducersTopicList(final String cacheProducersTopicList) {
        this._cacheProducersTopicList = cacheProducersTopicList;
    }

    public String getCacheProducersTopicList() {
        return this._cacheProducersTopicList;
    }

    public void setPoolTimeout(final int poolTimeout) {
        this._poolTimeout = poolTimeout;
    }

    public int getPoolTimeout() {
        return this._poolTimeout;
    }

    public void setCSQDrainInOrder(final boolean csqDrainInOrder) {
        this._csqDrainInOrder = csqDrainInOrder;
    }

    public boolean getAllowNewConnectionPerTrigger() {
        return this._allowNewConnectionPerTrigger;
    }

    public void setAllowNewConnectionPerTrigger(final boolean allowNewConnectionPerTrigger) {
        this._allowNewConnectionPerTrigger = allowNewConnectionPerTrigger;
    }

    public boolean isManageDestinations() {
        return this._manageDestinations;
    }

    public void setManageDestinations(final boolean manageDestinations) {
        this._manageDestinations = manageDestinations;
    }

    public long getProducerMaxRetryAttempts() {
        return this._producerMaxRetryAttempts;
    }

    /**
     * Takes an int but stores it in the long field read by getProducerMaxRetryAttempts.
     */
    public void setProducerMaxRetryAttempts(final int producerMaxRetryAttempts) {
        this._producerMaxRetryAttempts = producerMaxRetryAttempts;
    }

    public long getProducerRetryInterval() {
        return this._producerRetryInterval;
    }

    public void setProducerRetryInterval(final int producerRetryInterval) {
        this._producerRetryInterval = producerRetryInterval;
    }

    public boolean getAllowReplyToConsumer() {
        return this._allowReplyToConsumer;
    }

    public void setAllowReplyToConsumer(final boolean allowReplyToConsumer) {
        this._allowReplyToConsumer = allowReplyToConsumer;
    }

    /**
     * A non-null error disables an alias marked system-generated; null clears the error without
     * changing the enabled state.
     */
    public void setLastError(final Throwable lastError) {
        this._lastError = lastError;
        if (lastError != null && this._systemGenerated) {
            this._enabled = false;
        }
    }

    public boolean hasTriggerDependency() {
        return this._triggerDependency;
    }

    public void setTriggerDependency(final boolean triggerDependency) {
        this._triggerDependency = triggerDependency;
    }

    /**
     * Returns 0 and resets the counter unless t has the same toString() as the last recorded
     * error, so the count only builds up for a repeated identical failure. Example: last error "X:
     * timeout" with t "X: timeout" keeps the count; t "X: refused" or a null t resets it to 0.
     */
    public int getFailedAttempts(final Throwable t) {
        if (this._lastError == null || t == null || !t.toString().equals(this._lastError.toString())) {
            this._failedAttempts = 0;
        }
        return this._failedAttempts;
    }

    public void setFailedAttempts(final int failedAttempts) {
        this._failedAttempts = failedAttempts;
    }

    public boolean isConnected() {
        return this._connectionHandle.isActive();
    }

    /**
     * Pooling is on whenever the default pool max size is positive.
     */
    public boolean isProducerSessionPoolingEnabled() {
        return this._defaultPoolMaxSize > 0;
    }

    /**
     * Builds a SessionContextPool and stores it under the resolved Destination, or under the null
     * key for the default pool when destName is null. min is raised to at least 1. The lookup goes
     * through getDestination, so the handle must be available and the destination cache fills as a
     * side effect. Any failure is logged and swallowed, so one bad name leaves that destination
     * without its own pool but does not stop startConnection.
     */
    private void initSessionPool(final String destName, final int destType, final int min, final int max) {
        try {
            Destination destination = null;
            String name;
            if (destName != null) {
                destination = this.getDestination(destName, destType);
                // Pool label, e.g. "orders_0" for queue orders or "prices_1" for topic prices.
                name = destName + "_" + destType;
            }
            else {
                name = "default pool";
            }
            final SessionContextPool pool = new SessionContextPool((min < 1) ? 1 : min, max, this, destination, name);
            if (pool != null) {
                this._sessionPoolMap.put(destination, pool);
            }
        }
        catch (Exception e) {
            // Type 0 is logged by plain name; other types get "(topic)" appended.
            JournalLogger.logError(117, 134, new Object[] { this._name, (destType == 0) ? destName : (destName + "(topic)"), e });
            return;
        }
        if (destName == null) {
            JournalLogger.logDebug(115, 134, new Object[] { this._name, max });
        }
        else {
            JournalLogger.logDebug(116, 134, new Object[] { this._name, (destType == 0) ? destName : (destName + "(topic)"), max });
        }
    }

    /**
     * Destroys each pool, then empties the map, so getPooledSessionContext returns null until
     * startConnection builds the pools again.
     */
    private void destroySessionPool() {
        synchronized (this._sessionPoolMap) {
            final Iterator<SessionContextPool> poolsIt = this._sessionPoolMap.values().iterator();
            while (poolsIt.hasNext()) {
                SessionContextPool pool = poolsIt.next();
                if (pool != null) {
                    pool.destroy();
                    pool = null;
                }
            }
            this._sessionPoolMap.clear();
        }
    }

    /**
     * Uses the pool for the exact Destination, else the default pool under the null key, and
     * returns null when neither exists. A context older than _poolTimeout is released and another
     * allocated; if that one is also stale, its session is refreshed in place. Any failure during
     * this releases the context with the true flag and rethrows, wrapping
     * non-JMSSubsystemException errors.
     */
    public PooledSessionContext getPooledSessionContext(final Destination destination) throws ResourceUnavailableException, JMSSubsystemException {
        SessionContextPool pool = this._sessionPoolMap.get(destination);
        if (pool == null) {
            pool = this._sessionPoolMap.get(null);
            if (pool == null) {
                return null;
            }
        }
        // Allocation may return null, which is passed straight back to the caller.
        PooledSessionContext context = pool.allocate();
        if (context != null && context.hasTimedOut(this._poolTimeout)) {
            try {
                context.poolRelease();
                context = pool.allocate();
                if (context != null && context.hasTimedOut(this._poolTimeout)) {
                    context.refreshSession();
                }
            }
            catch (JMSSubsystemException ex) {
                context.poolRelease(true);
                final String msg = "JMS Producer Cache unable to refresh context for alias " + this.getName() + " because of exception: " + ex;
                JournalLogger.logWarning(998, 134, msg);
                throw ex;
            }
            catch (Throwable t) {
                context.poolRelease(true);
                final String msg = "JMS Producer Cache unable to refresh context for alias " + this.getName() + " because of runtime exception: " + t;
                JournalLogger.logWarning(998, 134, msg);
                throw new JMSSubsystemException(t);
            }
        }
        return context;
    }

    /**
     * Holds the map lock while each pool logs, so destroySessionPool cannot clear the map
     * mid-iteration.
     */
    public void logAllPoolStats() {
        synchronized (this._sessionPoolMap) {
            final Iterator<Map.Entry<Destination, SessionContextPool>> poolSet = this._sessionPoolMap.entrySet().iterator();
            while (poolSet.hasNext()) {
                final Map.Entry<Destination, SessionContextPool> poolEntry = poolSet.next();
                poolEntry.getValue().logPoolStats();
            }
        }
    }

    /**
     * Uses this alias as the ExceptionListener, so provider errors on the session reach
     * onException.
     */
    public Session createSession(final String asset, final int acknowledgeMode) throws JMSSubsystemException, ResourceUnavailableException {
        return this.createSession(asset, acknowledgeMode, this);
    }

    public Session createSession(final String asset, final int acknowledgeMode, final ExceptionListener exceptionListenerImpl) throws JMSSubsystemException, ResourceUnavailableException {
        return this._connectionHandle.createSession(asset, acknowledgeMode, exceptionListenerImpl);
    }

    public TransactedSession createTransactedSession(final String asset) throws JMSSubsystemException, ResourceUnavailableException {
        return this.createTransactedSession(asset, this);
    }

    public TransactedSession createTransactedSession(final String asset, final ExceptionListener exceptionListenerImpl) throws JMSSubsystemException, ResourceUnavailableException {
        return this._connectionHandle.createTransactedSession(asset);
    }

    public TransactedSession createTransactedSession(final String asset, final PooledSessionContext context) throws JMSSubsystemException, ResourceUnavailableException {
        return this._connectionHandle.createTransactedSession(asset, context);
    }

    public TransactedSession createTransactedSession(final String asset, final String brokerURL) throws JMSSubsystemException, ResourceUnavailableException {
        return this._connectionHandle.createTransactedSession(asset, brokerURL);
    }

    public TransactedSession createPolicyOverrideTransactedSession(final String asset, final String clusterNodes) throws JMSSubsystemException, ResourceUnavailableException {
        return this._connectionHandle.createPolicyOverrideTransactedSession(asset, clusterNodes);
    }

    /**
     * A local suspension lasts 30000 ms: suspended at t=1000, this returns true while t is below
     * 31000; after that the timestamp resets to 0 and false is returned. With no local suspension,
     * the answer comes from the connection handle.
     */
    public boolean isPublishingSuspended() {
        if (this._publishSuspendTimeStamp > 0L) {
            if (this._publishSuspendTimeStamp + 30000L > System.currentTimeMillis()) {
                return true;
            }
            this._publishSuspendTimeStamp = 0L;
            return false;
        }
        else {
            return this._connectionHandle.isPublishingSuspended();
        }
    }

    /**
     * Suspension is a timestamp rather than a flag, so isPublishingSuspended lets it lapse by
     * itself; false clears it at once.
     */
    public void setPublishSuspended(final boolean suspended) {
        if (suspended) {
            this._publishSuspendTimeStamp = System.currentTimeMillis();
        }
        else {
            this._publishSuspendTimeStamp = 0L;
        }
    }

    public ConnectionMetaData getMetaData() throws ResourceUnavailableException {
        return this._connectionHandle.getMetaData();
    }

    public ErrorResolver getErrorResolver() {
        return this._errorResolver;
    }

    /**
     * A failed keep-alive is logged and reported as false instead of being thrown.
     */
    public boolean keepAlive() {
        boolean ping = false;
        try {
            this._connectionHandle.keepAlive();
            ping = true;
        }
        catch (Exception ex) {
            JournalLogger.logError(20, 134, new String[] { this.getName(), ex.toString() });
        }
        return ping;
    }

    /**
     * Refuses when the handle is unavailable, then returns the cached Destination or looks it up
     * through the subclass hook and caches it. The cache lock is held across the lookup, so
     * concurrent callers wait rather than repeat it. JMS and naming failures become
     * JMSSubsystemException; any other exception becomes a ResourceUnavailableException with
     * setConfirmed(false).
     */
    public Destination getDestination(final String destinationName, final int destinationType) throws JMSSubsystemException, ResourceUnavailableException {
        if (!this._connectionHandle.isAvailable()) {
            throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { this._name });
        }
        final String destinationKey = destinationName + "_" + destinationType;
        synchronized (this._destinationCache) {
            Destination dest = null;
            final Object d = this._destinationCache.get(destinationKey);
            if (d != null) {
                dest = (Destination)d;
            }
            else {
                try {
                    dest = this.lookupDestination(destinationName, destinationType);
                }
                catch (JMSSubsystemException jmsse) {
                    // Rethrown unchanged so the broader Exception clause below does not rewrap it.
                    throw jmsse;
                }
                catch (InvalidDestinationException ide) {
                    throw new JMSSubsystemException(ide);
                }
                catch (NameNotFoundException nnfe) {
                    throw new JMSSubsystemException(nnfe);
                }
                catch (NamingException e) {
                    throw new JMSSubsystemException(e);
                }
                catch (Exception ex) {
                    final ResourceUnavailableException rue = new ResourceUnavailableException(ex);
                    rue.setConfirmed(false);
                    throw rue;
                }
                // Only successful lookups are cached; a failure leaves no entry, so the next call
                // tries again.
                this._destinationCache.put(destinationKey, dest);
            }
            return dest;
        }
    }
    
    /**
     * Uncached variant that hands the given InitialContext to the JNDI subclass; for any other
     * subclass it returns null. Errors are mapped the same way as in the two-argument method.
     */
    public Destination getDestination(final String destinationName, final int destinationType, InitialContext context) throws JMSSubsystemException, ResourceUnavailableException {
        if (!this._connectionHandle.isAvailable()) {
            throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { this._name });
        }
        Destination dest = null;
        try {
            if (this instanceof JNDIConnectionAlias)
                dest = ((JNDIConnectionAlias)this).lookupDestination(destinationName, destinationType, context);
        }
        catch (JMSSubsystemException jmsse) {
            throw jmsse;
        }
        catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        }
        catch (NameNotFoundException nnfe) {
            throw new JMSSubsystemException(nnfe);
        }
        catch (NamingException e) {
            throw new JMSSubsystemException(e);
        }
        catch (Exception ex) {
            ResourceUnavailableException rue = new ResourceUnavailableException(ex);
            rue.setConfirmed(false);
            throw rue;
        }
        return dest;
    }

    public abstract BrokerClientInfo getSubscriberClientInfo(final String p0);

    /**
     * Checks in order that unsubscribing is allowed, that subscriber info exists and that no
     * session is attached to the subscriber, each failure throwing with its own bundle key. Only
     * then does it open a consumer session with acknowledge mode 1 (Session.AUTO_ACKNOWLEDGE) and
     * call unsubscribe.
     */
    public void unsubscribeDurableSubscriberFromBroker(final String subscriberName) throws JMSSubsystemException {
        if (!this.canUnsubscribe()) {
            throw new JMSSubsystemException(JMSBundle.UNSUBSCRIBE_NOT_SUPPORTED, new String[] { subscriberName, this._name });
        }
        final BrokerClientInfo info = this.getSubscriberClientInfo(subscriberName);
        if (info == null) {
            throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_DEST_NULL, new String[] { subscriberName, this.getName() });
        }
        // Any session still attached to the subscriber blocks the unsubscribe.
        final BrokerClientSession[] sessions = info.sessions;
        if (sessions != null && sessions.length != 0) {
            throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS, new String[] { subscriberName, this.getName() });
        }
        final Session session = this.createSession("DEFAULT_CONSUMER_ASSET", 1);
        try {
            session.unsubscribe(subscriberName);
        }
        catch (JMSException jmse) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_UNSUBSCRIBE, JMSUtil.jmsExceptionToString(jmse));
        }
    }

    /**
     * Does nothing at this level.
     */
    public void unsubscribeDurableSubscriberFromNirvana(final String triggerName, final String subscriberName) throws JMSSubsystemException {
    }

    public Queue getTemporaryQueue() throws JMSSubsystemException, ResourceUnavailableException {
        return this._connectionHandle.getTemporaryQueue();
    }

    /**
     * Synchronized together with the two stop methods, so start and stop never interleave on one
     * alias. Returns at once if already connected or disabled. Each failing step records the error
     * through setLastError, which disables a system-generated alias, before throwing. On success
     * it sets up pools and the error resolver, notifies observers with 0, clears the
     * failed-attempt count and system-generated flag, wakes startup waiters, and schedules the
     * trigger monitor if any triggers have failed.
     */
    protected synchronized void startConnection() throws Exception {
        // Set on every call, even before the enabled check, and it applies to the whole JVM rather
        // than just this alias.
        System.setProperty("oracle.jms.j2eeCompliant", "TRUE");
        if (this.isConnected() || !this.isEnabled()) {
            return;
        }
        // Reset so that onException reacts again to the first error on the new connection.
        this._isOnExceptionCalled = false;
        ConnectionFactory connectionFactory;
        try {
            connectionFactory = this.lookupConnectionFactoryAndInitVars();
        }
        catch (Exception ex) {
            this.releasesContextResources();
            this.setLastError(ex);
            throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION_FAC, ex.toString());
        }
        catch (ExceptionInInitializerError eie) {
            String s = eie.toString();
            final Throwable eieEx = eie.getException();
            if (eieEx != null) {
                s = s + ": " + eieEx.toString();
            }
            this.releasesContextResources();
            this.setLastError(eie);
            throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION_FAC, s);
        }
        catch (Throwable t) {
            this.releasesContextResources();
            this.setLastError(t);
            throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION_FAC, t.toString());
        }
        
        try {
            this.checkForPolicy(connectionFactory);
        }
        catch (JMSSubsystemException ex) {
            this.releasesContextResources();
            this.setLastError(ex);
            throw ex;
        }
        
        // Transaction type 2 (XA) needs an XA-capable factory.
        if (this.getTransactionType() == 2 && !(connectionFactory instanceof XAConnectionFactory)) {
            final JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.TX_TYPE_MUST_BE_XA);
            this.setLastError(jmse);
            throw jmse;
        }
        try {
            this._connectionHandle.initConnection(connectionFactory);
        }
        catch (Throwable t) {
            // Closes the handle before releasing context resources, so a partly opened connection
            // does not stay behind.
            this._connectionHandle.close();
            this.releasesContextResources();
            this.setLastError(t);
            throw new JMSSubsystemException(JMSBundle.ERROR_CREATING_CONNECTION, JMSUtil.exceptionToString(t));
        }
        try {
            this._connectionHandle.startConnection();
            // Locks are taken in the order destination cache, then session pool map.
            // initSessionPool calls getDestination, which takes the cache lock again, and Java
            // monitors are reentrant.
            synchronized (this._destinationCache) {
                this._destinationCache.clear();
                // Pools are built only when default pooling is on. Named pools also need a
                // positive cached-producer max and a non-empty list, and the default pool is added
                // last under the null key. Example: queue list " a; ;b " gives pools for "a" and
                // "b" and skips the blank token.
                if (this._defaultPoolMaxSize > 0) {
                    synchronized (this._sessionPoolMap) {
                        if (this._cacheProducersPoolMaxSize > 0) {
                            if (this._cacheProducersQueueList != null && this._cacheProducersQueueList.length() > 0) {
                                final StringTokenizer st = new StringTokenizer(this._cacheProducersQueueList, ";");
                                while (st.hasMoreTokens()) {
                                    String name = st.nextToken();
                                    if (name != null) {
                                        name = name.trim();
                                        if (name.length() <= 0) {
                                            continue;
                                        }
                                        this.initSessionPool(name, 0, this._cacheProducersPoolMinSize, this._cacheProducersPoolMaxSize);
                                    }
                                }
                            }
                            if (this._cacheProducersTopicList != null && this._cacheProducersTopicList.length() > 0) {
                                final StringTokenizer st = new StringTokenizer(this._cacheProducersTopicList, ";");
                                while (st.hasMoreTokens()) {
                                    String name = st.nextToken();
                                    if (name != null) {
                                        name = name.trim();
                                        if (name.length() <= 0) {
                                            continue;
                                        }
                                        this.initSessionPool(name, 1, this._cacheProducersPoolMinSize, this._cacheProducersPoolMaxSize);
                                    }
                                }
                            }
                        }
                        this.initSessionPool(null, 0, this._defaultPoolMinSize, this._defaultPoolMaxSize);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure here closes the handle, releases context resources and is reported as a
            // ResourceUnavailableException.
            this._connectionHandle.close();
            this.releasesContextResources();
            this.setLastError(ex);
            throw new ResourceUnavailableException(ex);
        }
        // Metadata failures are ignored; the provider fields then keep their earlier values,
        // possibly null, and null selects the default resolver below.
        try {
            final ConnectionMetaData metaData = this._connectionHandle.getMetaData();
            this._providerName = metaData.getJMSProviderName();
            this._providerVersion = metaData.getProviderVersion();
            this._providerMajorVersion = metaData.getProviderMajorVersion();
            this._providerMinorVersion = metaData.getProviderMinorVersion();
        }
        catch (Exception e) {}
        // Chooses the ErrorResolver: the handle's type checks come first, then exact matches
        // against the provider-name constants, and the default resolver otherwise. A resolver that
        // is already of the right class is kept rather than replaced.
        if (this._providerName == null) {
            if (this._errorResolver == null || !(this._errorResolver instanceof DefaultErrorResolver)) {
                this._errorResolver = new DefaultErrorResolver();
            }
        }
        else if (this._connectionHandle.isNirvana() || this._providerName.equalsIgnoreCase("Universal Messaging")) {
            if (this._errorResolver == null || !(this._errorResolver instanceof UMErrorResolver)) {
                this._errorResolver = new UMErrorResolver();
            }
        }
        else if (this._connectionHandle.isBroker() || this._providerName.equals("webMethods JMS Provider")) {
            if (this._errorResolver == null || !(this._errorResolver instanceof WmErrorResolver)) {
                this._errorResolver = new WmErrorResolver();
            }
        }
        else if (this._providerName.equals("IBM WebSphere MQ")) {
            if (this._errorResolver == null || !(this._errorResolver instanceof WebSphereMQErrorResolver)) {
                this._errorResolver = new WebSphereMQErrorResolver();
            }
        }
        else if (this._providerName.equals("BEA Systems, Inc.")) {
            if (this._errorResolver == null || !(this._errorResolver instanceof DefaultErrorResolver)) {
                this._errorResolver = new DefaultErrorResolver();
            }
        }
        else if (this._providerName.equals("SonicMQ")) {
            if (this._errorResolver == null || !(this._errorResolver instanceof DefaultErrorResolver)) {
                this._errorResolver = new DefaultErrorResolver();
            }
        }
        else if (this._errorResolver == null || !(this._errorResolver instanceof DefaultErrorResolver)) {
            this._errorResolver = new DefaultErrorResolver();
        }
        JournalLogger.logDebugPlus(2, 998, 134, "JMS connection alias " + this.getName() + " setting ErrorResolver for provider " + this._providerName + " to: " + this._errorResolver);
        // The reply listener starts only once the connection is up, and only if reply-to-consumer
        // is allowed.
        if (this.getAllowReplyToConsumer()) {
            this._requestReplyHandler.startListener();
        }
        // Observable drops notifications unless setChanged is called first; code 0 tells observers
        // the connection has started.
        super.setChanged();
        super.notifyObservers(Integer.valueOf(0));
        this.setFailedAttempts(0);
        this._systemGenerated = false;
        this.aliasStarted = true;
        notifyForAliasStartup();
        // Triggers recorded as failed before or during this start get a background retry task.
        if (!this._failedTriggerMap.isEmpty()) {
            this.scheduleFailedTriggerMonitor();
        }
    }

    /**
     * Carries only the alias name and the transaction type, the latter as a string.
     */
    public IData getConnectionMetaDataAsData() {
        final IData data = IDataFactory.create();
        final IDataCursor ic = data.getCursor();
        IDataUtil.put(ic, "aliasName", this.getName());
        IDataUtil.put(ic, "transactionType", String.valueOf(this.getTransactionType()));
        ic.destroy();
        return data;
    }

    public ClientSideQueue getOutboundCSQ() {
        return this._csq;
    }

    /**
     * Compares names only; setFromData never leaves _name null or empty, and a null name would
     * make String.compareTo throw NullPointerException.
     */
    public int compareTo(final ConnectionAlias other) throws ClassCastException {
        return this.getName().compareTo(other.getName());
    }

    /**
     * Validates before assigning anything: a null or empty aliasName, or a transactionType other
     * than "0", "1" or "2", throws and leaves the fields untouched. Boolean settings accept only
     * "on" or "true". Pool settings are then normalized in a fixed order.
     */
    protected void setFromData(final IData data) throws JMSSubsystemException {
        final IDataCursor cr = data.getCursor();
        final String name = IDataUtil.getString(cr, "aliasName");
        final String clientID = IDataUtil.getString(cr, "clientID");
        final String transactionType = IDataUtil.getString(cr, "transactionType");
        // A missing csqSize reads as -1, and anything smaller is lifted to -1.
        int csqSize = IDataUtil.getInt(cr, "csqSize", -1);
        if (csqSize < -1) {
            csqSize = -1;
        }
        // The name is checked first, so a missing name is reported even when the transaction type
        // is also bad.
        if (name != null && name.length() >= 1) {
            if (transactionType != null && (transactionType.equals("0") || transactionType.equals("1") || transactionType.equals("2"))) {
                this._name = name;
                this._clientID = clientID;
                this._transactionType = Integer.valueOf(transactionType);
                this._jmsUser = IDataUtil.getString(cr, "user");
                this._classLoaderName = IDataUtil.getString(cr, "classLoader");
                this._description = IDataUtil.getString(cr, "description");
                this._enabled = IDataUtil.getBoolean(cr, "enabled", false);
                this._csqSize = csqSize;
                this._systemGenerated = IDataUtil.getBoolean(cr, "systemGenerated", false);
                // A real password is stored in the password manager under this alias's handle; a
                // null or masked value reloads the stored one instead, so a form submitted with
                // "*****" keeps the existing password.
                final String pw = IDataUtil.getString(cr, "password");
                if (pw != null && !pw.equals("*****")) {
                    this._jmsPass = this.savePassword(pw);
                }
                else {
                    this._jmsPass = this.retrievePassword();
                }
                final String csqDrainInOrderStr = IDataUtil.getString(cr, "csqDrainInOrder");
                if (csqDrainInOrderStr != null && (csqDrainInOrderStr.equals("on") || csqDrainInOrderStr.equals("true"))) {
                    this._csqDrainInOrder = true;
                }
                else {
                    this._csqDrainInOrder = false;
                }
                final String tmpQCreateOpt = IDataUtil.getString(cr, "optTempQueueCreate");
                // Temporary-queue creation defaults to on when the key is missing, and
                // reply-to-consumer can only be on when it is.
                if (tmpQCreateOpt == null) {
                    this._tempQueueCreateOption = true;
                }
                else if (tmpQCreateOpt.equals("on") || tmpQCreateOpt.equals("true")) {
                    this._tempQueueCreateOption = true;
                }
                else {
                    this._tempQueueCreateOption = false;
                }
                if (this._tempQueueCreateOption) {
                    final String allowReplyToConsumer = IDataUtil.getString(cr, "allowReplyToConsumer");
                    if (allowReplyToConsumer == null) {
                        this._allowReplyToConsumer = false;
                    }
                    else if (allowReplyToConsumer.equals("on") || allowReplyToConsumer.equals("true")) {
                        this._allowReplyToConsumer = true;
                    }
                    else {
                        this._allowReplyToConsumer = false;
                    }
                }
                else {
                    this._allowReplyToConsumer = false;
                }
                final String manageDestinationsStr = IDataUtil.getString(cr, "manageDestinations");
                if (manageDestinationsStr != null && (manageDestinationsStr.equals("on") || manageDestinationsStr.equals("true"))) {
                    this._manageDestinations = true;
                }
                else {
                    this._manageDestinations = false;
                }
                final String allowNewConnectionPerTriggerStr = IDataUtil.getString(cr, "allowNewConnectionPerTrigger");
                if (allowNewConnectionPerTriggerStr != null && (allowNewConnectionPerTriggerStr.equals("on") || allowNewConnectionPerTriggerStr.equals("true"))) {
                    this._allowNewConnectionPerTrigger = true;
                }
                else {
                    this._allowNewConnectionPerTrigger = false;
                }
                this._defaultPoolMaxSize = IDataUtil.getInt(cr, "producerSessionPoolSize", 0);
                this._defaultPoolMinSize = IDataUtil.getInt(cr, "producerSessionPoolMinSize", 0);
                this._cacheProducersPoolMaxSize = IDataUtil.getInt(cr, "cacheProducersPoolSize", 0);
                this._cacheProducersPoolMinSize = IDataUtil.getInt(cr, "cacheProducersPoolMinSize", 0);
                this._cacheProducersQueueList = IDataUtil.getString(cr, "cacheProducersQueueList");
                this._cacheProducersTopicList = IDataUtil.getString(cr, "cacheProducersTopicList");
                this._producerMaxRetryAttempts = IDataUtil.getLong(cr, "producerMaxRetryAttempts", 0L);
                this._producerRetryInterval = IDataUtil.getLong(cr, "producerRetryInterval", 0L);
                // -1 marks a missing key and maps to 2; any other value outside 0..2 becomes 0.
                this._producerCachingMode = IDataUtil.getInt(cr, "producerCachingMode", -1);
                if (this._producerCachingMode == -1) {
                    this._producerCachingMode = 2;
                }
                else if (this._producerCachingMode < 0 || this._producerCachingMode > 2) {
                    this._producerCachingMode = 0;
                }
                // Values above Integer.MAX_VALUE become 0 rather than wrapping in the int cast; -1
                // for a missing key is kept unless the caching mode is 0.
                final long poolTimeoutAsLong = IDataUtil.getLong(cr, "poolTimeout", -1L);
                if (poolTimeoutAsLong > 2147483647L) {
                    this._poolTimeout = 0;
                }
                else {
                    this._poolTimeout = (int)poolTimeoutAsLong;
                }
                // A zero default max turns everything off (its min, the cached pools, caching
                // mode); caching mode 0 then fixes the timeout at 60000. A zero cached max clears
                // its min and both lists. Positive maxes get a min of at least 1, and a min above
                // its max is cut down. Example: max 5, min 0, cached max 0 gives min 1, cached min
                // 0 and empty lists; max 2 with min 8 gives min 2.
                if (this._defaultPoolMaxSize == 0) {
                    this._defaultPoolMinSize = 0;
                    this._cacheProducersPoolMaxSize = 0;
                    this._producerCachingMode = 0;
                }
                if (this._producerCachingMode == 0) {
                    this._poolTimeout = 60000;
                }
                if (this._cacheProducersPoolMaxSize == 0) {
                    this._cacheProducersPoolMinSize = 0;
                    this._cacheProducersQueueList = "";
                    this._cacheProducersTopicList = "";
                }
                if (this._defaultPoolMaxSize > 0 && this._defaultPoolMinSize == 0) {
                    this._defaultPoolMinSize = 1;
                }
                if (this._cacheProducersPoolMaxSize > 0 && this._cacheProducersPoolMinSize == 0) {
                    this._cacheProducersPoolMinSize = 1;
                }
                if (this._defaultPoolMinSize > this._defaultPoolMaxSize) {
                    this._defaultPoolMinSize = this._defaultPoolMaxSize;
                }
                if (this._cacheProducersPoolMinSize > this._cacheProducersPoolMaxSize) {
                    this._cacheProducersPoolMinSize = this._cacheProducersPoolMaxSize;
                }
                cr.destroy();
                return;
            }
            throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] { "transactionType", String.valueOf(transactionType) });
        }
        throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAliasName");
    }

    /**
     * Writes the settings under the keys setFromData reads, mostly as strings. Instead of the
     * password it writes the password-manager handle; the masked password is added only with
     * runtime data, and only when a password is set.
     */
    public IData getAsData(final boolean includeRuntimeData) {
        final IData data = IDataFactory.create();
        final IDataCursor cr = data.getCursor();
        IDataUtil.put(cr, "aliasName", this._name);
        IDataUtil.put(cr, "description", this._description);
        IDataUtil.put(cr, "clientID", this._clientID);
        IDataUtil.put(cr, "user", this._jmsUser);
        IDataUtil.put(cr, "handle", this.constructPasswordHandle());
        IDataUtil.put(cr, "classLoader", this.getClassLoaderName());
        IDataUtil.put(cr, "enabled", String.valueOf(this.isEnabled()));
        IDataUtil.put(cr, "csqSize", String.valueOf(this._csqSize));
        IDataUtil.put(cr, "csqDrainInOrder", String.valueOf(this._csqDrainInOrder));
        IDataUtil.put(cr, "optTempQueueCreate", String.valueOf(this._tempQueueCreateOption));
        IDataUtil.put(cr, "transactionType", String.valueOf(this._transactionType));
        IDataUtil.put(cr, "systemGenerated", String.valueOf(this._systemGenerated));
        IDataUtil.put(cr, "manageDestinations", String.valueOf(this._manageDestinations));
        IDataUtil.put(cr, "allowNewConnectionPerTrigger", String.valueOf(this._allowNewConnectionPerTrigger));
        IDataUtil.put(cr, "producerCachingMode", String.valueOf(this._producerCachingMode));
        IDataUtil.put(cr, "producerSessionPoolSize", String.valueOf(this._defaultPoolMaxSize));
        IDataUtil.put(cr, "producerSessionPoolMinSize", String.valueOf(this._defaultPoolMinSize));
        IDataUtil.put(cr, "cacheProducersPoolSize", String.valueOf(this._cacheProducersPoolMaxSize));
        IDataUtil.put(cr, "cacheProducersPoolMinSize", String.valueOf(this._cacheProducersPoolMinSize));
        IDataUtil.put(cr, "cacheProducersQueueList", this._cacheProducersQueueList);
        IDataUtil.put(cr, "cacheProducersTopicList", this._cacheProducersTopicList);
        // These four are stored as numbers and a boolean rather than strings.
        IDataUtil.put(cr, "poolTimeout", this._poolTimeout);
        IDataUtil.put(cr, "producerMaxRetryAttempts", this._producerMaxRetryAttempts);
        IDataUtil.put(cr, "producerRetryInterval", this._producerRetryInterval);
        IDataUtil.put(cr, "allowReplyToConsumer", this._allowReplyToConsumer);
        if (includeRuntimeData) {
            IDataUtil.put(cr, "connected", String.valueOf(this.isConnected()));
            if (this._lastError != null) {
                IDataUtil.put(cr, "lastError", this._lastError.toString());
            }
            if (this._csq != null) {
                IDataUtil.put(cr, "messageCount", this._csq.getMessageCount());
            }
            else {
                IDataUtil.put(cr, "messageCount", -1);
            }
            IDataUtil.put(cr, "hasTriggers", this._triggerDependency);
            if (this._jmsPass != null && this._jmsPass.length() > 0) {
                IDataUtil.put(cr, "password", "*****");
            }
            IDataUtil.put(cr, "isBroker", this.isBroker());
            IDataUtil.put(cr, "isNirvana", this.isNirvana());
        }
        cr.destroy();
        return data;
    }

    /**
     * Together these let only the first onException per connection do any work; startConnection
     * and the store-deleted branch reset the flag.
     */
    private Object _onExceptionLock = new Object();
    private volatile boolean _isOnExceptionCalled = false;

    /**
     * Ignored once the handle is inactive. The first call on an active connection builds a message
     * from cause, linked exception and error code and logs it. For the "UM_storeDeleted" code it
     * only clears the destination cache and re-arms after a 100 ms pause; otherwise it stops the
     * connection and records the error. Further calls return at once until the flag is reset.
     */
    public void onException(final JMSException jmse) {
        if (this._connectionHandle.isActive()) {
            synchronized (this._onExceptionLock) {
                if (this._isOnExceptionCalled) {
                    return;
                }
                this._isOnExceptionCalled = true;
            }
            
            // Example message: "<exception> [Caused by] <cause> [Linked Exception] <linked> [Error
            // Code] <code>", each part present only when non-null.
            String msg = jmse.toString();
            final Exception linkedEx = jmse.getLinkedException();
            final Throwable causedEx = jmse.getCause();
            final String errorCode = jmse.getErrorCode();
            if (causedEx != null) {
                msg = msg + " [Caused by] " + causedEx.toString();
            }
            if (linkedEx != null) {
                msg = msg + " [Linked Exception] " + linkedEx.toString();
            }
            if (errorCode != null) {
                msg = msg + " [Error Code] " + errorCode;
            }
            JournalLogger.logError(16, 134, this.getName(), msg);
            this.logError(jmse);
            // A deleted store only invalidates cached destinations: the connection stays up, and
            // clearing the flag lets later errors be handled.
            if (errorCode != null && errorCode.equalsIgnoreCase("UM_storeDeleted")) {
                synchronized (this._destinationCache) {
                    this._destinationCache.clear();
                }
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {}
                this._isOnExceptionCalled = false;
                return;
            }
            // stopConnection runs before setLastError, so a system-generated alias is disabled
            // only after teardown.
            this.stopConnection();
            this.setLastError(jmse);
        }
    }
    
    /**
     * Walks the cause chain to its deepest cause, appending each class and message, then logs the
     * stack trace of that deepest cause (or of t itself when it has none), followed by the linked
     * exception's trace when there is one.
     */
    private void logError(final JMSException t) {
        final StringBuffer message = new StringBuffer();
        message.append(t.getLocalizedMessage());
        String stacktrace = null;
        Throwable outer = t;
        for (Throwable cause = outer.getCause(); cause != null; cause = outer.getCause()) {
            outer = cause;
            message.append("\nCaused by: ");
            message.append(outer.getClass().getName());
            message.append(": ");
            message.append(outer.getLocalizedMessage());
        }
        stacktrace = this.stackTraceToString(outer);
        final Throwable link = t.getLinkedException();
        if (link != null) {
            final String linkedStacktrace = this.stackTraceToString(link);
            if (linkedStacktrace != null) {
                stacktrace = stacktrace + "\nLinked Exception: " + linkedStacktrace;
            }
        }
        final String errorMessage = JournalLogger.getString(ConnectionAlias._bundle, 134, 16, new Object[] { this.getName(), message.toString() });
        Server.logError(stacktrace, errorMessage);
    }
    
    /**
     * Formats the class name, localized message and one "\n\tat" line per frame; causes are not
     * included.
     */
    private String stackTraceToString(final Throwable throwable) {
        final StringBuffer out = new StringBuffer();
        out.append(throwable.getClass().getName());
        out.append(": ");
        out.append(throwable.getLocalizedMessage());
        final StackTraceElement[] trace = throwable.getStackTrace();
        for (int i = 0; i < trace.length; ++i) {
            out.append("\n\tat ");
            out.append(trace[i].toString());
        }
        return out.toString();
    }

    /**
     * Cancels the retry monitor even when already inactive, then returns if inactive. Otherwise
     * the order is: stop the reply listener, stop the handle, notify observers with code 1 while
     * the connection is stopped but still open, close it, then clear the destination cache, pools
     * and failed triggers.
     */
    synchronized void stopConnection() {
        this.cancelFailedTriggerMonitor();
        if (!this._connectionHandle.isActive()) {
            return;
        }
        if (this._requestReplyHandler != null) {
            this._requestReplyHandler.stopListener();
        }
        this._connectionHandle.stop();
        super.setChanged();
        super.notifyObservers(Integer.valueOf(1));
        this._connectionHandle.close();
        synchronized (this._destinationCache) {
            this._destinationCache.clear();
        }
        this.destroySessionPool();
        this.clearFailedTriggerMap();
        this.aliasStarted = false;
    }

    /**
     * Like stopConnection, but observers get code 3 before the handle stops, and the thread sleeps
     * delay milliseconds between stop and close; an interrupt just ends the sleep early. The
     * destination cache is left as it is.
     */
    synchronized void stopConnectionWithDelay(final int delay) {
        this.cancelFailedTriggerMonitor();
        if (!this._connectionHandle.isActive()) {
            return;
        }
        if (this._requestReplyHandler != null) {
            this._requestReplyHandler.stopListener();
        }
        super.setChanged();
        super.notifyObservers(Integer.valueOf(3));
        this._connectionHandle.stop();
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException ex) {}
        this._connectionHandle.close();
        this.destroySessionPool();
        this.clearFailedTriggerMap();
        this.aliasStarted = false;
    }

    /**
     * Only notifies observers with code 2 and clears the started flag; the connection itself is
     * closed by stopConnection.
     */
    void shutdown() {
        super.setChanged();
        super.notifyObservers(Integer.valueOf(2));
        this.aliasStarted = false;
    }

    /**
     * Retries triggers that failed while running, which increments each matching entry's count, so
     * the throttling in getFailedTriggersForRetry decides which triggers are retried on a given
     * call.
     */
    void monitorDependentState() {
        final String[] failedTriggerList = this.getFailedTriggersForRetry(FailedStateCode.TRIGGER_FAILED_WHILE_RUNNING);
        if (failedTriggerList != null && failedTriggerList.length > 0) {
            final JMSTriggerConfiguration triggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
            triggerConfig.startTriggers(this, failedTriggerList);
        }
    }

    /**
     * Retries every trigger that failed to start, without counting the attempt; returns true when
     * nothing is left to retry or every restart succeeds.
     */
    boolean restartTriggersThatFailedToStart() {
        boolean totalSuccess = true;
        final String[] failedTriggerList = this.getFailedTriggersForRetry(FailedStateCode.TRIGGER_FAILED_WHILE_STARTING, false);
        if (failedTriggerList != null && failedTriggerList.length > 0) {
            final JMSTriggerConfiguration triggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
            totalSuccess = triggerConfig.startTriggers(this, failedTriggerList);
        }
        return totalSuccess;
    }

    /**
     * Only a disabled alias can be destroyed; failure to destroy its client-side queue is logged,
     * not thrown.
     */
    void destroy() throws Exception {
        if (this.isEnabled()) {
            throw new JMSSubsystemException(JMSBundle.CANNOT_DELETE_ENABLED_ALIASES);
        }
        try {
            final ClientSideQueueFactory csqFactory = JMSSubsystem.getInstance().getClientSideQueueFactory();
            if (csqFactory != null) {
                csqFactory.destroy(this.getName());
            }
        }
        catch (Exception ex) {
            JournalLogger.logError(17, 134, this.getName(), ex.toString());
        }
    }

    public String constructPasswordHandle() {
        return constructPasswordHandle(this._name);
    }

    /**
     * Example: alias "orders" gives "wm.is.admin.jmsConnectionAlias.orders", the key used with the
     * password manager and written to getAsData.
     */
    public static String constructPasswordHandle(final String name) {
        return "wm.is.admin.jmsConnectionAlias." + name;
    }

    /**
     * Replaces at-sign, backslash, hash, slash and equals characters in a generated UUID string
     * with underscores.
     */
    public static String generateUniqueID() {
        String unique = UUID.generate();
        unique = unique.replace('@', '_');
        unique = unique.replace('\\', '_');
        unique = unique.replace('#', '_');
        unique = unique.replace('/', '_');
        unique = unique.replace('=', '_');
        return unique;
    }

    /**
     * Returns the given password on success, or null after logging a failure, and that result
     * becomes _jmsPass. A null password is stored as the empty string, but null is still returned.
     */
    private String savePassword(final String password) {
        final String handle = this.constructPasswordHandle();
        final String pw = (password == null) ? "" : password;
        final WmSecureString secPw = new WmSecureString(pw);
        try {
            OutboundPasswordManager.storePassword(handle, secPw);
            return password;
        }
        catch (PasswordManagerException pme) {
            JournalLogger.logError(91, 134, handle, pme);
            return null;
        }
    }

    /**
     * Returns null when nothing is stored or retrieval fails; failures are logged, not thrown.
     */
    private String retrievePassword() {
        final String handle = this.constructPasswordHandle();
        String returnPass = null;
        try {
            final WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
            if (secPw != null) {
                returnPass = secPw.toString();
            }
        }
        catch (PasswordManagerException pme) {
            JournalLogger.logError(90, 134, handle, pme);
        }
        return returnPass;
    }

    public void notifyAssetClosing(final String assetName) {
        this._connectionHandle.closeConnectionForAsset(assetName);
    }

    /**
     * Acts only when per-trigger connections are allowed; otherwise the shared connection is left
     * running.
     */
    public void stopConnectionForAsset(final String assetName) {
        if (this._allowNewConnectionPerTrigger) {
            this._connectionHandle.stopConnectionForAsset(assetName);
        }
    }

    /**
     * False for one provider-name constant or when a cluster policy is in use.
     */
    public boolean canInterruptRetrieval() {
        return !"IBM WebSphere MQ".equals(this._providerName) && !this.isUsingClusterPolicy();
    }

    /**
     * Skips with a debug log when the "WebServices" feature is unavailable. Otherwise it refreshes
     * each trigger returned for argument 1 that belongs to this alias, logging errors per trigger
     * so one failure does not stop the rest.
     */
    protected void refreshWSD() {
        if (!Features.isAvailable("WebServices")) {
            final String exceptionMessage = Features.getExceptionMessage("WebServices");
            JournalLogger.logDebugPlus(2, 998, 134, "refreshWSD task is skipped, because: " + exceptionMessage);
            return;
        }
        final String[] triggers = JMSTriggerFacade.getSortedJMSTriggerNames(1);
        if (triggers != null && triggers.length > 0) {
            for (int i = 0; i < triggers.length; ++i) {
                try {
                    final JMSTriggerFacade facade = new JMSTriggerFacade(triggers[i]);
                    if (this.getName().equals(facade.getAliasName())) {
                        facade.refreshWSD();
                    }
                }
                catch (Throwable t) {
                    Server.logError(t);
                }
            }
        }
    }

    /**
     * Returns at once if the alias has started; otherwise blocks until notifyForAliasStartup with
     * no timeout, and an interrupt ends the wait without an error.
     */
    public void waitForAliasStartup() {
        synchronized (this.startupLock) {
            if (this.aliasStarted) {
                return;
            }
            try {
                this.startupLock.wait();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Ignores null or empty names and null codes. A repeated report increments the existing
     * entry's count and keeps the code it was first recorded with.
     */
    public void addFailedTrigger(final String triggerName, final FailedStateCode code) {
        if (triggerName == null || triggerName.length() < 1 || code == null) {
            return;
        }
        synchronized (this._failedTriggerMap) {
            if (this._failedTriggerMap.containsKey(triggerName)) {
                this._failedTriggerMap.get(triggerName).increment();
            }
            else {
                this._failedTriggerMap.put(triggerName, new FailedState(code));
            }
        }
    }

    public void removeFailedTrigger(final String triggerName) {
        synchronized (this._failedTriggerMap) {
            this._failedTriggerMap.remove(triggerName);
        }
    }

    public void clearFailedTriggerMap() {
        synchronized (this._failedTriggerMap) {
            this._failedTriggerMap.clear();
        }
    }

    public String[] getFailedTriggersForRetry(final FailedStateCode code) {
        return this.getFailedTriggersForRetry(code, true);
    }

    /**
     * Collects names whose code matches, where null matches all. With shouldIncrement, each match
     * is counted first and returned only while its count is 5 or less, then only on every fifth
     * count. Example: counts 1 to 5 are returned, 6 to 9 skipped, 10 and 15 returned.
     */
    public String[] getFailedTriggersForRetry(final FailedStateCode code, final boolean shouldIncrement) {
        if (this._failedTriggerMap.isEmpty()) {
            return new String[0];
        }
        final List<String> triggers = new ArrayList<String>();
        synchronized (this._failedTriggerMap) {
            for (final Map.Entry<String, FailedState> entry : this._failedTriggerMap.entrySet()) {
                final String triggerName = entry.getKey();
                final FailedState failedState = entry.getValue();
                if (code == null || code.equals(failedState.code)) {
                    if (shouldIncrement) {
                        failedState.increment();
                        if (failedState.retryCount <= 5 || failedState.retryCount % 5 == 0) {
                            triggers.add(triggerName);
                        }
                    }
                    else {
                        triggers.add(triggerName);
                    }
                }
            }
        }
        return triggers.toArray(new String[triggers.size()]);
    }

    /**
     * Same code filter as getFailedTriggersForRetry, without counting or throttling.
     */
    public String[] getFailedTriggers(final FailedStateCode code) {
        if (this._failedTriggerMap.isEmpty()) {
            return new String[0];
        }
        final List<String> triggers = new ArrayList<String>();
        synchronized (this._failedTriggerMap) {
            for (final Map.Entry<String, FailedState> entry : this._failedTriggerMap.entrySet()) {
                final String triggerName = entry.getKey();
                final FailedState failedState = entry.getValue();
                if (code == null || code.equals(failedState.code)) {
                    triggers.add(triggerName);
                }
            }
        }
        return triggers.toArray(new String[triggers.size()]);
    }

    static {
        // Example: a configured value of 0 or -3 becomes 10, while 25 stays 25.
        int timeout = Config.getIntProperty(10, "watt.server.jms.producer.poll.timeout");
        if (timeout < 1) {
            timeout = 10;
        }
        pollTimeout = timeout;
        _monitorLock = new Object();
        // Defaults: 6 monitor runs, 30 seconds apart.
        ConnectionAlias.TRIGGER_RETRY_COUNT = Config.getIntProperty(6, "watt.server.jms.trigger.startupFailure.restartTaskRetryCount");
        ConnectionAlias.TRIGGER_RETRY_INTERVAL = Config.getPositiveIntProperty(30, "watt.server.jms.trigger.startupFailure.restartTaskRetryInterval");
    }
    
    /**
     * Per-trigger failure record: the code it was first reported with, first and latest times, and
     * a retry count starting at 0.
     */
    private class FailedState
    {
        FailedStateCode code;
        long initialEntry;
        long lastEntry;
        int retryCount;
        
        private FailedState(final FailedStateCode code) {
            this.code = code;
            this.initialEntry = System.currentTimeMillis();
            this.lastEntry = this.initialEntry;
            this.retryCount = 0;
        }
        
        /**
         * Updates the latest time and count together; callers hold the failed-trigger map lock.
         */
        private void increment() {
            this.lastEntry = System.currentTimeMillis();
            ++this.retryCount;
        }
    }
    
    public enum FailedStateCode
    {
        TRIGGER_FAILED_WHILE_REGISTERING, 
        TRIGGER_FAILED_WHILE_STARTING, 
        TRIGGER_FAILED_WHILE_RUNNING
    }
    
    /**
     * Replaces any earlier task with a new one, so the run count starts again from 0 on each
     * start. The first run comes one interval after scheduling, and each later run one interval
     * after the previous run ends.
     */
    private void scheduleFailedTriggerMonitor() {
        if (ConnectionAlias.TRIGGER_RETRY_COUNT > 0 && ConnectionAlias.TRIGGER_RETRY_INTERVAL > 0) {
            JournalLogger.logInfo(998, 134, "JMS connection alias " + this.getName() + " was unable to start all associated triggers. The connection alias will attempt to restart these triggers in the background. [retry count=" + ConnectionAlias.TRIGGER_RETRY_COUNT + ", retry interval=" + ConnectionAlias.TRIGGER_RETRY_INTERVAL + " seconds.");
            synchronized (ConnectionAlias._monitorLock) {
                if (this._monitorHandle != null) {
                    this._monitorHandle.cancel(false);
                    this._monitorHandle = null;
                }
                this._monitorHandle = this._scheduler.scheduleWithFixedDelay(new FailedTriggerMonitor(ConnectionAlias.TRIGGER_RETRY_COUNT), ConnectionAlias.TRIGGER_RETRY_INTERVAL, ConnectionAlias.TRIGGER_RETRY_INTERVAL, TimeUnit.SECONDS);
            }
        }
    }
    
    /**
     * cancel(false) lets a run already in progress finish; clearing the handle lets a later
     * schedule start fresh.
     */
    private void cancelFailedTriggerMonitor() {
        JournalLogger.logDebugPlus(2, 998, 134, "JMS connection alias " + this.getName() + " is canceling the trigger restart task.");
        synchronized (ConnectionAlias._monitorLock) {
            if (this._monitorHandle != null) {
                this._monitorHandle.cancel(false);
                this._monitorHandle = null;
            }
        }
    }
    
    /**
     * Runs at most _repeat times and stops early when the alias is disconnected, nothing is left
     * to restart, or all restarts succeed. It cancels itself through cancelFailedTriggerMonitor on
     * the outer alias.
     */
    class FailedTriggerMonitor implements Runnable
    {
        int _repeat;
        int _count;
        
        FailedTriggerMonitor(final int repeat) {
            this._repeat = repeat;
        }
        
        /**
         * Example with _repeat 6: if restarts keep failing, the sixth run cancels the task; if the
         * third run succeeds, the task is cancelled then.
         */
        public void run() {
            ++this._count;
            JournalLogger.logDebugPlus(2, 998, 134, "JMS connection alias " + ConnectionAlias.this.getName() + " is executing the trigger restart task [attempt = " + this._count + " of " + this._repeat + "].");
            boolean isTaskComplete = false;
            if (!ConnectionAlias.this.isConnected()) {
                JournalLogger.logDebugPlus(2, 998, 134, "Trigger restart task stopped because JMS connection alias " + ConnectionAlias.this.getName() + " is not connected.");
                isTaskComplete = true;
            }
            else {
                // Only start failures are retried here, and without incrementing, so the task's
                // own run count is the only limit.
                final String[] failedTriggerList = ConnectionAlias.this.getFailedTriggersForRetry(FailedStateCode.TRIGGER_FAILED_WHILE_STARTING, false);
                if (failedTriggerList == null || failedTriggerList.length < 1) {
                    JournalLogger.logDebugPlus(2, 998, 134, "Trigger restart task stopped because JMS connection alias " + ConnectionAlias.this.getName() + " has no triggers that require restart.");
                    isTaskComplete = true;
                }
                else {
                    JournalLogger.logDebugPlus(4, 998, 134, "Trigger restart task is attempting to restart failed triggers for JMS connection alias " + ConnectionAlias.this.getName() + ".");
                    isTaskComplete = ConnectionAlias.this.restartTriggersThatFailedToStart();
                    if (isTaskComplete) {
                        JournalLogger.logInfo(998, 134, "JMS connection alias " + ConnectionAlias.this.getName() + " has successfully restarted all failed triggers.");
                    }
                    else {
                        JournalLogger.logDebugPlus(2, 998, 134, "Trigger restart task was unable to restart all failed triggers for connection alias " + ConnectionAlias.this.getName() + ".");
                    }
                }
            }
            // Cancels itself from inside the scheduler thread; the current run completes normally.
            if (this._count >= this._repeat || isTaskComplete) {
                ConnectionAlias.this.cancelFailedTriggerMonitor();
            }
        }
    }

    /**
     * Lists fields for diagnostics; the password shows only as the mask, or null when none is set.
     */
    @Override
	public String toString() {
    	final StringBuilder sb = new StringBuilder("ConnectionAlias{");
    	sb.append("_sessionPoolMap=").append(_sessionPoolMap);
    	sb.append(", _connectionHandle=").append(_connectionHandle);
    	sb.append(", _destinationCache=").append(_destinationCache);
    	sb.append(", _csq=").append(_csq);
    	sb.append(", _errorResolver=").append(_errorResolver);
    	sb.append(", _name='").append(_name).append('\'');
    	sb.append(", _description='").append(_description).append('\'');
    	sb.append(", _clientID='").append(_clientID).append('\'');
    	sb.append(", _classLoaderName='").append(_classLoaderName).append('\'');
    	sb.append(", _jmsUser='").append(_jmsUser).append('\'');
    	sb.append(", _jmsPass='").append(_jmsPass == null ? null : displayPass).append('\'');
    	sb.append(", _transactionType=").append(_transactionType);
    	sb.append(", _enabled=").append(_enabled);
    	sb.append(", _csqSize=").append(_csqSize);
    	sb.append(", _csqDrainInOrder=").append(_csqDrainInOrder);
    	sb.append(", _manageDestinations=").append(_manageDestinations);
    	sb.append(", _allowNewConnectionPerTrigger=").append(_allowNewConnectionPerTrigger);
    	sb.append(", _providerName='").append(_providerName).append('\'');
    	sb.append(", _providerVersion='").append(_providerVersion).append('\'');
    	sb.append(", _providerMajorVersion=").append(_providerMajorVersion);
    	sb.append(", _providerMinorVersion=").append(_providerMinorVersion);
    	sb.append(", _systemGenerated=").append(_systemGenerated);
    	sb.append(", _tempQueueCreateOption=").append(_tempQueueCreateOption);
    	sb.append(", _producerCachingMode=").append(_producerCachingMode);
    	sb.append(", _defaultPoolMaxSize=").append(_defaultPoolMaxSize);
    	sb.append(", _defaultPoolMinSize=").append(_defaultPoolMinSize);
    	sb.append(", _cacheProducersPoolMaxSize=").append(_cacheProducersPoolMaxSize);
    	sb.append(", _cacheProducersPoolMinSize=").append(_cacheProducersPoolMinSize);
    	sb.append(", _cacheProducersQueueList='").append(_cacheProducersQueueList).append('\'');
    	sb.append(", _cacheProducersTopicList='").append(_cacheProducersTopicList).append('\'');
    	sb.append(", _poolTimeout=").append(_poolTimeout);
    	sb.append(", _producerMaxRetryAttempts=").append(_producerMaxRetryAttempts);
    	sb.append(", _producerRetryInterval=").append(_producerRetryInterval);
    	sb.append(", _lastError=").append(_lastError);
    	sb.append(", _triggerDependency=").append(_triggerDependency);
    	sb.append(", _failedAttempts=").append(_failedAttempts);
    	sb.append(", _clusterPolicy=").append(_clusterPolicy);
    	sb.append(", _isUsingClusterPolicy=").append(_isUsingClusterPolicy);
    	sb.append(", _isClusterPolicyOverride=").append(_isClusterPolicyOverride);
    	sb.append(", _isXAMultiSend=").append(_isXAMultiSend);
    	sb.append(", _isBEMultiSend=").append(_isBEMultiSend);
    	sb.append(", startupLock=").append(startupLock);
    	sb.append(", aliasStarted=").append(aliasStarted);
    	sb.append(", _onExceptionLock=").append(_onExceptionLock);
    	sb.append(", _isOnExceptionCalled=").append(_isOnExceptionCalled);
    	sb.append('}');
    	return sb.toString();
	}

	protected abstract void checkDependencies();
    
    protected abstract ConnectionFactory lookupConnectionFactory() throws Exception;
    
    /**
     * Called first in startConnection; any Exception or Error it throws is reported as a
     * connection-factory error after releasesContextResources.
     */
    protected abstract ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception;
    
    /**
     * Called by getDestination on a cache miss, with the same name and type integer it received.
     */
    protected abstract Destination lookupDestination(final String p0, final int p1) throws Exception;
    
    /**
     * Called on each failed start before the error is recorded.
     */
    protected abstract void releasesContextResources();
    
    protected abstract int getAssociationType();
    
    /**
     * Runs after the factory lookup and before the XA check; a JMSSubsystemException here releases
     * context resources and is recorded, then rethrown.
     */
    protected abstract void checkForPolicy(final ConnectionFactory p0) throws JMSSubsystemException;
    
    protected abstract void checkUpdateStatus();
    
    protected abstract boolean isUpdating();

    /**
     * True only for a JNDI alias whose JNDI security flag is set.
     */
    public boolean isWeblogicJNDISecured() {
        return this instanceof JNDIConnectionAlias && ((JNDIConnectionAlias) this).isJndiSecurityEnabled();
    }

    /**
     * Always false at this level.
     */
    public boolean isHorizontalScalabilityEnabled() {
        return false;
    }

    public abstract Destination createNirvanaQueue(final String p0, final String p1) throws JMSSubsystemException;

    public abstract Destination createNirvanaTopic(final String p0, final String p1) throws JMSSubsystemException;

    public abstract String[] listNirvanaDurableSubscribers(final String p0) throws JMSSubsystemException;
}
