/*
 * Holds one trigger's subscription settings and runtime state, routes incoming messages to the
 * services named by its conditions, and connects the trigger to a messaging listener.
 * processMessage picks the first condition the message satisfies. It then invokes that condition's
 * service directly or through AND- or XOR-join processing, which keeps per-activation state rows
 * and stored documents through JoinDBUtil under the key "triggerName:activation". startTrigger
 * creates and runs the listener from a connection alias; the suspend, resume, stop and status
 * methods all delegate to that listener. Changed settings are written back through a deep copy of
 * the node data that setFromData keeps, and the hot deployment callbacks suspend retrieval while
 * the trigger's services are redeployed.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.InvokeSource;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAliasBase;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Filter;
import com.wm.msg.Hint;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Settings class for a trigger. There are substantial configuration settings for a trigger that
 * must be maintained along with the basic interest criteria for a trigger.
 */
public class Trigger extends NSBrokerLocalTrigger implements HotDeploymentLifecycleHandler, InvokeSource {

    /**
     * Context names for the join message cache and the join trigger state.
     */
    public static final String JOIN_MESSAGE_CACHE_CONTEXT = "JoinMessageCache";
    public static final String JOIN_TRIGGER_STATE_CONTEXT = "JoinTriggerState";

    /**
     * Keys of the Values map built by createTriggerState and stored per join key. STATE holds one
     * of the state codes below, or 0 for a freshly created entry. TIMESTAMP and TIMEOUT feed
     * isTriggerTimedOut, and VIRTUALDOCUMENT holds the ID of the message that started XOR
     * processing.
     */
    public static final String STATE = "state";
    public static final String NAME = "name";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMEOUT = "timeout";
    public static final String SERVERID = "serverid";
    public static final String VIRTUALDOCUMENT = "virtualdoc";

    /**
     * Join state codes. A fresh state has 0, which processXORJoin treats like FINISH_STATE: a new
     * activation that may invoke the service.
     */
    public static final int PENDING_STATE = 1;
    public static final int PROCESSING_STATE = 2;
    public static final int COMPLETE_STATE = 3;
    public static final int FINISH_STATE = 4;

    /**
     * Read once when the class loads, with a default of true. It decides in startTrigger whether
     * the listener runs through ThreadManager or through the trigger's own thread pool.
     */
    private static final boolean START_TRIGGER_WITH_SERVER_THREAD = 
    Config.getBooleanProperty(true, "watt.server.messaging.trigger.startup.useServerThread");

    /**
     * Shared by all triggers; used only to look up the default connection alias for the display
     * values.
     */
    private static RuntimeConfiguration _rt = DispatchFacade.getRuntimeConfiguration();

    /**
     * Records why the trigger failed to start or was found invalid. ALIAS_DOES_NOT_EXIST makes
     * both display getters return an empty string instead of falling back to the default alias.
     */
    public static enum ErrorType {
        RUNTIME,
        ALIAS_DOES_NOT_EXIST,
        PDT_DOES_NOT_EXIST,
        INVALID
    };
    /**
     * Stays null while there is no error; resetError and a successful startTrigger clear it.
     */
    private ErrorType _errorType = null;
    
    /**
     * Created per trigger and handed out as is by getTriggerStats.
     */
    private TriggerStatTracker _triggerStats = new TriggerStatTracker(); 
    
    /**
     * Null means the trigger has no alias of its own. Every is...Trigger check below then returns
     * false, and the display getters fall back to the runtime's default alias.
     */
    private ConnectionAlias _alias = null;

    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    /**
     * Set in startTrigger after the listener is launched and returned by getInvokeSourceStartTime;
     * 0 until the trigger first starts.
     */
    private long runStartTime = 0;
    
    /** Returns the ConnectiionAlias Name from the ConnectionAlias object. If ConnectionAlias is null then
     * this method returns null. 
     * @return
     */
    public String getConnectionAliasName() {
        if (_alias == null) {
            return null;
        }
        return _alias.getName();
    }

    public void setConnectionAlias(ConnectionAlias alias) {
        _alias = alias;
    }

    /** Will return false when running without a ConnectionAlias set.
     * 
     * @return
     */
    public boolean isBrokerLocalTrigger() {
        // A trigger on a BROKER or on a LOCAL alias counts here. getAsData uses this to decide
        // whether to strip executeUser.
        return _alias != null && (_alias.getType().equals(ConnectionAlias.TYPE.BROKER) || _alias.getType().equals(ConnectionAlias.TYPE.LOCAL) );
    }

    public boolean isUMTrigger() {
        return _alias != null && _alias.getType().equals(ConnectionAlias.TYPE.UM);
    }

    public boolean isDESTrigger() {
        return  _alias != null && _alias.getType().equals(ConnectionAlias.TYPE.DES);
    }

    boolean isDAppTrigger() {
        return _alias != null && _alias.getType().equals(ConnectionAlias.TYPE.DAPP);
    }

    boolean isMessagingTrigger() {
        return _alias != null && _alias.isMessagingType();
    }

    public boolean isLocalTrigger() {
        return _alias != null && _alias.getType().equals(ConnectionAlias.TYPE.LOCAL);
    }

    public boolean isBrokerTrigger() {
        return _alias != null && _alias.getType().equals(ConnectionAlias.TYPE.BROKER);
    }


    /**
     * Converts the type of the ConnectConnection Alias to a String.  This method is primarily used 
     * on the administration screens as the ConnectionAlias is stored as object data and the display
     * screens need to have a String display value.
     * @return
     */
    public String getTypeDisplayValue() {
        // Resolves in this order: the alias's own type; an empty string when the alias is known
        // not to exist; the default alias's type; "LOCAL" when no default alias exists; "UNKNOWN"
        // when the lookup throws.
        String value = null;
        if (_alias == null) {
            if (getErrorType() != null && getErrorType().equals(ErrorType.ALIAS_DOES_NOT_EXIST)) {
                value = "";
            } else {
                // for the defualt we need to look it up
                ConnectionAlias a;
                try {
                    a = _rt.getDefaultConnectionAlias();
                    value = a == null ? "LOCAL" : a.getType().name();
                } catch (MessagingSubsystemException e) {
                    value = "UNKNOWN";
                    JournalLogger.logError( 9998, 153, e );
                }
            }
        } else {
            value = _alias.getType().name();
        }
        return value;
    }

    /**
     * Converts the ConnectConnection Alias name to a String.  This method is primarily used 
     * on the administration screens as the ConnectionAlias is stored as object data and the display
     * screens need to have a String display value.
     * @return
     */
    public String getConnectionAliasDisplayValue() {
        // Same fallback order as getTypeDisplayValue. A name taken from the default alias gets a
        // trailing "*", so a default alias named "A" is shown as "A*", which tells it apart from
        // an alias set on the trigger.
        String value = null;
        if (_alias == null) {
            if (getErrorType() != null && getErrorType().equals(ErrorType.ALIAS_DOES_NOT_EXIST)) {
                value = "";
            } else {
                // for the defualt we need to look it up
                ConnectionAlias a;
                try {
                    a = _rt.getDefaultConnectionAlias();
                    value = a == null ?  "" : a.getName()+"*";
                } catch (MessagingSubsystemException e) {
                    value = "UNKNOWN";
                    JournalLogger.logError( 9998, 153, e );
                }
            }
        } else {
            value = _alias.getName(); 
        }
        return value;
    }

    /**
     * Static, so one coder instance is shared by every trigger.
     */
    private static MessageCoder _umCoder = MessageCoder.createMessageCoder();

    /** Copy of the node data, used when persisting changed trigger properties. */
    private IData nodeData;

    /**
     * Created lazily by getSession and then reused for every later call on this trigger.
     */
    private Session session;

    public MessageCoder getUMMessageCoder() {
        return _umCoder;
    }
    
    /**
     * When set, getResourceMonitoringSvcName returns this instead of the configured name, until
     * resetResourceMonitoringSvcName clears it.
     */
    private NSName tempResourceMonitoringSvcName = null;
    
    /**
     * Manager this trigger registers with
     */
    protected TriggerManager manager;
    /**
     * Invoke Manager for this trigger
     */
    protected InvokeManager invokeManager;

    /**
     * Mirrors the delivery and execute flags of this node. init, setFromData and the two flag
     * setters keep it in step with the parent's values.
     */
    protected ProcessingState processState;

    /**
     * Not used by any code in this class.
     */
    private Object andJoinLock = new Object();

    /**
     * Returns a newly constructed trigger in the given namespace that is populated with the 
     * specified node data.
     * 
     * @param ns
     *          the namespace in which the newly constructed trigger resides
     * @param data
     *          the persisted trigger data
     *          
     * @return a newly constructed trigger
     */
    public static Trigger getInstance(Namespace ns, IData data) {
        // The namespace is set again after construction so that the instance always carries ns,
        // even if the parent constructor does not store it.
        Trigger t = new Trigger(ns, data);
        t.setNamespace(ns);
        return t;
    }


    /**
     * Returns a newly constructed trigger without namespace or node data.
     * @return
     */
    public static Trigger getInstance() {
        Trigger t = getInstance( (Namespace)null, (IData)null );
        return t;
    }

    /**
     * Returns a newly constructed trigger object caching only the given node data.
     * @param data the trigger node data
     * @return a newly constructed trigger object
     */
    public static Trigger getInstance(IData data) {
        Trigger t = getInstance( (Namespace)null, data );
        return t;
    }

    /**
     * Returns a newly constructed trigger in the given package and with the specified name and message criteria.
     * 
     * @param pkg
     *          the package in which the newly constructed trigger resides
     * @param name
     *          the name assigned to the newly constructed trigger
     * @param conditions
     *          the list of conditions which define this trigger
     * @return
     */
    public static Trigger getInstance(NSPackage pkg, NSName name, 
                                      ICondition[] conditions) {
        // The package, name and conditions are set after construction, so data is null and
        // nodeData stays unset until setFromData is called.
        Trigger t = getInstance( (Namespace)null, (IData)null );
        t.setPackage(pkg);
        t.setNSName(name);
        t.setConditions(conditions);
        return t;
    }

    /**
     * Private, so instances come only from the getInstance factories. init runs here as well as
     * wherever the parent calls it; the initialized flag keeps the second call from replacing
     * processState.
     */
    private Trigger(Namespace ns, IData data) {
        super(ns, data);
        init();
    }

    /** Initializes this trigger and its processing state, once.
     * 
     */
    @Override
    protected void init() {
        // Guards against a second run, which would replace processState and drop its message store
        // and batch acknowledgement.
        if ( initialized ) return;
        super.init();
        processState = new ProcessingState(this);

        // synchronize with the parent - which should have already initialized the vallues:
        processState.setDeliveryEnabled(this.getDeliveryEnabled());
        processState.setExecuteEnabled(this.getExecuteEnabled());
        initialized = true;
    }
    
    @Override
    public IData getAsData() {
        IData data = super.getAsData();
        // For a BROKER or LOCAL alias, a copy of "executeUser" in the nested "trigger" record is
        // removed from the returned data. Triggers with no alias or another alias type keep it.
        if (data != null && _alias != null && isBrokerLocalTrigger()) { // for JMS and UM, and DES triggers, keep the exectueUser if supplied
            IDataCursor ic = data.getCursor();
            IData triggerData = null;
            triggerData = IDataUtil.getIData(ic, "trigger");
            
            if (triggerData != null) {
                ic = triggerData.getCursor();
                String s = IDataUtil.getString(ic, "executeUser");
                if (s != null) {
                    IDataUtil.remove(ic, "executeUser"); // remove it
                }
            }
        }
        return data;
    }

    @Override
    public void setDeliveryEnabled(boolean flag) {
        // Each flag setter writes the parent field first and then processState, so readers of
        // either see the same value.
        super.setDeliveryEnabled(flag);
        processState.setDeliveryEnabled(flag);
    }

    @Override
    public void setExecuteEnabled(boolean flag) {
        super.setExecuteEnabled(flag);
        processState.setExecuteEnabled(flag);
    }

    /** Accesses the ProcessingState object for this trigger.
     * 
     *  @return  The current ProcessingState object.
     */
    public ProcessingState getProcessingState() {
        return processState;
    }
    
    /** Sets the processing state for this trigger. 
     * 
     * 
     * @param ps
     */
    public void setProcessingState(ProcessingState ps) {
        // Replaces the shared state object without copying the flags. A caller swapping in a new
        // object must keep delivery and execute in step itself.
        processState = ps;
    }

    public Object getMessageStore() {
        // The message store lives on the ProcessingState, so replacing that object with
        // setProcessingState also replaces the store seen here.
        return processState.messageStore;
    }

    public void setMessageStore(Object ims) {
        processState.messageStore = ims;
    }

    public void setThrottledQueueCapacity(int percentage) {
        // Has no effect until startTrigger has created a listener.
        if (_listener != null) {
            _listener.setThrottledQueueCapacity(percentage);
        }
    }
    
    public Session getSession() {
        // The lock on this makes concurrent first callers create only one session. If creation
        // throws, the error is logged and null is returned; session stays null, so the next call
        // tries again.
        synchronized (this) {
            if (session == null) {
                try {
                    SessionManager ssnMgr = SessionManager.create();
                    // The context is created with a timeout of Long.MAX_VALUE and named after the
                    // trigger's full name. It is also marked to be kept and reusable, so it lasts
                    // as long as the trigger.
                    session = ssnMgr.createContext(Long.MAX_VALUE, this.getNSName().getFullName());
                    session.setKeepSession();
                    session.setTriggerSessionType(Session.TriggerSessionType.Reusable);
                    iContext ic = iContext.getDefault();
                    session.setIContext(ic);
                } catch (Exception e) {
                    JournalLogger.logCritical(9998, 
                    98, 
                    e);
                }
            }
        }
        return session;
    }
    
    /** 
     * Sets the TriggerManager for this trigger.
     * 
     * @param manager the trigger manager
     */
    public void setManager(TriggerManager manager) {
        this.manager = manager;
    }

    public void setInvokeManager(InvokeManager manager) {
        invokeManager = manager;
    }

    @Override
    public NSName getResourceMonitoringSvcName() {
        // A temporary override wins over the configured name. register and setFromData call this
        // method, so hot deployment also watches the overriding service while it is set.
        if (tempResourceMonitoringSvcName != null) {
            return tempResourceMonitoringSvcName;
        }
        return super.getResourceMonitoringSvcName();
    }

    public void overrideResourceMonitoringSvcName(NSName tempResourceMonitoringSvcName) {
        this.tempResourceMonitoringSvcName = tempResourceMonitoringSvcName;
    }

    public void resetResourceMonitoringSvcName() {
        tempResourceMonitoringSvcName = null;
    }

    /**
     * Returns true as soon as one condition matches, using the broker's collation locale for
     * comparisons. The message is decoded to IData before each test: with the coder registered
     * under its coder ID, or with BrokerEventCoder when there is none. The cast means msg must be
     * a DispatcherMessage, and conditions must not be null.
     */
    boolean hasInterest(IMessage msg) throws InvalidDocumentException, CommException {
        boolean result = false;
        for (int i = 0; i < conditions.length && !result; i++) {
            String coderId = ((DispatcherMessage) msg).getCoderId();
            if (coderId != null) {
                IDispatcherMessageCoder coder = DispatcherManager.getDispatcherManager(coderId)
                        .getDispatcherMessageCoder();
                coder.decodeToIData((DispatcherMessage) msg, false);
            } else {
                BrokerEventCoder.decodeToIData((DispatcherMessage) msg, false);
            }
            if (conditions[i].isSatisfied(msg, getBrokerCollationLocale())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the service of the first condition the message satisfies, or null when none match.
     * Unlike hasInterest and processMessage, it tests without a collation locale and does not
     * decode the message first.
     */
    public NSName resolveServiceName(IMessage msg) {
        NSName result = null;
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i].isSatisfied(msg)) {
                result = conditions[i].getServiceName();
                break;
            }
        }
        return result;
    }

    /**
     * Runs the first condition that the message satisfies. Returns false if no condition applied.
     */
    public boolean processMessage(IMessage msg) throws Exception {
        // result is reset for each condition, so the value returned is the one from the last
        // condition examined. That is the one that invoked a service or, if none did, the last in
        // the array.
        boolean result = false;
        boolean svcInvokedOrDrop = false;
        for (int i = 0; i < conditions.length; i++) {
            result = false;
            List<MessageTypeFilterPair> messageTypeFilterPairs = conditions[i].getMessageTypeFilterPairs();
            // A condition matches before its filter is evaluated when a pair for the message's
            // type has a filter that accepts the DeadLetterQueue hint. It also matches when the
            // filter rejects the IncludeDeliver hint and the message already carries a non-empty
            // destId.
            for (MessageTypeFilterPair messageTypeFilterPair : messageTypeFilterPairs) {
                if (!messageTypeFilterPair.getMessageType().equals(msg.getType())) {
                    continue;
                }
                Filter filter = messageTypeFilterPair.getFilter();
                if (filter.processHint(Hint.DeadLetterQueue_TRUE)) {
                    result = true;
                    break;
                }
                if (!filter.processHint(Hint.IncludeDeliver_TRUE) && checkIfDelivered(msg)) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                result = conditions[i].isSatisfied(msg, getBrokerCollationLocale());
            }
            if (result) {
                // A condition whose type is neither "simple" nor "join" leaves svcInvokedOrDrop
                // false, so the loop moves on and that match is not returned unless it is the last
                // condition.
                if ("simple".equals(conditions[i].getType())) {
                    invokeService(conditions[i], createPipeline(msg));
                    svcInvokedOrDrop = true;
                } else if ("join".equals(conditions[i].getType())) {
                    // 1 = AND, 2 = XOR, 3 = invoke directly
                    switch (((JoinCondition) conditions[i]).getJoinType()) {
                        case 1:
                            processANDJoin(conditions[i], msg);
                            svcInvokedOrDrop = true;
                            break;
                        case 2:
                            processXORJoin(conditions[i], msg);
                            svcInvokedOrDrop = true;
                            break;
                        case 3:
                            invokeService(conditions[i], createPipeline(msg));
                            svcInvokedOrDrop = true;
                            break;
                        // An unknown join type counts as no match, so the next condition gets a
                        // chance.
                        default:
                            result = false;
                            break;
                    }
                }
                if (svcInvokedOrDrop) {
                    break;
                }
            }
        }
        // Unmatched messages are only logged at debug level with their activation key. For a
        // DispatcherMessage with no activation, getActivationKey throws a CommException here.
        if (!result) {
            JournalLogger.logDebug(61, 98, new Object[]{getNSName(), msg.getType(), getActivationKey(msg)});
        }
        return result;
    }

    /**
     * The message data is stored under the message's type name. A message of type "a:Doc" produces
     * the pipeline {"a:Doc": data}, which is the input the condition's service receives.
     */
    private IData createPipeline(IMessage msg) {
        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();
        inputsCr.insertAfter(msg.getType(), (IData) msg.getData());
        inputsCr.destroy();
        return inputs;
    }

    private void invokeService(ICondition condition, IData inputs) throws Exception {
        // Falls back to the server's default InvokeManager and keeps it for later calls when
        // setInvokeManager was never called.
        invokeManager = invokeManager != null ? invokeManager : InvokeManager.getDefault();
        NSName svc = condition.getServiceName();
        BaseService bsvc = Namespace.getService(svc);
        // Fails before invoking when the service is not in the namespace, so no audit information
        // is created for a missing service.
        if (bsvc == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }
        AuditRuntimeInfo ari = AuditRuntimeInfo.createAuditRuntimeInfo(this, bsvc);
        try {
            invokeManager.invoke(svc, inputs, ari);
        } catch (Exception re) {
            // A failed invoke is rethrown as ISUnrecoverableRuntimeException only when audit
            // logging also failed and TriggerManager says the error needs the trigger suspended.
            // Any other exception passes through unchanged.
            if (ari.getAuditLoggingError() != null && TriggerManager.isSuspensionRequired(re, bsvc)) {
                throw new ISUnrecoverableRuntimeException(re, ari.getAuditLoggingError());
            }
            throw re;
        }
    }

    /**
     * Only join triggers keep state, so nothing happens for a trigger without a join condition. A
     * message without an activation key is also ignored. Otherwise a fresh state is offered for
     * the key, the stored document is fetched if the join was still processing, and the key is
     * then marked FINISH_STATE.
     */
    public void rejectMessage(IMessage msg) throws Exception {
        Values state = null;
        String key = null;
        boolean isJoinTrigger = false;
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if ("join".equals(conditions[i].getType())) {
                    isJoinTrigger = true;
                    break;
                }
            }
        }
        if (!isJoinTrigger) {
            return;
        }
        try {
            key = getTriggerStateKey(msg);
        } catch (CommException ce) {
            return;
        }
        checkForState(key);
        state = null;
        if (JoinDBUtil.triggerStateExists(key)) {
            state = JoinDBUtil.getTriggerState(key);
        }
        if (state != null) {
            int status = state.getInt(STATE);
            if (status == PROCESSING_STATE) {
                // The fetched document is not used; only the call itself happens before the state
                // is finished.
                JoinDBUtil.getTriggerDoc(key);
            }
        }
        setStateFinished(key);
    }

    /**
     * Writes a complete new state record with STATE set to 4, so the timestamp and timeout are
     * reset too. A later XOR message for this key sees FINISH_STATE and starts a new activation.
     */
    private void setStateFinished(String key) throws Exception {
        Values state = createTriggerState();
        state.put(STATE, FINISH_STATE);
        JoinDBUtil.putTriggerState(key, null, state);
    }

    /**
     * Runs the service for only one message per activation and returns true when it invoked or
     * found the activation busy. Fresh or finished state: the message claims the activation.
     * Processing: only a redelivery of the claiming message, matched by VIRTUALDOCUMENT, runs
     * again. Complete: others are skipped until the timeout passes. Pending: it acts only after
     * the timeout, and otherwise returns false.
     */
    private boolean processXORJoin(ICondition condition, IMessage msg) throws Exception {
        boolean inProcess = false;
        boolean invokeSvc = false;
        Values state = null;
        String key = getTriggerStateKey(msg);
        state = JoinDBUtil.getTriggerState(key);
        // The first message for a key inserts a fresh state with STATE 0, which then falls into
        // the claiming branch below.
        if (state == null) {
            state = createTriggerState();
            JoinDBUtil.insertTriggerState(key, null, state);
        }
        int status = state.getInt(STATE);
        if (status != 0 && status != FINISH_STATE) {
            if (status == PROCESSING_STATE) {
                String vdocid = state.getString(VIRTUALDOCUMENT);
                inProcess = true;
                // Matching on the stored message ID lets a redelivered copy of the message that
                // started processing invoke again. A different message of the same activation is
                // logged and skipped.
                if (vdocid != null && vdocid.equals(msg.getMsgID())) {
                    JournalLogger.logDebug(3, 106, "XOR", key);
                    invokeSvc = true;
                } else {
                    JournalLogger.logDebug(8, 106, key, msg.getType());
                }
            } else if (status == PENDING_STATE) {
                // Until the timeout passes, a pending activation is left alone and the method
                // returns false.
                if (isTriggerTimedOut(state)) {
                    String activationKey = getActivationKey(msg);
                    String triggerName = getNSName().getFullName();
                    JournalLogger.logDebug(10, 106, new String[]{activationKey, triggerName});
                    state = createTriggerState();
                    state.put(STATE, PROCESSING_STATE);
                    state.put(msg.getType(), msg.getMsgID());
                    state.put(VIRTUALDOCUMENT, msg.getMsgID());
                    JoinDBUtil.deleteTriggerDoc(key);
                    invokeSvc = true;
                }
            } else if (status == COMPLETE_STATE) {
                // A completed activation blocks further messages for the same key until its
                // timeout passes, so late XOR partners do not invoke the service a second time.
                if (!isTriggerTimedOut(state)) {
                    inProcess = true;
                    JournalLogger.logDebug(5, 106, key, msg.getType());
                } else {
                    String activationKey = getActivationKey(msg);
                    String triggerName = getNSName().getFullName();
                    JournalLogger.logDebug(10, 106, new String[]{activationKey, triggerName});
                    state = createTriggerState();
                    state.put(STATE, PROCESSING_STATE);
                    state.put(msg.getType(), msg.getMsgID());
                    state.put(VIRTUALDOCUMENT, msg.getMsgID());
                    JoinDBUtil.deleteTriggerDoc(key);
                    invokeSvc = true;
                }
            }
        } else {
            // Fresh (0) or finished state: the message claims the activation by recording its ID
            // in VIRTUALDOCUMENT before the service runs.
            state = createTriggerState();
            state.put(STATE, PROCESSING_STATE);
            state.put(VIRTUALDOCUMENT, msg.getMsgID());
            invokeSvc = true;
        }
        // The PROCESSING state is persisted before invoking, so concurrent messages for the key
        // see it and are skipped. After the service returns, the stored document is deleted and
        // the state re-read and set to COMPLETE. If the state is gone by then, inProcess keeps its
        // earlier value. An exception from the service leaves the state at PROCESSING.
        if (invokeSvc) {
            JoinDBUtil.putTriggerState(key, msg.getType(), state);
            invokeService(condition, createPipeline(msg));
            JoinDBUtil.deleteTriggerDoc(key);
            state = JoinDBUtil.getTriggerState(key);
            if (state != null) {
                state.put(STATE, COMPLETE_STATE);
                JoinDBUtil.putTriggerState(key, msg.getType(), state);
                inProcess = false;
            }
        }
        return invokeSvc || inProcess;
    }

    /**
     * For a DispatcherMessage, the activation comes from the "_env" envelope's "activation" field
     * after decoding. A missing value raises a CommException, so join keys are never built from
     * null. For a UMMessage it is the message's activation ID, and for any other message type the
     * result is null.
     */
    private String getActivationKey(IMessage msg) throws Exception {
        String activation = null;
        if (msg instanceof DispatcherMessage) {
            IData data = null;
            String coderId = ((DispatcherMessage) msg).getCoderId();
            if (coderId != null) {
                IDispatcherMessageCoder coder = DispatcherManager.getDispatcherManager(coderId)
                        .getDispatcherMessageCoder();
                data = coder.decodeToIData((DispatcherMessage) msg, true);
            } else {
                data = BrokerEventCoder.decodeToIData((DispatcherMessage) msg, true);
            }
            IDataCursor cursor = data.getCursor();
            IData envelope = (IData) IDataUtil.get(cursor, "_env");
            cursor.destroy();
            cursor = envelope.getCursor();
            activation = (String) IDataUtil.get(cursor, "activation");
            cursor.destroy();
            if (activation == null) {
                JournalLogger.logDebug(9, 106, msg.getType());
                throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.JOIN_NULL_ACTIVATION, "",
                        msg.getType());
            }
        } else if (msg instanceof UMMessage) {
            activation = ((UMMessage) msg).getActivationID();
        }
        return activation;
    }

    /**
     * The key joins the trigger's full name and the activation with a colon. Trigger "f:t" and
     * activation "X1" give "f:t:X1", so each activation of each trigger has its own join state.
     */
    private String getTriggerStateKey(IMessage msg) throws Exception {
        String activation = getActivationKey(msg);
        String triggerName = getNSName().getFullName();
        return triggerName + ":" + activation;
    }

    /**
     * A fresh state has STATE 0, the current time in milliseconds as TIMESTAMP, the trigger's join
     * timeout, and the audit server ID. The timestamp starts the timeout window that
     * isTriggerTimedOut checks.
     */
    private Values createTriggerState() {
        Values state = new Values();
        state.put(STATE, 0);
        state.put(NAME, getNSName().getFullName());
        state.put(TIMESTAMP, System.currentTimeMillis());
        state.put(TIMEOUT, getJoinTimeout());
        state.put(SERVERID, AuditLogManager.getAuditServerId());
        return state;
    }

    /**
     * The key may be null here; only the state record itself is passed to addTriggerState.
     */
    private void checkForState(String key) throws Exception {
        JoinDBUtil.addTriggerState(key, null, createTriggerState());
    }

    /**
     * Gathers one document per type in the join condition and invokes the service once all have
     * arrived. The first message creates the state; a later message resets it when it has timed
     * out. Each message's values are stored under its type. When the count of stored documents
     * reaches the number of types, the state is set to PROCESSING, the documents are merged into
     * one join message for the service, and the state is deleted. Returns true only when the
     * document step ran.
     */
    private boolean processANDJoin(ICondition condition, IMessage msg) throws Exception {
        int numDocs = ((JoinCondition) condition).getDocumentArray().length;
        String key = getTriggerStateKey(msg);
        Values state = null;
        int status = -1;
        boolean isSuccess = false;
        state = createTriggerState();
        // insertInitialTriggerState tells the first message of an activation from later ones. In
        // the first case the local fresh state, with STATE 0, is used as is instead of being read
        // back.
        if (JoinDBUtil.insertInitialTriggerState(key, msg.getType(), state)) {
            logAND("Processing first AND-Join message.", key, msg.getType(), null);
        } else {
            logAND("Processing AND-Join message.", key, msg.getType(), null);
            state = JoinDBUtil.getTriggerState(key);
            // An expired activation is discarded and restarted, so documents from an old
            // activation do not complete a new one.
            if (state != null && isTriggerTimedOut(state)) {
                JournalLogger.logDebug(10, 106, new String[]{getActivationKey(msg), getNSName().getFullName()});
                JoinDBUtil.deleteTriggerState(key);
                state = createTriggerState();
                JoinDBUtil.insertInitialTriggerState(key, msg.getType(), state);
            }
        }
        if (state == null) {
            JournalLogger.logCritical(9999, 98, "AND-JOIN: No state found for key: " + key + ". Rejecting message.");
        } else {
            status = state.getInt(STATE);
            Values doc = new Values();
            doc.put(msg.getType(), msg.getValues());
            // Once the service has been triggered for this activation, further documents are only
            // logged and dropped, and the method returns false.
            if (status == PROCESSING_STATE) {
                JournalLogger.logDebug(6, 106, new String[]{getActivationKey(msg), msg.getType()});
            } else if (status == -1) {
                JournalLogger.logCritical(998, 153,
                        "AND-JOIN: Internal error: status not properly initialized for key " + key + ", msgType "
                        + msg.getType());
            } else {
                int triggerDocCount = -1;
                // A second document of the same type for the same key breaks the unique
                // constraint. The exception is swallowed and the count stays -1, so a duplicate
                // neither replaces the first document nor triggers the service.
                try {
                    JoinDBUtil.insertTriggerDoc(key, msg.getType(), doc);
                    triggerDocCount = JoinDBUtil.triggerDocCount(key);
                } catch (SQLIntegrityConstraintViolationException e) {
                    // document already stored for this key and type
                }
                logAND("Insert document (" + triggerDocCount + " of " + numDocs + ").", key, msg.getType(), doc);
                // Example: a join over three types invokes once the third distinct type's document
                // is stored and the count reads 3. Because the count is read after the insert, two
                // threads that both see 3 can both reach this point.
                if (triggerDocCount >= numDocs) {
                    Values documents = JoinDBUtil.getTriggerDocs(key, msg.getType(),
                            ((JoinCondition) condition).getDocumentArray());
                    if (documents != null) {
                        state.put(STATE, PROCESSING_STATE);
                        JoinDBUtil.updateTriggerState(key, msg.getType(), state);
                        logAND("Ready to invoke service.", key, msg.getType(), null);
                        IMessage jmsg = createJoinMessage(condition, documents);
                        invokeService(condition, (IData) jmsg.getData());
                        // The state is deleted only after a successful invoke. If the service
                        // throws, the state stays at PROCESSING and later documents for the key
                        // are dropped until the timeout allows a reset.
                        JoinDBUtil.deleteTriggerState(key);
                    }
                }
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Output is at debug level only. The thread ID after the key helps tell apart concurrent
     * threads working on the same activation.
     */
    private void logAND(String logMsg, String key, String msgType, Values doc) {
        StringBuffer sb = new StringBuffer();
        sb.append("AND-JOIN: " + logMsg + " [key: " + key + "(" + Thread.currentThread().getId() + "), msgType "
                + msgType);
        if (doc != null) {
            sb.append(", document: " + doc);
        }
        sb.append("]");
        JournalLogger.logDebugPlus(2, 998, 153, sb.toString());
    }

    /**
     * Polls the stored state every 100 ms for up to about 3 seconds. It returns the first non-zero
     * STATE, or 0 when time runs out.
     */
    private int waitForStatusChange(String key) throws SQLException {
        int status = 0;
        long currentTime = System.currentTimeMillis();
        long finalTime = currentTime + 3000L;
        for (; currentTime < finalTime; currentTime = System.currentTimeMillis()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            status = JoinDBUtil.getTriggerState(key).getInt(STATE);
            if (status != 0) {
                break;
            }
        }
        return status;
    }

    /**
     * A TIMEOUT of -1 means the join never expires. Otherwise it expires once now is at or past
     * TIMESTAMP plus TIMEOUT: TIMESTAMP 10000, TIMEOUT 5000 and now 15000 give ttl 0, which counts
     * as timed out.
     */
    private boolean isTriggerTimedOut(Values state) {
        long to = state.getLong(TIMEOUT);
        if (to == -1L) {
            return false;
        }
        long stime = state.getLong(TIMESTAMP);
        long ttl = System.currentTimeMillis() - (stime + to);
        return ttl >= 0L;
    }

    /**
     * Counts the document types of the join condition that have no entry in docs. A lookup that
     * throws counts as missing.
     */
    private int lastDoc(Values docs, String key, Values state, ICondition condition) throws Exception {
        String[] doctypes = ((JoinCondition) condition).getDocumentArray();
        int remaining = doctypes.length;
        for (int i = 0; i < doctypes.length; i++) {
            Object id = null;
            try {
                id = docs.get(doctypes[i]);
            } catch (Exception e) {
            }
            if (id != null) {
                remaining--;
            }
        }
        return remaining;
    }

    /**
     * The result is a DispatcherMessage of type "join". Its data holds one IData per join type,
     * under the type name, for each type found in docs; types without values are left out. The
     * service receives this data directly as its pipeline.
     */
    private IMessage createJoinMessage(ICondition condition, Values docs) {
        IData data = IDataFactory.create();
        IData header = IDataFactory.create();
        DispatcherMessage result = new DispatcherMessage(header, "join", data, null);
        IDataCursor cursor = ((IData) result.getData()).getCursor();
        String[] doctypes = ((JoinCondition) condition).getDocumentArray();
        for (int i = 0; i < doctypes.length; i++) {
            Values val = docs.getValues(doctypes[i]);
            if (val != null) {
                DispatcherMessage message = new DispatcherMessage(null);
                message.setValues(val);
                IData msgidata = (IData) message.getData();
                IDataUtil.put(cursor, doctypes[i], msgidata);
            }
        }
        cursor.destroy();
        return result;
    }

    /**
     * Registers the hot deployment listener for the services used by this trigger and
     * registers this trigger with its manager.
     * 
     * @return true, always.
     */
    public boolean register() {
        // Without a manager, neither the hot deployment listener nor the manager registration
        // happens, yet true is still returned.
        if ( manager != null ) {
            // Hot deploy actions
            Set<String> nodeNames = new HashSet<String>();
            ICondition[] conds = getConditions();
            if ( conds != null ) {
                for ( ICondition c : conds ) {
                    if ( c.getServiceName() != null ) {
                        nodeNames.add(c.getServiceName().toString());
                    }
                }
            }
            
            NSName resMSvc = getResourceMonitoringSvcName();
            if ( resMSvc != null ) {
                nodeNames.add(resMSvc.toString());
            }

            NSName dResSvc = getResolverServiceName();
            if ( dResSvc != null ) {
                nodeNames.add(dResSvc.toString());
            }

            if ( nodeNames.size() > 0 ) {
                HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, this);
                JournalLogger.logDebugPlus(4, 403, 134, getName());
            }
            
            // Registration with the manager happens even when there were no names to watch.
            manager.registerTrigger(this);
        }
        return true;
    }

    /** Notifies any listener objects associated with this trigger that it has been shut down.
     * 
     */
    public void unsubscribe() {
        if (_listener != null) {
            _listener.unsubscribe();
        }
    }
    
    /**
     * Unregisters the hot deployment listener and unregisters this trigger from its manager.
     * 
     * @return true, always.
     */
    public boolean unregister() {
        // Mirrors register: both steps are skipped when no manager is set.
        if ( manager != null ) {
            HotDeploymentManager.getInstance().unRegisterHotDeploymentListener((HotDeploymentLifecycleHandler)this);
            JournalLogger.logDebugPlus(4, 404, 134, getName());

            manager.unregisterTrigger(this);
        }
        return true;
    }

    /**
     * Builds the copy from getAsData, so for BROKER or LOCAL triggers the clone lacks executeUser.
     * If node creation throws, the exception is dropped and null is returned.
     */
    public Object deepClone() {
        Trigger newTrigger = null; 
        try {
            IData data = this.getAsData();
            newTrigger = (Trigger) (Object) PackageManager.createNode((com.wm.app.b2b.server.Package) this.getPackage(),
                                                             this.getNSName(),
                                                             Values.use(data));
        } catch (Exception e) {
        }
        return newTrigger ;
    }
    
    public void setValues(Values vals) {
        if ( vals != null ) {
            setFromData(vals.getIData());
        }
    }
    
    @Override
    public void setFromData(IData data) {
        // After the parent has loaded the data, the ProcessingState flags are synchronized again.
        // With batch transport acknowledgement, a new TriggerBatchACK sized to the transport ack
        // size replaces any earlier one.
        super.setFromData(data);
        processState.setDeliveryEnabled(this.getDeliveryEnabled());
        processState.setExecuteEnabled(this.getExecuteEnabled());
        if (this.isBatchTransportAck()) {
            processState.setTriggerBatchACK(new TriggerBatchACK(this.getNSName().getFullName(), this.getTransportAckSize()));
        }

        // 0 = concurrent ordering, 1 = serial ordering
        if (this.allowsConcurrent()) {
            if (this.getOrderingMode() != 0) {
                this.setOrderingMode(0);
            }
        } else {
            if (this.getOrderingMode() != 1) {
                this.setOrderingMode(1);
            }
        }
        try {
            // The deep copy gives the persist... methods their own tree to edit and write back. If
            // cloning fails, the error is logged and nodeData keeps its previous value, which is
            // null on first load.
            this.nodeData = IDataUtil.deepClone(data);
            
        } catch (IOException ioe) {
            Server.logError(ioe);
        }
        
        // Hot deploy actions
        TriggerManager tm = TriggerManager.getDefault();
        // When the manager already holds a trigger under this name, that registered instance,
        // which may be a different object, is re-registered for hot deployment with the services
        // named by this object's new data. The watch list then follows edited conditions.
        if ( this.getNSName() != null && tm != null ) {
            Trigger t = tm.getTrigger(this.getName());
            if ( t != null ) {
                Set<String> nodeNames = new HashSet<String>();
                HotDeploymentManager.getInstance().unRegisterHotDeploymentListener((HotDeploymentLifecycleHandler)t);
                JournalLogger.logDebugPlus(4, 404, 134, getName());
                ICondition[] conditions = getConditions();
                if ( conditions != null ) {
                    for ( ICondition condition : conditions ) {
                        if ( condition.getServiceName() != null ) {
                            nodeNames.add(condition.getServiceName().toString());
                        }
                    }
                }
                
                NSName resMSvc = getResourceMonitoringSvcName();
                if ( resMSvc != null ) {
                    nodeNames.add(resMSvc.toString());
                }

                NSName dResSvc = getResolverServiceName();
                if ( dResSvc != null ) {
                    nodeNames.add(dResSvc.toString());
                }

                if ( nodeNames.size() > 0 ) {
                    HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, (HotDeploymentLifecycleHandler)t);
                    JournalLogger.logDebugPlus(4, 403, 134, getName());
                }
            }
        }
    }

    /**
     * Two distinct triggers are equal only when getNSName returns the identical object for both.
     */
    public boolean equals(Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        Trigger trigger = (Trigger)o;
        if ( this.getNSName() == trigger.getNSName() ) {
            return true;
        }

        return false;
    }

    /**
     * Uses the full name string, so a trigger without an NSName throws here.
     */
    public int hashCode() {
        return this.getNSName().getFullName().hashCode();
    }

    /**
     * Callback from NS when trigger changed
     */
    public boolean nodeChanged(NSName oldName, NSName newName) {
        // Re-registering after the parent has handled the rename makes hot deployment and the
        // manager see the new name. Setting the flags to their own values pushes them into
        // processState once more.
        boolean ret = super.nodeChanged(oldName, newName);
        unregister();
        this.setExecuteEnabled(getExecuteEnabled());
        this.setDeliveryEnabled(getDeliveryEnabled());
        register();
        return ret;
    }

    protected Locale getBrokerCollationLocale() {
        // The collation locale comes from the broker transport factory's default transport.
        // Without one, the root locale built from empty language and country is used.
        TransportFactory tf = CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        if (tf != null && tf instanceof BrokerTransportFactory){
            BrokerTransportFactory btf = (BrokerTransportFactory)tf;
            BrokerTransport bt = btf.getDefaultTransport();
            if (bt != null) return bt.getBrokerCollationLocale();
        }
        return new Locale("", "") ;
    }

    /**
     * A call that matches the current flag returns without writing. Otherwise the flag is stored
     * as "true" or "false" under the nested "trigger" record, and the whole nodeData is written
     * through the package store while the lock is held. Data without a "trigger" entry raises an
     * exception, and nothing is written.
     */
    protected void persistRetrievalSuspended(boolean suspendFlag) throws Exception {
        if(suspendFlag == isRetrievalSuspended()){
            return;
        }
        synchronized(nodeData){
            IDataCursor dc = nodeData.getCursor();
            if(dc.first("trigger")){
                IData localInfo = (IData)dc.getValue();
                dc.destroy();
                dc = localInfo.getCursor();
                IDataUtil.put(dc,"retrievalSuspended",String.valueOf(suspendFlag));
                dc.destroy();
            }else{
                throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
            }
            updateNode();
        }
    }

    /**
     * Same pattern as persistRetrievalSuspended, for the processingSuspended key.
     */
    protected void persistProcessingSuspended(boolean suspendFlag) throws Exception {
        if(suspendFlag == isProcessingSuspended()){
            return;
        }
        synchronized(nodeData){
            IDataCursor dc = nodeData.getCursor();
            if(dc.first("trigger")){
                IData localInfo = (IData)dc.getValue();
                dc.destroy();
                dc = localInfo.getCursor();
                IDataUtil.put(dc,"processingSuspended",String.valueOf(suspendFlag));
                dc.destroy();
            }else{
                throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
            }
            updateNode();
        }
    }

    /**
     * Persists run time properties. Null or empty values are left unchanged.
     *
     * @param  queueCapacity it could be empty string or number
     * @param  queueRefillLevel it could be empty string or number
     * @param  maxExecutionThreads It could be empty string or number
     */
    public void persistRunTimeProperties(String queueCapacity, String queueRefillLevel, String maxExecutionThreads) throws NSException{
        // Each value is written as the string given. A null or empty argument keeps the stored
        // value, so a caller can change one property without knowing the others. The node
        // description is written even when no argument is set.
        synchronized(nodeData){
            IDataCursor dc = nodeData.getCursor();
            if(dc.first("trigger")){
                IData localInfo = (IData)dc.getValue();
                dc.destroy();
                dc = localInfo.getCursor();
                if(queueCapacity !=null && queueCapacity.length()>0){
                    IDataUtil.put(dc,"docsPrefetchMax", queueCapacity);
                }

                if(queueRefillLevel !=null && queueRefillLevel.length()>0){
                    IDataUtil.put(dc,"docsPrefetchMin", queueRefillLevel);
                }

                if(maxExecutionThreads!=null && maxExecutionThreads.length()>0){
                    IDataUtil.put(dc, "maxConcurrentThreads", maxExecutionThreads);
                }
                dc.destroy();
            }else{
                throw new NSException("Internal error. Trigger's nodedata not formatted properly.");
            }
            updateNode();
        }
    }

    /**
     * Persists the processing mode properties.
     *
     * @param  isConcurrent String representation of boolean
     * @param  maxExecutionThreads It could be null, empty string or number
     */
    public void persistProcessingMode(String isConcurrent , String maxExecutionThreads) throws NSException{
        // isConcurrent is written only when it is "true" or "false" in any case, and it is stored
        // with its original case, so "TRUE" stays "TRUE". Any other value leaves the stored mode
        // unchanged, while maxExecutionThreads is still applied.
        synchronized(nodeData){
            IDataCursor dc = nodeData.getCursor();
            if(dc.first("trigger")){
                IData localInfo = (IData)dc.getValue();
                dc.destroy();
                dc = localInfo.getCursor();
                if(isConcurrent != null && (isConcurrent.equalsIgnoreCase("true") || isConcurrent.equalsIgnoreCase("false"))){
                    IDataUtil.put(dc, "concurrent", isConcurrent);
                }

                if( maxExecutionThreads != null && maxExecutionThreads.length()>0){
                    IDataUtil.put(dc, "maxConcurrentThreads", maxExecutionThreads);
                }
                dc.destroy();
            }else{
                throw new NSException("Internal error. Trigger's nodedata not formatted properly.");
            }
            updateNode();
        }
    }

    /**
     * Looks the package up by name and writes nodeData as this node's description in the package's
     * store. An IOException from the write is discarded.
     */
    private void updateNode(){
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());

        PackageStore pkgStore = pkg.getStore();
        try {
            pkgStore.updateDescription(getNSName(), this.nodeData);
        } catch (IOException e) {}
    }
    
    /**
     * A message counts as delivered when its top-level "_env" record has a destId that is neither
     * null nor empty. With no "_env" or no such destId, it returns false.
     */
    private boolean checkIfDelivered(IMessage message) {
        boolean isDelivered = false;
        IData msgData = (IData)message.getData();
        IDataCursor cursor = msgData.getCursor();
        String key = null;
        IData envData = null;
        while (cursor.next()){
            key = cursor.getKey();
            if(key.equals("_env")){
                envData = (IData)cursor.getValue();
                break;
            }
        }
        
        if (envData != null){
            IDataCursor envCursor = envData.getCursor();
            while (envCursor.next()){
                String envKey = envCursor.getKey();
                if (envKey.equals("destId")){
                    Object destId = envCursor.getValue();
                    if(destId != null){
                        if(!destId.equals("")){
                            isDelivered = true;
                        }
                    }
                }
            }
        }
        
        return isDelivered;
    } 

    /** Returns the full name of this trigger.
     * 
     */
    public String getName() {
        return this.getNSName().getFullName();
    }

    /** Always returns true.
     * 
     */
    public boolean isEnabled() {
        return true; 
    }

    /** Looks up the connection alias name from the publishable document types of this trigger's conditions.
     * @return the alias name, "snull" if none is set, or null if the trigger has no conditions
     */
    public String findAliasName() throws CommException {
        // iterate over the conditions and find the message types.
        // Then lookup the PDT and the EventDescription to determine the Alias.

        ICondition[] conditions = this.getConditions();
        // A trigger without conditions returns null, and callers let it through their checks, so
        // it never hits the "snull" default.
        if (conditions == null || conditions.length == 0) {
            // special case trigger. Let it through the filter.
            return null;
        }
        String aliasName = null;
        if (conditions != null) {
            for (ICondition condition : conditions) {
                // Every message type must name a node that is a document record with an event
                // description; otherwise an exception is thrown. When types name different
                // aliases, the last type checked decides the result.
                List list = condition.getMessageTypes();
                for ( Object obj : list ) {
                    String msgType = (String) obj;
                    NSName pdt = NSName.create(msgType);
                    if (pdt == null) {
                        CommException e = new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
                        throw e;
                    }
                    NSNode node = Namespace.current().getNode(pdt);
                    if (node != null && node instanceof NSRecord) {
                        EventDescription ed = ((NSRecord) node).getEventDescription();
                        if (ed == null) {
                            CommException e = new CommException(DispatchExceptionBundle.class,DispatchExceptionBundle.NOT_PUB_RECORD,"",pdt.toString());
                            throw e;
                        }
                        String currentAliasName = ed.getConnectionAliasName();
                        if (aliasName == null  || !aliasName.equals(currentAliasName)) {
                            // we cannot combine PDTs from multiple different aliases - currently
                        }

                        aliasName = currentAliasName;
                    } else {
                        String pdtName = pdt == null ? "NULL" :pdt.getFullName();
                        InvalidDocumentException e = new InvalidDocumentException(DispatchExceptionBundle.class,DispatchExceptionBundle.NO_PUBRECORD,"",pdtName);
                        Server.logError(e);
                        throw e;
                    }
                }
            }
        }
        if (aliasName == null) {
            // With conditions present but no alias on any of their document types, the result is
            // "snull".
            aliasName = "snull"; // default to a system-use alias name which does not exist.
        }
        return aliasName;
    }

    public List<UMChannelFilterPair> findUMChannelFilterPairs() throws CommException {
        ICondition[] conditions = this.getConditions();
        if (conditions == null || conditions.length == 0) {
            return null;
        }
        // Builds one channel and filter entry per subscription entry, naming the type's broker
        // event type name, the UM filter and the document name. list.contains skips an entry
        // already present, so a type subscribed twice with the same filter appears once.
        List<UMChannelFilterPair> list = new ArrayList<UMChannelFilterPair>();
        if (conditions != null) {
            for (ICondition condition : conditions) {
                List<MessageTypeFilterPair> l = condition.getSubscriptionEntryFilterPairs();
                
                for ( MessageTypeFilterPair mtfp : l ) {
                    String msgType = mtfp.getMessageType();
                    NSName pdt = NSName.create(msgType);
                    if (pdt == null) {
                        CommException e = new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
                        throw e;
                    }
                    // Each entry must name a document record whose event description has a broker
                    // event type name. Otherwise a CommException or InvalidDocumentException is
                    // thrown and no list is returned.
                    NSNode node = Namespace.current().getNode(pdt);
                    if (node != null && node instanceof NSRecord) {
                        EventDescription ed = ((NSRecord) node).getEventDescription();
                        if (ed == null || ed.getBrokerEventTypeName() == null) {
                            CommException e = new CommException(DispatchExceptionBundle.class,DispatchExceptionBundle.NOT_PUB_RECORD,"",pdt.toString());
                            throw e;
                        }
                        Name channelName = ed.getBrokerEventTypeName();
                        
                        if (channelName == null) {
                            throw new MessagingSubsystemException(new Exception("pdt " + node.getNSName().getFullName() + " is not in sync with UM. Event Type Name = " + ed.getBrokerEventTypeName().toString()));
                        }
                        String umFilter = mtfp.getUMFilter();
                        UMChannelFilterPair entry = new UMChannelFilterPair(channelName.toString(), umFilter, pdt.getFullName().toString());
                        if (!list.contains(entry)) {
                            list.add(entry);
                        }
                        
                    } else {
                        String pdtName = pdt == null ? "NULL" :pdt.getFullName();
                        InvalidDocumentException e = new InvalidDocumentException(DispatchExceptionBundle.class,DispatchExceptionBundle.NO_PUBRECORD,"",pdtName);
                        Server.logError(e);
                        throw e;
                    }
                }
            }
        }
        return list;
    }

    /** 
     * Returns the channel names for this trigger by extracting them from the
     * publishable document types associated with the Broker UM event types.
     * This implementation supports UM trigger types.
     * @return the channel names, or null if there are none
     * @throws CommException
     */
    public String [] findUMChannels() throws CommException {
        ICondition[] conditions = this.getConditions();
        if (conditions == null || conditions.length == 0) {
            return null;
        }

        // Unlike findUMChannelFilterPairs, this keeps duplicates: a type named by two conditions
        // adds its channel twice.
        ArrayList<String> channelArray = new ArrayList<String>();
        String [] channels = null;

        if (conditions != null) {
            for (ICondition condition : conditions) {
                List<String> list = condition.getSubscriptionEntries();
                for ( String msgType : list ) {
                    NSName pdt = NSName.create(msgType);
                    if (pdt == null) {
                        CommException e = new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
                        throw e;
                    }

                    NSNode node = Namespace.current().getNode(pdt);
                    if (node != null && node instanceof NSRecord) {
                        EventDescription ed = ((NSRecord) node).getEventDescription();
                        
                        if (ed == null || ed.getBrokerEventTypeName() == null) {
                            CommException e = new CommException(DispatchExceptionBundle.class,DispatchExceptionBundle.NOT_PUB_RECORD,"",pdt.toString());
                            throw e;
                        }
                        Name channelName = ed.getBrokerEventTypeName();
                        if (channelName == null) {
                            throw new MessagingSubsystemException(new Exception("pdt " + node.getNSName().getFullName() + " is not in sync with UM. Event Type Name = " + ed.getBrokerEventTypeName().toString()));
                        }
                        String edName = ed.getBrokerEventTypeName().toString();
                        channelArray.add(edName); // this name will be the publishable document event record
                    } else {
                        String pdtName = pdt == null ? "NULL" :pdt.getFullName();
                        InvalidDocumentException e = new InvalidDocumentException(DispatchExceptionBundle.class,DispatchExceptionBundle.NO_PUBRECORD,"",pdtName);
                        Server.logError(e);
                        throw e;
                    }
                }
            }
        }
        
        // Null, not an empty array, is returned when the conditions have no subscription entries.
        if (! channelArray.isEmpty()){
            channels = channelArray.toArray(new String[channelArray.size()]);
        }
        return channels;
    }
    
    /** The listener created by the connection alias when the trigger is started.
     * 
     */
    private AbstractListener _listener = null;

    /**
     * Set with _errorType by setLastError and cleared with it by resetError, so the two always
     * change together.
     */
    private Throwable _lastError = null;

    /** Returns the Exception that occured when starting the trigger.
     *  
     * @return Exception that occurred during startTrigger
     */
    public Throwable getLastError() {
        return _lastError;
    }

    public void resetError() {
        _lastError = null;
        _errorType = null;
    }

    public void setLastError(Throwable lastError, ErrorType errorType) {
        _lastError = lastError;
        _errorType = errorType;
    }
    public ErrorType getErrorType() {
        return _errorType;
    }

    public TriggerStatTracker getTriggerStats() {
        return _triggerStats;
    }

    public void setErrorType( ErrorType errorType) {
        _errorType = errorType;
    }

    /**
     * True while a listener exists that is neither stopped nor stopping. startTrigger refuses to
     * create a new listener in that case.
     */
    public boolean hasConsumer() {
        return _listener != null && !_listener.isStoppedOrStopping();
    }
    
    /**
     * Test if the underlying consumer has been started.
     * @return
     */
    public boolean isConsumerStarted() {
        return _listener != null && _listener.isRunning();
    }

    /**
     * Tells the listener of this trigger to prepare to stop.
     */
    public void prepareToStopTrigger() {
        if (_listener != null) {
            _listener.prepareToStop();
        }
    }

    public void stopTrigger(boolean force) {
        stopTrigger(force,false);
    }

    /** Stops the consumer thread associated with this trigger. A forced stop uses a
     *  shorter timeout.
     */
    public void stopTrigger(boolean force, boolean deleteSubscription) {
        // Logs before stopping, even when no listener exists. A forced stop passes 1000 instead of
        // 3000 as the listener's stop timeout, and deleteSubscription is passed through unchanged.
        JournalLogger.logDebugPlus(2, 998, 153, "[WM.TRIGGER.01] Stopping " + getTypeDisplayValue() + " trigger: force=" + force + ", hasListener=" + (_listener != null) + ", name=" + getName());
        if (_listener != null) {
            if (force) {
                _listener.stop(1000,deleteSubscription);
            } else {
                _listener.stop(3000,deleteSubscription);
            }
        }
    }

    /**
     * Returns quietly when the alias is disconnected or disabled, so callers cannot tell a skipped
     * start from a successful one. A DES trigger in serial mode fails, and its error is recorded.
     * A new listener is made only when there is none or the old one is stopping. Otherwise the
     * call fails as already running.
     */
    void startTrigger(ConnectionAlias alias, ControlledTriggerSvcThreadPool threadPool) throws Exception {
        JournalLogger.logDebugPlus(2, 998, 153, "[WM.TRIGGER.01] Starting " + getTypeDisplayValue() + " trigger: isConnected=" + alias.isConnected() + ", isEnabled=" + alias.isEnabled() + ", hasListener=" + (_listener != null) + ", name=" + getName());
        if (!alias.isConnected() || !alias.isEnabled()) {
            // nothing to start on a disconnected or disabled alias
            return;
        }

        if (!isConcurrent && isDESTrigger()) {
           MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.INVALID_TRIGGER_GENERIC_ERROR,new String[]{this.getName(), this.getTypeDisplayValue() + " triggers do not support serial processing mode in this release."});
           setLastError(me, ErrorType.RUNTIME);
           throw me;
        }

        if (_listener == null || _listener.isStoppedOrStopping()) {
            try {
                // The alias creates the listener for this trigger and pool; the listener is then
                // run on a server thread or pool thread according to
                // START_TRIGGER_WITH_SERVER_THREAD.
                _listener = ((ConnectionAliasBase)alias).createListener(this, threadPool);

                if (START_TRIGGER_WITH_SERVER_THREAD) {
                    // this runs the trigger as a server thread
                    ThreadManager.runTarget(_listener);
                } else {
                    // this runs the trigger as a trigger thread from the pool 
                    threadPool.runTarget(_listener, 100L);
                }
                // The last error is cleared and the start time recorded only after the listener
                // was handed to a thread. A failure before that keeps the new error and the old
                // start time.
                resetError();
                runStartTime = System.currentTimeMillis();
                JournalLogger.logInfo(66, 153, getName());
            } catch (Exception ex) {
                setLastError(ex, ErrorType.RUNTIME);
                throw ex;
            } catch (java.lang.Throwable t) {
                setLastError(t, ErrorType.RUNTIME);
                t.printStackTrace();
                Server.logError(t);
                throw new Exception("Trigger.startTrigger: " + t);
            }
        } else {
            throw new MessagingSubsystemException(MessagingBundle.TRIGGER_ALREADY_RUNNING, getName());
        }
    }

    /**
     * Reads the listener directly, so it requires a started trigger, unlike the suspend and resume
     * methods below, which do nothing without one.
     */
    boolean isTriggerRetrievalSuspended(){ return _listener.isRetrievalSuspended();}
    void suspendTriggerRetrieval() throws MessagingSubsystemException{
        if (_listener != null) {
            _listener.suspendRetrieval();
        }
    }
    void resumeTriggerRetrieval() throws MessagingSubsystemException{
        if (_listener != null) {
            _listener.resumeRetrieval();
        }
    }

    boolean isTriggerProcessingSuspended() { return _listener.isProcessingSuspended();}
    void suspendTriggerProcessing(){
        if (_listener != null) {
            _listener.suspendProcessing();
        }
    }
    void resumeTriggerProcessing(){
        if (_listener != null) {
            _listener.resumeProcessing();
        }
    }

    /**
     * Reports 0 active work items when no listener exists.
     */
    int getTriggerActive() {
        int active = 0;
        if (_listener != null) {
            active = _listener.getActive();
        }
        return active;
    }

    /**
     * Messaging triggers report their listener's state; others, and messaging triggers without a
     * listener, get "NA".
     */
    String getMessagingTriggerSate(){
        if(isMessagingTrigger()){
            return getTriggerState();
        }
        return "NA";
    }

    String getTriggerState() {
        String state = "NA";
        if (_listener != null) {
            state = _listener.getState();
        }
        return state;
    }

    /**
     * Reports 0 when no listener exists.
     */
    int getTriggerQueueSize() {
        int size = 0;
        if (_listener != null) {
            size = _listener.getQueueSize();
        }
        return size;
    }


    /**
     * True when any condition subscribes to exactly this document name; a trigger without
     * conditions, or a null name, is never dependent.
     */
    public boolean hasDependency(String publishableRecordName) {
        ICondition[] c = this.getConditions();
        if (c == null || publishableRecordName == null) {
            return false;
        }
        for (ICondition condition : c) {
            List<String> list = condition.getSubscriptionEntries();
            if (list.contains(publishableRecordName)) {
                return true;
            }
        }
        return false;

    }

    /** Returns the set of principals that this trigger wants to authenticate with.
     */
    public String [] getAdditionalPrincipals() {
        // Only UM aliases provide extra principals; any other alias, or none, gives an empty
        // array.
        if (_alias != null && _alias instanceof UMConnectionAlias) {
            return getAdditionalPrincipals((UMConnectionAlias)_alias);
        }
        return new String[0];
    }

    /** Returns the set of principals that this trigger wants to authenticate with.
     * @param alias  connection alias to be passed in 
     */
    public String [] getAdditionalPrincipals(UMConnectionAlias alias) {
        if (alias == null) {
            return new String[0];
        }
        // The four names are returned in the order default host ID, trigger name, host-specific
        // trigger name, default client ID.
        String triggerID = createPrincipleTriggerString(alias);
        String triggerHostID = createPrincipleTriggerHostString();
        String defaultID = alias.getDefaultClientID();
        String defaultHostID = alias.getDefaultHostID();

        String [] pns = new String [] {
            defaultHostID,
            triggerID,
            triggerHostID,
            defaultID
        };
        
        return pns;
    }

    /** Returns the shared principal name string for this trigger utilizing the configuration values from the current
     *  connection alias. Returns null unless the trigger uses a UM connection alias.
     * @return
     */
    public String createPrincipleTriggerString() {
        // Returns null for any trigger whose alias is not a UM alias.
        if (_alias != null && _alias instanceof UMConnectionAlias) {
            return createPrincipleTriggerString((UMConnectionAlias)_alias);
        }
        return null;
    }

    /** Returns the shared principal name string for this trigger.
     *  
     * @param alias
     * @return
     */
    private String createPrincipleTriggerString(UMConnectionAlias alias) {
        // A non-empty alias prefix is joined to the trigger name with "##", and the result is
        // encoded. Prefix "p" and name "f.g:t" give "p##f.g:t" and then "p##f__g__t".
        String nameStr = alias.getPrefix() != null && alias.getPrefix().length() >= 1 ? alias.getPrefix() + "##" + this.getName() : this.getName();
        return doubleEncodedName(nameStr);
    }

    /** Prepare the Host-specific principal name for this trigger when logging in to the UM provider
     * account. 
     * 
     */
    private String createPrincipleTriggerHostString() {
        // Without a host ID, only the trigger name is encoded. Host "h" and name "f.g:t" give
        // "h##f_g_t".
        String hostID = Configurator.getHostId();
        String nameStr = hostID != null && hostID.length() >= 1 ? hostID + "##" + this.getName() : this.getName();
        return encodedName(nameStr);
    }


    // replaces ':' and '.' with '_'
    private String encodedName(String nameStr) {
        // The output array gets one extra slot per ':' or '.', but index never grows, so each such
        // character becomes one '_' in place. The unused trailing slots stay '\0' and are removed
        // by trim, which strips characters at or below space at both ends.
        char[] sArray = nameStr.toCharArray();
        int count = 0;
        for (int i = 0; i < sArray.length; i++) {
            if ((sArray[i] == ':') || (sArray[i] == '.')) {
                count++;
            }
        }

        char[] dArray = new char[sArray.length + count];
        int index = 0;
        for (int j = 0; j < sArray.length; j++) {
            if ((sArray[j] != ':') && (sArray[j] != '.')) {
                dArray[j + index] = sArray[j];
            } else {
                dArray[j + index] = '_';
            }
        }
        return new String(dArray).trim();
    }

    // replaces ':' and '.' with "__"
    private String doubleEncodedName(String nameStr) {
        // Each ':' or '.' becomes two underscores, and index shifts the following characters right
        // by one each time. "a.b:c" has length 5 with two separators, so the 7-slot array becomes
        // "a__b__c".
        char[] sArray = nameStr.toCharArray();
        int count = 0;
        for (int i = 0; i < sArray.length; i++) {
            if ((sArray[i] == ':') || (sArray[i] == '.')) {
                count++;
            }
        }

        char[] dArray = new char[sArray.length + count];
        int index = 0;
        for (int j = 0; j < sArray.length; j++) {
            if ((sArray[j] != ':') && (sArray[j] != '.')) {
                dArray[j + index] = sArray[j];
            } else {
                dArray[j + index] = '_';
                dArray[j + index + 1] = '_';
                index++;
            }
        }

        return new String(dArray).trim();
    }
    
    /**
     * True from the moment a hot deployment has suspended retrieval and drained the queue until it
     * ends or is cancelled.
     */
    private boolean suspendOnHotDeploy = false;
    
    @Override
    public void hotDeploymentStarted() {
        // Acts only when retrieval is not already temporarily suspended, so an earlier suspension
        // is not taken over. After suspending, it polls every 100 ms until the volatile queue is
        // empty before marking the trigger as suspended for hot deployment. Any exception,
        // including an interrupt during the wait, is only logged at debug level.
        try  {
            TriggerFacade facade = new TriggerFacade(this.getName());
            if(!facade.isRetrievalSuspendedTemp()) {
                facade.setRetrievalSuspended(true, false);
                checkEvents(facade,"true");
                //Add this trigger and its service that needs monitoring to monitor
                notifyTriggerResourceMonitor(this.getName(),"true","false");
                JournalLogger.logDebugPlus(4, 400, 134, this.getName());
                //now check for the queue to empty out if there are items
                for (;facade.getTriggerRunTimeStatus().getVolatileQueueCount()>0;) {
                    Thread.sleep(100);
                }

                this.suspendOnHotDeploy = true;
                
                
            }
        } catch (Exception e) {
            JournalLogger.logDebugPlus(4, 405, 134, "Start::" + e.getMessage(), this.getName());
        }

    }

    @Override
    public void hotDeploymentEnded() {
        // Resumes retrieval whether or not hotDeploymentStarted had suspended it, and clears the
        // hot deploy flag. Errors are only logged at debug level.
        try {
            TriggerFacade facade = new TriggerFacade(this.getName());
            facade.setRetrievalSuspended(false, false);
            checkEvents(facade,"false");
            notifyTriggerResourceMonitor(this.getName(),"false","false");
            JournalLogger.logDebugPlus(4, 401, 134, this.getName());
            this.suspendOnHotDeploy = false;
        } catch (Exception e) {
            JournalLogger.logDebugPlus(4, 405, 134, "End::" + e.getMessage(), this.getName());
        }

    }

    @Override
    public void hotDeploymentCancelled() {
        // Same steps as hotDeploymentEnded, except that true is passed as the second argument when
        // resuming retrieval.
        try {
            TriggerFacade facade = new TriggerFacade(this.getName());
            facade.setRetrievalSuspended(false, true);
            checkEvents(facade,"false");
            notifyTriggerResourceMonitor(this.getName(),"false","false");
            JournalLogger.logDebugPlus(4, 402, 134, this.getName());
            this.suspendOnHotDeploy = false;
        } catch (Exception e) {
            JournalLogger.logDebugPlus(4, 405, 134, "Cancel::" + e.getMessage() , this.getName());
        }

    }

    private void checkEvents(TriggerFacade facade, String retrievalSuspend) {
        facade.checkEvents(retrievalSuspend);
    }

    /**
     * Does nothing unless the monitor is initialized and watching at least one trigger. With both
     * flags "false", the trigger is removed at once. With only one of them "false", it is removed
     * only when the facade shows neither retrieval nor processing temporarily suspended.
     */
    private void notifyTriggerResourceMonitor(String triggerName, String retrievalSuspend, String processingSuspend) {
        if (!TriggerResourceMonitor.isInitialized()) {
            return; //nothing to do
        }
        TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
        if (trm.size() < 1){
            return;
        }

        if ("false".equals(retrievalSuspend) && "false".equals(processingSuspend)) {
            trm.removeTrigger(triggerName);
        } else if ("false".equals(retrievalSuspend) ||
                "false".equals(processingSuspend)) {
            try {
                TriggerFacade facade = new TriggerFacade(triggerName);
                if (!facade.isProcessingSuspendedTemp() && !facade.isRetrievalSuspendedTemp()) {
                    //Looks like the processing is on so remove it
                    trm.removeTrigger(triggerName);
                }
            } catch (Exception ex) {
                JournalLogger.logError(9998, 98, ex);
            }
        }
    }

    @Override
    public boolean isInvokeSourceRunning() {
        // isEnabled always returns true, so this reports whether the listener has been started and
        // is running.
        return this.isEnabled() && this.isConsumerStarted();
    }

    @Override
    public long getInvokeSourceStartTime() {
        return runStartTime;
    }
}
