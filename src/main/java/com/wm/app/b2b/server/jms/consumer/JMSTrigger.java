/*
 * Runs a JMS trigger node. It starts one or more Consumer objects on a shared thread pool for a
 * connection alias, routes each delivered message or batch to a service picked by ordered routing
 * rules, and tracks AND/XOR join progress through JoinDBUtil. register, enableTrigger and the
 * hot-deployment callbacks lead into startTrigger, while unregister, disableTrigger and the
 * suspend calls act on the running consumers. consumerList and consumersReady are shared state
 * guarded by consumerLock. nodeData holds a deep copy of the node document; code that changes the
 * enabled flag locks on it and writes it back.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.zallador.g11n.util.iContext;
import com.zallador.msc.Features;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeSource;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.message.SimpleMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.wss.JMSMessageConsumer;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.msg.IMessage;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The same instance serves as hot-deployment listener, JMS ExceptionListener and invoke source, so
 * HotDeploymentManager, audit records and connection code all get this object rather than an
 * individual consumer.
 */
public class JMSTrigger extends NSJMSTrigger implements HotDeploymentLifecycleHandler, ExceptionListener, InvokeSource {

    /**
     * Values returned by getState. STATE_ENABLED (0) is also the first state written into a join
     * record by createTriggerState, so join code compares stored states against it.
     */
    public static final int STATE_ENABLED = 0;
    public static final int STATE_DISABLED = 1;
    public static final int STATE_SUSPENDED_TEMP = 2;
    public static final int TRIGGER_STOP_EVENT = 0;
    public static final int TRIGGER_THROTTLE_CHANGE_EVENT = 1;
    /**
     * Prefix for each consumer's id: startTrigger appends the consumer index, giving
     * _WMIS_CONNECTION_ID0, _WMIS_CONNECTION_ID1 and so on.
     */
    public static final String CONNECTION_ID = "_WMIS_CONNECTION_ID";
    /**
     * These three keys are added to the "trigger" sub-document by getAsData; of them, setFromData
     * reads back only wseAlias.
     */
    private static final String KEY_TOTAL_THROTTLED_SESSIONS = "totalThrottledSessions";
    private static final String KEY_JMS_CONNECTION_ALIAS_TYPE = "aliasType";
    private static final String KEY_JMS_WSE_ALIAS = "wseAlias";
    /**
     * startTrigger caps the consumer count at this value and validate rejects any connectionCount
     * above it.
     */
    private static final int MAX_CONNECTION_COUNT = 10;
    /**
     * Created lazily by getServerSession and then kept for the life of the trigger; it stays null
     * if creation failed, so the next call tries again.
     */
    private Session serverSession;
    /**
     * Holds the latest start or validation failure; a successful startTrigger resets it to null.
     */
    private Throwable lastError;
    /**
     * Replaced by a deep copy on each setFromData. isEnabledOnDisk and setEnabledOnDisk work on
     * its "trigger" entry, updateNode persists it, and enable, disable and update code also use it
     * as a lock object.
     */
    private IData nodeData; //full document of the NSJMSTrigger
    /**
     * startTrigger assigns a fresh list on each start. It is null before the first start, which is
     * why every status check tests for null first.
     */
    private ArrayList<Consumer> consumerList = null;
    /**
     * Guards start, stop, suspend, resume and throttle changes so that only one of them walks or
     * replaces consumerList at a time.
     */
    private final Object consumerLock = new Object();
    /**
     * Set to true only after every consumer has been created and submitted, and back to false at
     * the end of stopTrigger. While it is false the status methods treat the trigger as stopped.
     */
    private boolean consumersReady = false;
    /**
     * Serializes the AND-join read-modify-write in processSingleANDMessage across this trigger's
     * consumer threads. As a Java monitor it covers only this process, so the join code also polls
     * the store for records written elsewhere.
     */
    private final Object andJoinLock = new Object();
    private String wseAliasName;
    /**
     * Time in milliseconds of the last successful start, reported by getInvokeSourceStartTime. It
     * is 0 before any start and stopTrigger does not clear it.
     */
    private long runStartTime = 0;
    private Session session;
    /**
     * When set, it takes precedence over the configured resource-monitoring service;
     * resetResourceMonitoringSvcName clears it.
     */
    private NSName tempResourceMonitoringSvcName = null;
    /**
     * Only hotDeploymentStarted sets this flag, so hotDeploymentEnded and hotDeploymentCancelled
     * resume the trigger only if the hot deployment was what suspended it.
     */
    private boolean suspendOnHotDeploy = false; //whether this trigger was suspended because of a hot deployment event
    /**
     * Shared by every trigger. The static block fills them in only when the package manager is not
     * offline; otherwise they stay null.
     */
    private static RuntimeConfiguration runtimeConfiguration;
    private static JMSTriggerConfiguration jmsTriggerConfig;
    /**
     * Configured number of seconds each consumer is given in stopConsumerPhase2 for a non-forced
     * stop.
     */
    private static final String STOP_REQUEST_TIMEOUT_PROPERTY = "watt.server.jms.trigger.stopRequestTimeout";
    private static final int STOP_REQUEST_TIMEOUT_DEFAULT = 3; //seconds
    private static final int STOP_REQUEST_TIMEOUT;
    private static final int TEST_CON_COUNT;
    private static final int STARTUP_FAILURE_RETRIES;
    /**
     * Keys of the join-state Values kept through JoinDBUtil. STATE holds one of the numbered
     * states below and VIRTUALDOCUMENT holds the id of the message that started processing.
     */
    public static final String STATE = "state";
    public static final String TIMESTAMP = "timestamp";
    public static final String NAME = "name";
    public static final String TIMEOUT = "timeout";
    public static final String SERVERID = "serverid";
    public static final String VIRTUALDOCUMENT = "virtualdoc";
    /**
     * Join states in order. AND joins go through PENDING and PROCESSING to FINISH, while XOR joins
     * go from PROCESSING to COMPLETE. A record in FINISH or enabled state is treated as the start
     * of a new join.
     */
    public static final int PENDING_STATE = 1;
    public static final int PROCESSING_STATE = 2;
    public static final int COMPLETE_STATE = 3;
    public static final int FINISH_STATE = 4;
    
    static {
        // Offline tooling has no JMS subsystem, so the shared configuration lookups are skipped
        // there.
        if (!PackageManager.isOffline()) {
            runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
            jmsTriggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
        }
        // Each read falls back to its default when the property is absent; the second one sets the
        // consumer count for concurrent triggers in startTrigger when it is above 1.
        STOP_REQUEST_TIMEOUT = Config.getPositiveIntProperty(STOP_REQUEST_TIMEOUT_DEFAULT, STOP_REQUEST_TIMEOUT_PROPERTY);
        TEST_CON_COUNT = Config.getPositiveIntProperty(1, "watt.server.jms.test.connectionCountOverride");
        int i = Config.getPositiveIntProperty(0, "watt.server.jms.trigger.startupFailure.retryCount");
        // Caps the retry count, so a configured 200 becomes 50. startTrigger then makes at most
        // that many one-second retries per failing consumer.
        STARTUP_FAILURE_RETRIES = i < 50 ? i : 50; // Limit the number of attempts to a reasonable amount in case the value is exceptionally big.
    }

    /**
     * Builds the trigger without a namespace and delegates to the two-argument constructor.
     */
    public JMSTrigger(IData node) {
        this(null, node);
    }
    public JMSTrigger(Namespace ns, IData node) {
        super(ns, node);
        // The parent constructor may already have run init, so the initialized guard below keeps
        // setup to a single pass.
        init();
    }
    
    @Override
    protected synchronized void init() {
        // Makes init idempotent; the flag is set only after super.init returns, so if super.init
        // throws, a later call runs it again.
        if (initialized) {
            return;
        }
        super.init();
        
        initialized = true;
    }

    protected String getWseAliasName() {
        return wseAliasName;
    }

    protected void setWseAliasName(String wseAliasName) {
        this.wseAliasName = wseAliasName;
    }

    /**
     * True only when the consumers are marked ready and every consumer reports running. For
     * example, one running and one suspended consumer gives false.
     */
    public boolean isConsumerStarted() {
        if (!consumersReady || (consumerList == null) || consumerList.isEmpty()) {
            return false;
        }
        for (Consumer c : consumerList) {
            if (!c.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looser than isConsumerStarted: any consumer that is not stopped, including one that is
     * suspended or still coming up, counts. It returns false as soon as one consumer is stopped.
     */
    public boolean isConsumerStartedOrStarting() {
        if (!consumersReady || (consumerList == null) || consumerList.isEmpty()) {
            return false;
        }
        for (Consumer c : consumerList) {
            if (c.isStopped()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if every consumer in a ready, non-empty list is suspended, so a partly suspended
     * trigger reports false and getState shows it as enabled.
     */
    public boolean isConsumerSuspended() {
        if (!consumersReady || (consumerList == null) || consumerList.isEmpty()) {
            return false;
        }
        for (Consumer c : consumerList) {
            if (!c.isSuspended()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the other checks, this one defaults to true when consumers are not ready or the list
     * is missing or empty. startTrigger's retry loop relies on that while the new consumers are
     * not yet marked ready.
     */
    public boolean isConsumerStopped() {
        if (!consumersReady || (consumerList == null) || consumerList.isEmpty()) {
            return true;
        }
        for (Consumer c : consumerList) {
            if (!c.isStopped()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the current thread counts of all consumers, but only when the trigger is fully started;
     * any other state yields -1.
     */
    public int getConsumersCurrentThreadCount() {
        if (isConsumerStarted()) {
            if (consumerList.isEmpty()) {
                return -1;
            }
            int count = 0;
            for (Consumer c : consumerList) {
                count += c.getCurrentThreadCount();
            }
            return count;
        } else {
            return -1;
        }
    }

    /**
     * Disabled wins over any consumer state. A trigger that is enabled but whose consumers are
     * stopped or starting still reports STATE_ENABLED.
     */
    public int getState() {
        if (enabled == false) {
            return STATE_DISABLED;
        }

        if (isConsumerSuspended()) {
            return STATE_SUSPENDED_TEMP;
        }
        return STATE_ENABLED;
    }
    
    /**
     * Returns the temporary override from overrideResourceMonitoringSvcName when one is set, else
     * the service from the node definition.
     */
    @Override
    public NSName getResourceMonitoringSvcName() {
        //may need to use a temp svc
        if (tempResourceMonitoringSvcName != null) {
            return tempResourceMonitoringSvcName;
        } else {
            return super.getResourceMonitoringSvcName();
        }
    }
    
    public void overrideResourceMonitoringSvcName(NSName tempResourceMonitoringSvcName) {
        this.tempResourceMonitoringSvcName = tempResourceMonitoringSvcName;
    }

    public void resetResourceMonitoringSvcName() {
        this.tempResourceMonitoringSvcName = null;
    }

    public Throwable getLastError() {
        return lastError;
    }
    
    /**
     * Lazily builds one long-lived session per trigger, named after the trigger, with a
     * Long.MAX_VALUE timeout, reusable trigger-session type and the keep flag set. Synchronized so
     * that concurrent consumers end up with the same session.
     */
    public synchronized Session getServerSession() {
        if(serverSession == null) {
            try {
                SessionManager ssnMgr = SessionManager.create();
                serverSession = ssnMgr.createContext(java.lang.Long.MAX_VALUE, getNSName().getFullName());
                serverSession.setTriggerSessionType(Session.TriggerSessionType.Reusable);
                serverSession.setKeepSession();
            } catch(Exception e) {
                // A failure is only logged, so callers can receive null and a later call retries
                // the creation.
                JournalLogger.logCritical(9998, 134, e);
            }
        }
        return serverSession;
    }
    
    /**
     * Splits the throttled thread total across consumers when the alias allows a connection per
     * trigger. For example, 10 threads over connectionCount 3 gives r = 1 and a base of 3, so
     * consumer index 0 gets 4 and indexes 1 and 2 get 3 each, 10 in all.
     */
    public int getTotalThrottledThreads(int consumerIndex) {
        int possibleThreads = getTotalThrottledThreads();
        
        // when the alias allows a new connection per trigger, attempt to divide the total number of threads among each of the provider connections
        ConnectionAlias alias = null; 
        try {
            // A failed alias lookup is ignored, in which case the undivided total is returned.
            alias = runtimeConfiguration.getConnectionAlias(getAliasName());
        } catch (JMSSubsystemException ignore) {}
        if (alias != null) {
            // With 2 threads and connectionCount 3, the first branch below gives every consumer 1
            // thread, so the combined count, 3, can be higher than the throttled total.
            if (alias.getAllowNewConnectionPerTrigger() && connectionCount > 1) {
                if (possibleThreads <=  connectionCount) {
                    // each connection will only get a single thread if the total number of threads is less than or equal to the allowed number of connections 
                    possibleThreads = 1; 
                } else {
                    int r = possibleThreads % connectionCount;
                    possibleThreads = possibleThreads / connectionCount;
                    if ((consumerIndex + 1) <= r) {
                        possibleThreads = possibleThreads + 1; // add 1 to the first r connections
                    }
                }
            }
        }
        
        return possibleThreads;
    }
    
    /**
     * Computes the per-trigger thread limit from maxConcurrentThreads and the global processing
     * throttle percentage. A non-concurrent trigger always gets 1.
     */
    public int getTotalThrottledThreads() {
        if (!isConcurrent) {
            // trigger is not concurrent so always just return 1
            return 1;
        }
        int total = getMaxConcurrentThreads();
        int throttle = jmsTriggerConfig.getProcessingThrottle();
                
        if (throttle > 0 && throttle < 100) {
            // Only a throttle strictly between 0 and 100 scales the total. For example, 10 threads
            // at 25% gives Math.round(2.5f) = 3, and at 5% gives Math.round(0.5f) = 1.
            total = Math.round((float)total * (float)(throttle * .01));
        }
        // Clamps to at least 1; for example, 10 threads at 1% rounds 0.1 down to 0 and is returned
        // as 1.
        if (total < 1) {
            return 1; 
        } else {
            return total;
        }
    }
    
    /**
     * @return the name of the trigger, i.e. the full namespace name
     */
    public String getName() {
        return getNSName().getFullName();
    }
        
    public NSName getService(IMessage message) {
        return getService(message, (Locale)null);
    }

    /**
     * Walks routingRules in order and returns the service of the first rule the message satisfies,
     * so rule order decides routing. It returns null when no rule matches, which callers log as
     * error 70.
     */
    private NSName getService(IMessage message, Locale loc) {
        Iterator<JMSRoutingRule> iter = routingRules.iterator();
        while (iter.hasNext()) {
            JMSRoutingRule rule = iter.next();
            if (rule.isSatisfied(message, loc)) {
                return rule.getServiceName();
            }
        }

        return null;
    }


    /**
     * Lazily creates a plain session named after the trigger with the default iContext, kept apart
     * from getServerSession's pooled session.
     */
    public synchronized Session getSession() {
        if (session == null) {
            session = new Session(getNSName().getFullName());
            iContext ic = iContext.getDefault();
            session.setIContext(ic);
        }
        return session;
    }
    

    protected void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }


    /**
     * Starts consumers only if the trigger is enabled and its alias is connected, then registers
     * with the trigger configuration either way. The return value reflects only the registration,
     * not whether the consumers started.
     */
    public boolean register() {
        if ((aliasName == null) || (aliasName.length() <= 0)) {
            return false;
        }
        ConnectionAlias alias = null;
        if (enabled) {
            try {
                alias = runtimeConfiguration.getConnectionAlias(this.getAliasName());
                // A missing or disconnected alias is skipped silently here and no error is
                // recorded.
                if (alias == null || !alias.isConnected()) {
                    //listener won't be started if connection is not connected
                } else {
                    startTrigger(alias, jmsTriggerConfig.getThreadPool());
                }
            } catch (Exception ex) {
                // A start failure is logged, recorded on the alias as a failed trigger and kept in
                // lastError, but registration below still goes ahead.
                JournalLogger.logError(129, 134, getName(), ex);
                if (alias != null) {
                    alias.addFailedTrigger(getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
                }
                setLastError(ex);
            }
        }

        // Registration happens even when the trigger is disabled or did not start, so the
        // configuration knows every trigger that has an alias.
        try {
            jmsTriggerConfig.registerTrigger(this);
            return true;
        } catch (Exception ex) {
            JournalLogger.logError(64, 134, getName(), ex);
            return false;
        }
    }
    

    /**
     * Returns false right away when there is no alias name, mirroring register; otherwise it stops
     * running consumers before unregistering.
     */
    public boolean unregister() {
        if ((aliasName == null) || (aliasName.length() <= 0)) {
            return false;
        }

        // Clears the in-memory enabled flag, not the persisted one, and forces the stop; any
        // exception from stopTrigger is ignored so that unregistration still runs.
        if (enabled && isConsumerStartedOrStarting()) {
            enabled = false;            
            try {
                stopTrigger(true);
            } catch (Exception e) {
            }
        }

        try {
            //now that the threads (hopefully) have stopped, we can
            // cleanup the listeners from the active connection
            jmsTriggerConfig.unregisterTrigger(this);
            return true;
        } catch (Exception ex) {
            JournalLogger.logError(65, 134, getName(), ex);
            return false;
        }
    }


    /**
     * Synchronized on the trigger and then on nodeData, so enable, disable and updateTriggerData
     * on the same node do not interleave. It returns early when the trigger is already enabled and
     * its consumers are not stopped.
     */
    synchronized void enableTrigger() throws Exception {
        if (enabled && isConsumerStartedOrStarting()) {
            return;
        }
        // The in-memory flag is set before validate because validate skips every check when the
        // trigger is disabled.
        synchronized (nodeData) {
            setEnabled(true);
            try {
                //now validate before attempting anything 
                validate();
                // With a disconnected alias the trigger stays enabled without consumers; it is
                // persisted as enabled anyway.
                ConnectionAlias alias = runtimeConfiguration.getConnectionAlias(this.getAliasName());
                if (alias.isConnected()) {
                    startTrigger(alias, jmsTriggerConfig.getThreadPool());
                }
            } catch (Exception ex) {
                // Rolls back the in-memory flag and keeps any earlier, more specific error
                // recorded by startTrigger instead of replacing it with the rethrown exception.
                setEnabled(false);
                if (getLastError() == null) {
                    setLastError(ex);
                }
                throw ex;
            }

            //we only write the node to disk if we succeeded with enabling
            if (!isEnabledOnDisk()) {
                // The disk flag is checked first so that the node is rewritten only when its
                // persisted value actually changes.
                setEnabledOnDisk(true);
                updateNode();
            }
        }
    }


    /**
     * Stops consumers and persists enabled=false. Unlike enableTrigger it does not lock the
     * trigger itself, only nodeData, so it can run while another thread holds the trigger's
     * monitor.
     */
    void disableTrigger(boolean force) throws Exception {
        synchronized (nodeData) {
            enabled = false;
            stopTrigger(force);

            //we only write the node to disk if we succeeded with disabling
            if (isEnabledOnDisk()) {
                this.setEnabledOnDisk(false);
                updateNode();
            }
        }
    }


    /**
     * Convenience overload for a normal start, on which startup retries are allowed.
     */
    void startTrigger(ConnectionAlias alias, ControlledConsumerThreadPool threadPool) throws Exception {
        startTrigger(alias, threadPool, false);
    }
    
    /**
     * @param alias referring ConnectionAlias
     * @param threadPool Thread pool to which the consumer will be submitted
     * @param isRetry When true, no startup retries are attempted when a consumer cannot be created
     */
    void startTrigger(ConnectionAlias alias, ControlledConsumerThreadPool threadPool, boolean isRetry) throws Exception {
        /*
        First lets see if we have a SOAP JMS Trigger, we need to check with the WS Subsystem to see if the feature is available.
        */
        if (getJmsTriggerType() == 1) {
            // Type 1 triggers go through processSOAPMessage, so starting one without the
            // WebServices feature fails here with the error also kept in lastError.
            if (!Features.isAvailable("WebServices")) {
                final String exceptionMessage = Features.getExceptionMessage("WebServices");
                JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.SOAP_JMS_FEATURE_NOT_AVAILABLE, new String[] { getName(), exceptionMessage });
                setLastError(jmse);
                throw jmse;
            }
        }
        
        //if it's hot deployable we need to register the listener
        HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(this);
        JournalLogger.logDebugPlus(4, 404, 134, getName());
        // Collects every routing-rule service plus any resolver service, after first dropping any
        // earlier registration, so hot deployment of any of them suspends this trigger through
        // hotDeploymentStarted.
        ArrayList<JMSRoutingRule> rules = this.getRoutingRules();
        Set<String> nodeNames = new HashSet<String>();
        if(rules != null) {
            for(int i = 0; i < rules.size(); i++) {
                nodeNames.add(rules.get(i).getServiceName().toString());
            }
        }
        NSName resolverService = getResolverServiceName();
        if(resolverService != null){
            nodeNames.add(resolverService.toString());
        }
        // With no services to watch, the trigger stays unregistered from hot deployment.
        if (nodeNames.size() > 0) {
            HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, this);
            JournalLogger.logDebugPlus(4, 403, 134, getName());
        }

        // Everything that builds consumerList happens under consumerLock, so a concurrent stop or
        // suspend sees either the old list or the completed new one.
        synchronized (consumerLock) {
            JournalLogger.logDebugPlus(2, 998, 134, "Starting JMS trigger " + getName());
            // Repeated start requests are ignored while any consumers are not stopped, so two
            // calls never create two consumer sets.
            if (isConsumerStartedOrStarting()) {
                //the consumers are already being processed, so return
                JournalLogger.logDebugPlus(2, 998, 134, "JMS trigger " + getName() + " not started because an instance is already running.");
                return;
            }
                
            //we cannot start transactional processing if the cluster policy is being used
            if (alias.isTransacted() && (alias.isUsingClusterPolicy() == true)) {
                // Thrown before any class loader change or consumer creation, so no cleanup is
                // needed on this path.
                JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.WM_NO_TX_FOR_CLUSTER_POLICY);
                setLastError(jmse);
                throw jmse;
            }
            ClassLoader savedClassLoader = null;
            // For aliases bound to a package class loader, the thread's context loader is switched
            // so provider classes resolve from that package; the finally block below puts the
            // saved loader back.
            if (alias.getClassLoaderName().equals("INTEGRATION_SERVER") == false) {
                savedClassLoader = Thread.currentThread().getContextClassLoader();
                ClassLoader classLoader = ServerClassLoader.getPackageLoader(alias.getClassLoaderName());
                Thread.currentThread().setContextClassLoader(classLoader);
            }
            try {
                // A fresh list replaces the old one, so stale consumers from an earlier run are no
                // longer reached through this trigger.
                consumerList = new ArrayList<Consumer>();
                boolean allowNewConnectionPerTrigger = alias.getAllowNewConnectionPerTrigger();
                // Forces connectionCount down to 1 when the alias does not allow per-trigger
                // connections, and the lowered value stays in the field afterwards.
                if ((allowNewConnectionPerTrigger == false) && (connectionCount > 1)) {
                    connectionCount = 1;
                }
                // Worked example: a concurrent trigger with connectionCount 4 gets count 4; a
                // non-concurrent one gets 1 whatever its connectionCount.
                int count = 1; // by default always just start a single connection 
                // concurrent triggers start one connection per configured connection count
                if (isConcurrent && (connectionCount > 1)) {
                    count = connectionCount;
                }
                // we cap the number of connections to 10
                if (count > MAX_CONNECTION_COUNT) {
                    count = MAX_CONNECTION_COUNT;
                }
                // Applied after the cap of 10, so this override for concurrent triggers is not
                // limited by MAX_CONNECTION_COUNT.
                if (isConcurrent && (TEST_CON_COUNT > 1)) {
                    count = TEST_CON_COUNT;
                }

                Consumer c;
                try {
                    // use a consumer-per-destination if we are going over Nirvana and have more than 1 set of destinations
                    int destCount = getDestinationFilterPairsCount();
                    // Consumers are bound to destinations in turn only when the alias reports
                    // isNirvana, there are several destinations and at least as many consumers as
                    // destinations. For example, count 4 with 2 destinations gives destination
                    // indexes 0, 1, 0, 1.
                    if (alias.isNirvana() && (destCount > 1) && (count > 1) && (count >= destCount) ) {
                        int i=0;
                        int j=0;
                        while (i < count) {
                            if (j >= destCount) {
                                j = 0;
                            }
                            // Each consumer is created with its own id, such as
                            // _WMIS_CONNECTION_ID2, plus the destination index j.
                            c = com.wm.app.b2b.server.jms.consumer.ConsumerFactory.createSplitJoinConsumers(alias, this, CONNECTION_ID + i, j, threadPool);
                            // The consumer is handed to the pool right away and keeps the returned
                            // thread id, so an exception later in the loop can leave earlier
                            // consumers running until the outer catch stops them.
                            String threadID = threadPool.runTarget(c);
                            c.setThreadID(threadID);
                            consumerList.add(c);
                            i++;
                            j++;
                        }
                    } else {
                        // Default path: each consumer is created from the same alias and trigger
                        // settings and differs only in its connection id.
                        for (int i = 0; i < count; i++) {
                            JournalLogger.logDebugPlus(4, 998, 134, "Starting consumer " + i + "1 for JMS trigger " + getName());
                            c = null;
                    
                            try { // For catching exception, when creating the consumer. Chances are that the consumer creation failed because of 
                                // temporary issues with the connection to the provider. Let us retry if settings suggest so.
                                c = com.wm.app.b2b.server.jms.consumer.ConsumerFactory.createConsumer(alias, this, CONNECTION_ID + i, threadPool);
                            } catch (JMSSubsystemException jmse) {
                                // Check whether this is retryable. 
                                Throwable cause = jmse.getCause();
                                boolean isReconnected = false;
                                // Retries are skipped on a retry start and when no retry count is
                                // configured. For the first consumer they happen only when the
                                // cause is an InvalidDestinationException; later consumers retry
                                // on any JMSSubsystemException.
                                if (!isRetry 
                                        && STARTUP_FAILURE_RETRIES > 0 
                                        && ((i > 0 ) || (cause != null && cause instanceof InvalidDestinationException))) { // Only retry for later consumers or when the destination is invalid
                                    int retryAttempt = 0;
                                    // Retrying continues only while the alias stays connected, the
                                    // trigger stays enabled and its consumers still count as
                                    // stopped, so a disable or a connection loss during startup
                                    // ends the loop early.
                                    while(alias.isConnected() 
                                            && this.isEnabled() 
                                            && this.isConsumerStopped()
                                            && !isReconnected
                                            && retryAttempt++ < STARTUP_FAILURE_RETRIES) {
                                        // Waiting on consumerLock releases the monitor for up to a
                                        // second, so stopTrigger, suspendTrigger and other holders
                                        // of consumerLock can run between attempts.
                                        consumerLock.wait(1000l); // We wait for a second. 
                                        try {
                                            // Make a new attempt
                                            c = com.wm.app.b2b.server.jms.consumer.ConsumerFactory.createConsumer(alias, this, CONNECTION_ID + i, threadPool);
                                            isReconnected = true;
                                        } catch (Throwable t) {
                                            JournalLogger.logDebugPlus(2, 998, 134, 
                                                    "JMS trigger "+ getName()+ " failed initial startup retry. Consumer: " + i + ". Retry attempt: " + (retryAttempt + 1) + ". Error: " + t);
                                        }
                                    }
                                }
                                // When every retry fails, the original exception is rethrown
                                // rather than the last retry error.
                                if (!isReconnected) {
                                    throw jmse;
                                }
                            }
                            catch (Throwable t) {
                                // Any other failure, including a rethrown JMSSubsystemException,
                                // is logged with the consumer index and passed on to the cleanup
                                // catch below.
                                JournalLogger.logDebugPlus(2, 998, 134, "JMS trigger " + getName() + " failed to start consumer " + i + ": " + t);
                                throw t;
                            }

                            // The null check covers the case where creation neither succeeded nor
                            // threw.
                            if (c != null) {
                                String threadID = threadPool.runTarget(c);
                                c.setThreadID(threadID);
                                consumerList.add(c);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // On any failure the consumers already submitted are stopped with a 3-second
                    // timeout, so a half-started trigger does not keep consuming. consumersReady
                    // stays false.
                    if (!consumerList.isEmpty()) {
                        for (Consumer aConsumerList : consumerList) {
                            aConsumerList.stopConsumer(3);
                        }
                    }
                    throw throwable;
                }

                //say that we're ready
                consumersReady = true;
                // Reached only when every consumer was created, so the readiness flag, the cleared
                // error and the start time all describe a complete start.
                setLastError(null);
                runStartTime = System.currentTimeMillis();
                JournalLogger.logInfo(66, 134, getName());                
            } catch (Exception ex) {
                // Checked exceptions keep their type for the caller; only non-Exception throwables
                // are logged to the server log and wrapped in a new Exception.
                setLastError(ex);
                throw ex;
            } catch (Throwable t) {
                setLastError(t);
                Server.logError(t);
                throw new Exception("JMSTrigger.startTrigger: " + t);
            } finally {
                // The context class loader is restored on success and on failure alike, because
                // this thread goes on running unrelated work.
                if (savedClassLoader != null) {
                    Thread.currentThread().setContextClassLoader(savedClassLoader);
                }
            }
        }   
    }

    /**
     * Prepares consumers to be stopped. 
     */
    void prepareToStopTrigger() {
        // Lets consumers start winding down ahead of stopTrigger; it assumes consumerList has been
        // created by an earlier start.
        synchronized (consumerLock) {
            for(Consumer c: consumerList) {
                c.prepareToStop();
            }
        }
    }
    

    void stopTrigger(boolean force) {
        // Nothing is done when consumers are not ready; the short-circuit also keeps isEmpty from
        // being called on a list that was never created.
        if (!consumersReady || (consumerList.isEmpty())) {
            return;
        }

        // A forced stop uses the fixed 3-second default, while a normal stop uses the configured
        // timeout from STOP_REQUEST_TIMEOUT_PROPERTY.
        int timeout = STOP_REQUEST_TIMEOUT;
        if (force) {
            timeout = STOP_REQUEST_TIMEOUT_DEFAULT;
        }
        
        // stop all the threads for the trigger
        synchronized (consumerLock) {
            ConnectionAlias alias;
            try {
                // When the alias cannot be loaded, the method returns with consumersReady still
                // true and no consumer told to stop.
                alias = runtimeConfiguration.getConnectionAlias(getAliasName());
            } catch (Exception ex) {
                Server.logError(ex);
                JournalLogger.logCritical(998, 134, "Cannot shutdown trigger because alias cannot be loaded: " + ex);
                return;
            }

            // For aliases that report isNirvana, the trigger's connection on the alias is stopped
            // before the consumers are signalled.
            if (alias.isNirvana())
                alias.stopConnectionForAsset(getName());

            // notify all the consumer threads that they should stop
            for (Consumer c: consumerList) {
                // Phase 1 signals every consumer first, so all of them wind down in parallel
                // before any single one is waited on in phase 2.
                c.stopConsumerPhase1();
            }

            //For concurrent triggers with transaction type 2, check whether
            //there are any consumers with outstanding transactions.
            //If there are, then wait for these to complete before
            //proceeding. 
            if (isConcurrent && 
                    alias.getTransactionType() == 2) {
                // Polls once a second for consumers with open transactions, for up to 30 seconds,
                // or 3 when forced, then carries on with the stop whether or not they finished.
                int maxDelay = (force) ? STOP_REQUEST_TIMEOUT_DEFAULT : 30;
                while (findNumberOfConsumersWithOutstandingTx() > 0 &&
                        maxDelay-- > 0) {
                    JournalLogger.logWarning(998, 134, "Delaying trigger shutdown because consumers have outstanding transactions.");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) { }
                }
            }
            
            // run the second stop phase for each consumer
            Iterator<Consumer> consumerIter = consumerList.iterator();
            // Index is used only for the debug log, so each consumer's phase-2 request can be told
            // apart.
            int index = 0;
            while (consumerIter.hasNext()) {
                Consumer c = consumerIter.next();
                JournalLogger.logDebugPlus(2, 998, 134, "Requesting trigger " + getName() + " to stop. Index = " + index++);
                // Phase 2 runs consumer by consumer, each bounded by the timeout chosen above.
                c.stopConsumerPhase2(timeout);
            }

            JournalLogger.logDebugPlus(2, 998, 134, "Requesting trigger " + getName() + " to close connections.");
            
            // Tells the alias this trigger is closing its connections before the trigger is marked
            // as not ready.
            alias.notifyAssetClosing(getName());
            
            // Cleared last, after every consumer has been told to stop, so the status methods
            // report stopped only once shutdown has run.
            consumersReady = false;
        }
        JournalLogger.logDebugPlus(2, 67, 134, getName());                
    }

    /**
     * Iterate through consumer list and return the number
     * of consumers that have outstanding transactions.
     * @return an int representing the number of consumers with outstanding
     * transactions.
     */
    private int findNumberOfConsumersWithOutstandingTx() {
        // Polled by stopTrigger's wait loop; it also logs the index of each consumer that still
        // has open transactions.
        int outstandingTxCount = 0;
        int index = 0;
        for (Consumer c: consumerList) {
            if (c.hasOutstandingTransactions()) {
                outstandingTxCount++;
                JournalLogger.logDebugPlus(2, 998, 134, "[XADEBUG14] Index = " + index + " has outstanding transactions.");
            }
            index++;
        }
        return outstandingTxCount;
    }
    
    void suspendTrigger() {
        // Like stopTrigger, it is a no-op when consumers are not ready. It returns before taking
        // consumerLock.
        if (!consumersReady || (consumerList.isEmpty())) {
            return;
        }
        // Every consumer is suspended without being checked first; resumeTrigger later checks each
        // one before resuming it.
        synchronized (consumerLock) {
            for (Consumer c: consumerList) {
                c.suspendConsumer();
            }
        }
        JournalLogger.logDebug(68, 134, getName()); //temporarily suspended
    }


    /**
     * Records the reason after suspending, so getLastError explains why the trigger paused.
     */
    void suspendTrigger(Throwable t) {
        suspendTrigger();
        setLastError(t);
    }


    void resumeTrigger() {
        // Only consumers that report suspended are resumed, and the resume is logged only when at
        // least one of them was.
        if (!consumersReady || (consumerList.isEmpty())) {
            return;
        }
        int resumeCount = 0;
        synchronized (consumerLock) {
            for (Consumer c: consumerList) {
                if (c.isSuspended()) {
                    c.resumeConsumer();
                    resumeCount += 1;
                }
            }
        }
        if (resumeCount > 0) {
            JournalLogger.logDebug(69, 134, getName()); //enabled
        }
    }


    void notifyThrottleChange() {
        // The throttle change reaches consumers only when all of them are running; a partly
        // started or suspended trigger ignores it.
        synchronized (consumerLock) {
            if (isConsumerStarted()) {
                for (Consumer consumer: consumerList) {
                    consumer.notifyThrottleChange();
                }
            }
        }
    }

    
    /**
     * Adds runtime fields to the parent's "trigger" sub-document: the WSE alias when there is one,
     * the throttled thread total (0 unless started), and the alias type. It returns null if the
     * sub-document is missing.
     */
    public IData getAsData() {
        IData data = super.getAsData();
        
        IDataCursor dc = data.getCursor();
        if (!dc.first("trigger")) {
            return null;
        }
        
        IData localInfo = (IData)dc.getValue();
        dc.destroy();
        dc = localInfo.getCursor();

        // An empty alias name is treated the same as no alias, so the key is left out.
        if (wseAliasName != null && wseAliasName.length() > 0) {
            dc.insertAfter(KEY_JMS_WSE_ALIAS, wseAliasName);
        }
        
        int throttle = 0;
        if (isConsumerStarted()) {
            throttle = getTotalThrottledThreads();
        }
        dc.insertAfter(KEY_TOTAL_THROTTLED_SESSIONS, throttle);
        
        // A failed alias lookup leaves alias null, so the alias type is reported as "native" both
        // for non-JNDI aliases and for unknown ones.
        ConnectionAlias alias = null;
        try {
            alias = runtimeConfiguration.getConnectionAlias(this.getAliasName());
        } catch (JMSSubsystemException e) {}
        if (alias instanceof JNDIConnectionAlias) {
            dc.insertAfter(KEY_JMS_CONNECTION_ALIAS_TYPE, "jndi");
        } else {
            dc.insertAfter(KEY_JMS_CONNECTION_ALIAS_TYPE, "native");
        }

        dc.destroy();
        return data;    
    }

    public void setFromData(IData data) {
        //call the parent to set all the defaults
        super.setFromData(data);
        // Local fields are read only when the "trigger" sub-document exists; otherwise the method
        // returns and nodeData keeps its previous value.
        IDataCursor dc = data.getCursor();
        if (!dc.first("trigger")) {
            return;
        }
        IData localInfo = (IData)dc.getValue();
        dc.destroy();
        dc = localInfo.getCursor();

        //get hold of the local pieces
        wseAliasName = IDataUtil.getString(dc, KEY_JMS_WSE_ALIAS);  //will be null if missing
        // The WSE alias name is the only local field taken from the document; the other trigger
        // settings come from the parent's setFromData.
        dc.destroy();
        
        try {
            // A deep copy is kept so that later disk-flag edits to nodeData do not change the
            // caller's IData; if cloning fails, the previous nodeData is kept and the error is
            // logged.
            nodeData = IDataUtil.deepClone(data);
        } catch (IOException ioe) {
            JournalLogger.logError(999, 134, "[JMSTrigger#setFromData] " + ioe);
        }
    }
    
    private boolean isEnabledOnDisk() {
        // Reads the persisted enabled flag from nodeData's "trigger" entry, which can differ from
        // the in-memory enabled field; a malformed document reads as false.
        synchronized (nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                JournalLogger.logError(999, 134, "[JMSTrigger#isEnabledOnDisk] nodedata not formatted properly.");
                return false;
            }
            IData localInfo = (IData)dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();

            //get hold of data value
            boolean activeValue = IDataUtil.getBoolean(dc, "enabled");
            dc.destroy();
            return (activeValue);
        }
    }
    
    
    private void setEnabledOnDisk(boolean enabledValue) throws Exception {
        // Changes only the copy in nodeData; updateNode must run afterwards to persist it. A
        // missing "trigger" entry throws instead of silently doing nothing.
        synchronized (nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] { getName(), "[JMSTrigger#setEnabledOnDisk] nodedata not formatted correctly." });
            }
            IData localInfo = (IData)dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();
            IDataUtil.put(dc, "enabled", enabledValue);
            dc.destroy();
        }
    }

    
    private void updateNode() {
        synchronized (nodeData) {
            // A trigger that belongs to a web service endpoint alias is stored through the
            // endpoint manager, not through its package.
            if (wseAliasName != null && wseAliasName.length() > 0) {
                //Part of a web service endpoint alias, so the endpoint manager gets the new JMS node data.
                WSEndpointManagerFacade.updateJMSEndpointInfo(wseAliasName, nodeData);
            } else {
                //this is not a WS alias so we just need to update it's package
                com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());
                // Otherwise the trigger's description is rewritten in its package store; an
                // IOException there is swallowed and the in-memory state stays as it is.
                PackageStore pkgStore = pkg.getStore();
                try {
                    pkgStore.updateDescription(getNSName(), nodeData);
                } catch (java.io.IOException ioe) {
                }
            }
        }
    }
    
    
    void updateTriggerData(IData data) {
        // Stops and unregisters, loads the new definition, persists it and registers again, all
        // while holding the current nodeData lock. The registration step starts consumers if the
        // new definition leaves the trigger enabled.
        synchronized (nodeData) {
            unregister();
            setFromData(data);
            updateNode();
            register();
        }
    }
    
    
    /**
     *
     * @return DefaultMessageCoder when the jmsTriggerType is a regular trigger,
     *         SimpleMessageCoder when the jmsTriggerType is a SOAPJMS trigger.
     */
    public MessageCoder getMessageCoder() {
        // Type 0 gets a DefaultMessageCoder and every other type a SimpleMessageCoder; a new coder
        // is created on each call.
        if (this.jmsTriggerType == 0) {
            return new DefaultMessageCoder();
        } else { 
            return new SimpleMessageCoder();
        }
    }
        
    public void processMessage(JMSMessage[] messages) throws Exception {
        // A null or empty delivery returns without doing anything.
        if(messages == null || messages.length < 1) {
            return;
        }

        // Dispatch order: type 1 goes to the SOAP path, then a batch size above 1 wins over join
        // handling, so join types apply only when the batch size is 1 or less.
        if(this.getJmsTriggerType() == 1) {
            processSOAPMessage(messages);
        } else {
            if(this.getBatchSize() > 1) {
                processBatchOfMessages(messages);
            } else {
                // joinType 2 is XOR and 1 is AND; any other value, such as 3 which validate also
                // accepts, is handled as a plain single message.
                if (this.joinType == 2) {
                    processSingleXORMessage(messages[0]);
                } else if (this.joinType == 1) {
                    processSingleANDMessage(messages[0]);
                } else {
                    processSingleMessage(messages[0]);
                }
            }
        }  
    }

    private void processSOAPMessage(JMSMessage[] jmsMessages) throws Exception {       
        // This path accepts exactly one message and hands the raw JMS message, not its decoded
        // form, to the shared JMSMessageConsumer.
        if (jmsMessages.length > 1) {
            throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRIGGER_FAILED_NO_BATCH, this.getName());
        }
        Message message = jmsMessages[0].getMessage();
        if (message == null) {
            throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE, this.getName());
        }
        // The consumer singleton may not be set up yet; that is reported as an error rather than
        // dropping the message.
        JMSMessageConsumer consumer = JMSMessageConsumer.getInstance();
        if(consumer == null) {
            throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRANSPORT_LISTENER_NOT_INIT, this.getName());
        }
        //NOTE: any exception is passed back up to the caller
        consumer.processMessage(message, this);
        
    }
    
    private void processSingleMessage(JMSMessage message) throws Exception {
        // Routes by the single message and invokes the chosen service with the message's own IData
        // container as the pipeline.
        NSName service = this.getService(message);    
        if (service != null) {
            this.invokeService(service, this.createPipeline(message));  
        } else {    
            JournalLogger.logError(70, 134, this.getName(), message.getMsgID());  
        }
    }
            
    private void processBatchOfMessages(JMSMessage[] messages) throws Exception {
        // Routing for the whole batch is decided by the first message only; every message then
        // goes to that service together in one JMSMessage array.
        NSName service = this.getService(messages[0]);
        if(service != null) {
            this.invokeService(service, this.createPipeline(messages));
        } else {
            JournalLogger.logError(70, 134, this.getName());
        }
    }
    
    
    private void processSingleANDMessage(JMSMessage message) throws Exception {
        // invokeSvc, updatedoc and updatestate are decided under andJoinLock, but the store writes
        // are done at the end of the block and the service is invoked only after the lock is
        // released.
        boolean invokeSvc = false;
        boolean updatedoc = false;
        boolean updatestate = false;
        //get the join activation id and initialize some vars
        Values docs = null;
        Values state = null;
        // The key ties together all messages that share an activation id for this trigger; a
        // message without an activation id throws here before any join state is touched.
        String key = getTriggerStateKey(message);

        /* We want to serialize access to this section of code because the
         * processing of this trigger could span multiple active threads and
         * to ensure that we get the Values and data stored in the correct order
         * we must lock around the process.
         */

        synchronized (andJoinLock) {
            /* get the current state of the join operation
             * 0 = enabled
             * 1 = pending
             * 2 = processing
             * 3 = complete
             * 4 = finished
             */
            state = JoinDBUtil.getTriggerState(key);
            // A status still at STATE_ENABLED means another thread or server created the record
            // but has not moved it on yet, so the code waits for that change.
            int status = 0;

            if(state != null) {
                status = state.getInt(STATE);

                if(status == STATE_ENABLED) {
                	// if the state is ENABLED here, then another thread is taking care of the race condition
                    status = waitForStatusChange(key);
                }
            } else {
                // Inserts a fresh record; isNew tells whether this call created it or lost a race
                // with another writer.
                state = createTriggerState();
                boolean isNew = JoinDBUtil.addTriggerState(key, null, state);
                //we need to go back to the DB to ensure that we have
                //the correct status
                status = JoinDBUtil.getTriggerState(key).getInt(STATE);

                // Only the losing writer waits, while the creator of the record goes on to the
                // transition below.
                if(status == STATE_ENABLED && !isNew) {
                    status = waitForStatusChange(key);
                }
            }


            // Starts a new join. Example with three destinations: the first message, type JMS:0,
            // sets PENDING and stores docs {JMS:0}.
            if(status == STATE_ENABLED || status == FINISH_STATE) {
                //nothing has arrived yet so set the state to pending and add the document
                state = createTriggerState();
                state.put(STATE, PENDING_STATE);
                state.put(message.getType(), message.getMsgID());
                state.put(VIRTUALDOCUMENT, "");
                docs = new Values();
                docs.put(message.getType(), message.getValues());
                //now set the flags to write these to the database
                updatedoc = true;
                updatestate = true;
            } else if (status == PROCESSING_STATE) {
                //see if the state has already been set to processing and the current
                //message is the virtualdocument getting processed
                String vdocid = state.getString(VIRTUALDOCUMENT);
                // The same message id that moved the join to PROCESSING has arrived again. It
                // triggers the service only if exactly one destination is still missing from the
                // stored docs, because the final message is never added to them.
                if(vdocid != null && vdocid.equals(message.getMsgID())) {
                    docs = JoinDBUtil.getTriggerDoc(key);
                    if(docs != null && lastDoc(docs) == 1) {
                        invokeSvc = true;
                    }
                    JournalLogger.logDebug(3, 106, "AND", key);  //fall into processing
                } else {
                    JournalLogger.logDebug(6, 106, key, message.getType());  //processing started
                }
            } else if (status == PENDING_STATE) {
                //only add the document if the trigger operation is not timed out and if the
                //document doesn't already exist
                if(!isTriggerTimedOut(state)) {
                    // Loads the stored documents and notes whether this message's type is already
                    // among them, so a duplicate is only logged.
                    docs = JoinDBUtil.getTriggerDoc(key);
                    boolean gotdoc = false;
                    if(docs != null) {
                        gotdoc = docs.get(message.getType()) != null;
                    }

                    // Continuing the example: JMS:1 arrives with 2 destinations still missing, so
                    // it is added to the docs and to the state, giving docs {JMS:0, JMS:1}.
                    if((docs != null) && (lastDoc(docs) > 1)) {
                        if(!gotdoc) {
                            docs.put(message.getType(), message.getValues());
                            state.put(message.getType(), message.getMsgID());
                            updatedoc = true;
                            updatestate = true;
                        } else {
                            JournalLogger.logDebug(4, 106, message.getType(), key);
                        }
                    } else {
                        // When docs is null or at most one destination is missing, a message whose
                        // type is not yet stored completes the join; one whose type is already
                        // there is only logged as a duplicate.
                        if(gotdoc) {
                            JournalLogger.logDebug(4, 106, message.getType(), key);
                        } else {
                            long currentTime;
                            long finalTime;
                            //if docs == null then we are in a cluster and we need to reget the docs from
                            //the database backing store, waiting up to 2 seconds for them to be written
                            if (docs == null) {
                                // Polls every 100 ms for up to 2000 ms and then continues even if
                                // the documents are still missing.
                                currentTime = System.currentTimeMillis();
                                finalTime = currentTime + 2000;
                                while (currentTime < finalTime) {
                                	Thread.sleep(100);
                                    docs = JoinDBUtil.getTriggerDoc(key);

                                    if(docs != null) {
                                        break;
                                    }
                                    currentTime = System.currentTimeMillis();
                                }
                            }
                            //put current doc in as the vdoc
                            state.put(VIRTUALDOCUMENT, message.getMsgID());
                            // Final step of the example: JMS:2 becomes the virtual document and
                            // the state moves to PROCESSING. The message itself is not stored;
                            // createJoinPipeline takes it directly from the current message.
                            state.put(STATE, PROCESSING_STATE);
                            invokeSvc = true;
                            //no update required because this is a state transition
                            //and doc is already in Values
                        }
                    }
                } else {
                    //trigger state is timed out so we add the message
                    JournalLogger.logDebug(10, 106, new String[] {message.getActivationID(), getName()});  //timed out and is being reset
                    // An expired pending join is restarted around this message, and the old
                    // documents are deleted so they cannot mix into the new join.
                    state = createTriggerState();
                    state.put(STATE, PENDING_STATE);
                    state.put(message.getType(), message.getMsgID());
                    state.put(VIRTUALDOCUMENT, "");
                    docs = new Values();
                    docs.put(message.getType(), message.getValues());
                    //now set the flags to write these to the database
                    JoinDBUtil.deleteTriggerDoc(key);
                    updatedoc = true;
                    updatestate = true;
                }
            } else if (status == COMPLETE_STATE) {
                //this is a late arriving message, we may or may not process this message
                //depending on whether the join operation has timed out
                if(!isTriggerTimedOut(state)) {
                    //just return
                    JournalLogger.logDebug(7, 106, key, message.getType());  //complete
                } else {
                    //reset the join state here as if this is new
                    JournalLogger.logDebug(10, 106, new String[] {message.getActivationID(), getName()});  //timed out and is being reset
                    // A late message after an expired COMPLETE join restarts the join the same way
                    // as an expired pending one; within the timeout it is only logged.
                    state = createTriggerState();
                    state.put(STATE, PENDING_STATE);
                    state.put(message.getType(), message.getMsgID());
                    state.put(VIRTUALDOCUMENT, "");
                    docs = new Values();
                    docs.put(message.getType(), message.getValues());
                    //now set the flags to write these to the database
                    JoinDBUtil.deleteTriggerDoc(key);
                    updatedoc = true;
                    updatestate = true;
                }
            }

            //now write the update to the database if we have a database
            if(invokeSvc || updatestate) {
                // The state is written both on ordinary updates and on the PROCESSING transition;
                // the documents are written only when this message was added to them.
                JoinDBUtil.putTriggerState(key, message.getType(), state);
            }

            //only update the documents if we have to
            if(updatedoc) {
                JoinDBUtil.putTriggerDoc(key, message.getType(), docs);
            }
        }

        //now we can kick off the service if needed outside of the synchronized block
        if(invokeSvc) {
            // A missing route is only logged here; invokeService is still called with the null
            // name.
            NSName service = this.getService(message);
            if(service == null) {
                JournalLogger.logError(70, 134, this.getName(), message.getMsgID());
            }

            // Builds the JMSMessage array with one slot per destination and then deletes the
            // stored documents after the service returns.
            IData inputs = this.createJoinPipeline(docs, message);
            this.invokeService(service, inputs);
            JoinDBUtil.deleteTriggerDoc(key);

            // The record may have been removed while the service ran; FINISH is written only if it
            // still exists, so a later message for this key starts a new join.
            if(JoinDBUtil.triggerStateExists(key)) {
                setStateFinished(key);
            }
        }
    }


    /**
     * Polls the join record every 100 ms for up to 3 seconds and returns the last status seen,
     * which can still be STATE_ENABLED if nothing changed in time.
     */
    private int waitForStatusChange(String key) throws SQLException {
        int status = 0;
        long  currentTime;
        long  finalTime;

        currentTime = System.currentTimeMillis();
        finalTime = currentTime + 3000;

        while (currentTime < finalTime) {
        	// An interrupt only cuts one sleep short; the loop continues and the interrupt is not
        	// passed on.
        	try {Thread.sleep(100);} catch (InterruptedException ie) {}
            status = JoinDBUtil.getTriggerState(key).getInt(STATE);

            if (status != STATE_ENABLED) {
                break;
            }
            currentTime = System.currentTimeMillis();
        }
        return status;
    }
    
    
    /**
     * XOR join: the first message of an activation runs the service and the others are dropped
     * until the join times out. Unlike the AND path, it runs without andJoinLock.
     */
    private void processSingleXORMessage(JMSMessage message) throws Exception {
        boolean invokeSvc = false;
        String key = getTriggerStateKey(message);
        // With no record yet, an enabled record is inserted so the branch below treats this
        // message as the first.
        Values state = JoinDBUtil.getTriggerState(key);
        
        if (state == null) {
            state = createTriggerState();
            JoinDBUtil.insertTriggerState(key, null, state);  
        }
        int status = state.getInt(STATE);

        // First arrival, or the first message after a finished join: the state moves to PROCESSING
        // with this message as the virtual document.
        if (status == STATE_ENABLED || status == FINISH_STATE) {

            // This is the first document to come in or it is the current
            // document is late after the last join's timeout has elapsed.
            // In either case, the state is set to processing and the service
            // will be invoked. 

            state = createTriggerState();
            state.put(STATE, PROCESSING_STATE);
            state.put(VIRTUALDOCUMENT, message.getMsgID());
            invokeSvc = true;
        } else if (status == PROCESSING_STATE) {
            // Only the message that started processing can run again; any other message of the
            // same activation is logged and dropped.
            String vdocid = state.getString(VIRTUALDOCUMENT);
            if (vdocid != null && vdocid.equals(message.getMsgID())) {
                // Fall into processing if current message is virtual doc. 
                JournalLogger.logDebug(3, 106, "XOR", key);
                invokeSvc = true;
            } else {
                JournalLogger.logDebug(8, 106, key, message.getType());
            }
        } else  if (status == PENDING_STATE) {
            // Within the timeout a pending XOR join drops the message without logging; once the
            // timeout has passed, the join restarts around this message.
            if (isTriggerTimedOut(state)) {
                //reset logic
                String actkey = message.getActivationID();
                String triggername = getNSName().getFullName();
                JournalLogger.logDebug(10, 106, new String[] {actkey, triggername});  //timed out and is being reset
                state = createTriggerState();
                state.put(STATE, PROCESSING_STATE);
                state.put(message.getType(), message.getMsgID());
                state.put(VIRTUALDOCUMENT, message.getMsgID());
                JoinDBUtil.deleteTriggerDoc(key);
                invokeSvc = true;
            }
        } else if (status == COMPLETE_STATE) {
            // Works like the pending case, except that a message dropped within the timeout is
            // logged.
            if (isTriggerTimedOut(state)) {
                //reset logic
                String actkey = message.getActivationID();
                String triggername = getNSName().getFullName();
                JournalLogger.logDebug(10, 106, new String[] {actkey, triggername});  //timed out and is being reset
                state = createTriggerState();
                state.put(STATE, PROCESSING_STATE);
                state.put(message.getType(), message.getMsgID());
                state.put(VIRTUALDOCUMENT, message.getMsgID());
                JoinDBUtil.deleteTriggerDoc(key);
                invokeSvc = true;
            } else {
                JournalLogger.logDebug(5, 106, key, message.getType()); 
            }
        }

        // The PROCESSING state is saved before the invoke, so messages arriving meanwhile see that
        // the join is taken.
        if (invokeSvc) {
            NSName service = this.getService(message);
            if (service == null) {
                JournalLogger.logError(70, 134, this.getName(), message.getMsgID());
            }
            JoinDBUtil.putTriggerState(key, message.getType(), state); 
            IData inputs = this.createPipeline(message);
            invokeService(service, inputs);
            JoinDBUtil.deleteTriggerDoc(key);  

            // Make certain that the processing was not so long the join timed out.
            state = JoinDBUtil.getTriggerState(key);
            // The state is read again after the service returns and marked COMPLETE only if the
            // record still exists. The stored timestamp is unchanged, so the timeout still counts
            // from when processing began.
            if (state != null) {
                state.put(STATE, COMPLETE_STATE);
                JoinDBUtil.putTriggerState(key, message.getType(), state); 
            }
        } 
    }


    /**
     * Counts the destinations that have no stored document, using keys JMS:0, JMS:1 and so on.
     * Example: 3 destinations with JMS:0 and JMS:2 stored gives 1.
     */
    private int lastDoc(Values doc) {
        //count the destinations whose document has not arrived yet
        ArrayList<JMSDestinationFilterPair> destinations = this.getDestinationFilterPairs();
        int remaining = destinations.size();

        for(int i = 0; i < destinations.size(); i++) {
            java.lang.Object id = null;
            try {
                // Any error reading a key is treated as that document being absent.
                id = doc.get("JMS:" + i);
            } catch(Exception e) {}

            if(id != null) {
                remaining--;
            }
        }
        return remaining;
    }


    /**
     * Wraps the IData of every message in one JMSMessage array, in delivery order, for batch
     * invokes.
     */
    private IData createPipeline(JMSMessage[] messages) {
        IData[] messageDataAry = new IData[messages.length];

        for(int i=0; i<messages.length; i++) {
            messageDataAry[i] = messages[i].getIData();
        }

        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();
        inputsCr.insertAfter("JMSMessage", messageDataAry);
        inputsCr.destroy();
        return inputs;
    }


    /**
     * Builds one slot per destination index. The slot for the current message's type takes the
     * message itself and the others take the "data" entry of the stored Values; a destination with
     * nothing stored leaves its slot null.
     */
    private IData createJoinPipeline(Values docs, JMSMessage msg) {
        int count = getDestinationFilterPairsCount();
        IData[] messageDataAry = new IData[count];

        for(int i=0; i<count; i++) {
            if(msg.getType().equals("JMS:" + i)) {
                messageDataAry[i] = msg.getIData();
            } else {
                Values val = docs.getValues("JMS:" + i);
                if(val != null) {
                    IData valData = val.getIData();
                    //need to strip the data off of the value object as it is an IData
                    IDataCursor valCur = valData.getCursor();
                    IData data = IDataUtil.getIData(valCur, "data");
                    valCur.destroy();
                    messageDataAry[i] = data;
                }
            }
        }

        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();
        inputsCr.insertAfter("JMSMessage", messageDataAry);
        inputsCr.destroy();
        return inputs;
    }

    /**
     * Single and XOR invokes use the message's own IData container as the whole pipeline rather
     * than a JMSMessage array.
     */
    private IData createPipeline(JMSMessage message) {
        return(message.getIDataContainer());
    }
    

    /**
     * Overwrites the record with a fresh FINISH state, which resets the timestamp and drops the
     * stored message ids, so the next message with this activation id starts a new AND join.
     */
    private void setStateFinished(String key) throws Exception  {
        //now we assume that we can update the state to be finished
        Values state = null;    
        state = createTriggerState();
        state.put(STATE, FINISH_STATE);    
        JoinDBUtil.putTriggerState(key, null, state);
    }


    private void invokeService(NSName svc, IData inputs) throws Exception {
        InvokeManager invokeManager = InvokeManager.getDefault();

        // Resolves the service before invoking so that an unknown name fails with
        // UnknownServiceException instead of reaching the invoke manager.
        BaseService bsvc = Namespace.getService(svc);
        if (bsvc == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class, UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }
        if(invokeManager != null) {
            // Builds the audit runtime info from this trigger rather than from a consumer, as the
            // existing note below explains.
            AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(this, bsvc);
            //send the JMSTrigger instead of this consumer because we want the correct information in the
            //in the audit entry and for this to work from the Package Management screen.
            invokeManager.invoke(svc, inputs, art);
        } else {
            throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] { getName(), "[JMSTrigger#invokeService] can't get a reference to the InvokeManager." });
        }
    }


    /*
     * Creates a copy of this JMSTrigger object from its data.
     */
    public java.lang.Object deepClone() {
        // Rebuilds the trigger from getAsData through PackageManager.createNode, so the copy also
        // carries the runtime keys that getAsData adds. Any failure returns null instead of
        // throwing.
        JMSTrigger newTrigger = null;
        try {
            IData data = getAsData();
            newTrigger=(JMSTrigger) PackageManager.createNode((com.wm.app.b2b.server.Package) this.getPackage(), getNSName(), com.wm.util.Values.use(data));
        }
        catch (Exception e) {
        }
        return newTrigger;
    }

    public void destroy() {
        // Only triggers using in-doubt detection with history resolution have a UUID row to
        // delete; any error during the delete is ignored.
        if ((getInDoubtDetection() == true) && (getResolveWithHistory() == true)) {
            //delete the uuid info from the in-doubt DB
            try {
                MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
                jdbcHandler.deleteUUID(getUniqueId(), null);
            } catch (Exception e) {}
        }
    }

    /**
     * Null values are ignored; otherwise the values go through the same path as setFromData.
     */
    public void setValues(Values vals) {
        if (vals != null) {
            setFromData(vals.getIData());
        }
    }

    /**
     * Replaces nodeData with the given document itself, without cloning; a null document is
     * ignored, so nodeData is never cleared here.
     */
    public synchronized void setNodeData(IData data) {
        if (data != null) {
            nodeData = data;
        }
    }


    /**
     * Two triggers are equal only when they are the same object, or of the same class with
     * getNSName returning the identical NSName object, since the names are compared with ==.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        } else {
            JMSTrigger trigger = (JMSTrigger)o;
            return (this.getNSName() == trigger.getNSName());
        }
    }


    /**
     * The hash comes from the full namespace name.
     */
    public int hashCode() {
        int result;
        NSName nsname = getNSName();
        result = nsname.getFullName().hashCode();
        return result;
    } 


    /**
     * When the parent reports that a renamed node affects this trigger, it unregisters and
     * registers again so that consumers and registration pick up the change.
     */
    public boolean nodeChanged(NSName oldName, NSName newName) {
        boolean changed = super.nodeChanged(oldName, newName);
        if (changed) {
            //we need to unregister and register again
            unregister();
            register();
        }
        return changed;
    }

    //****************** AND Join support methods *********************************************

    private String getTriggerStateKey(JMSMessage msg) throws Exception {
        if (msg.getActivationID() == null) {
            JournalLogger.logDebug(9, 106, msg.getType());  //has null uuid
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.JOIN_NULL_ACTIVATION, "", msg.getType());
        }
        // Example: a trigger named a.b:t receiving activation id 42 uses the key "a.b:t:42", so
        // different triggers never share join records.
        return getName() + ":" + msg.getActivationID();
    }

    /**
     * Every new record starts as STATE_ENABLED and stamps the trigger name, the creation time in
     * milliseconds, the configured join timeout and the audit server id.
     */
    private Values createTriggerState() {
        Values state = new Values();
        state.put(STATE, STATE_ENABLED);
        state.put(JMSTrigger.NAME, getName());
        state.put(JMSTrigger.TIMESTAMP, System.currentTimeMillis());
        state.put(JMSTrigger.TIMEOUT, getJoinTimeout());
        String serverid = AuditLogManager.getAuditServerId();
        state.put(JMSTrigger.SERVERID, serverid);
        return state;
    }

    private boolean isTriggerTimedOut(Values state) {
        // The timeout is read from the record, not from the current trigger settings, so a record
        // keeps the timeout it was created with.
        long to = state.getLong(JMSTrigger.TIMEOUT);
        if(to == -1) { //a timeout of -1 means the join never times out
            return false;
        }

        long stime = state.getLong(JMSTrigger.TIMESTAMP);  
        // Example: timestamp 1000 with timeout 500 counts as timed out from time 1500 onward,
        // because a ttl of exactly 0 already qualifies.
        long ttl = (System.currentTimeMillis() - (stime + to));
        return(ttl >= 0) ;
    }

    /*********************** UTILITY ***************************************************/

    public void validate() throws JMSSubsystemException {
        //we need to swing thru and validate that certain fields have been
        //set, and throw exceptions accordingly

        if (enabled == false) {
            // A disabled trigger skips every check, which is why enableTrigger turns the flag on
            // before calling validate.
            return;
        }
        // Type 1 triggers cannot batch and need the WebServices feature; triggers of any other
        // type may not live under the wm.namespace.ws: prefix.
        if (jmsTriggerType == 1) {
            if(batchSize > 1) {
                throw new JMSSubsystemException(JMSBundle.SOAPJMS_TRIGGER_NO_BATCH);
            }
            if (!Features.isAvailable("WebServices")) {
                final String exceptionMessage = Features.getExceptionMessage("WebServices");
                throw new JMSSubsystemException(JMSBundle.SOAP_JMS_FEATURE_NOT_AVAILABLE, new String[] { getName(), exceptionMessage });
            }
        } else {
            if(getName().startsWith("wm.namespace.ws:")) {
                throw new JMSSubsystemException(JMSBundle.WSE_TRIGGER_MUST_BE_SOAPJMS);
            }
        }

        if ((aliasName == null) || (aliasName.length() < 1)) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_TRIGGER_PARAMETER, "aliasName");
        }
        // acknowledgeMode must be 1, 2 or 3, and joinType below must be 1, 2 or 3.
        if ((acknowledgeMode != 3) && (acknowledgeMode != 1) && (acknowledgeMode != 2)) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {"acknowledgeMode", String.valueOf(acknowledgeMode)});
        }
        if (batchSize < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"batchSize", "0"});
        }
        if (joinTimeout < -1) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"joinTimeout", "-1"});
        }
        if ((joinType != 1) && (joinType != 3) && (joinType != 2)) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {"joinType", String.valueOf(joinType)});
        }
        if (maxConcurrentThreads < 1) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"maxConcurrentThreads", "1"});
        }
        // connectionCount must be between 1 and 10, and maxConcurrentThreads must be at least
        // connectionCount. For example, 2 threads with connectionCount 4 is rejected.
        if ((connectionCount < 1) || (connectionCount > MAX_CONNECTION_COUNT)) {
            throw new JMSSubsystemException(JMSBundle.INVALID_CONNECTION_COUNT, String.valueOf(MAX_CONNECTION_COUNT));
        }
        if (maxConcurrentThreads < connectionCount) {
            throw new JMSSubsystemException(JMSBundle.MAX_THREADS_LT_CONNECTION_COUNT);
        }
        if (deliveryMax < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"deliveryMax", "0"});
        }
        if (redeliveryDelay < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"redeliveryDelay", "0"});
        }
        if ((redeliveryFailureAction != 1) && (redeliveryFailureAction != 0)) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {"redeliveryFailureAction", String.valueOf(redeliveryFailureAction)});
        }
        if (resolutionHistoryTTL < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"resolutionHistoryTTL", "0"});
        }
        if (resolverSvcName != null  && Namespace.getService(resolverSvcName) == null) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_SERVICE_NAME, new String[] {"resolverSvcName", resolverSvcName.toString()});
        }
        if (resolutionHistoryTTL < 0) {
            throw new JMSSubsystemException(JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {"resolutionHistoryTTL", "0"});
        }
        if (resourceMonitoringSvcName != null && Namespace.getService(resourceMonitoringSvcName) == null) {
            throw new JMSSubsystemException(JMSBundle.INVALID_TRIGGER_SERVICE_NAME, new String[] {"resourceMonitoringSvcName", resourceMonitoringSvcName.toString()});
        }
        // This lookup assumes the alias exists, and it repeats the connection-per-trigger rule
        // that startTrigger otherwise enforces by lowering connectionCount to 1.
        ConnectionAlias alias = runtimeConfiguration.getConnectionAlias(this.getAliasName());
        boolean allowNewConnectionPerTrigger = alias.getAllowNewConnectionPerTrigger();
        if ((allowNewConnectionPerTrigger == false) && (connectionCount > 1)) {
            throw new JMSSubsystemException(JMSBundle.IMPROPER_CONNECTION_COUNT, String.valueOf(connectionCount));
        }
        //transaction enabled connections do not support joins
        if(alias.isTransacted() && (joinType == 2 || joinType == 1)) {
            // Transacted aliases reject AND and XOR joins; plain single-message triggers pass.
            throw new JMSSubsystemException(JMSBundle.TX_AND_JOIN_NOT_SUPPORTED);
        }
        // Destinations are checked for every type, but routing rules only for type 0 triggers,
        // since type 1 messages go to the SOAP consumer instead of a routing rule.
        validateDestinations();
        if (jmsTriggerType == 0) {
            validateRoutingRules();
        }
    }

    private void validateDestinations() throws JMSSubsystemException {
        ArrayList<String> destinationsWoFilters = new ArrayList<String>();
        // Only the first pair is checked for being present and named here; the loop below checks
        // the name of every pair.
        if (destinationFilterPairs == null || destinationFilterPairs.size() < 1 || 
                destinationFilterPairs.get(0).getDestinationName() == null || 
                (destinationFilterPairs.get(0).getDestinationName().length() < 1)) {
            throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION);
        }
        // the same destination name may not be listed twice without a message selector for both
        for(JMSDestinationFilterPair destinationFilterPair : destinationFilterPairs) {
            String destinationName = destinationFilterPair.getDestinationName();
            int destinationType = destinationFilterPair.getDestinationType();
            String messageSelector = destinationFilterPair.getMesageSelector();
            String durableSubName = destinationFilterPair.getDurableSubscriberName();

            if (destinationName == null || destinationName.length() < 1) {
                throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION_NAME);
            }
            if (messageSelector == null || messageSelector.length() < 1) {
                // Example: queue Q listed twice, once with selector x=1 and once without, passes;
                // listing Q twice with no selector on either fails.
                if (destinationsWoFilters.contains(destinationName)) {
                    throw new JMSSubsystemException(JMSBundle.MISSING_MESSAGE_SELECTORS);
                } else {
                    destinationsWoFilters.add(destinationName);
                }
            }
            // Destinations of type 2 without a durable subscriber name are allowed only with a
            // single connection.
            if ((destinationType == 2) && 
                    (durableSubName == null || durableSubName.length() < 1) && 
                    (connectionCount > 1)) {
                throw new JMSSubsystemException(JMSBundle.CONNECTION_COUNT_NO_TOPICS);
            }
        }
    }

    private void validateRoutingRules() throws JMSSubsystemException {
        // At least one rule is needed and the first one must name a service.
        if (routingRules == null || routingRules.size() < 1 || routingRules.get(0).getServiceName() == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE);
        }
        for (int i = 0; i < routingRules.size(); i++) {
            NSName serviceName = routingRules.get(i).getServiceName();
            Filter filter = routingRules.get(i).getFilter();
            if (serviceName == null) {
                throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE_SERVICE);
            }
            BaseService baseService = Namespace.getService(serviceName);
            // Each target must exist and must not be a SpecService.
            if (baseService == null || baseService instanceof SpecService) {
                throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE_SERVICE);
            }
            // Every rule except the last needs a non-empty filter source, since getService takes
            // the first satisfied rule; only the final rule may be unfiltered.
            if (i + 1 != routingRules.size() && (filter == null || filter.getSource() == null || filter.getSource().length() < 1)) {
                throw new JMSSubsystemException(JMSBundle.UNREACHABLE_ROUTING_RULE, serviceName.getFullName());
            }
        }
    }
    

    public boolean shouldForceWSDReload(JMSTrigger newTrigger) {
        // Asks for a reload only when the new definition is type 1 and its alias differs, or this
        // trigger had no alias, or its first destination name changed. A new first destination of
        // null never forces a reload.
        if (newTrigger != null && newTrigger.getJmsTriggerType() == 1) {
            if (this.aliasName == null) {
                return true;
            } else if (!this.aliasName.equals(newTrigger.getAliasName())) {
                return true;
            } else {
                //check to see if the first destination name in the list has changed
                String thisDestination = null;
                String newDestination = null;
                ArrayList<JMSDestinationFilterPair> thisPair = getDestinationFilterPairs();
                if (thisPair != null && !thisPair.isEmpty()) {
                    thisDestination = thisPair.get(0).getDestinationName();
                }
                ArrayList<JMSDestinationFilterPair> newPair = newTrigger.getDestinationFilterPairs();
                if (newPair != null && !newPair.isEmpty()) {
                    newDestination = newPair.get(0).getDestinationName();
                }                
                if (newDestination != null && !newDestination.equals(thisDestination)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    /*
     * Various methods for managing hot deploys/undeploys
     */
    public void hotDeploymentStarted() {
        // Suspends the trigger for the length of a deployment unless all of its consumers are
        // already suspended, and sets the flag so that only this suspension is undone afterwards.
        if (!isConsumerSuspended()) {
            this.suspendOnHotDeploy = true;
            suspendTrigger();
            JournalLogger.logDebugPlus(2, 400, 134, getName());  //trigger is suspended during hot deployment
        }
    }
    
    
    public void hotDeploymentEnded() {
        // Resumes only a trigger this listener itself suspended; the flag is cleared first so that
        // a second end notice does nothing.
        if (suspendOnHotDeploy) {
            suspendOnHotDeploy = false;
            resumeTrigger();
            JournalLogger.logDebugPlus(2, 401, 134, getName());  //trigger is resumed after hot deployment
        }
    }
    
    
    public void hotDeploymentCancelled() {
        // Cancellation undoes the hot-deployment suspension the same way as a normal end.
        if (suspendOnHotDeploy) {
            this.suspendOnHotDeploy = false;
            resumeTrigger();
            JournalLogger.logDebugPlus(2, 402, 134, getName());  //hot deployment canceled
        }
    }

    
    /**
     * Notifies ExceptionListener that there is a problem with the trigger's connection. Logs any available
     * information.
     */
    @Override
    public void onException(JMSException jmse) {

        // Puts the exception text, cause, linked exception and vendor error code into one log
        // line; the trigger state and consumers are not changed here.
        String msg = jmse.toString();
        Exception linkedEx = jmse.getLinkedException();
        Throwable causedEx = jmse.getCause();
        String errorCode = jmse.getErrorCode();

        if (null != causedEx) {
            msg += (" [Caused by] " + causedEx.toString());
        }
        if (null != linkedEx) {
            msg += (" [Linked Exception] " + linkedEx.toString());
        }
        if (null != errorCode) {
            msg += (" [Error Code] " + errorCode);
        }

        JournalLogger.logError(998, 134, "ExceptionListener called for " + getName() + ": " + msg);
    }


    @Override
    public boolean isInvokeSourceRunning() {
        // The trigger counts as running for invokes only when it is enabled and every consumer is
        // running.
        return isEnabled() && this.isConsumerStarted();
    }


    @Override
    public long getInvokeSourceStartTime() {
        // Time of the last successful start in milliseconds, or 0 if the trigger has never
        // started.
        return this.runStartTime;
    }
}
