/*
 * Keeps one registry of triggers keyed by namespace name, plus a map from publishable document
 * type names to subscribed triggers, and drives the triggers' lifecycle. init creates the single
 * instance and resolves the user that runs trigger services. start re-registers triggers whose
 * document type was missing, builds subscriptions and stores for broker-local triggers, then
 * starts the inbound and trigger-output dispatchers. registerTrigger resolves a trigger's
 * connection alias and validates it, then either starts it on the controlled thread pool
 * (messaging aliases) or builds its message stores and subscriptions; deliverToTriggers persists
 * each incoming message into the stores of every interested trigger. An observer attached to each
 * alias starts or stops that alias's triggers as its runtime state changes, and the reregister
 * overloads clear recorded errors and register triggers again.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinManager;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAliasBase;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton: the private constructor is reached only through init, and _state moves
 * from NOT_STARTED to INIT in init, to STARTED in start and to SHUTDOWN in shutDown.
 */
public class TriggerManager {

    private static final boolean _debug = false;

    /**
     * Same value that init falls back to when the processor properties carry no TRIGGERUSER entry.
     */
    public static final String DEFAULT_TRIGGER_USER = "Administrator";

    /**
     * Lifecycle values held in _state; the current value is also handed to
     * TriggerBuilder.buildDocumentSubscriptions and ProcessingState.startMessageStores, so stores
     * built before start() see INIT and those built afterwards see STARTED.
     */
    public static final int NOT_STARTED = 0;

    public static final int INIT = 1;

    public static final int STARTED = 2;

    public static final int SHUTDOWN = 3;

    /**
     * Assigned only inside the synchronized init; getDefault reads it without the lock and calls
     * init when it is still null.
     */
    private static TriggerManager Singleton;

    /**
     * maintain all the triggers defined for this host a ConcurrentHashMap of
     * namespace name to trigger objects
     */
    protected ConcurrentHashMap triggers = new ConcurrentHashMap(13);

    /**
     * maintains a map of publishable document type names to the list of
     * triggers subscribed to them.
     */
    protected HashMap messageMap = new HashMap(13);

    /**
     * table of triggerOutputDispatchers, used by TriggerManager to start them
     * up.
     */
    private Vector _triggerOutputDispatchers = new Vector();

    /**
     * Filled once in the constructor from every dispatcher manager, started in start() and stopped
     * in shutDown() after the trigger-output dispatchers have been stopped.
     */
    private Vector _inboundDispatchers = new Vector();

    /**
     * Read once when the class loads, so a later change to the setting is not seen until restart;
     * only the non-messaging branch of registerTrigger passes it on, to buildMessageStores.
     */
    private static boolean _isInboundQueuingOn = Configurator.isInboundQueuingOn();

    /** user to execute the pipeline associated with each Trigger. */
    private static User _triggerUser;

    /** Indicate where this object is in its lifecycle. */
    private int _state = NOT_STARTED;

    /**
     * One observer instance is added to every alias that registerTrigger resolves, so state
     * changes of any of those aliases reach the same handler.
     */
    private ConnectionAliasObserver _aliasObserver;

    private static final String TRIGGER_THREAD_POOL_THROTTLE_PROPERTY = "watt.server.messaging.trigger.threadPoolThrottle";

    /**
     * Matches the fallback value the constructor passes when it reads the throttle property.
     */
    private static final int TRIGGER_THREAD_POOL_THROTTLE_DEFAULT = 100;

    /**
     * Set once in the constructor from the throttle property, falling back to 100 when the
     * property is absent.
     */
    private int _threadPoolThrottle;

    /**
     * While false, validateTrigger rejects any DES trigger that has in-doubt detection turned on.
     */
    private static final boolean ALLOW_DES_DUP_DETECTION = Config.getBooleanProperty(false,
            "watt.beta.server.messaging.des.allowDuplicateDetection");

    /**
     * The three accepted values of the suspend-on-audit-error setting; the static initializer
     * compares them case-insensitively, so "error" and "ERROR" behave the same.
     */
    private static final String ERROR = "Error";

    private static final String ERROR_PIPELINE_ENABLED = "ErrorPipelineEnabled";

    private static final String NEVER = "Never";

    /**
     * At most one of these becomes true. checkError makes isSuspensionRequired need only error
     * auditing; checkPipeline needs error auditing and a nonzero document audit setting; when both
     * stay false, suspension is never required.
     */
    private static boolean checkError, checkPipeline;

    /**
     * Written by the loader thread and polled by isSuspensionRequired on service threads; volatile
     * makes the final write visible to those pollers without locking.
     */
    private static volatile boolean exceptionsLoaded;

    /**
     * Starts out holding exception class names as Strings; the loader thread replaces each one it
     * can load with its Class object in the same slot, and names that fail stay as Strings.
     */
    private static final ArrayList suspendingExceptions;

    static {
        checkError = false;
        checkPipeline = false;
        exceptionsLoaded = false;
        suspendingExceptions = new ArrayList();
        // The setting falls back to ErrorPipelineEnabled when unset, so by default suspension
        // needs both error and document auditing.
        String when = Config.getProperty(ERROR_PIPELINE_ENABLED,
                "watt.server.trigger.suspendOnAuditErrorWhen");
        // "Never" and any unrecognized text both leave the two flags false. Example: "error" sets
        // checkError; "errorpipelineenabled" sets checkPipeline; "sometimes" sets neither.
        if (!NEVER.equalsIgnoreCase(when))
            if (ERROR.equalsIgnoreCase(when))
                checkError = true;
            else if (ERROR_PIPELINE_ENABLED.equalsIgnoreCase(when))
                checkPipeline = true;
        // Falls back to java.lang.Exception, so unless narrowed every exception counts once the
        // audit condition holds.
        String expTypes = Config.getProperty("java.lang.Exception",
                "watt.server.trigger.suspendOnExceptionTypesOnAuditError");
        if (expTypes.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(expTypes, ",");
            String token = null;
            // The update clause adds each token after the body reads it, so entries keep the
            // configured order. StringTokenizer drops empty items between adjacent commas but
            // keeps spaces, so "a.X, b.Y" yields "a.X" and " b.Y", and the second is then looked
            // up with its leading space.
            for (; tokenizer.hasMoreTokens(); suspendingExceptions.add(token))
                token = tokenizer.nextToken();

        }
        (new Thread(new Runnable() {

            // Runs on its own thread and first blocks until the server has started, so the static
            // initializer returns at once; isSuspensionRequired waits on exceptionsLoaded until
            // this finishes.
            public void run() {
                Server.waitForStartup();
                for (int i = 0; i < TriggerManager.suspendingExceptions.size(); i++)
                    if (TriggerManager.suspendingExceptions.get(i) instanceof String)
                        try {
                            String clzName = (String) TriggerManager.suspendingExceptions
                                    .get(i);
                            // An unresolved name stays in the list as a String.
                            // isSuspensionRequired skips entries that are not Class objects, so a
                            // name that fails to load never matches.
                            TriggerManager.suspendingExceptions.set(
                                    i,
                                    Class.forName(clzName, true,
                                            ServerClassLoader.getCurrent()));
                        } catch (ClassNotFoundException cle) {
                            // A failed load is logged and the loop moves on to the next name.
                            Server.logError(cle);
                        }

                // Set even when some names failed to load, so threads waiting in
                // isSuspensionRequired are always released once the loop ends.
                TriggerManager.exceptionsLoaded = true;
            }

        }, "User Configured Exception Loader")).start();
    }

    /**
     * Gathers the trigger-output and inbound dispatchers from every registered dispatcher manager
     * into this instance's vectors; start and shutDown later walk these vectors.
     */
    private TriggerManager() throws CommException {
        Enumeration e = DispatcherManager.list();
        while (e.hasMoreElements()) {
            IDispatcherManager dm = (IDispatcherManager) e.nextElement();
            Enumeration de = dm.getTriggerOutputDispatchers();
            while (de.hasMoreElements())
                _triggerOutputDispatchers.add(de.nextElement());

            Enumeration id = dm.getInboundDispatchers();
            while (id.hasMoreElements())
                _inboundDispatchers.add(id.nextElement());

        }

        _aliasObserver = new ConnectionAliasObserver();
        // Read once here; the value is kept on the instance.
        _threadPoolThrottle = Config
                .getIntProperty(100,
                        "watt.server.messaging.trigger.threadPoolThrottle");
    }

    /**
     * If init throws, the exception is dropped and whatever Singleton holds is returned: null when
     * the constructor failed, or an instance still in NOT_STARTED when a later step of init
     * failed, because init assigns Singleton before its try block.
     */
    public static TriggerManager getDefault() {
        if (Singleton == null)
            try {
                init();
            } catch (CommException commexcep) {
            }
        return Singleton;
    }

    /**
     * Synchronized so concurrent first callers build at most one instance; a repeated call keeps
     * the existing instance but re-reads the trigger user and sets the state back to INIT.
     */
    public static synchronized void init() throws CommException {
        if (Singleton == null)
            Singleton = new TriggerManager();
        try {
            // The same TRIGGERUSER key that setTriggerUser writes, so a user chosen there is
            // picked up on the next init.
            IData processingProps = Configurator.getProcessorProps();
            String executeUser = null;
            if (processingProps != null) {
                IDataCursor cr = processingProps.getCursor();
                executeUser = IDataUtil.getString(cr, "TRIGGERUSER");
            }
            if (executeUser == null)
                executeUser = "Administrator";
            // The resolved user object is stored statically and returned by getTriggerUser for
            // running trigger services.
            _triggerUser = UserManager.getUser(executeUser);
            ConditionFactory.initialize();
            Singleton._state = INIT;
        } catch (Exception e) {
            // Any failure while reading properties, resolving the user or initializing conditions
            // reaches the caller as a CommException.
            throw new CommException(e);
        }
    }

    /**
     * Needs init to have created Singleton. The order matters: triggers waiting on a missing
     * document type are retried first, the state is set to STARTED before subscriptions and stores
     * are built so they receive that state, and the dispatchers start only after the stores exist.
     */
    public static void start() throws CommException {
        // Only triggers enabled for execution whose recorded error is PDT_DOES_NOT_EXIST are reset
        // and registered again here.
        Singleton.reregisterAssociatedTriggers(Trigger.ErrorType.PDT_DOES_NOT_EXIST);
        try {
            Singleton._state = STARTED;
            Collection coll = Singleton.triggers.values();
            if (coll != null) {
                Iterator it = coll.iterator();
                while (it.hasNext()) {
                    Trigger t = (Trigger) it.next();
                    // Non-broker-local triggers are skipped here; registerTrigger has already
                    // built whatever they need.
                    if (!t.isBrokerLocalTrigger())
                        continue;
                    ProcessingState state = t.getProcessingState();
                    ICondition conditions[] = t.getConditions();
                    // Same gate as registerTrigger: at least one condition and both delivery and
                    // execution enabled.
                    if (conditions != null && conditions.length != 0
                            && state.isDeliveryEnabled()
                            && state.isExecuteEnabled()) {
                        // Failures for one trigger are swallowed so the remaining triggers and the
                        // dispatchers still start.
                        try {
                            TriggerBuilder
                                    .buildDocumentSubscriptions(t,
                                            Singleton._state,
                                            Singleton.messageMap);
                        } catch (Exception commexcep) {
                        }
                        try {
                            state.startMessageStores(Singleton._state);
                        } catch (CommException commexcep1) {
                        }
                    }
                }
            }
            // Moves persisted messages into the queues only when exactly-once processing is
            // supported.
            if (Configurator.isExactlyOnceSupported())
                MigrationPersistenceManager.copyToQueues();
            Enumeration e = DispatcherManager.list();
            while (e.hasMoreElements()) {
                IDispatcherManager dm = (IDispatcherManager) e.nextElement();
                JournalLogger
                        .logDebugPlus(
                                4,
                                998,
                                153,
                                "[TriggerManager001] TriggerManager starting inboundDispatchers");
                // The dispatchers started here come from the instance vectors filled by the
                // constructor, not from the dm of the outer loop.
                Enumeration id = Singleton._inboundDispatchers.elements();
                while (id.hasMoreElements()) {
                    IInboundDispatcher iin = (IInboundDispatcher) id
                            .nextElement();
                    JournalLogger
                            .logDebugPlus(
                                    4,
                                    998,
                                    153,
                                    "[TriggerManager002] TriggerManager starting InboundBrokerDocDispatcher: "
                                            + iin);
                    iin.start();
                }
                Enumeration te = Singleton._triggerOutputDispatchers.elements();
                while (te.hasMoreElements()) {
                    ITriggerOutputDispatcher itod = (ITriggerOutputDispatcher) te
                            .nextElement();
                    JournalLogger
                            .logDebugPlus(
                                    4,
                                    998,
                                    153,
                                    "[TriggerManager003] TriggerManager starting InboundBrokerDocDispatcher: "
                                            + itod);
                    itod.start();
                }
            }
            // Posting every arrival latch after the dispatchers start lets threads waiting on
            // those latches run again.
            postAllLatches();
        } catch (Exception e) {
            // Errors are logged rather than thrown, so start returns normally even when a
            // dispatcher fails to start.
            AuditLogManager.errorLog(e);
        }
    }

    /**
     * Stops trigger-output dispatchers before inbound ones, then posts the arrival latches so
     * blocked threads wake and can see the shutdown, and only afterwards closes the trigger stores
     * and records SHUTDOWN.
     */
    public static void shutDown() throws CommException {
        if (Singleton != null) {
            Enumeration e = Singleton._triggerOutputDispatchers.elements();
            while (e.hasMoreElements()) {
                ITriggerOutputDispatcher tod = (ITriggerOutputDispatcher) e
                        .nextElement();
                tod.stop();
            }
            Enumeration f = Singleton._inboundDispatchers.elements();
            while (f.hasMoreElements()) {
                IInboundDispatcher id = (IInboundDispatcher) f.nextElement();
                id.stop();
            }
        }
        postAllLatches();
        PersistenceManager.shutDownTriggerStores();
        Singleton._state = SHUTDOWN;
    }

    /**
     * Synchronized with the unregister, delete and reregister methods, so a trigger is never built
     * and torn down at the same time. Exceptions raised inside, including the rethrown ones, end
     * in the outer handler, which logs them, so none reaches the caller.
     */
    public synchronized void registerTrigger(Trigger trigger) {
        try {
            // A null trigger is ignored.
            if (trigger == null)
                return;
            ConnectionAlias alias = null;
            try {
                // The alias comes from the document types the trigger's conditions subscribe to;
                // see findConnectionAlias.
                alias = findConnectionAlias(trigger);
                trigger.setConnectionAlias(alias);
                if (alias != null) {
                    // Attaching the observer makes later STARTED, STOPPED and DOCUMENT_REMOVED
                    // events of this alias act on the trigger.
                    alias.addObserver(_aliasObserver);
                    alias.setTriggerDependency(true);
                }
            } catch (InvalidDocumentException ide) {
                // The trigger is still put in the map with error PDT_DOES_NOT_EXIST so that
                // start() or a reregister call can find and retry it once the document type
                // exists.
                trigger.setLastError(ide,
                        com.wm.app.b2b.server.dispatcher.trigger.Trigger.ErrorType.PDT_DOES_NOT_EXIST);
                triggers.put(trigger.getNSName(), trigger);
                throw ide;
            } catch (MessagingSubsystemException e) {
                // Kept in the map with ALIAS_DOES_NOT_EXIST so
                // reregisterAssociatedTriggers(ConnectionAlias) can register it once that alias
                // appears.
                trigger.setLastError(
                        e,
                        com.wm.app.b2b.server.dispatcher.trigger.Trigger.ErrorType.ALIAS_DOES_NOT_EXIST);
                triggers.put(trigger.getNSName(), trigger);
                throw e;
            }
            JournalLogger
                    .logDebugPlus(
                            4,
                            998,
                            153,
                            "[TriggerManager004] TriggerManager registering trigger " + trigger.getName()
                                    + " with alias " + ((alias == null) ? "null": alias.getName()));
            // Stored before the enabled check, so disabled triggers and triggers without
            // conditions are registered but nothing is built for them.
            triggers.put(trigger.getNSName(), trigger);
            ProcessingState state = trigger.getProcessingState();
            ICondition conditions[] = trigger.getConditions();
            if (conditions != null && conditions.length != 0
                    && state.isDeliveryEnabled() && state.isExecuteEnabled()) {
                try {
                    // A failed validation is recorded on the trigger with an error type that
                    // matches the failure and then rethrown to the outer handler; the trigger
                    // remains in the map.
                    validateTrigger(trigger);
                } catch (ServiceException ex) {
                    // Record the validation failure as the trigger's last error
                    trigger.setLastError(ex,
                            com.wm.app.b2b.server.dispatcher.trigger.Trigger.ErrorType.INVALID);
                    throw ex;
                } catch (InvalidDocumentException ex) {
                    trigger.setLastError(ex,
                            com.wm.app.b2b.server.dispatcher.trigger.Trigger.ErrorType.PDT_DOES_NOT_EXIST);
                    throw ex;
                }
                TriggerBuilder builder = new TriggerBuilder(trigger);
                // Messaging aliases get control objects and a running trigger on the shared
                // controlled thread pool; other aliases get local message stores and document
                // subscriptions.
                if (alias.isMessagingType()) {
                    try {
                        builder.buildControlObjects();
                        ControlledTriggerSvcThreadPool threadPool = ControlledTriggerSvcThreadPool.getInstance();
                        trigger.startTrigger(alias, threadPool);
                    } catch (ResourceUnavailableException rue) {
                        AuditLogManager.errorLog(rue);
                        JournalLogger.logInfo(53, 153, new String[] {
                                trigger.getName(), rue.toString() });
                    } catch (CommException ce) {
                        AuditLogManager.errorLog(ce);
                        JournalLogger.logError(55, 98, ce);
                        trigger.setExecuteEnabled(false);
                        trigger.setDeliveryEnabled(false);
                    } catch (ControlException ce) {
                        AuditLogManager.errorLog(ce);
                    }
                } else {
                    // The inbound-queuing flag read at class load decides how the message stores
                    // are built.
                    builder.buildMessageStores(_isInboundQueuingOn);
                    try {
                        // Only BROKER aliases need the transport component.
                        if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.BROKER)) {
                            builder.buildTransportComponent();
                        }
                        // messageMap is passed in, and deliverToTriggers looks up its per-type
                        // trigger lists.
                        TriggerBuilder.buildDocumentSubscriptions(trigger,
                                _state, messageMap);
                    } catch (CommException ce) {
                        // A subscription failure is only logged; the message stores are still
                        // started below.
                        Server.logError(ce);
                    }
                    try {
                        JournalLogger.logDebugPlus(
                                4,
                                998,
                                153,
                                "[TriggerManager005] TriggerManager starting message store for trigger " + trigger.getName()
                                        + ", state = " + _state);
                        // Stores receive the current state, which is INIT for triggers registered
                        // before start() runs.
                        state.startMessageStores(_state);
                        builder.buildControlObjects();
                        // Wakes latch waiters so the new stores are noticed without waiting for
                        // the next message.
                        postAllLatches();
                    } catch (CommException ce) {
                        AuditLogManager.errorLog(ce);
                        JournalLogger.logError(55, 98, ce);
                        trigger.setExecuteEnabled(false);
                        trigger.setDeliveryEnabled(false);
                    } catch (ControlException ce) {
                        AuditLogManager.errorLog(ce);
                    }
                }
            }
        } catch (Exception e) {
            AuditLogManager.errorLog(e);
            JournalLogger.logError(55, 98, e);
        }
    }

    /**
     * Keeps the trigger's subscription.
     */
    public synchronized void unregisterTrigger(Trigger trigger) {
        unregisterTrigger(trigger, false);
    }

    /**
     * Messaging triggers are stopped and, when deleteSubscription is true, lose their
     * subscription; other triggers have their message stores destroyed with false, where
     * deleteTrigger passes true. The trigger is then taken out of the map, and for non-messaging
     * triggers the transport component is destroyed last.
     */
    public synchronized void unregisterTrigger(Trigger trigger, boolean deleteSubscription) {
        if (trigger == null) {
            return;
        }
        TriggerDestroyer td = null;
        if (trigger.isMessagingTrigger()) {
            JournalLogger.logDebugPlus(2, 998,
                    153,
                    "[TriggerManager006a] UnregisterTrigger type=" + trigger.getTypeDisplayValue()
                    + ", name=" + trigger.getName());
            trigger.stopTrigger(true, deleteSubscription);
        } else {
            JournalLogger.logDebugPlus(
                    2,
                    998,
                    153,
                    "[TriggerManager006b] UnregisterTrigger type=Broker, name= " + trigger.getName());
            td = new TriggerDestroyer(trigger);
            td.destroyMessageStores(false);
        }
        try {
            ICondition conditions[] = trigger.getConditions();
            if (conditions != null) {
                JoinManager jm = JoinManager.getDefault();
                // deleteJoin is called once for each join condition, so a trigger with two join
                // conditions has deleteJoin run twice with the same trigger; any failure is logged
                // and removal continues.
                for (int i = 0; i < conditions.length; i++)
                    if (conditions[i] instanceof JoinCondition) {
                        jm.deleteJoin(trigger);
                    }
            }
        } catch (Exception ex) {
            AuditLogManager.errorLog(ex);
        }
        NSName triggerName = trigger.getNSName();
        // Removed only after the trigger has been stopped, so until then the alias observer can
        // still find it.
        triggers.remove(triggerName);

        // clean up trigger transport infra.
        if (td != null) {
            // messageMap is passed so the transport teardown has the subscription lists.
            td.destroyTransportComponent(false, messageMap);
        }
    }

    /**
     * Removes a trigger for good. UM triggers are stopped and unsubscribed, DES and DApp triggers
     * are stopped with both flags true, and the rest have their stores destroyed with true. It
     * also drops the hot-deployment listener and, for broker-local triggers, the message history.
     */
    public synchronized void deleteTrigger(Trigger trigger) {
        if (trigger == null) {
            return;
        }
        TriggerDestroyer td = null;
        if (trigger.isUMTrigger()) {
            trigger.stopTrigger(true);
            trigger.unsubscribe();
        } else if (trigger.isDESTrigger() || trigger.isDAppTrigger()) {
            trigger.stopTrigger(true, true);
        } else {
            td = new TriggerDestroyer(trigger);
            td.destroyMessageStores(true);
        }
        try {
            ICondition conditions[] = trigger.getConditions();
            if (conditions != null) {
                JoinManager jm = JoinManager.getDefault();
                for (int i = 0; i < conditions.length; i++)
                    if (conditions[i] instanceof JoinCondition) {
                        jm.deleteJoin(trigger);
                    }
            }
        } catch (Exception ex) {
            AuditLogManager.errorLog(ex);
        }
        NSName triggerName = trigger.getNSName();
        triggers.remove(triggerName);
        HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(
                trigger);
        // Records the deleted trigger's name in the debug journal.
        JournalLogger.logDebugPlus(4, 404,
                134, triggerName.toString());

        // clean up trigger transport infra.
        if (td != null) {
            td.destroyTransportComponent(true, messageMap);
        }

        // clean up trigger message history.
        if (trigger.isBrokerLocalTrigger()) {
            td.destroyMessageHistory(true);
        }
    }

    /**
     * Same as the four-argument form with isVolatile false.
     */
    public boolean deliverToTriggers(IMessage msg, String msgId, long seqno)
            throws InvalidDocumentException, PersistenceException,
            CommException {
        return deliverToTriggers(msg, msgId, seqno, false);
    }

    /**
     * Returns true when the message was persisted in at least one trigger store and false when no
     * trigger is subscribed to the type or none could take it. An out-of-storage error is thrown
     * only when every interested trigger ran out of storage.
     */
    public boolean deliverToTriggers(IMessage msg, String msgId, long seqno,
            boolean isVolatile) throws InvalidDocumentException,
            PersistenceException, CommException {
        // With REJECT_LOCAL_OOS set, the variant that keeps the list locked through persistence is
        // used instead.
        if (ControlledDeliverToTriggers.REJECT_LOCAL_OOS) {
            return synchronizedDeliverToTriggers(msg, msgId, seqno, isVolatile);
        }
        if (msg == null)
            throw new InvalidDocumentException(
                    DispatchExceptionBundle.class,
                    DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE,
                    "", "null");
        // messageMap is a plain HashMap read here without the manager lock; the per-type list is
        // then guarded by its own monitor.
        List list = (List) messageMap.get(msg.getType());
        if (list == null || list.size() == 0)
            return false;
        // temp and satisfiedTriggers grow together, one store per accepted trigger.
        List temp = new ArrayList(list.size());
        List satisfiedTriggers = new ArrayList(list.size());
        OutOfStorageException outOfStorage = null;

        // the lock on "list" is held only while the eligible stores are collected
        synchronized (list) {
            for (Iterator i = list.iterator(); i.hasNext();) {
                Trigger current = (Trigger) i.next();
                // A trigger qualifies only while delivery is enabled and its conditions show
                // interest in this message.
                if (current.getProcessingState().isDeliveryEnabled()
                        && current.hasInterest(msg)) {
                    try {
                        // Reserves room for one message per trigger; a ControlException aborts the
                        // whole delivery as a PersistenceException even if earlier triggers were
                        // accepted.
                        ControlledDeliverToTriggers.getInstance()
                                .prepareToDeliver(current, 1);
                        temp.add(current.getMessageStore());
                        satisfiedTriggers.add(current);
                    } catch (OutOfStorageException oos) {
                        // keep processing to see if any more triggers are
                        // candidates
                        // for this doc so we can accurately broadcast oos to
                        // all
                        // concerned
                        outOfStorage = oos;
                    } catch (ControlException ce) {
                        throw new PersistenceException(ce);
                    }
                }
            }
        }
        // If there are no triggers that can receive this message and an
        // out-of-storage
        // was noted above then throw it now. Otherwise, deliver to
        // eligible message-stores
        if (satisfiedTriggers.size() < 1 && outOfStorage != null)
            throw outOfStorage;
        // Example: three interested triggers, two out of storage and one accepted, give a single
        // store here and no exception.
        IMessageStore deliverTo[] = (IMessageStore[]) temp
                .toArray(new IMessageStore[0]);
        boolean status = false;
        // An empty array, when no trigger showed interest, leaves status false without touching
        // persistence.
        if (deliverTo.length > 0)
            try {
                // All stores are first written in one call.
                PersistenceManager.persistToTriggerStores(msgId, seqno,
                        msg, deliverTo, isVolatile);
                status = true;
            } catch (Exception pe) {
                // If the batch write fails, each store is retried on its own so one bad store does
                // not block the rest; status becomes true if any single write succeeds. The
                // instanceof test is always true for a non-null element, so in effect only closed
                // stores are skipped.
                for (int i = 0; i < deliverTo.length; i++) {
                    IMessageStore tmpStore[] = new IMessageStore[1];
                    tmpStore[0] = deliverTo[i];
                    try {
                        if (tmpStore[0] != null
                                && ((tmpStore[0] instanceof IMessageStore) == false || tmpStore[0]
                                        .isClosed() != true))
                            try {
                                PersistenceManager
                                        .persistToTriggerStores(msgId, seqno,
                                                msg, tmpStore, isVolatile);
                                status = true;
                            } catch (Exception epe) {
                                // Failures are logged only for stores that are still open; a store
                                // that closed in between fails silently.
                                if (tmpStore[0] != null
                                        && ((tmpStore[0] instanceof IMessageStore) == false || tmpStore[0]
                                                .isClosed() != true)) {
                                    // Falls back to this label when the message is not a
                                    // DispatcherMessage.
                                    String type = "DispatcherDocument";
                                    if (msg instanceof DispatcherMessage)
                                        type = ((DispatcherMessage) msg)
                                                .getType();
                                    Object args[] = { type,
                                            deliverTo[i].getId(), epe };
                                    JournalLogger.logError(82, 98, args);
                                }
                            }
                    } catch (TSException tse) {
                    }
                }

            }
        // Example: stores A, B and C where the batch write fails, A is closed, B succeeds and C
        // fails gives true, with only C logged.
        return status;
    }

    /**
     * Same selection, out-of-storage and retry rules as deliverToTriggers, but the list lock is
     * held through persistence, so callers delivering the same document type are serialized and
     * wait for each other's writes.
     */
    public boolean synchronizedDeliverToTriggers(IMessage msg, String msgId,
            long seqno, boolean isVolatile) throws InvalidDocumentException,
            PersistenceException, CommException {
        if (msg == null)
            throw new InvalidDocumentException(
                    DispatchExceptionBundle.class,
                    DispatchExceptionBundle.INVALID_DISPATCHER_MESSAGE,
                    "", "null");
        List list = (List) messageMap.get(msg.getType());
        if (list == null || list.size() == 0)
            return false;
        List temp = new ArrayList(list.size());
        List satisfiedTriggers = new ArrayList(list.size());
        OutOfStorageException outOfStorage = null;
        // do not relinquish the lock on "list" while we deliver to the stores
        // defined
        // in "list". We must maintain document delivery order.
        synchronized (list) {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Trigger current = (Trigger) iter.next();
                if (current.getProcessingState().isDeliveryEnabled()
                        && current.hasInterest(msg)) {
                    try {
                        ControlledDeliverToTriggers.getInstance()
                                .prepareToDeliver(current, 1);
                        temp.add(current.getMessageStore());
                        satisfiedTriggers.add(current);
                    } catch (OutOfStorageException oos) {
                        // keep processing to see if any more triggers are
                        // candidates
                        // for this doc so we can accurately broadcast oos to
                        // all
                        // concerned
                        outOfStorage = oos;
                    } catch (ControlException ce) {
                        throw new PersistenceException(ce);
                    }
                }
            }
            // If there are no triggers that can receive this message and an
            // out-of-storage
            // was noted above then throw it now. Otherwise, deliver to
            // eligible message-stores
            if (satisfiedTriggers.size() < 1 && outOfStorage != null)
                throw outOfStorage;
            // Built inside the lock, unlike the unsynchronized variant.
            IMessageStore deliverTo[] = (IMessageStore[]) temp
                    .toArray(new IMessageStore[0]);
            boolean status = false;
            if (deliverTo.length > 0)
                try {
                    PersistenceManager.persistToTriggerStores(msgId, seqno,
                            msg, deliverTo, isVolatile);
                    status = true;
                } catch (Exception pe) {
                    for (int i = 0; i < deliverTo.length; i++) {
                        IMessageStore tmpStore[] = new IMessageStore[1];
                        tmpStore[0] = deliverTo[i];
                        try {
                            if (tmpStore[0] != null
                                    && ((tmpStore[0] instanceof IMessageStore) == false || tmpStore[0]
                                            .isClosed() != true))
                                try {
                                    PersistenceManager
                                            .persistToTriggerStores(msgId, seqno,
                                                    msg, tmpStore, isVolatile);
                                    status = true;
                                } catch (Exception epe) {
                                    if (tmpStore[0] != null
                                            && ((tmpStore[0] instanceof IMessageStore) == false || tmpStore[0]
                                                    .isClosed() != true)) {
                                        String type = "DispatcherDocument";
                                        if (msg instanceof DispatcherMessage)
                                            type = ((DispatcherMessage) msg)
                                                    .getType();
                                        Object args[] = { type,
                                                deliverTo[i].getId(), epe };
                                        JournalLogger.logError(82, 98, args);
                                    }
                                }
                        } catch (TSException tse) {
                        }
                    }

                }
            // Returning inside the synchronized block releases the list lock only after every
            // store write has finished.
            return status;
        }
    }

    /**
     * Set by init or setTriggerUser; null until one of them has run.
     */
    public static User getTriggerUser() {
        return _triggerUser;
    }

    /**
     * A null user clears the field but leaves the stored TRIGGERUSER entry as it is; a non-null
     * user also writes its name there so the next init resolves the same user.
     */
    public static void setTriggerUser(User user) {
        _triggerUser = user;
        if (user != null) {
            IData processingProps = Configurator.getProcessorProps();
            IDataCursor cr = processingProps.getCursor();
            IDataUtil.put(cr, "TRIGGERUSER", user.getName());
        }
    }

    /**
     * Rejects a trigger whose conditions share a name, hold an invalid join, use different filters
     * for the same document type, name something other than a publishable document, or span more
     * than one alias; DES and DAPP aliases add limits on destinations, and DES also on serial
     * processing and duplicate detection.
     */
    public void validateTrigger(Trigger trigger) throws ServiceException,
            InvalidDocumentException {
        // names finds repeated condition names; pairs keeps the latest filter pair per message
        // type across all conditions.
        HashMap names = new HashMap();
        HashMap pairs = new HashMap();
        String aliasName = null;
        ICondition conditions[] = trigger.getConditions();
        if (conditions == null)
            return;
        ConnectionAlias.TYPE aliasType = null;
        boolean hasMultipleDestinations = false;
        for (int i = 0; i < conditions.length; i++) {
            // Example: two conditions both named "c1" fail with
            // INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES.
            if (names.containsKey(conditions[i].getName()))
                throw new ServiceException(
                        DispatchExceptionBundle.class,
                        DispatchExceptionBundle.INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES,
                        "", new Object[] { trigger.getNSName(),
                                conditions[i].getName() });
            names.put(conditions[i].getName(), conditions[i].getName());
            // Join conditions are also checked against JoinManager for this trigger.
            if ((conditions[i] instanceof JoinCondition)
                    && !JoinManager.getDefault().isValid(trigger,
                            (JoinCondition) conditions[i]))
                throw new ServiceException(
                        DispatchExceptionBundle.class,
                        DispatchExceptionBundle.INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION,
                        "", conditions[i].getName());
            List pairList = conditions[i].getMessageTypeFilterPairs();
            // Any single condition with more than one message type marks the trigger as having
            // multiple destinations.
            if (pairList.size() > 1)
                hasMultipleDestinations = true;
            for (Iterator iter = pairList.listIterator(); iter.hasNext();) {
                MessageTypeFilterPair curr = (MessageTypeFilterPair) iter
                        .next();
                MessageTypeFilterPair stored = (MessageTypeFilterPair) pairs
                        .get(curr.getMessageType());
                // Filters are compared only for a message type already seen, and only once
                // aliasName has been set by an earlier pair.
                if (stored != null && aliasName != null) {
                    try {
                        // The alias type is looked up each time a comparison is needed; when the
                        // lookup fails it becomes UNDEFINED, which falls to the default branch.
                        aliasType = DispatchFacade.getRuntimeConfiguration()
                                .getAliasType(aliasName);
                    } catch (MessagingSubsystemException mse) {
                        aliasType = ConnectionAlias.TYPE.UNDEFINED;
                    }
                    switch (aliasType) {
                    case UM:
                        boolean isDup = false;
                        // For UM the UM filters must match: null against null passes, null against
                        // a value fails, and a value must equal the other.
                        if (stored.getUMFilter() == null) {
                            if (curr.getUMFilter() != null)
                                isDup = true;
                        } else if (!stored.getUMFilter().equals(
                                curr.getUMFilter()))
                            isDup = true;
                        if (isDup)
                            throw new ServiceException(
                                    DispatchExceptionBundle.class,
                                    DispatchExceptionBundle.INVALID_UM_TRIGGER_FILTER_MISMATCH,
                                    "", curr.getMessageType());
                    break;

                    default:
                        // Example: type X with filter "a" in one condition and "b" in another
                        // fails with INVALID_TRIGGER_FILTER_MISMATCH.
                        if (!stored.getFilter().equals(curr.getFilter()))
                            throw new ServiceException(
                                    DispatchExceptionBundle.class,
                                    DispatchExceptionBundle.INVALID_TRIGGER_FILTER_MISMATCH,
                                    "", curr.getMessageType());
                    break;
                    }
                }
                pairs.put(curr.getMessageType(), curr);
                NSName pdt = NSName
                        .create(curr.getMessageType());
                // A message type that gives no namespace name is reported as a missing publishable
                // document type.
                if (pdt == null)
                    throw new ServiceException(MessagingBundle.class,
                            MessagingBundle.MISSING_REQUIRED_PARAMETER,
                            "publishable document type");
                NSNode node = Namespace.current().getNode(pdt);
                // The type must resolve in the current namespace to an NSRecord; otherwise the
                // error is logged and thrown.
                if (node == null || (node instanceof NSRecord) == false) {
                    InvalidDocumentException e = new InvalidDocumentException(
                            DispatchExceptionBundle.class,
                            DispatchExceptionBundle.NO_PUBRECORD, "",
                            pdt.getFullName());
                    Server.logError(e);
                    throw e;
                }
                EventDescription ed = ((NSRecord) node).getEventDescription();
                // A record counts as publishable only if its event description carries a broker
                // event type name.
                if (ed == null || ed.getBrokerEventTypeName() == null)
                    throw new ServiceException(
                            DispatchExceptionBundle.class,
                            DispatchExceptionBundle.NOT_PUB_RECORD, "",
                            pdt.toString());
                String currentAliasName = ed.getConnectionAliasName();
                // A document with no alias name uses the runtime's default alias name; any failure
                // to get it is wrapped in a ServiceException.
                if (currentAliasName == null || currentAliasName.length() < 1)
                    try {
                        currentAliasName = DispatchFacade
                                .getRuntimeConfigurationIfNotNull()
                                .getDefaultConnectionAliasName();
                    } catch (Throwable t) {
                        throw new ServiceException(t);
                    }
                // The first pair fixes the alias for the trigger and skips the comparison below.
                if (aliasName == null) {
                    aliasName = currentAliasName;
                    continue;
                }
                // Example: document A on alias "x" and document B on the default alias "y" fail
                // with INVALID_TRIGGER_MIXED_ALIASES.
                if (aliasName.equals(currentAliasName) == false)
                    throw new ServiceException(
                            DispatchExceptionBundle.class,
                            DispatchExceptionBundle.INVALID_TRIGGER_MIXED_ALIASES,
                            "", trigger.getNSName().getFullName());
            }

        }

        // aliasType stays null when no message type appeared twice, so it is looked up here from
        // the alias fixed in the loop.
        if (aliasType == null)
            try {
                aliasType = DispatchFacade.getRuntimeConfiguration()
                        .getAliasType(aliasName);
            } catch (MessagingSubsystemException mse) {
                aliasType = ConnectionAlias.TYPE.UNDEFINED;
            }
        // A DES trigger may have only one condition, and that condition only one message type.
        if (aliasType.equals(ConnectionAlias.TYPE.DES)
                && (hasMultipleDestinations || conditions.length > 1))
            throw new ServiceException(
                    DispatchExceptionBundle.class,
                    DispatchExceptionBundle.INVALID_TRIGGER_MULTI_DEST, "",
                    aliasType.name());
        // A DAPP trigger may have several conditions, but each may hold only one message type.
        if (aliasType.equals(ConnectionAlias.TYPE.DAPP)
                && hasMultipleDestinations)
            throw new ServiceException(
                    DispatchExceptionBundle.class,
                    DispatchExceptionBundle.INVALID_TRIGGER_MULTI_DEST, "",
                    aliasType.name());
        if (aliasType.equals(ConnectionAlias.TYPE.DES)) {
            // DES triggers must allow concurrent processing.
            if (!trigger.allowsConcurrent())
                throw new ServiceException(
                        DispatchExceptionBundle.class,
                        DispatchExceptionBundle.INVALID_TRIGGER_SERIAL, "",
                        aliasType.name());
            // In-doubt detection on DES is accepted only when the beta property enables it.
            if (trigger.getInDoubtDetection()
                    && ALLOW_DES_DUP_DETECTION == false)
                throw new ServiceException(
                        DispatchExceptionBundle.class,
                        DispatchExceptionBundle.INVALID_TRIGGER_DUP_DETECTION,
                        "", aliasType.name());
        }
    }

    /**
     * Posts both arrival latches, for the true and the false argument, on every dispatcher
     * manager; start, shutDown and registerTrigger call it once stores or dispatchers have
     * changed.
     */
    public static void postAllLatches() {
        Enumeration e = DispatcherManager.list();
        while (e.hasMoreElements()) {
            IDispatcherManager dm = (IDispatcherManager) e.nextElement();
            dm.getMessageArrivalLatch(true).semPost();
            dm.getMessageArrivalLatch(false).semPost();
        }

    }

    /**
     * Returns a sorted snapshot of the full names of triggers enabled for execution; the
     * reregister methods walk this snapshot and look each name up again, so registering triggers
     * does not disturb the loop.
     */
    protected String[] getTriggerListEnabledOnly() {
        ArrayList tempList = new ArrayList();
        for (Iterator i = triggers.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            Trigger trigger = (Trigger) e.getValue();
            if (trigger.getExecuteEnabled())
                tempList.add(trigger.getNSName().getFullName());
        }

        String returnList[] = new String[tempList.size()];
        tempList.toArray(returnList);
        Arrays.sort(returnList);
        return returnList;
    }

    /**
     * Builds the sorted identifiers for a UM alias: the principle string of each enabled trigger
     * on the alias plus the alias's default client ID. A null alias, or an alias with no enabled
     * triggers, gives an empty array, because the default ID is added only when triggers exist.
     */
    protected String[] getTriggerIDListEnabledOnly(UMConnectionAlias alias) {
        if (alias == null) {
            return new String[0];
        }
        ArrayList<String> tempList = new ArrayList();

        Trigger triggers[] = getTriggers(alias);

        if (triggers != null && triggers.length > 0) {
            for (int i = 0; i < triggers.length; i++) {
                String triggerID = triggers[i].createPrincipleTriggerString();
                if (triggerID != null && triggerID.length() > 0) {
                    tempList.add(triggerID);
                }
            }
            String defaultTriggerID = alias.getDefaultClientID();
            if (defaultTriggerID != null && defaultTriggerID.length() > 0) {
                tempList.add(defaultTriggerID);
            }
        }

        String returnList[] = new String[tempList.size()];
        tempList.toArray(returnList);
        Arrays.sort(returnList);
        return returnList;
    }

    public Trigger getTrigger(String triggerName) {
        // Map keys are NSName objects, so the string is converted before the lookup.
        return (Trigger) triggers.get(NSName.create(triggerName));
    }

    public boolean doesTriggerExist(String triggerName) {
        // Null, empty and unparseable names all report false.
        if (triggerName == null || triggerName.length() < 1)
            return false;
        NSName name = NSName.create(triggerName);
        if (name == null)
            return false;
        return triggers.containsKey(name);
    }

    /**
     * Decides whether a service failure should suspend the trigger: the audit check comes first,
     * then the call waits for the exception classes to load, then e must be an instance of one of
     * the loaded classes. Example: checkError with error auditing on and IOException configured
     * gives true for a FileNotFoundException and false for an IllegalStateException.
     */
    public static boolean isSuspensionRequired(Exception e, BaseService bsvc) {
        boolean result = false;
        AuditSettings auditSetting = bsvc.getAuditSettings();
        if (checkError)
            result = auditSetting.isErrorAuditEnabled();
        else if (checkPipeline)
            result = auditSetting.isErrorAuditEnabled()
                    && auditSetting.isDocumentAuditEnabled() != 0;
        // wait until the configured exception classes have been loaded
        while (!exceptionsLoaded) {
            try {
                // Polls every two seconds; an interrupt is printed and the wait goes on.
                Thread.sleep(2000L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // With no exception the audit result stands; entries still held as Strings are never
        // matched.
        if (result && e != null) {
            result = false;
            for (int i = 0; i < suspendingExceptions.size(); i++)
                if (suspendingExceptions.get(i) instanceof Class
                        && ((Class) suspendingExceptions.get(i)).isInstance(e)) {
                    result = true;
                    break;
                }

        }
        return result;
    }

    /**
     * Reacts to alias runtime events by acting on every trigger that getTriggers returns for that
     * alias.
     */
    private class ConnectionAliasObserver implements Observer {

        public void update(Observable o, Object arg) {
            // Events without a source or an argument are ignored.
            if (o == null || arg == null) {
                return;
            }

            if (o instanceof ConnectionAliasBase) {
                ConnectionAlias alias = (ConnectionAlias) o;
                ConnectionAlias.RUNTIME_STATE type = (ConnectionAlias.RUNTIME_STATE) arg;

                // On STARTED each enabled trigger of the alias is started on the controlled pool;
                // a failure is logged for that trigger and the loop goes on.
                if (type.equals(ConnectionAlias.RUNTIME_STATE.STARTED)) {
                    Trigger triggers[] = getTriggers(alias);

                    if (triggers != null) {
                        for (int i = 0; i < triggers.length; i++) {
                            try {
                                triggers[i].startTrigger(alias,
                                        ControlledTriggerSvcThreadPool.getInstance());
                            } catch (Throwable e) {
                                JournalLogger.logError(998, 153, new String[] { "Unable to start webMethods Messaging "
                                        + alias.getType().name() + " trigger "
                                        + triggers[i].getName() + ": " + e });
                                Server.logError(e);
                            }
                        }
                    }

                } else if (type.equals(ConnectionAlias.RUNTIME_STATE.STOPPED)) {
                    // Stopping takes two passes, so every trigger is prepared before any of them
                    // is stopped.
                    Trigger triggers[] = getTriggers(alias);
                    if (triggers != null) {
                        for (int i = 0; i < triggers.length; i++) {
                            triggers[i].prepareToStopTrigger();
                        }

                        for (int i = 0; i < triggers.length; i++) {
                            triggers[i].stopTrigger(false);
                        }
                    }
                } else if (type
                        .equals(ConnectionAlias.RUNTIME_STATE.DOCUMENT_REMOVED)) {
                    // On DOCUMENT_REMOVED getDocumentNames is called on each trigger and its
                    // result discarded; exceptions are logged.
                    Trigger triggers[] = getTriggers(alias);
                    if (triggers != null) {
                        for (int i = 0; i < triggers.length; i++) {
                            try {
                                triggers[i].getDocumentNames();
                            } catch (Exception e) {
                                Server.logError(e);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the enabled triggers of this alias that have document names
     * but no consumer yet.
     * @param alias
     * @return the matching triggers, or null if there are none
     */
    public Trigger[] getUnstartedTriggers(ConnectionAlias alias) {
        Trigger triggers[] = null;

        if (alias == null) {
            return null;
        }

        ArrayList<Trigger> list = new ArrayList();

        // Reads the singleton's map rather than this instance's; after init they are the same
        // object.
        Collection coll = Singleton.triggers.values();
        if (coll != null) {
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Trigger t = (Trigger) it.next();
                // The alias is matched by name, so a different alias object with the same name
                // still matches.
                if (t.getDocumentNames() != null && t.getConnectionAlias() != null
                        && t.getConnectionAlias().getName().equals(alias.getName())
                        && t.getExecuteEnabled() && (!t.hasConsumer())) {
                    list.add(t);
                }
            }
        }

        if (!list.isEmpty()) {
            triggers = list.toArray(new Trigger[list.size()]);
        }

        return triggers;
    }

    /**
     * Attempts to start the triggers of this alias that were not started.
     * @return true if there were no unstarted triggers, false otherwise
     */
    public boolean startUnstartedTriggers(ConnectionAlias alias) {
        // Reports false whenever unstarted triggers were found, even if every restart here
        // succeeds; true only when none were waiting.
        Trigger triggers[] = getUnstartedTriggers(alias);

        boolean allTriggersStarted = true;

        if (triggers != null && triggers.length > 0) {
            allTriggersStarted = false;
            for (Trigger trigger : triggers) {
                try {

                    JournalLogger.logInfo(998,
                            153,
                            "webMethods Messaging " + trigger.getTypeDisplayValue() + " trigger "
                                    + trigger.getName() + " was not previously "
                                    + "started. Attempting to restart.");

                    trigger.startTrigger(alias,
                            ControlledTriggerSvcThreadPool.getInstance());

                } catch (Throwable e) {
                    JournalLogger.logError(998,
                            153,
                            new String[] { "Unable to restart webMethods Messaging "
                                    + trigger.getTypeDisplayValue() + " trigger "
                                    + trigger.getName() + ": " + e });
                }
            }
        }

        return allTriggersStarted;
    }

    /**
     * Returns the enabled triggers defined for this alias
     * @param alias
     * @return the matching triggers, or null if there are none
     */
    protected Trigger[] getTriggers(ConnectionAlias alias) {
        Trigger triggers[] = null;

        if (alias == null) {
            return null;
        }

        ArrayList<Trigger> list = new ArrayList();

        Collection coll = Singleton.triggers.values();
        if (coll != null) {
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Trigger t = (Trigger) it.next();
                // Matched by name, as in getUnstartedTriggers; triggers not enabled for execution
                // are left out.
                if (t.getConnectionAlias() != null &&
                        t.getConnectionAlias().getName().equals(alias.getName())) {
                    if (t.getExecuteEnabled()) {
                        list.add(t);
                    }
                }
            }
        }

        if (!list.isEmpty()) {
            triggers = list.toArray(new Trigger[list.size()]);
        }

        return triggers;
    }

    /**
     * Picks the alias from the document type of the first message type of each condition, and a
     * later condition overwrites what an earlier one found. Example: conditions on documents with
     * aliases "a" then "b" give "b", and if the last document has no alias name the default alias
     * is used.
     */
    public static ConnectionAlias findConnectionAlias(Trigger trigger)
            throws CommException {
        ICondition[] conditions = trigger.getConditions();
        String aliasName = null;
        if (conditions != null) {
            for (ICondition condition : conditions) {
                List list = condition.getMessageTypes();
                // only the first message type of each condition is inspected
                Iterator iterator = list.iterator();
                if (iterator.hasNext()) {
                    Object obj = iterator.next();
                    String msgType = (String) obj;

                    NSName pdt = NSName
                            .create((msgType));
                    // A message type that gives no namespace name fails as a missing publishable
                    // document type.
                    if (pdt == null)
                        throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");

                    NSNode node = Namespace.current().getNode(pdt);
                    // The type must resolve to an NSRecord in the current namespace, or the error
                    // is logged and thrown.
                    if (node == null || (node instanceof NSRecord) == false) {
                        InvalidDocumentException e = new InvalidDocumentException(
                                DispatchExceptionBundle.class,
                                DispatchExceptionBundle.NO_PUBRECORD, "",
                                pdt.getFullName());
                        Server.logError(e);
                        throw e;
                    }
                    EventDescription ed = ((NSRecord) node)
                            .getEventDescription();
                    if (ed == null || ed.getBrokerEventTypeName() == null)
                        throw new CommException(DispatchExceptionBundle.class,
                                DispatchExceptionBundle.NOT_PUB_RECORD, "",
                                pdt.toString());
                    aliasName = ed.getConnectionAliasName();
                }
            }
        }

        ConnectionAlias alias = null;

        // With no alias name the default alias is used, and if none is configured the alias named
        // IS_LOCAL_CONNECTION.
        if (aliasName == null || aliasName.length() < 1) {
            //use default
            alias = DispatchFacade.getRuntimeConfigurationIfNotNull()
                    .getDefaultConnectionAlias();
            if (alias == null) {
                alias = DispatchFacade.getRuntimeConfigurationIfNotNull()
                        .getConnectionAlias("IS_LOCAL_CONNECTION");
            }
        } else {
            alias = DispatchFacade.getRuntimeConfigurationIfNotNull()
                    .getConnectionAlias(aliasName);
        }

        return alias;
    }

    /**
     * Walks every message type of every condition; foundAliasName ends up holding the alias name
     * of the last type inspected, and true is returned only when that name equals aliasName.
     * Example: types on "a" then "b" with aliasName "b" give true, and on "b" then "a" give false.
     */
    public static boolean hasConnectionAliasDependency(ICondition[] conditions,
            String aliasName) throws CommException {
        if (aliasName == null) {
            return false;
        }

        String foundAliasName = null;

        if (conditions == null) {
            return false;
        } else {

            for (ICondition condition : conditions) {
                List list = condition.getMessageTypes();
                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                    Object obj = iterator.next();
                    String msgType = (String) obj;

                    NSName pdt = NSName
                            .create((msgType));
                    // Same document checks as findConnectionAlias, applied to every message type
                    // rather than the first.
                    if (pdt == null)
                        throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");

                    NSNode node = Namespace.current().getNode(pdt);
                    if (node == null || (node instanceof NSRecord) == false) {
                        InvalidDocumentException e = new InvalidDocumentException(
                                DispatchExceptionBundle.class,
                                DispatchExceptionBundle.NO_PUBRECORD, "",
                                pdt.getFullName());
                        Server.logError(e);
                        throw e;
                    }
                    EventDescription ed = ((NSRecord) node)
                            .getEventDescription();
                    if (ed == null || ed.getBrokerEventTypeName() == null)
                        throw new CommException(DispatchExceptionBundle.class,
                                DispatchExceptionBundle.NOT_PUB_RECORD, "",
                                pdt.toString());
                    String currentAliasName = ed.getConnectionAliasName();
                    if (foundAliasName == null) {
                        foundAliasName = currentAliasName;
                    } else {
                        if (foundAliasName.equals(currentAliasName)) {
                            continue;
                        }
                        foundAliasName = currentAliasName;
                    }
                }
            }
        }

        if (foundAliasName != null && foundAliasName.equals(aliasName)) {
            return true;
        }

        return false;
    }

    /**
     * No error-type filter: every enabled dependent trigger is re-registered.
     */
    public synchronized void reregisterAssociatedTriggers(
            String publishableRecordName) {
        reregisterAssociatedTriggers(publishableRecordName, null);
    }

    /**
     * For each trigger enabled for execution that depends on the named document, and whose error
     * matches errorType when one is given, the error is reset and the trigger unregistered,
     * re-enabled and registered again, so register works from a clean state.
     */
    public synchronized void reregisterAssociatedTriggers(
            String publishableRecordName,
            Trigger.ErrorType errorType) {
        String enabledTriggers[] = getTriggerListEnabledOnly();
        if (enabledTriggers != null && enabledTriggers.length > 0) {
            for (int i = 0; i < enabledTriggers.length; i++) {
                Trigger trigger = getTrigger(enabledTriggers[i]);
                if (trigger != null && trigger.hasDependency(publishableRecordName)) {
                    if (trigger.getExecuteEnabled() && (errorType == null || errorType.equals(trigger.getErrorType()))) {
                        JournalLogger.logInfo(55, 153, new String[] {trigger.getName(), publishableRecordName});
                        trigger.resetError();
                        trigger.unregister();
                        trigger.setDeliveryEnabled(true);
                        trigger.setExecuteEnabled(true);
                        trigger.register();
                        JournalLogger.logDebugPlus(4, 998, 153,
                                "[TriggerManager007] Trigger " + trigger.getName() + " was reregistered.");
                    }
                }
            }

        }
    }

    /**
     * Each trigger is added at most once, on the first document it depends on; null input gives
     * null and no match gives an empty array. A record without a namespace name is checked as a
     * null dependency.
     */
    public synchronized Trigger[] findAssociatedTriggers(NSRecord [] pdts) {
        ArrayList<Trigger> associatedTriggers = new ArrayList();
        if (pdts == null) {
            return null;
        }

        for (Iterator i = triggers.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            Trigger trigger = (Trigger) e.getValue();

            for (int j = 0; j < pdts.length; j++) {
                String dtname = (pdts[j].getNSName() != null)  ? pdts[j].getNSName().toString() : null;
                if (trigger.hasDependency(dtname)) {
                    if (associatedTriggers.contains(trigger)) {
                        break;
                    }
                    associatedTriggers.add(trigger);
                    break;
                }
            }
        }

        return associatedTriggers.toArray(new Trigger[associatedTriggers.size()]);
    }

    /**
     * Collects each dependent trigger once with the comma-joined names it depends on, unregisters
     * all of them, pauses, then re-enables and registers all. Example: a trigger depending on A
     * and C from [A, B, C] is logged once with "A, C" and re-registered once.
     */
    public synchronized void reregisterAssociatedTriggers(String[] pdtNames,
                                                        Trigger.ErrorType errorType) {
        if (pdtNames == null) {
            return;
        }

        HashMap<Trigger, String> dependentMap = new HashMap();

        String enabledTriggers[] = getTriggerListEnabledOnly();
        // getTriggerListEnabledOnly never returns null, so the length read here is safe before the
        // null check below.
        JournalLogger.logDebugPlus(4, 998, 153,
                "[TriggerManager008] TriggerManager reregisterAssociatedTriggers: PDT count=" + pdtNames.length
                        + ", trigger count:" + enabledTriggers.length);
        if (enabledTriggers != null && enabledTriggers.length > 0) {
            for (String name: pdtNames) {

                for (int i = 0; i < enabledTriggers.length; i++) {
                    Trigger trigger = getTrigger(enabledTriggers[i]);
                    if (trigger != null) {
                        if (trigger.hasDependency(name) &&
                              (errorType == null || errorType.equals(trigger.getErrorType()))) {
                            JournalLogger.logDebugPlus(4, 998, 153,
                                    "[TriggerManager009] Trigger " + trigger.getName() + " has dependency on " + name);
                            String str = dependentMap.get(trigger);
                            str = (str == null) ? name : (str + ", " + name);
                            dependentMap.put(trigger, str);
                        }
                        else
                        {
                            JournalLogger.logDebugPlus(4, 998, 153,
                                    "[TriggerManager010] Trigger " + trigger.getName() + " does not have dependency on " + name);
                        }
                    }
                }
            }

        }

        Set<HashMap.Entry<Trigger, String>> s = dependentMap.entrySet();
        if (s != null) {
            Iterator<HashMap.Entry<Trigger, String>> i = s.iterator();
            while (i.hasNext()) {
                HashMap.Entry<Trigger, String> e = i.next();
                Trigger trigger = (Trigger) e.getKey();
                trigger.resetError();
                trigger.unregister();
                JournalLogger.logInfo(55, 153, new String[] {trigger.getName(), e.getValue()});
            }

            try {
                // Half-second pause between the unregister pass and the register pass; an
                // interrupt only ends the pause early.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            };

            i = s.iterator();
            while (i.hasNext()) {
                HashMap.Entry<Trigger, String> e = i.next();
                Trigger trigger = (Trigger) e.getKey();
                trigger.setDeliveryEnabled(true);
                trigger.setExecuteEnabled(true);
                trigger.register();
            }
        }
    }

    /**
     * A null errorType does nothing; otherwise each trigger enabled for execution with exactly
     * that error is reset, re-enabled and registered again.
     */
    public synchronized void reregisterAssociatedTriggers(Trigger.ErrorType errorType) {
        if (errorType == null) {
            return;
        }

        String enabledTriggers[] = getTriggerListEnabledOnly();
        if (enabledTriggers != null && enabledTriggers.length > 0) {
            for (int i = 0; i < enabledTriggers.length; i++) {
                Trigger trigger = getTrigger(enabledTriggers[i]);
                if (trigger != null && trigger.getExecuteEnabled() && errorType.equals(trigger.getErrorType())) {
                    JournalLogger.logDebugPlus(2, 65, 153, new String[] {trigger.getName(), errorType.toString()});
                    trigger.resetError();
                    trigger.unregister();
                    trigger.setDeliveryEnabled(true);
                    trigger.setExecuteEnabled(true);
                    trigger.register();
                }
            }
        }
    }

    /**
     * Retries only triggers marked ALIAS_DOES_NOT_EXIST; unlike the other overloads it does not
     * unregister them or set the enabled flags before registering.
     */
    public synchronized void reregisterAssociatedTriggers(ConnectionAlias alias) {
        if (alias == null) {
            return;
        }

        String aliasName = alias.getName();

        String enabledTriggers[] = getTriggerListEnabledOnly();
        if (enabledTriggers != null && enabledTriggers.length > 0) {
            for (int i = 0; i < enabledTriggers.length; i++) {
                Trigger t = getTrigger(enabledTriggers[i]);
                if (t != null && t.getExecuteEnabled()
                      && t.getErrorType() != null && t.getErrorType().equals(Trigger.
                        ErrorType.ALIAS_DOES_NOT_EXIST)) {
                    // The error is cleared only when the trigger depends on this alias. Other
                    // triggers stay marked ALIAS_DOES_NOT_EXIST and are not registered.
                    try {
                        if (hasConnectionAliasDependency(t.getConditions(),
                                aliasName)) {
                            JournalLogger.logInfo(56, 153, new String[] {
                                    t.getName(), aliasName});
                            t.resetError();
                            t.register();
                        }
                    } catch (CommException e) {
                        JournalLogger.logInfo(44, 153, new String[] {
                                t.getName(), e.toString()});
                    }
                }
            }
        }
    }

    /**
     * Only UM triggers receive the new percentage for their queue capacity; other triggers are
     * left unchanged.
     */
    public synchronized void throttleDocumentRetrieval(int percentage) {
        for (Iterator i = triggers.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            Trigger trigger = (Trigger) e.getValue();

            if (trigger.isUMTrigger()) {
                trigger.setThrottledQueueCapacity(percentage);
            }
        }
    }
}
