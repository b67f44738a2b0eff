/*
 * Represents one UM messaging connection alias for the dispatcher. The configuration arrives as
 * IData. setFromData and init parse the realm list, the retry limits, the flags and the
 * client-auth settings. Key and trust store locations are then resolved through
 * UMClientAuthSettings, and only a masked password is written back by getAsData. start opens a
 * single primary nSession under a lock. From then on the nested ReconnectHandler drives the
 * RUNTIME_STATE and a pair of retry counters. Callers in canStart, canSend and waitForReconnect
 * read those counters and block on a latch. The primary session also serves channel creation and
 * deletion, protobuf descriptor upkeep and registration of shared or serial durables. Per-asset
 * message-tracking filters and a timed publish suspension are kept as plain fields beside it.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.ProtobufDescriptor;
import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nChannelStorePermission;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nDurableAttributes;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nIllegalChannelMode;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nSessionPausedException;
import com.pcbsys.nirvana.client.nStorePermission;
import com.pcbsys.nirvana.client.nStorePermissionGenerator;
import com.pcbsys.nirvana.client.nUnexpectedResponseException;
import com.pcbsys.nirvana.client.nUnknownRemoteRealmException;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueue;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMListener;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.ProtoBufException;
import com.wm.util.coder.ProtobufUtil;
import com.wm.util.synch.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * Each instance owns at most one primary session at a time. _startStopLock serialises creating it
 * in start against closing it in closeSessions. The retry fields use -1 to mean "no retry cycle in
 * progress" and 0 or more to count attempts within a cycle.
 */
public class UMConnectionAlias extends ConnectionAliasBase implements MessageTrackingConfigable
{
    /**
     * Realm details passed to nSessionAttributes. They may list several realms separated by commas
     * or semicolons, and setFromData rejects a null or empty value.
     */
    private String _rnameString;
    /**
     * Upper bound for both retry counters and the basis of the stuck-retry timeout in canStart.
     * setFromData defaults it to 5 when absent.
     */
    private int _tryAgainMaxAttempts;
    /**
     * Defaults to 30000 in setFromData. It is only stored, exported by getAsData and exposed
     * through the getter.
     */
    private int _publishWaitTime;
    private RequestReplyHandler _requestReplyHandler;
    /**
     * Outbound client-side queue. It stays null when DispatchFacade offers no factory, which is
     * why getCSQCount and reconnected test it before use.
     */
    private ClientSideQueue _csq;
    private nSession _primarySession = null;

    /**
     * Counts tryAgain callbacks within one reconnect cycle. resetTryAgain sets it to 0 and
     * postTryAgain sets it back to -1.
     */
    private int _tryAgainAttempt;
    /**
     * Counts extra disconnected callbacks received while already RECONNECTING. It follows the same
     * -1 and 0 convention as _tryAgainAttempt.
     */
    private int _clusterTryAgainAttempt;
    /**
     * Wall-clock milliseconds at which the current retry cycle began, or -1 when no cycle is open.
     * Only values above 0 arm the timeout in canStart.
     */
    long _timeOfLastReset;    
    /**
     * Threads in canSend and waitForReconnect wait on this latch for a bounded time. resetTryAgain
     * resets it when a cycle opens, and postTryAgain posts it when the cycle ends or the alias
     * starts or stops.
     */
    private LatchedSemaphore _tryAgainLatch;     
    private final Object _startStopLock = new Object();
    /**
     * Both follow-the-master flags default to true unless configured as something other than
     * "true" or "on". Only the publish flag is passed into the session attributes.
     */
    private boolean _followTheMasterForPublish;
    private boolean _followTheMasterForSubscribe;
    
    // timestamp when the connection alias was suspended for publishing.
    private long _publishSuspendTimeStamp = 0;    
    /**
     * Set from um_loggingOutput: 0 or an absent value selects SERVER_LOG, and any other integer
     * selects AUDIT_LOG.
     */
    private LOGGING_OUTPUT_TYPE _loggingOutputType;
    private boolean _producerMessageTracking;
    private boolean _consumerMessageTracking;
    private String _producerIncludedStrings;
    private String _consumerIncludedStrings;
    /**
     * Parsed from the matching semicolon-separated string. It is null when that string is null or
     * empty, which the canLog methods treat as "log every asset".
     */
    private List<String> _producerIncludedList;
    private List<String> _consumerIncludedList;
    /**
     * One reconnect handler and one async listener per alias. Every session created through
     * createSession(String) shares them, including the temporary session in removeNamedObject.
     */
    private final ReconnectHandler  _reconnectHandler;
    private final AsyncExceptionListener _asyncExceptionListener;
    
    /**
     * True unless enableRequestReply is present with a value other than "true" or "on". When
     * false, start skips the request and reply listener and getRequestReplyHandler throws.
     */
    private boolean _enableRequestReply = true;
    /**
     * Built as host id, prefix and "_RequestReplyClient" joined by underscores. It is computed in
     * init(IData) and again in start, so a changed prefix takes effect on the next start.
     */
    private String _requestReplyClientID;

    private String _umUser;
    /**
     * Holds the real password, never the mask. Whenever the incoming value equals the "*****" mask
     * that getAsData emits, it is replaced by the password stored under this alias name.
     */
    private String _umPwd;
    private String _clientAuth;
    private String _ksLoc;
    /**
     * Resolved by setSSLProperties from _keyStoreAlias and cleared there first. It is passed to
     * the session attributes as a string only when _ksLoc is set.
     */
    private WmSecureString keystorePwd;
    private String _keyAlias;
    private String _tsLoc;
    private WmSecureString truststorePwd;
    /**
     * Trimmed store aliases from the configuration. setSSLProperties turns them into the file
     * locations and passwords held in _tsLoc, _ksLoc and the two secure-string fields.
     */
    private String _keyStoreAlias;
    private String _trustStoreAlias;

    /**
     * Loading from file starts in STOPPED and runs init() before init(data), so the latch and
     * request and reply handler exist before the data is applied. Other input only copies the
     * settings through setFromData and does not call init(). The two final handler fields must be
     * assigned on every path, hence the repeated assignments in each constructor.
     */
    public UMConnectionAlias(IData data, boolean fromFile) throws Exception
    {
        if (fromFile)
        {
            this._state = RUNTIME_STATE.STOPPED;
            init(); 
            init(data);
            this._reconnectHandler = new ReconnectHandler();
            this._asyncExceptionListener = new AsyncExceptionListener();
        }
        else
        {
            setFromData(data);
            this._reconnectHandler = new ReconnectHandler();
            this._asyncExceptionListener = new AsyncExceptionListener();
        }    
    }
    
    protected UMConnectionAlias() throws Exception {
        this._reconnectHandler = new ReconnectHandler();
        this._asyncExceptionListener = new AsyncExceptionListener(); 
    }
        
    
    protected UMConnectionAlias(IData cfg) throws Exception {
        super(cfg);
        this._reconnectHandler = new ReconnectHandler();
        this._asyncExceptionListener = new AsyncExceptionListener(); 
    }
    
    /**
     * Puts the retry state into its idle form, with both counters and the reset time at -1. It
     * also creates the latch and the request and reply handler, which start and stop use later.
     */
    protected void init() throws MessagingSubsystemException {
        this._tryAgainAttempt = -1;
        this._clusterTryAgainAttempt = -1;
        this._timeOfLastReset = -1L;
        this._tryAgainLatch = new LatchedSemaphore(true);    
        this._requestReplyHandler = 
            new RequestReplyHandler(this);       
    }
    
    /**
     * The order matters. The auth fields are read and the mask is resolved first. The assembled
     * auth settings are then validated and saved, setSSLProperties resolves store locations from
     * the aliases just read, and only after that is the password entry deleted from the caller's
     * IData. A validation or store lookup failure therefore throws before the password is stripped
     * and before the CSQ is built.
     */
    void init(IData data) throws Exception
    {
        super.init(data);
        IDataCursor dataCur = data.getCursor();
        
        this._clientAuth =  IDataUtil.getString(dataCur, "clientAuthType");
        /*Trim the trustStoreAlias, userName and KeyStoreAlias, password is a secure characer so it must be left alone to preserve spaces within the password.*/
        this._umUser = getTrimmedString(IDataUtil.getString(dataCur, "umUser"));
        this._umPwd = IDataUtil.getString(dataCur, "umPassword");
        
        this._keyStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyStoreAlias"));
        this._trustStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "trustStoreAlias"));
        this._keyAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyAlias"));
                
        
        // "*****" is the placeholder getAsData writes for a non-empty password. Data read back
        // from a saved or displayed alias therefore recovers the real password instead of storing
        // the mask.
        if(this._umPwd != null && this._umPwd.equals("*****")) {
            this._umPwd = UMClientAuthSettings.retrievePassword(this._name);
        }
        IData basicAuthSettings = prepareBasicAuthIData(data);
        UMClientAuthSettings.validateAndSaveAuthSettings(basicAuthSettings);
        setSSLProperties();
        
        /*Remove the password from the input data.*/
        if(dataCur.first("umPassword")) {
            dataCur.delete();
        }
        
        dataCur.destroy();

        // Without a factory the alias still works, but _csq stays null and getCSQCount reports 0.
        ClientSideQueueFactory csqFactory = DispatchFacade.getClientSideQueueFactory();
        if (csqFactory!=null)
        {
            this._csq = csqFactory.create(this);
        }
        else
        {
            JournalLogger.logCritical(999, 153, "CSQ not created because CSQ Factory not found. " +
                    "The CSQ feature cannot be used at this time.");
        }
        
        //init the name of the clientid for producing request & reply messages
        this._requestReplyClientID = Configurator.getHostId() + "_" + getPrefix()
                + "_RequestReplyClient";        
    }
    /**
     * Prepare a input data that can be used to create basicAuth information.
     * 
     * @param data
     * @return basicAuth properties
     */
    private IData prepareBasicAuthIData(IData data)
    {
        // Copies only the keys that matter for the chosen auth type into a new IData, and always
        // adds the alias name under "alias". BASIC gets the user, the mask-resolved password and a
        // present trust alias. NONE gets just the trust alias. SSL gets trimmed key store, key and
        // trust aliases. Any other or null type carries only clientAuthType and alias.
        IData basicAuthProps = IDataFactory.create();
        IDataCursor bapCur = basicAuthProps.getCursor();
        IDataCursor dataCur = data.getCursor();
        String clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
        String trustStoreAlias = IDataUtil.getString(dataCur, "trustStoreAlias");
        IDataUtil.put(bapCur, "clientAuthType", clientAuth);
        
        if(ClientAuthType.BASIC.toString().equals(clientAuth))
        {
            // Unlike the _umUser field, the user placed here is not trimmed.
            IDataUtil.put(bapCur, "umUser", IDataUtil.getString(dataCur, "umUser"));
            String pwd = IDataUtil.getString(dataCur, "umPassword");
            if(pwd != null && pwd.equals("*****")) {
                pwd = UMClientAuthSettings.retrievePassword(this._name);
            }
            IDataUtil.put(bapCur, "umPassword", pwd);
                        
            if(trustStoreAlias != null)
            {
                IDataUtil.put(bapCur, "trustStoreAlias", trustStoreAlias);
            }
        }
        else if (ClientAuthType.NONE.toString().equals(clientAuth))
        {
            if(trustStoreAlias != null)
            {
                IDataUtil.put(bapCur, "trustStoreAlias",trustStoreAlias);
            }
        }
        else if(ClientAuthType.SSL.toString().equals(clientAuth))
        {
            IDataUtil.put(bapCur, "keyStoreAlias", getTrimmedString(IDataUtil.getString(dataCur, "keyStoreAlias")));
            IDataUtil.put(bapCur, "keyAlias", getTrimmedString(IDataUtil.getString(dataCur, "keyAlias")));
            IDataUtil.put(bapCur, "trustStoreAlias", getTrimmedString(IDataUtil.getString(dataCur, "trustStoreAlias")));
        }
        
        IDataUtil.put(bapCur, "alias", this._name);
        dataCur.destroy();
        bapCur.destroy();
        
        return basicAuthProps;
    }
    /**@return the String name of the Request & Reply client, i.e. localhostname_prefix_RequestReplyClient */
    public String getRequestReplyClientID()
    {
        return _requestReplyClientID;
    }
    
    /**@return the String name of the Request & Reply channel, i.e. wm/is/localhostname_prefix_RequestReplyClient */
    public String getRequestReplyChannelName()
    {
        return "wm/is/" + _requestReplyClientID; 
    }

    /**
     * With prefix "p" this yields "p_DefaultClient" and getDefaultChannelName yields
     * "wm/is/p_DefaultClient". getDefaultHostID uses the host id instead of the prefix.
     */
    public String getDefaultClientID()
    {
        return getPrefix() + "_DefaultClient";
    }

    public String getDefaultHostID()
    {
        return Configurator.getHostId() + "_DefaultClient";
    }

    public String getDefaultChannelName()
    {
        return "wm/is/" + getDefaultClientID();
    }
    
    /**
     * This for the edit case.
     */
    public void updateFromData(IData data) throws MessagingSubsystemException, ServerException {
    	setFromData(data);
    	IDataCursor dataCur = data.getCursor();
    	UMClientAuthSettings.validateAndSaveAuthSettings(prepareBasicAuthIData(data));
    	
        this._clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
        
        /*Trim the trustStoreAlias, userName and KeyStoreAlias, password is a secure characer so it must be left alone to preserve spaces within the password.*/
        this._umUser = getTrimmedString(IDataUtil.getString(dataCur, "umUser"));
        this._umPwd = IDataUtil.getString(dataCur, "umPassword");
        
        this._keyStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyStoreAlias"));
        this._trustStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "trustStoreAlias"));
        this._keyAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyAlias"));
        setSSLProperties();
        
        /*Remove the password from the input data.*/
        if(dataCur.first("umPassword")) {
            dataCur.delete();
        }
        
        dataCur.destroy();
        
        if(this._umPwd != null && this._umPwd.equals("*****")) {
            this._umPwd = UMClientAuthSettings.retrievePassword(this._name);
        }
    }

    /**
     * Parses the UM-specific keys and then delegates to the base class last. Absent integers fall
     * back to 5 retries and 30000 ms. For request and reply and both follow-the-master flags,
     * absence means true, while the two tracking flags need an explicit "true" or "on". The realm
     * check comes after all parsing but before super.setFromData, so a missing realm leaves these
     * fields updated and the base settings untouched.
     */
    protected void setFromData(IData data) throws MessagingSubsystemException {
        IDataCursor cr = data.getCursor();
        this._rnameString = IDataUtil.getString(cr, "um_rname");
        this._tryAgainMaxAttempts = IDataUtil.getInt(cr, "um_tryAgainMaxAttempts", 5);
        this._publishWaitTime = IDataUtil.getInt(cr, "um_publishWaitTime", 30000);
        
        String rp = IDataUtil.getString(cr, "enableRequestReply");         
        if ((rp == null) || (rp.equals("true") || rp.equals("on")))
        {
            _enableRequestReply = true;    
        }
        else
        {
            _enableRequestReply = false;        
        }
        
        // always follow the master for publish unless the user has disable it.
        // by default enable
        String followTheMasterForPublish = IDataUtil.getString(cr, "um_followTheMasterForPublish");         
        if ((followTheMasterForPublish == null) || (followTheMasterForPublish.equals("true") || followTheMasterForPublish.equals("on")))
        {
            _followTheMasterForPublish = true;    
        }
        else
        {
            _followTheMasterForPublish = false;        
        }
        
        // always follow the master for subscribe unless the user has disable it.
        // by default this is enabled.
        String followTheMasterForSubscribe = IDataUtil.getString(cr, "um_followTheMasterForSubscribe");         
        if ((followTheMasterForSubscribe == null) || (followTheMasterForSubscribe.equals("true") || followTheMasterForSubscribe.equals("on")))
        {
            _followTheMasterForSubscribe = true;    
        }
        else
        {
            _followTheMasterForSubscribe = false;        
        }
        
        int loggingOutputTypeInt = IDataUtil.getInt(cr, "um_loggingOutput", 0);
        if (loggingOutputTypeInt == 0)
        {
            _loggingOutputType = LOGGING_OUTPUT_TYPE.SERVER_LOG;
        }
        else
        {
            _loggingOutputType = LOGGING_OUTPUT_TYPE.AUDIT_LOG;
        }
        
        String producerMessageTracking = IDataUtil.getString(cr, "um_producerMessageTracking");
        if ((producerMessageTracking!=null) && (producerMessageTracking.equals("true") || producerMessageTracking.equals("on")))
        {
            _producerMessageTracking = true;
        }
        else
        {
            _producerMessageTracking = false;
        }
        
        String consumerMessageTracking = IDataUtil.getString(cr, "um_consumerMessageTracking");
        if ((consumerMessageTracking!=null) && (consumerMessageTracking.equals("true") || consumerMessageTracking.equals("on")))
        {
            _consumerMessageTracking = true;
        }
        else
        {
            _consumerMessageTracking = false;
        }

        _producerIncludedStrings = IDataUtil.getString(cr, "um_producerIncludedStrings");
        if ((_producerIncludedStrings == null) || (_producerIncludedStrings.length() <= 0))
        {
            _producerIncludedList = null;
        }
        else
        {
            // Leading and trailing space is trimmed and the string is split on semicolons with any
            // surrounding whitespace, so " A ; B;C " becomes [A, B, C]. Arrays.asList gives a
            // fixed-size list.
            _producerIncludedList = Arrays.asList(_producerIncludedStrings.trim().split("\\s*;\\s*"));
        }
        
        _consumerIncludedStrings = IDataUtil.getString(cr, "um_consumerIncludedStrings");
        if ((_consumerIncludedStrings == null) || (_consumerIncludedStrings.length() <= 0))
        {
            _consumerIncludedList = null;
        }
        else
        {
            _consumerIncludedList = Arrays.asList(_consumerIncludedStrings.trim().split("\\s*;\\s*"));
        }
                
        if ((this._rnameString == null) || (this._rnameString.length() < 1)) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "rname");
        }
        
        this._clientAuth = IDataUtil.getString(cr, "clientAuthType");
        this._umUser = getTrimmedString(IDataUtil.getString(cr, "umUser"));
        // Unlike init(IData) and updateFromData, this path does not resolve the "*****" mask.
        this._umPwd = IDataUtil.getString(cr, "umPassword");
        this._keyStoreAlias = getTrimmedString(IDataUtil.getString(cr, "keyStoreAlias"));
        this._trustStoreAlias = getTrimmedString(IDataUtil.getString(cr, "trustStoreAlias"));
        this._keyAlias = getTrimmedString(IDataUtil.getString(cr, "keyAlias"));
        
        
        super.setFromData(data);
    }

    /**
     * The base data is extended with the UM keys. Numbers are written as strings and flags as
     * booleans. The password is never exported: a non-empty one appears as "*****" and an empty or
     * null one as null, which is the mask init and updateFromData later turn back into the stored
     * password. Store and key aliases are added according to the auth type, and only SSL exports
     * the key store and key alias.
     */
    public IData getAsData(boolean includePrivate) {
        IData data = super.getAsData(includePrivate);
        if (data != null) {
            IDataCursor cr = data.getCursor();
            IDataUtil.put(cr, "um_rname", this._rnameString);
            IDataUtil.put(cr, "um_tryAgainMaxAttempts", String.valueOf(this._tryAgainMaxAttempts));
            IDataUtil.put(cr, "um_publishWaitTime", String.valueOf(this._publishWaitTime));
            IDataUtil.put(cr, "um_followTheMasterForPublish", this._followTheMasterForPublish);
            IDataUtil.put(cr, "um_followTheMasterForSubscribe", this._followTheMasterForSubscribe);
            
            // Message tracking             
            IDataUtil.put(cr, "um_loggingOutput", this._loggingOutputType.getIntValue());                    
            IDataUtil.put(cr, "um_producerMessageTracking", this._producerMessageTracking);         
            IDataUtil.put(cr, "um_consumerMessageTracking", this._consumerMessageTracking);         
            IDataUtil.put(cr, "um_producerIncludedStrings", this._producerIncludedStrings);                    
            IDataUtil.put(cr, "um_consumerIncludedStrings", this._consumerIncludedStrings);                    

            IDataUtil.put(cr, "enableRequestReply", this._enableRequestReply);
            IDataUtil.put(cr, "clientAuthType", this._clientAuth);
            IDataUtil.put(cr, "trustStoreAlias", this._trustStoreAlias);
            if ( ClientAuthType.BASIC.toString().equals(this._clientAuth)) {
                IDataUtil.put(cr, "umUser", this._umUser);
                IDataUtil.put(cr, "umPassword", ((this._umPwd != null && this._umPwd.length() > 0) ? "*****" : null));
                if (IDataUtil.getString(cr, "trustStoreAlias") != null) {
                    IDataUtil.put(cr, "trustStoreAlias", this._trustStoreAlias);
                }
            }  else if ( ClientAuthType.NONE.toString().equals(this._clientAuth)) {
                if (IDataUtil.getString(cr, "trustStoreAlias") != null) {
                    IDataUtil.put(cr, "trustStoreAlias", this._trustStoreAlias);
                }
                
            } else if(this.isSSL()) {
                IDataUtil.put(cr, "keyStoreAlias", this._keyStoreAlias);
                IDataUtil.put(cr, "keyAlias", this._keyAlias);
                IDataUtil.put(cr, "trustStoreAlias", this._trustStoreAlias);
            }
            cr.destroy();
        }
        return data;
    }
    
    /**
     * Two separate failures: request and reply disabled in configuration, or enabled but no
     * handler built. The second occurs when init() has not run on this instance.
     */
    public RequestReplyHandler getRequestReplyHandler() throws MessagingSubsystemException
    {
        if (!shouldEnableRequestReply())
        {
            throw new MessagingSubsystemException(MessagingBundle.REQ_REP_HANDLER_NOT_CONFIGURED, getName());
        }
        
        if (_requestReplyHandler==null)
        {
            throw new MessagingSubsystemException(MessagingBundle.REQ_REP_HANDLER_NULL, getName());
        }
        return _requestReplyHandler;
    }

    /**
     * Each trigger gets a UMListener bound to this alias, so the listener uses this alias's
     * session and state.
     */
    public AbstractListener createListener(Trigger trigger, ControlledTriggerSvcThreadPool threadPool) throws CommException {
        return new UMListener(this, trigger, threadPool);
    }

    public TYPE getType() {
        return TYPE.UM;
    }

    /**
     * Changing the enabled flag also clears the base class's failed-attempt count, so a re-enabled
     * alias starts with a fresh count.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this._failedAttempts = 0;
    }

    public String getRnameString() {
        return this._rnameString;
    }
    
    public boolean shouldEnableRequestReply()
    {
        return _enableRequestReply;
    }

    public void setTryAgainMaxAttempts(int tryAgainMaxAttempts) {
        this._tryAgainMaxAttempts = tryAgainMaxAttempts;
    }

    public int getTryAgainMaxAttempts() {
        return this._tryAgainMaxAttempts;
    }

    public void setPublishWaitTime(int publishWaitTime)
    {
        this._publishWaitTime = publishWaitTime;
    }

    public int getPublishWaitTime()
    {
        return this._publishWaitTime;
    }
    /**
     * The Follow The Master feature is enabled by default.
     * Here is where this is store to have runtime flexibility around follow the master
     */
    public boolean isFollowTheMasterEnabledForPublish()
    {
        return this._followTheMasterForPublish;
    }

    /**
     * The Follow The Master feature is enabled by default.
     * Here is where this is store to have runtime flexibility around follow the master
     */
    public boolean isFollowTheMasterEnabledForSubscribe()
    {
        return this._followTheMasterForSubscribe;
    }
    
    public LOGGING_OUTPUT_TYPE getLoggingOutputType()
    {
        return _loggingOutputType;
    }
    
    public boolean isProducerMessageTrackingEnabled()
    {
        return _producerMessageTracking;
    }
    
    /**
     * Tracking off gives false regardless of asset. A null or empty asset, or no include list,
     * gives true. Otherwise the asset must exactly match a list entry, case-sensitively: with list
     * [A, B], "A" is logged and "a" is not.
     */
    public boolean canLogProducerSideMessages(String asset)
    {
        // if producer side logging is disabled, return false regardless of 
        // the included strings attribute
        if(!_producerMessageTracking)
        {
            return false;
        }
        
        if(asset==null || asset.length() < 1)
        {
            return true;
        }
                
        if (_producerIncludedList == null || _producerIncludedList.isEmpty())
        {
            return true;
        }
        else
        {
            return _producerIncludedList.contains(asset);
        }
    }
        
    public boolean isConsumerMessageTrackingEnabled()
    {
        return _consumerMessageTracking;
    }
    
    /**
     * Same rules as canLogProducerSideMessages, applied to the consumer flag and the consumer
     * include list.
     */
    public boolean canLogConsumerSideMessages(String asset)
    {
        // if consumer side logging is disabled, return false regardless of 
        // the included strings attribute
        if(!_consumerMessageTracking)
        {
            return false;
        }
        
        if(asset==null || asset.length() < 1)
        {
            return true;
        }
        
        if (_consumerIncludedList == null || _consumerIncludedList.isEmpty())
        {
            return true;
        }
        else
        {
            return _consumerIncludedList.contains(asset);
        }
    }
    
    /**
     * Reports false while STARTING or RECONNECTING even if the session itself says it is
     * connected, so callers do not use a session that is mid-start or mid-failover. It also
     * reports false when no session exists.
     */
    public boolean isConnected()
    {    
        boolean connected = false;
        
        if ((_primarySession != null) && 
                (!_state.equals(RUNTIME_STATE.STARTING)) && 
                (!_state.equals(RUNTIME_STATE.RECONNECTING)))
        {
            connected = _primarySession.isConnected();
        }
        
        return connected;
    }
    /* 
     * Return true if auth_type has been set to basic
     */
    public boolean isAuthTypeBasic() {
        return (this._clientAuth != null && ClientAuthType.BASIC.toString().equals(this._clientAuth));
    }
    
    public String getUser() {
    	return this._umUser;
    }
    
    /**
     * Returns true when the caller may start a new connection. If disconnected but a retry cycle
     * is open, a start is refused unless the cycle has run longer than attempts × 8000 ms. With 5
     * attempts that is 40000 ms. Past that limit stopConnection clears the state and a start is
     * allowed. A cycle whose reset time is still -1 never times out here.
     */
    public boolean canStart()
    {
        boolean connected = isConnected();

        if (!connected)
        {
            JournalLogger.logDebugPlus(2, 998, 153, "[WMM.UM.ALIAS.00] " +
                    "Alias " + getName() + " checking canStart: " + _tryAgainAttempt + ", " + _clusterTryAgainAttempt);
            if ((_tryAgainAttempt > -1) || (_clusterTryAgainAttempt > -1))
            {
                // previous attempts were not yet exhausted
                connected = true; // prevent another startConnect()
                // check for timeout, in case we're stuck
                if (_timeOfLastReset > 0L)
                {
                    long timeSinceLastReset = System.currentTimeMillis()-_timeOfLastReset;
                    int maxRetryTime = getTryAgainMaxAttempts()*8000; // normal time spent
                    if (timeSinceLastReset > maxRetryTime)
                    {
                        JournalLogger.logInfo(998, 153, "[WMM.UM.ALIAS.01] " +
                                "Alias " + getName() + " forcing shutdown: " + _state + ", " + _tryAgainAttempt + ", " + _clusterTryAgainAttempt);
                        stopConnection();  // clears all state, resets us to try again
                        connected = false; // allow a startConnect()
                    }
                }
            }
        }

        return !connected;
    }
    
    public boolean canSend(int waitTime)
    {
        boolean connected = isConnected();
        
        // Waits only while a retry cycle is open on either counter and the caller allows a
        // positive wait. Otherwise the current connection state is returned at once.
        if (!connected && waitTime > 0 && ((_tryAgainAttempt > -1) || (_clusterTryAgainAttempt > -1)))
        {
            // threads do block for a while during the trying again period
            JournalLogger.log(8, 153, new String[] {getName(), String.valueOf(waitTime) });        
            try
            {
                waitForTryAgain(waitTime);
            }
            catch (InterruptedException ie) {}
            // Re-checks after the wait, because the latch may be released by a successful
            // reconnect or by the cycle being abandoned.
            connected = isConnected();
        }
        return connected;
    }

    /**
     * Returns false only when the alias is stopped or stopping. It returns true otherwise, even if
     * the wait ended without a reconnect. Only the tryAgain counter opens a wait here, not the
     * cluster counter.
     */
    public boolean waitForReconnect(int waitTime)
    {
        if (_state.equals(RUNTIME_STATE.STOPPED) || _state.equals(RUNTIME_STATE.STOPPING))
        {
            return false;
        }
        else if (!isConnected() && waitTime > 0 && (_tryAgainAttempt > -1))
        {
            JournalLogger.logDebugPlus(2, 83, 153, new String[] {getName(), String.valueOf(waitTime) }); 
            try
            {
                waitForTryAgain(waitTime);
            }
            catch (InterruptedException ie) {}
        }
        return true;
    }

    public ClientSideQueue getOutboundCSQ() {
        return this._csq;
    }

    public long getCSQCount() {
        if (_csq!=null)
        {
            return _csq.getMessageCount();
        }
        return 0;
    }
    
    /**
     * Returns true when it does nothing: when the alias is disabled, disconnected, the server is
     * not running, or there is no TriggerManager. In those cases the caller sees no
     * unstarted-trigger failure.
     */
    protected boolean startUnstartedTriggers() {
        boolean allTriggersStarted = true;
        // attempt to start all unstarted triggers
        // if access to UM server is not available then skip
        if(this.isEnabled() && this.isConnected() && Server.isRunning()) {
            TriggerManager tm = TriggerManager.getDefault();
            if (tm!=null)
            {
                allTriggersStarted = tm.startUnstartedTriggers(this);
            }
        }
        return allTriggersStarted;
    }

    /**
     * For BASIC auth, a missing or empty user or password stops the alias before any session is
     * attempted. postTryAgain first clears any leftover retry cycle and releases waiters. On a
     * session or listener failure the error is recorded, the state goes to STOPPED, any session is
     * closed, the retry state is cleared again and the exception is rethrown to the caller.
     */
    protected void start() throws MessagingSubsystemException
    {
    	if(ClientAuthType.BASIC.toString().equals(this._clientAuth)) {
    		/*Throw an exception if user or password is null in Basic authentication mode.*/
    		if (this._umUser == null || this._umUser.length() == 0 || this._umPwd == null || this._umPwd.length() == 0) {
    			this._state = RUNTIME_STATE.STOPPED;
    			throw new MessagingSubsystemException(MessagingBundle.UM_BA_NO_USER_PWD_FND);
    		}
    	}

        postTryAgain();
        try
        {
            synchronized (_startStopLock)
            {

                // Runs under _startStopLock so it cannot interleave with closeSessions. The
                // handlers attached here make disconnect and reconnect events update this alias.
                this._primarySession = createSession(this._rnameString);
                
                if (shouldEnableRequestReply()) {                    
                     _requestReplyClientID = Configurator.getHostId() + "_" + getPrefix() 
                        + "_RequestReplyClient";                        
                    _requestReplyHandler.startListener();
                }
            }
        }
        catch (MessagingSubsystemException e)
        {
            setLastError(e);
            this._state = RUNTIME_STATE.STOPPED;
            closeSessions();
            postTryAgain();
            throw e;
        }
    }  
    /**
     * An observer can be attached with this object. So that if there is a reconnect or disconnect event 
     * it will notify the observer.
     * 
     * @see java.util.Observable#addObserver(java.util.Observer)
     */
    public void addObserver(Observer o)
    {
        super.addObserver(o);
    }

    public void deleteObserver(Observer o)
    {
        super.deleteObserver(o);
    }
    
    /**
     * Uses no extra client threads and the alias's own reconnect handler and async listener.
     */
    private nSession createSession(String realmDetails) throws MessagingSubsystemException {
        return createSession(realmDetails, 0, _reconnectHandler, _asyncExceptionListener);
    }

    /*
     * Creates and initialises a UM session for the given realm details.
     */
    private nSession createSession(String realmDetails, int threadCount, 
            ReconnectHandler reconnectHandler, AsyncExceptionListener asyncExceptionListener) throws MessagingSubsystemException {
        nSession session = null;
        nSessionAttributes sa = null;

        try {
            // One fewer than the number of realms, so the client can try each remaining realm once
            // during the initial connect.
            int initialRetryCount = getInitialRetryCount(realmDetails); 
            sa = new nSessionAttributes(realmDetails, initialRetryCount);
            setSessionAttributesForSSL(sa);
            sa.setName("IS Connection Alias: " + this.getName());
            sa.setFollowTheMaster(_followTheMasterForPublish);
        } catch (Exception ex) {
            throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES, new String[] { getName(), ex.toString() });
        }
        
        try {
            if (reconnectHandler != null) {
            	// Credentials go to the factory only for BASIC auth with both user and password
            	// present. Otherwise the plain factory call is used, and an SSL or NONE alias
            	// relies on the store settings applied above.
            	if (ClientAuthType.BASIC.toString().equals(this._clientAuth) && this._umUser != null && this._umPwd != null) {
            		session = nSessionFactory.create(sa, reconnectHandler, this._umUser, this._umPwd);
            	} else {
            		session = nSessionFactory.create(sa, reconnectHandler);
            	}
            } else {
            	if (ClientAuthType.BASIC.toString().equals(this._clientAuth) && this._umUser != null && this._umPwd != null) {
            		session = nSessionFactory.create(sa, this._umUser, this._umPwd);
            	} else {
            		session = nSessionFactory.create(sa);
            	}
            }
                                    
            if (asyncExceptionListener != null) {
                session.addAsyncExceptionListener(asyncExceptionListener);
            }
            
            // A thread count of 0 leaves client threading at its default.
            if (threadCount > 0) {
                session.enableThreading(threadCount);
            }
        } catch (Exception e) {
            throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_SESSION, e.toString());
        }
        
        try {
            session.init();
        } catch (nSecurityException sec) {
            session.close();
            throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION, sec.toString());
        } catch (nRealmUnreachableException rue) {
            session.close();
            throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, rue.toString());
        } catch (nSessionNotConnectedException snce) {
            session.close();
            throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, snce.toString());
        } catch (nSessionAlreadyInitialisedException ex) {
            JournalLogger.logDebugPlus(1, 47, 153);
        }
        
        return session;
    }

    /**
     * Counts entries separated by commas or semicolons. "r1,r2,r3" gives 3 tokens and returns 2,
     * while a single realm or an empty string returns 0.
     */
    private int getInitialRetryCount(String realmDetails) {
        StringTokenizer st = new StringTokenizer(realmDetails, ",;");
        int count = st.countTokens();
        if (count > 1) {
            return count-1;
        }
        return 0;
    }
    
    /**
     * Only a STARTED alias hands out its session. A not-started alias yields
     * ResourceUnavailableException, whose wrapped plain Exception carries the current state in its
     * message. A started alias with a null session yields a MessagingSubsystemException.
     */
    public nSession getProducerSession() throws MessagingSubsystemException, ResourceUnavailableException
    {
        if (!_state.equals(RUNTIME_STATE.STARTED)) {
            // do not throw a stack trace
            throw new ResourceUnavailableException(new Exception(
                    "Cannot create primary UM session. The connection alias is not started. State = " + _state.name()));
        } 
        
        if (_primarySession==null) {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_CREATE_MP_SESSION_NULL);
        } 
        
        return _primarySession;
    }

    /**
     * Posts the retry latch first so blocked senders wake up. It then closes the session and stops
     * the request and reply listener. It leaves _state to the caller.
     */
    protected void stop() {
        postTryAgain();
        closeSessions();
                
        //Stop the request & reply listener       
        if  (_requestReplyHandler != null) 
        {
            _requestReplyHandler.stopListener();        
        }        
    }
    
    /**
     * Failures while closing are logged at debug level and not rethrown, so stop and the start
     * failure path always continue.
     */
    private void closeSessions() {
        synchronized (_startStopLock)
        {
            try {
                if (this._primarySession != null)
                    this._primarySession.close();
            } catch (Exception e) {
                JournalLogger.logDebugPlus(2, 22, 153, new String[] { "prime", getName(), e.toString() });
            }
        }
    }

    /**
     * Receives the UM client's connection events and maintains the RECONNECTING state and retry
     * counters that isConnected, canStart, canSend and waitForReconnect read.
     */
    private class ReconnectHandler implements nReconnectHandler
    {
        public void disconnected(nSession session)
        {
            JournalLogger.logError(998, 153, "[WMM.UM.ALIAS.03] " +
                    "Alias " + getName() + " was disconnected: state = " + _state.toString() +
                    "; clusterTryAgainAttempt = " + _clusterTryAgainAttempt);
            // While STARTING, disconnects are ignored, because a failed start is handled by
            // start's own error path.
            if (!_state.equals(RUNTIME_STATE.STARTING))
            {
                if (_state.equals(RUNTIME_STATE.RECONNECTING))
                {
                    // already in the midst of reconnecting
                    // simply re-check number of attempts for cluster retires                
                    _clusterTryAgainAttempt++;
                    // With a maximum of 5, the sixth further disconnect during one cycle pushes
                    // the counter to 6 and stops the alias.
                    if (_clusterTryAgainAttempt > getTryAgainMaxAttempts())
                    {
                        //No need to full stacktraces on cluster connection timeout                        
                        JournalLogger.logError(998, 153,  
                                "Alias " + getName() + 
                                " was unable to reconnect to a cluster quorum. UM connection alias will now be stopped. IS will " +
                                "continue to attempt to restart the UM connection alias.");
                        stopConnection();
                        
                    }
                }
                else
                {
                    // First disconnect outside a cycle: record the error, mark RECONNECTING and
                    // open a new cycle with both counters at 0 and the start time set.
                    JournalLogger.logError(49, 153, new String[] { getName(), String.valueOf(getTryAgainMaxAttempts()) });
                    setLastError(new MessagingSubsystemException( MessagingBundle.DISCONNECTED_FROM_UM_EX, String.valueOf(getTryAgainMaxAttempts()) ));
                    _state = RUNTIME_STATE.RECONNECTING;
                    resetTryAgain();
                }
            }
        }

        /**
         * Ends the cycle. The state becomes STARTED, the last error is cleared, counters return to
         * -1 and waiting threads are released. The outbound queue task is restarted so queued
         * messages can drain.
         */
        public void reconnected(nSession session)
        {
            JournalLogger.logInfo(50, 153, getName());
            _state = RUNTIME_STATE.STARTED;
            setLastError(null);
            postTryAgain();
            // the CSQ is missing when no CSQ factory was found
            if (_csq != null)
            {
                _csq.startTask();
            }
        }
        
        /**
         * The return value tells the client whether to keep retrying. After resetTryAgain the
         * counter is 0, so with a maximum of 5 the calls that make it 1 to 5 return true. The
         * sixth call stops the alias and returns false.
         */
        public boolean tryAgain(nSession session)
        {
            _tryAgainAttempt++;
            if (_tryAgainAttempt > getTryAgainMaxAttempts())
            {
                JournalLogger.logInfo(60, 153, new String[] { getName(), 
                            String.valueOf(getTryAgainMaxAttempts()) });
                stopConnection();
                
                return false;
            }

            JournalLogger.logInfo(59, 153, new String[] { getName(), String.valueOf(_tryAgainAttempt),
                        String.valueOf(getTryAgainMaxAttempts()) });                    
            return true;
        }
    }
    
    /**
     * Hands asynchronous client exceptions to the server error log. It does not change connection
     * state.
     */
    private class AsyncExceptionListener implements nAsyncExceptionListener
    {
        public void handleException(nBaseClientException e) 
        {
            com.wm.app.b2b.server.Server.logError(e);
        }
    }
    
    /**
     * -1 in all three fields is the "no cycle" marker tested by canStart, canSend and
     * waitForReconnect. Posting the latch wakes any thread waiting in waitForTryAgain.
     */
    private void postTryAgain() {
        this._timeOfLastReset = -1L;
        this._tryAgainAttempt = -1;
        this._clusterTryAgainAttempt = -1;
        this._tryAgainLatch.semPost();
    }

    /**
     * Opens a retry cycle. The counters start at 0 and the timestamp is what canStart measures its
     * timeout from.
     */
    private void resetTryAgain() {
        this._timeOfLastReset = System.currentTimeMillis();
        this._tryAgainAttempt = 0;
        this._clusterTryAgainAttempt = 0;
        this._tryAgainLatch.semReset();
    }
    
    private void waitForTryAgain(int waitTime) throws InterruptedException {
        this._tryAgainLatch.semWait(waitTime);
    }

    /**
     * Uses the primary session as it currently stands, which is null before the first start.
     */
    public nChannel lookupChannel(String channelName) 
            throws MessagingSubsystemException, ResourceUnavailableException {
        return lookupChannel(this._primarySession, channelName);
    }

    /**
     * The name goes through formatChannelName before lookup. Paused and not-connected sessions
     * become ResourceUnavailableException so callers can treat them as temporary, and every other
     * client failure becomes MessagingSubsystemException. The descriptor check afterwards only
     * writes debug output and does not affect the returned channel.
     */
    public nChannel lookupChannel(nSession session, String channelName) 
            throws MessagingSubsystemException, ResourceUnavailableException {
            
        String name = formatChannelName(channelName);
        nChannelAttributes nca = new nChannelAttributes();
         
        nChannel myChannel;

        try {
            nca.setName(name);
            myChannel = null;
        } catch (nIllegalArgumentException e) {
            throw new MessagingSubsystemException(e);
        }

        try {
            myChannel = session.findChannel(nca);
        } catch (nChannelNotFoundException e) {
            throw new MessagingSubsystemException(e);
            
        } catch (nSessionPausedException e) {
            throw new ResourceUnavailableException(e);
            
        } catch (nUnknownRemoteRealmException e) {
            throw new MessagingSubsystemException(e);
            
        } catch (nSecurityException e) {
            throw new MessagingSubsystemException(e);
           
        } catch (nSessionNotConnectedException e) {
            throw new ResourceUnavailableException(e);
            
        } catch (nIllegalArgumentException e) {
            // should never happen as we have already validated the channel name
            throw new MessagingSubsystemException(e);
            
        } catch (nUnexpectedResponseException e) {
            throw new MessagingSubsystemException(e);
            
        } catch (nRequestTimedOutException e) {
            throw new MessagingSubsystemException(e);
            
        } catch (nIllegalChannelMode e) {
            throw new MessagingSubsystemException(e);
        }
        
        debug("Channel Lookup: "+ channelName);
        nca = myChannel.getChannelAttributes();
        try
        {
            byte[][] desc = nca.getProtobufDescriptorSets();
            if(desc != null) {
                debug("Got Descriptor for channel: " + channelName);                                     
            } else {
                debug("Did Not Get Descriptor for channel: " + channelName);   
            }
                            
        }
        catch(Throwable ex) {ex.printStackTrace();}

        return myChannel;
    }

    /**
     * For example, "a.b::Doc" becomes "a.b/Doc".
     */
    public String formatChannelName(String eventName) {
        // '::' is not valid in channel names, so it becomes a path separator.
        return eventName.replace("::", "/");
    }

    /**
     * Returns null unless the name starts with "wm/is/" and maps to a namespace record. After the
     * prefix is removed, the last slash becomes a colon and the remaining slashes become dots, so
     * "wm/is/x/y/Order" looks up "x.y:Order". If that node is missing, everything from the last
     * underscore is dropped, so "x.y:Order_1" retries as "x.y:Order".
     */
    public NSRecord channelNameToDocType(String channelName) {
        String formattedName = null;
        NSRecord nsr = null;
        
        if (channelName.startsWith("wm/is/")) {
            formattedName = channelName.substring(6);
        }
        
        if (formattedName != null)
        {
            //reverse channel mangle A/F/TEST -> A.F:TEST
            int sep = formattedName.lastIndexOf("/");
            if(sep != -1) {
                formattedName = formattedName.substring(0,sep) + ":" + formattedName.substring(sep+1);
                formattedName = formattedName.replace('/','.');
            }
            
            
            NSNode node = Namespace.current().getNode( formattedName );
            if(node == null) {
                // not found: retry without the trailing _suffix
                sep = formattedName.lastIndexOf("_");
                if(sep != -1) {
                    formattedName = formattedName.substring(0,sep);
                    node = Namespace.current().getNode( formattedName );
                }
            }
            if (node instanceof NSRecord) {
                nsr = (NSRecord) node;
            }
        }
        
        
        debug("channelNameToDocType channel: " + channelName + " Doctype:"+formattedName);
        return nsr;
    }
    
    /**
     * createChannel
     * 
     * Creates the channel for the event type via the UM session.
     * 
     * @param ed
     * @return true if the channel was newly created
     * @throws MessagingSubsystemException
     */
    public boolean createChannel(EventDescription ed) throws MessagingSubsystemException {
        if (ed == null) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "UMConnectionAlias#createChannel.ed");
        }
        // Uses the event type's broker name as the channel name. The TTL is read from the
        // description and passed along.
        String channelName = ed.getBrokerEventTypeName().toString();  
        int ttl = ed.getTimeToLive();
        return createChannel(channelName, ttl);               
    }

    /**
     * Allowed while STARTING as well as STARTED, so channels can be created during start-up.
     * Returns true only when a new channel was created. An existing channel returns false, after
     * its protobuf descriptor is brought in line with the document type when one is available.
     */
    protected boolean createChannel(String channelName, long ttl) throws MessagingSubsystemException
    {
        if (!_state.equals(RUNTIME_STATE.STARTED) && !_state.equals(RUNTIME_STATE.STARTING)) {
            MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "create channel", "The connection alias is not started." });
            throw new ResourceUnavailableException(me);
        }
        
        if (this._primarySession == null) {
            MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "create channel", "The primary session is null." });
            throw me;
        }
        
        byte[][] descriptors = null;
        String formattedChannelName = formatChannelName(channelName);
        boolean isCreated = false;
        nChannelAttributes channelAttributes = null;
        
        try {
            // The channel name is mapped back to a document type so that a protobuf descriptor can
            // be attached to the channel.
            NSNode nsr = channelNameToDocType(formattedChannelName);
            if(nsr instanceof NSRecord) {
                //Check to see if we need to compile the protobuf descriptor
                if(!(((NSRecord)nsr).isDisableProtoBuf()) && (((NSRecord)nsr).getProtoBufDescriptorBytes() == null)  ) {
                    
                    debug("Compiling protobuf for: " + channelName);
                    
                    try {
                        String protobufString = ProtobufUtil.doctypeToProtobuf((NSRecord)nsr);
                        if(protobufString != null)
                        {
                            ProtobufUtil.compileProto((NSRecord)nsr, protobufString, Server.getHomeDir());    
                            IData nsrData = nsr.getAsData();
                            IDataUtil.put(nsrData.getCursor(),"UNLOCK_REQUIRED","true");
                            Service.doInvoke("wm.server.ns","putNode", nsrData );
                            
                        }                                                            
                    }
                    catch(ProtoBufException ex)
                    {
                        MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "create channel", ex.toString()});
                        throw me;
                        
                    }
                }
                // The descriptor bytes are read again after any compile step, and a channel gets a
                // descriptor only when the record is protobuf-enabled and the bytes are non-null.
                if(((NSRecord)nsr).isProtobuf()) {
                    byte [] bytes = ((NSRecord)nsr).getProtoBufDescriptorBytes();
                    if(bytes != null) {
                        descriptors = new byte[1][bytes.length];
                        descriptors[0] = bytes;
                    }
                }
            }
            
            channelAttributes = new nChannelAttributes(formattedChannelName);
            channelAttributes.setType(3);
            channelAttributes.useJMSEngine(true);
            channelAttributes.setChannelMode(100);
    
            channelAttributes.getProperties().setPerformAutomaticMaintenance(true);
                        
            if(descriptors != null) {
                channelAttributes.setProtobufDescriptorSets(descriptors);
                debug("Channel set Protobuf Descriptors: "+ channelName);   
            }
            
            
            List<nStorePermission> permissionList = new ArrayList<nStorePermission>();
            
            // The permission list holds a single entry: FULL_PRIVILEGES for the "*@*" pattern,
            // passed with the attributes when the channel is created.
            EnumSet<nChannelStorePermission> permissionSet = EnumSet.of(nChannelStorePermission.FULL_PRIVILEGES);
            long permissionMask = nStorePermissionGenerator.getChannelPermissions(permissionSet);
            nStorePermission permission = nStorePermission.createForUser("*@*", permissionMask);
            permissionList.add(permission);
            
            
            this._primarySession.createChannel(channelAttributes, 0, permissionList);
            isCreated = true;
        } catch (nChannelAlreadyExistsException ncaee) {
            
            //auto recompile existing channel if doctype found
            try {
                debug("Existing Channel Found During Create: " + formattedChannelName);
                
                if(descriptors != null)
                {
                   nChannel existingChannel = lookupChannel(this._primarySession, channelName);
                   
                   nChannelAttributes existingNca = existingChannel.getChannelAttributes();
                   byte[][] existingDesc = existingNca.getProtobufDescriptorSets();
                   
                   if((existingDesc != null) && (Arrays.equals(existingDesc[0], descriptors[0]))){
                       debug("Matching Descriptor definition found, skipping recreate: "+ channelName);
                   }
                   else {
                       debug("Updating Protobuf Definition for channel: "+formattedChannelName);  
                       
                       ProtobufDescriptor descriptor = new ProtobufDescriptor(formattedChannelName, descriptors[0]);  
                       existingChannel.updateProtobufDefinitions(Arrays.asList(new ProtobufDescriptor[] {descriptor}));
                   }
                }
            }
            catch(Throwable ex)
            {                
                debug("Error recreating existing Channel: " + formattedChannelName);
                MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "create channel", ex.toString()});
                throw me;
            }
            
                
        } catch (Throwable e) {
            com.wm.app.b2b.server.Server.logError(e);
            
            if (e instanceof MessagingSubsystemException) {
                throw (MessagingSubsystemException)e;
            } else {
                MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "create channel", e.toString()});
                throw me;
            }            
        }
        return isCreated;
    }
    
    /**
     * deleteChannel
     * 
     * Deletes the channel for the event type via the UM session.
     * 
     * @param ed
     * @return true if the channel was deleted
     * @throws MessagingSubsystemException
     */
    public boolean deleteChannel(EventDescription ed) throws MessagingSubsystemException {
        if (ed == null) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "UMConnectionAlias#deleteChannel.ed");
        }
        // The name is formatted here because the private overload uses it as given.
        String channelName = formatChannelName(ed.getBrokerEventTypeName().toString()); 

        return deleteChannel(channelName);
    }
    
    /**
     * Returns false with no session, with a disconnected session or when the channel does not
     * exist, and true when it was deleted. Other client errors are wrapped. Unlike createChannel,
     * it does not check _state.
     */
    private boolean deleteChannel(String channelName) throws MessagingSubsystemException
    {
        if ((this._primarySession == null) || (!this._primarySession.isConnected()))
        {
            return false;
        }
        
        try {
                            
            nChannelAttributes channelAttributes = new nChannelAttributes(channelName);
            try
            {
                this._primarySession.deleteChannel(channelAttributes);
                return true;
            }
            catch (nChannelNotFoundException cnfe)
            {
                return false;
            }
   
        } catch (Throwable e) {            
            MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "delete channel", e.toString()});
            throw me;           
        }            
    }

    /**
     * Finds or creates a shared durable with the given name on the channel. If an existing durable
     * with that name is not shared, it is deleted and recreated as shared, unless the client
     * prefix is shared. In that case it is kept with a warning and returned as is. A create that
     * fails with nUnexpectedResponseException is retried once, and other client errors become
     * MessagingSubsystemException.
     */
    public nDurable registerSharedNamedObject(nChannel channel, String nameStr, Trigger trigger) throws MessagingSubsystemException {
        nDurable nameObj = null;
        String name = (trigger == null ? "IS named object" : trigger.getName());
        // look for existing durable
        try {
            nameObj = channel.getDurableManager().get(nameStr);
        } catch (nNameDoesNotExistException e) {
            // this is OK -- we're trying to create it
        } catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
        // if it exists but is a serial durable
        if (nameObj != null && !nameObj.isShared()) {
            // don't remove it if the client prefix is shared, there may be other instances using it
            if (!isClientPrefixShared()) {
                removeNamedObject(channel, nameObj);
                nameObj = null;
            } else {
                JournalLogger.logWarning(111, 153, new String[] { name, nameStr, channel.getName() });
            }
        }
        // if it never existed or isn't valid for our purpose
        if (nameObj == null) {
            // the events on this channel expect a shared named object
            nDurableAttributes nda = null;
            try {
                nda = nDurableAttributes.create(nDurableAttributes.nDurableType.Shared, nameStr);
            } catch (nIllegalArgumentException e) {
                throw new MessagingSubsystemException(e);
            }    
            try {
                nameObj = channel.getDurableManager().add(nda);
                JournalLogger.logDebugPlus(2, 95, 153, new String[] { name, nameStr, channel.getName() });
                // retry once on a possible timeout on add
            } catch (nUnexpectedResponseException e) {
                try {
                    nameObj = channel.getDurableManager().add(nda);
                    JournalLogger.logDebugPlus(2, 95, 153, new String[] { name, nameStr, channel.getName() });
                } catch (nBaseClientException e2) {
                    throw new MessagingSubsystemException(e2);
                }
            } catch (nBaseClientException e) {
                throw new MessagingSubsystemException(e);
            }
        }
        return nameObj;
    }
    
    /**
     * Mirror of registerSharedNamedObject for serial durables. An existing non-serial durable is
     * replaced unless the client prefix is shared, in which case it is returned unchanged with a
     * warning. The single retry on nUnexpectedResponseException applies to the add here as well.
     */
    public nDurable registerSerialNamedObject(nChannel channel, String nameStr, Trigger trigger) throws MessagingSubsystemException {
        nDurable nameObj = null;
        String name = (trigger == null ? "IS serial durable object" : trigger.getName());
        // look for existing durable
        try {
            nameObj = channel.getDurableManager().get(nameStr);
        } catch (nNameDoesNotExistException e) {
            // this is OK -- we're trying to create it
        } catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
        // if it exists but is a shared durable
        if (nameObj != null && !nameObj.isSerial()) {
            // check if it's also shared by other IS components and don't remove it if it is
            if (!isClientPrefixShared()) {
                removeNamedObject(channel, nameObj);
                nameObj = null;
            } else {
                JournalLogger.logWarning(110, 153, new String[] { name, nameStr, channel.getName() });
            }
        }
        // if it never existed or isn't valid for our purpose
        if (nameObj == null) {
            nDurableAttributes nda = null;
            try {
                nda = nDurableAttributes.create(nDurableAttributes.nDurableType.Serial, nameStr);
            } catch (nIllegalArgumentException e) {
                throw new MessagingSubsystemException(e);
            }
            try {
                nameObj = channel.getDurableManager().add(nda);
                JournalLogger.logDebugPlus(2, 93, 153, new String[] { name, nameStr, channel.getName() });
                // retry once on a possible timeout on add
            } catch (nUnexpectedResponseException e) {
                try {
                    nameObj = channel.getDurableManager().add(nda);
                    JournalLogger.logDebugPlus(2, 93, 153, new String[] { name, nameStr, channel.getName() });
                } catch (nBaseClientException e2) {
                    throw new MessagingSubsystemException(e2);
                }
            } catch (nBaseClientException e) {
                throw new MessagingSubsystemException(e);
            }
        }
        return nameObj;
    }

    /**
     * Works on a separate session opened from the given realm details, which is always closed in
     * finally. That session uses the alias's own reconnect handler and async listener. Any
     * failure, including a missing channel, is logged and the method simply returns.
     */
    public void removeNamedObject(String realmDetails, String channelName, String nameStr) {
        nChannel channel = null;
        nSession tempSession = null;
        try {
            // channel might be gone by now, so don't assume this._primarySession will be valid
            tempSession = createSession(realmDetails);
            channel = lookupChannel(tempSession, channelName);
            nDurable nameObj = channel.getDurableManager().get(nameStr);
            if (nameObj != null)
                removeNamedObject(channel, nameObj);
        } catch (Throwable e) {
            JournalLogger.logError(105, 153, new String[] { nameStr, channelName, getName(), e.toString() });
            return;
        } finally {
            if (tempSession != null) {
                tempSession.close();
            }
        }
    }
    
    /**
     * A durable that is already gone counts as removed. Any other failure is logged twice and the
     * durable is left in place.
     */
    private void removeNamedObject(nChannel channel, nDurable nameObj) {
        try {
            channel.getDurableManager().delete(nameObj);
            JournalLogger.logInfo(104, 153, new String[] { nameObj.getName(), channel.getName(), getName() });
        } catch (nNameDoesNotExistException ex) {
            // this is OK, it's already been removed
        } catch (Throwable e) {
            // leave it behind
            JournalLogger.logError(105, 153, new String[] { nameObj.getName(), channel.getName(), getName(), e.toString() });
            com.wm.app.b2b.server.Server.logError(e);
        }
    }
    
    /**
     * The message string is built only when this debug level is enabled, which avoids the
     * concatenation cost otherwise.
     */
    private void debug(String msg)
    {
		if(JournalLogger.isLogEnabledDebugPlus(2, 1, 154))
		{
			String logMsg = UMConnectionAlias.class.getSimpleName() + " - " + msg;
			JournalLogger.logDebugPlus(2, 1, 154, logMsg);	
		}
    }
    
	/**
	 * Reads the locations and passwords filled in by setSSLProperties, so that method must run
	 * first. For any auth type other than BASIC and NONE, including a null type, the trust store
	 * and the key store with its key alias are applied when their locations are set. BASIC and
	 * NONE get only the trust store.
	 */
	public void setSessionAttributesForSSL(nSessionAttributes sa) throws MessagingSubsystemException {
		if (!ClientAuthType.BASIC.toString().equals(this._clientAuth) && !ClientAuthType.NONE.toString().equals(this._clientAuth)) {
            if (this._tsLoc != null)
                sa.setTruststore(this._tsLoc, (this.truststorePwd != null) ? this.truststorePwd.toString(): null);
            if (this._ksLoc != null)
                sa.setKeystore(this._ksLoc, (this.keystorePwd != null) ? this.keystorePwd.toString(): null, this._keyAlias);
		} else {
		    if (this._tsLoc != null)
                sa.setTruststore(this._tsLoc, (this.truststorePwd != null) ? this.truststorePwd.toString(): null);
		}
	}
	
	private boolean isSSL() {
		return (ClientAuthType.SSL.toString().equals(this._clientAuth));
	}
    
    /**
     * Set the necessary SSL or Truststore related properties for this UM client alias. The properties are picked up 
     * from UM client auth settings and Java Truststore backend
     * 
     */
    public void setSSLProperties() throws ServerException {
		this._tsLoc = null;
		this.truststorePwd = null;
        this._ksLoc = null;
        this.keystorePwd = null;
    	
		if(!ValidationsUtil.isNullOREmpty(this._trustStoreAlias)) {
			/*Reload the truststore location for the alias*/
            this._tsLoc = UMClientAuthSettings.getTrustStoreLocation(this._trustStoreAlias);
            this.truststorePwd = ISKeyStoresHelper.getTrustStorePassword(this._trustStoreAlias);
        }
        if(!ValidationsUtil.isNullOREmpty(this._keyStoreAlias)) {
            this._ksLoc = UMClientAuthSettings.getKeyStoreLocation(this._keyStoreAlias);
            this.keystorePwd = ISKeyStoresHelper.getKeystorePassword(this._keyStoreAlias);
        }
    }
    
    /**
     * Null passes through unchanged, and only non-null strings are trimmed.
     */
    private String getTrimmedString(String value) {
    	return (value != null) ? value.trim() : value;
    }

    /**************************************************************************
     * Determine whether publishing is suspended.
     * @return true if publishing suspended.
     */
    public boolean isPublishingSuspended()
    {
        // if we set a turn-off timestamp and there's still unexpired time, return true; 
        // ...otherwise, reset the timer and return false.
        if (_publishSuspendTimeStamp > 0) {
            if (_publishSuspendTimeStamp + 30000L > System.currentTimeMillis()) {
                return true;
            } else {
                _publishSuspendTimeStamp = 0;
                return false;
            }
        } else {
            return false;
        }        
    }
    
    /**************************************************************************
     * Suspend publishing for this connection alias for a specified period of time.
     *
     * @param suspended to suspend or not to suspend...
     */
    public void setPublishSuspended(boolean suspended)
    {
        if (suspended) {
            _publishSuspendTimeStamp = System.currentTimeMillis();
        } else {
            _publishSuspendTimeStamp = 0;
        }        
    }
    
}
