/*
 * Manages a JMS connection alias whose connection factory and destinations come from a named JNDI
 * configuration held by the shared JNDI configuration manager. Settings enter through setFromData
 * and leave through getAsData under the same keys, so a save-and-reload round trip keeps them.
 * When the context may not be cached, each operation builds a JNDI context, uses it and closes it
 * in a finally block; otherwise one context stays in a field between operations. For update
 * detection, checkForPolicy records the factory in use and checkUpdateStatus later either polls a
 * fresh lookup or relies on a JNDI naming listener. When the factory changes, updateConnection
 * stops and restarts the connection, and isUpdating lets other callers wait on a latch for that
 * restart. The class also creates, lists and removes destinations, binding them into JNDI, and
 * runs UM admin work through short-lived client sessions.
 */
package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownClientIdException;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelStorePermission;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nDurableAttributes;
import com.pcbsys.nirvana.client.nDurableManager;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nStorePermission;
import com.pcbsys.nirvana.client.nStorePermissionGenerator;
import com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl;
import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import com.pcbsys.nirvana.nJMS.XAConnectionFactoryImpl;
import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageTrackingConfigable;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationsUtil;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Adds the JNDI lookup, update monitoring and UM administration on top of the generic alias, and
 * answers the message tracking questions through the two canLog methods and getLoggingOutputType.
 */
public class JNDIConnectionAlias extends
        com.wm.app.b2b.server.jms.ConnectionAlias implements
        MessageTrackingConfigable {

    /*
     * restartTime is the delay used when the connection alias is stopped
     * and restarted after an update; blockingTime is how long callers wait
     * for an update to finish. Values above 10000 fall back to the defaults.
     */
    static {
        // Both delays are static, so every alias in the server shares them, and the static
        // initializer reads them once when the class loads. For example, a restartDelay of 20000
        // becomes 500, while a blockingTime of 3000 is kept as is.
        int restartTime = Config.getPositiveIntProperty(500,
                "watt.server.jms.connection.update.restartDelay");
        int blockingTime = Config.getPositiveIntProperty(1000,
                "watt.server.jms.connection.update.blockingTime");

        if (restartTime > 10000)
            _restartTime = 500;
        else
            _restartTime = restartTime;

        if (blockingTime > 10000)
            _blockingTime = 1000;
        else
            _blockingTime = blockingTime;
    }

    /**
     * Only drops the reference and does not close the context; releasesContextResources is the
     * method that closes it before clearing the field.
     */
    public void setJndiContextToNull(){
    	_jndiContext = null;
    }

    /**
     * Chooses how the alias learns that its connection factory changed in JNDI: NONE checks
     * nothing, CLIENT_POLL and JNDI_POLL look the factory up again on a timer in pollForUpdate,
     * and NOTIFICATION registers a naming listener on the factory's name.
     */
    public enum UpdateType {
        NONE, CLIENT_POLL, JNDI_POLL, NOTIFICATION;

        /**
         * Matching is case-insensitive because the value is upper-cased before valueOf. For
         * example, "client_poll" gives CLIENT_POLL, while null, an empty string or "daily" give
         * NONE, since valueOf throws for unknown names and the catch maps that to NONE.
         */
        public static UpdateType toType(String value) {
            if (value != null)
                try {
                    return valueOf(value.toUpperCase());
                } catch (Exception e) {
                    return NONE;
                }
            return NONE;
        }
    }
    /**
     * Disabled producer tracking always wins. With tracking on, an empty asset name or an empty
     * filter list means every asset is logged; otherwise the asset must equal one list entry
     * exactly and case-sensitively. For example, with the list built from "a; b", asset "b" is
     * logged and asset "B" is not.
     */
    @Override
    public boolean canLogProducerSideMessages(String asset) {
        
        if(!_producerMessageTracking) {
            return false;
        }
        if(asset==null || asset.length()<1) {
            return true;
        }else if(_producerIncludedList==null || _producerIncludedList.isEmpty()) {
            return true;
        }else {
            return _producerIncludedList.contains(asset);
        }
    }
    /**
     * Same decision as the producer side, driven by the consumer flag and the list parsed from
     * um_consumerIncludedStrings.
     */
    @Override
    public boolean canLogConsumerSideMessages(String asset) {
        
        if(!_consumerMessageTracking) {
            return false;
        }
        if(asset==null || asset.length()<1) {
            return true;
        }else if(_consumerIncludedList==null || _consumerIncludedList.isEmpty()) {
            return true;
        }else {
            return _consumerIncludedList.contains(asset);
        }
    }

    //Field names
    private static final String JNDI_JNDI_ALIAS_NAME = "jndi_jndiAliasName";
    /**
     * These keys are both read in setFromData and written in getAsData, so renaming one on only
     * one side breaks persistence of that setting.
     */
    private static final String JNDI_CONNECTION_FACTORY_NAME = "jndi_connectionFactoryLookupName";
    private static final String JNDI_CONNECTION_FACTORY_UPDATE_TYPE = "jndi_connectionFactoryUpdateType";
    private static final String JNDI_UPDATE_POLLING_INTERVAL = "jndi_connectionFactoryPollingInterval";
    private static final String JNDI_ENABLE_FOLLOW_THE_MASTER = "jndi_enableFollowTheMaster";
    private static final String JNDI_CREATE_ADMIN_OBJECTS = "jndi_automaticallyCreateUMAdminObjects";

    //Message tracking field names
    private MessageTrackingConfigable.LOGGING_OUTPUT_TYPE _loggingOutputType = MessageTrackingConfigable.LOGGING_OUTPUT_TYPE.SERVER_LOG;
    /**
     * Set only when um_producerMessageTracking is exactly "true" or "on"; any other value,
     * including null, turns producer tracking off.
     */
    private boolean _producerMessageTracking;
    private boolean _consumerMessageTracking;
    /**
     * The raw semicolon-separated text is kept so that getAsData can write it back unchanged; the
     * parsed list below is used for the actual matching.
     */
    private String _producerIncludedStrings;
    private String _consumerIncludedStrings;
    /**
     * Null when the raw string is null or empty, which canLogProducerSideMessages treats the same
     * as "no filter". The list comes from Arrays.asList, so it has a fixed size.
     */
    private List<String> _producerIncludedList;
    private List<String> _consumerIncludedList;

    //Class names
    public static final String JNDI_CONNECTION_FACTORY_NAME_UM = "com.pcbsys.nirvana.nSpace.NirvanaContextFactory";
    /**
     * The UM name is the only context factory for which lookupConnectionFactory creates a missing
     * connection factory automatically.
     */
    public static final String JNDI_CONNECTION_FACTORY_NAME_BROKER = "com.talrero.jms.naming.WmJmsNamingCtxFactory";

    //Runtime state, non-persistent
    private static JNDIConfigurationManager _jndiConfig = JNDIConfigurationManager.getInstance();
    /**
     * The cached context. When dontcachecontext is true, this is null between operations, and each
     * method that needs it creates it and clears it again in its finally block.
     */
    private InitialContext _jndiContext = null;
    /**
     * Kept so that unregisterJndiEventListener can remove the listener from the same event context
     * it was added to.
     */
    private EventContext _jndiEventContext = null;
    /**
     * Wall-clock milliseconds of the last checkLastUpdate call, compared against the configuration
     * manager's timestamp for this JNDI alias.
     */
    private long _lastUpdateTimestamp;

    private static int _restartTime ;
    private static int _blockingTime ;


    // Class instance variables, persistent
    private boolean _areJNDIPropertiesNew = false;
    private String _jndiAliasName;
    private String _connectionFactoryName;
    /**
     * Interval in minutes as it is persisted; it is 0 for NONE and NOTIFICATION. The millisecond
     * value actually used by pollForUpdate is _runtimePollingInterval.
     */
    private int _updatePollingInterval;
    /**
     * Milliseconds between polls. It is derived from the minutes in setFromData, and for JNDI_POLL
     * with a broker factory it is replaced in checkForBrokerPolicy by the factory's cluster
     * refresh interval.
     */
    private long _runtimePollingInterval;
    private UpdateType _updateType = UpdateType.NONE;
    private boolean _followTheMaster;
    private boolean _createUMAdminObjects;
    /**
     * 60 minutes, which is 60 * 60 * 1000 = 3,600,000 ms once converted in setFromData.
     */
    private static final int DEFAULT_UPDATE_POLLING_INTERVAL = 60; //minutes
    /**
     * The broker factory recorded by checkForBrokerPolicy; pollForBrokerUpdate compares fresh
     * lookups against it and does nothing while it is null.
     */
    private WmConnectionFactory _lastUsedConnectionFactory = null;
    /**
     * Starts at 0, so the first pollForUpdate call always performs a lookup.
     */
    private long _lastCheckForUpdate;
    private JNDIEventListener _jndiEventListener = new JNDIEventListener();
    /**
     * False until the listener is actually registered, and set back to false on unregister or on a
     * naming exception event, so that checkUpdateStatus knows to register it again.
     */
    private boolean _isJndiEventListenerActive;
    /**
     * The UM factory recorded for CLIENT_POLL; pollForUMUpdate compares its provider name against
     * the provider name of fresh lookups.
     */
    private com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl _lastUsedUMConnectionFactory = null;
    /**
     * Together with the latch this lets isUpdating block callers while updateConnection restarts
     * the connection.
     */
    private boolean _isUpdating = false;
    private LatchedSemaphore _updateLatch = new LatchedSemaphore();

    // Horizontal Scalability policy
    private boolean _horizontalScalabilityEnabled = false;

    //Serialized JNDI object (.sjo) files
    private boolean _isSJO;
    private static final String FILE_SEPARATOR =  File.separator;
    
    /**
     * Defaults to true; when set to false, horizontal scalability stays off even if the UM session
     * attributes report it as enabled.
     */
    private boolean _allowHS = Config.getBooleanProperty(true, "watt.beta.jms.allowHS");
    
    @Override
    public boolean isHorizontalScalabilityEnabled() {
    	return _horizontalScalabilityEnabled;
    }
    
    /**
     * Besides deciding whether to cache, this refreshes isJndiSecurityEnabled from the current
     * properties. It throws when the alias has no JNDI configuration, and it returns false only
     * for the one context factory class named here.
     */
    private boolean shouldCacheContext() throws JMSSubsystemException{
    	boolean shouldcache=true;
    	Properties properties = _jndiConfig.getJNDIConfiguration(_jndiAliasName);
		if(properties == null)
			throw new JMSSubsystemException(JMSBundle.UNABLE_TO_LOAD_JNDI_PROPERTIES, _jndiAliasName);
		
		isJndiSecurityEnabled = isJndiSecurityEnabled(properties);
		// WebLogic contexts are not cached
		String ctxFactoryClassName = properties.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
		if (ctxFactoryClassName != null && ctxFactoryClassName.equals("weblogic.jndi.WLInitialContextFactory"))
			shouldcache=false;
		
		return shouldcache;
    }
    
    /**
     * Computed once in the constructor; when true, every method that touches _jndiContext opens it
     * on demand and releases it in a finally block.
     */
    private boolean dontcachecontext = false;
    private boolean isJndiSecurityEnabled = false;

    public boolean isJndiSecurityEnabled(){
    	return isJndiSecurityEnabled;
    }
    
    /**
     * True only when the named context factory class is configured and both the security principal
     * and the credentials are non-empty; any other factory class gives false whatever credentials
     * are set.
     */
    private boolean isJndiSecurityEnabled(Properties properties) {
    	String securityPrincipal = properties.getProperty("java.naming.security.principal");
    	String securityCredential = properties.getProperty("java.naming.security.credentials");
    	String ctxFactoryClassName = properties.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);

		if (ctxFactoryClassName != null && ctxFactoryClassName.equals("weblogic.jndi.WLInitialContextFactory")
				&& !ValidationsUtil.isNullOREmpty(securityPrincipal)
				&& !ValidationsUtil.isNullOREmpty(securityCredential)) {
			
			return true;
		} else {
			return false;
		}
    }
    
    
    /**
     * The order matters: setFromData must fill _jndiAliasName before shouldCacheContext reads the
     * JNDI configuration for it, and a missing configuration makes the constructor throw.
     */
    protected JNDIConnectionAlias(IData data) throws Exception {
        super(data);
        setFromData(data);
        dontcachecontext = !shouldCacheContext();
        JournalLogger.logDebug(998, 134, getName() + " cache enabled :: " + !dontcachecontext);
    }

    // ----------------------------------------------------------

    @Override
    protected synchronized void startConnection() throws Exception {
    	// Checking first means that a JNDI configuration saved since the last check is flagged,
    	// and the finally block then runs refreshWSD for it.
    	checkLastUpdate();
    	try{
	        // The properties are read again on every start, so security detection follows
	        // configuration edits without a new alias object.
	        Properties jndiConfiguration = _jndiConfig.getJNDIConfiguration( _jndiAliasName );
			if(jndiConfiguration == null)
				throw new JMSSubsystemException(JMSBundle.UNABLE_TO_LOAD_JNDI_PROPERTIES, _jndiAliasName);
			
			isJndiSecurityEnabled = isJndiSecurityEnabled(jndiConfiguration);
			// The context is created before the superclass start runs. When caching is off, the
			// finally block closes it again right after the start.
			_jndiContext = initJNDIContext();
			super.startConnection();
	        // The flag is cleared first so that registerJndiEventListener does not skip
	        // registration because a stale true value remained from an earlier run.
	        if( !_updateType.equals( UpdateType.NONE ) && _updateType.equals( UpdateType.NOTIFICATION ) ) {
	            _isJndiEventListenerActive = false;
	            registerJndiEventListener();
	        }
    	}finally{
		    // This runs in finally, so refreshWSD happens for new properties even when the start
		    // itself failed.
		    if( _areJNDIPropertiesNew ) {
		        _areJNDIPropertiesNew = false;
		        refreshWSD();
		    }
		    if(dontcachecontext && _jndiContext!=null) {
		    	releasesContextResources();
		    	_jndiContext=null;
		    	 JournalLogger.logDebug(998, 134, "context closed after starting the connection " + getName());
		    }
    	}
    }

    /**
     * The flag is only ever set here, never cleared, and the comparison is skipped while it is
     * already true. For example, a manager timestamp of 1000 against a stored 900 sets it; the
     * stored time then becomes the current time either way.
     */
    private void checkLastUpdate(){
    	if(!_areJNDIPropertiesNew){
	        long lastJNDIUpdateTimestamp = JNDIConfigurationManager.getInstance().getLastUpdateTimestamp( getJNDIAliasName() );
	        if( lastJNDIUpdateTimestamp > _lastUpdateTimestamp ) 
	        	_areJNDIPropertiesNew = true;
    	}
        _lastUpdateTimestamp = System.currentTimeMillis();
    }

    /**
     * Creates a JNDI context from the alias' JNDI configuration. If that fails,
     * the failover configurations are tried in order.
     */
    public InitialContext initJNDIContext() throws JMSSubsystemException {
        try {
            Properties jndiProperties = _jndiConfig.getJNDIConfiguration( _jndiAliasName );
            return initJNDIContext(jndiProperties);
        } catch(JMSSubsystemException e) {
            Properties[] jndiFailoverProperties = _jndiConfig.getJNDIConfigurationForFailover(_jndiAliasName);
            if(jndiFailoverProperties != null) {
                JournalLogger.logError(110, 134, e);
                for(int i=0;i<jndiFailoverProperties.length;i++) {
                    try {
                        String url = jndiFailoverProperties[i].getProperty("java.naming.provider.url");
                        JournalLogger.logInfo(112, 134, url);
                        return initJNDIContext(jndiFailoverProperties[i]);
                    }catch(JMSSubsystemException e2) {
                        JournalLogger.logError(111, 134, e2);
                    }
                }
            }
            throw e;
        }
    }

    /**
     * The thread's context class loader is switched to the server loader or the named package
     * loader so that the initial context factory class can be loaded from there, and it is
     * restored in finally. Any Throwable, including a linkage error, is wrapped into a
     * JMSSubsystemException.
     */
    private InitialContext initJNDIContext(Properties jndiProperties) throws JMSSubsystemException {
        if(jndiProperties == null)
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_LOAD_JNDI_PROPERTIES, _jndiAliasName);

        ClassLoader save = Thread.currentThread().getContextClassLoader();
        ClassLoader classLoader;

        String classLoaderName = getClassLoaderName();
        if ("INTEGRATION_SERVER".equals(classLoaderName)) {
        	classLoader = ServerClassLoader.getCurrent(); // The default current
        } else {
        	classLoader = ServerClassLoader.getPackageLoader(classLoaderName);
        }

        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            return new InitialContext(jndiProperties);
        } catch (Throwable ex) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_CONTEXT, ex.toString());
        } finally {
            Thread.currentThread().setContextClassLoader(save);
        }
    }

    /**
     * The naming listener is removed before the superclass stops the connection, so that a change
     * event arriving during the stop does not trigger another restart.
     */
    @Override
    synchronized void stopConnection() {
        if (_updateType.equals( UpdateType.NOTIFICATION ))
            unregisterJndiEventListener();
        super.stopConnection();
    }

    /**
     * All fields are read before the cursor is destroyed, and the two required names are validated
     * only afterwards. Change detection compares the old names with the new ones before they are
     * assigned.
     */
    @Override
    protected void setFromData( IData data ) throws JMSSubsystemException {
        IDataCursor cr=data.getCursor();
        String jndiAliasName = IDataUtil.getString( cr, JNDI_JNDI_ALIAS_NAME );
        String connectionFactoryName = IDataUtil.getString( cr, JNDI_CONNECTION_FACTORY_NAME );
        // Unknown or missing update types fall back to NONE through toType.
        _updateType = UpdateType.toType( IDataUtil.getString( cr, JNDI_CONNECTION_FACTORY_UPDATE_TYPE ) );

        //When this non-persisted value is true, disallow the following validation logic
        boolean systemGenerated = IDataUtil.getBoolean(cr, "systemGenerated", false);

        // CLIENT_POLL takes its interval in minutes from the data, with a default of 60, and
        // values below 1 are replaced by the default. For example, 5 gives 5 * 60 * 1000 = 300,000
        // ms.
        if(_updateType.equals( UpdateType.CLIENT_POLL )) {
            _updatePollingInterval = IDataUtil.getInt( cr, JNDI_UPDATE_POLLING_INTERVAL, DEFAULT_UPDATE_POLLING_INTERVAL );
            if(_updatePollingInterval < 1)
                _updatePollingInterval = DEFAULT_UPDATE_POLLING_INTERVAL;
            _runtimePollingInterval = _updatePollingInterval * 60 * 1000;
            }
        else if( _updateType.equals( UpdateType.JNDI_POLL ) ) {
            // JNDI_POLL ignores any configured interval. The 3,600,000 ms set here stands until
            // checkForBrokerPolicy replaces it with the broker factory's cluster refresh interval.
            _updatePollingInterval = DEFAULT_UPDATE_POLLING_INTERVAL;
            _runtimePollingInterval = _updatePollingInterval * 60 * 1000;
        } else
            _updatePollingInterval = 0;

        // enabled unless explicitly set to something other than "on" or "true"
        String followTheMaster = IDataUtil.getString( cr, JNDI_ENABLE_FOLLOW_THE_MASTER );
        // An absent value counts as enabled, while any present value other than "on" or "true",
        // such as "off" or "false", disables the setting.
        if( followTheMaster != null && !followTheMaster.equals( "on" ) && !followTheMaster.equals( "true" ) )
            _followTheMaster = false;
        else
            _followTheMaster = true;

        String createUMAdminObjects = IDataUtil.getString( cr, JNDI_CREATE_ADMIN_OBJECTS );
        // Unlike the setting above, an absent value here means disabled; only "on" or "true"
        // enable automatic creation of admin objects.
        if( createUMAdminObjects != null && (createUMAdminObjects.equals( "on" ) || createUMAdminObjects.equals( "true" )) )
            _createUMAdminObjects = true;
        else
            _createUMAdminObjects = false;

        //Message tracking settings
        int loggingOutputTypeInt = IDataUtil.getInt(cr, "um_loggingOutput", 0);
        // Only 0 selects the server log; every other number, for example 1 or 7, selects the audit
        // log.
        if(loggingOutputTypeInt == 0)
            _loggingOutputType = MessageTrackingConfigable.LOGGING_OUTPUT_TYPE.SERVER_LOG;
        else
            _loggingOutputType = MessageTrackingConfigable.LOGGING_OUTPUT_TYPE.AUDIT_LOG;
        String producerMessageTracking = IDataUtil.getString(cr, "um_producerMessageTracking");
        if(producerMessageTracking != null && (producerMessageTracking.equals("true") || producerMessageTracking.equals("on")))
            _producerMessageTracking = true;
        else
            _producerMessageTracking = false;
        String consumerMessageTracking = IDataUtil.getString(cr, "um_consumerMessageTracking");
        if(consumerMessageTracking != null && (consumerMessageTracking.equals("true") || consumerMessageTracking.equals("on")))
            _consumerMessageTracking = true;
        else
            _consumerMessageTracking = false;
        _producerIncludedStrings = IDataUtil.getString(cr, "um_producerIncludedStrings");
        if(_producerIncludedStrings!=null && _producerIncludedStrings.length()>0) {
            // Surrounding whitespace is trimmed and each separator absorbs the spaces around it.
            // For example, " a ; b;c " gives ["a", "b", "c"]; an input made only of spaces still
            // yields one empty entry.
            _producerIncludedList = Arrays.asList(_producerIncludedStrings.trim().split("\\s*;\\s*"));
        }else {
            _producerIncludedList = null;
        }
        _consumerIncludedStrings = IDataUtil.getString(cr, "um_consumerIncludedStrings");
        if(_consumerIncludedStrings!=null && _consumerIncludedStrings.length()>0) {
            _consumerIncludedList = Arrays.asList(_consumerIncludedStrings.trim().split("\\s*;\\s*"));
        }else {
            _consumerIncludedList = null;
        }

        // The cursor is released before validation, so the throws below do not leave it open.
        cr.destroy();

        if( jndiAliasName == null || jndiAliasName.length() < 1 )
            throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, JNDI_JNDI_ALIAS_NAME);

        if( connectionFactoryName == null || connectionFactoryName.length() < 1 )
            throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, JNDI_CONNECTION_FACTORY_NAME);

        // Let the super class set the values from the IData
        super.setFromData(data);

        // Both old names are null on the first call, so a newly built alias is never flagged here;
        // only an edit that changes the JNDI alias or the factory lookup name sets the flag.
        if(_jndiAliasName!=null && _connectionFactoryName!=null) {
            if(!_jndiAliasName.equals(jndiAliasName) || !_connectionFactoryName.equals(connectionFactoryName)) {
                _areJNDIPropertiesNew = true;
            }
        }
        _jndiAliasName = jndiAliasName;
        _connectionFactoryName = connectionFactoryName;

        // Check last update timestamp unless the alias is system generated
        if( !systemGenerated) {
            // System-generated aliases skip the timestamp check and therefore skip the WSD
            // refresh.
            checkLastUpdate();
            if( _areJNDIPropertiesNew) {
                _areJNDIPropertiesNew = false;
                refreshWSD();
            }
        }
        // getProviderURL reads the JNDI configuration directly, so this line depends on the
        // configuration existing for the alias.
        _isSJO = isSJO(_connectionFactoryName, getProviderURL(_jndiAliasName));
    }

    @Override
    public IData getAsData(boolean includeRuntimeData) {
    	IData data = super.getAsData(includeRuntimeData);

        if( data != null ) {
			IDataCursor cr=data.getCursor();
        	IDataUtil.put( cr, "associationType", String.valueOf(getAssociationType()));
        	IDataUtil.put( cr, JNDI_JNDI_ALIAS_NAME, _jndiAliasName );
        	IDataUtil.put( cr, JNDI_CONNECTION_FACTORY_NAME, _connectionFactoryName );
        	IDataUtil.put( cr, JNDI_CONNECTION_FACTORY_UPDATE_TYPE, _updateType.toString() );
        	IDataUtil.put( cr, JNDI_UPDATE_POLLING_INTERVAL, _updatePollingInterval );
        	IDataUtil.put( cr, JNDI_ENABLE_FOLLOW_THE_MASTER, _followTheMaster );
        	IDataUtil.put( cr, JNDI_CREATE_ADMIN_OBJECTS, _createUMAdminObjects );

            //Message tracking settings.
            IDataUtil.put(cr, "um_loggingOutput", _loggingOutputType.getIntValue());
            IDataUtil.put(cr, "um_producerMessageTracking", _producerMessageTracking);
            IDataUtil.put(cr, "um_consumerMessageTracking", _consumerMessageTracking);
            IDataUtil.put(cr, "um_producerIncludedStrings", _producerIncludedStrings);
            IDataUtil.put(cr, "um_consumerIncludedStrings", _consumerIncludedStrings);

            //Info to display in edit page
            if( this.getProviderName() == null ) {
                IDataUtil.put( cr, "providerName", "(Not Connected)");
            } else {
                IDataUtil.put( cr, "providerName", this.getProviderName());
                IDataUtil.put( cr, "providerVersion", this.getProviderVersion());
                IDataUtil.put( cr, "providerMajorVersion", this.getProviderMajorVersion());
                IDataUtil.put( cr, "providerMinorVersion", this.getProviderMinorVersion());
            }

						cr.destroy();
        }

        return data;
    }

    /**
     * Calls the shared lookup with initVars false, so cluster policy fields are left untouched.
     * When caching is off, the context is opened for this one lookup and closed in finally.
     */
    @Override
    public ConnectionFactory lookupConnectionFactory() throws Exception {
        // look up the connection factory every time ..
        // _jndiContext might be closed for some reason.
    	ConnectionFactory factory = null;
    	if(dontcachecontext && _jndiContext==null)
    		_jndiContext = initJNDIContext();
    	
    	try{
    		factory = lookupConnectionFactory( _jndiContext, false);
    	}catch(Exception e){
    		throw e;
    	}finally{
    		if(dontcachecontext && _jndiContext!=null){
    			JournalLogger.logDebug(998, 134, "releasing the context ");
    			releasesContextResources();
    			_jndiContext = null;
    		}
    	}
        return factory;
    }

    @Override
    public ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception {
    	  // look up the connection factory every time ..
        // _jndiContext might be closed for some reason. 
    	
    	ConnectionFactory factory=null;
    	_horizontalScalabilityEnabled=false;
    	try{
	    	if(_isSJO){
                String sjoFileURL = getSJOFileURL(_connectionFactoryName);
	    		return (ConnectionFactory)deserialzeAddress(sjoFileURL);
	    	}
    	}catch(Exception ex){ 
    		JournalLogger.logError(502, 134, new String[]{_connectionFactoryName,ex.toString()});
    		throw ex;
    	}
    	
    	
    	if(dontcachecontext && _jndiContext==null)
    		_jndiContext = initJNDIContext();
    	
    	try{
    		factory = lookupConnectionFactory( _jndiContext, true);
    	}catch(Exception e){
    		throw e;
    	}finally{
    		if(dontcachecontext && _jndiContext!=null){
    			releasesContextResources();
    			_jndiContext = null;
    		}
    	}

    	// Only UM factories receive follow-the-master and, when SSL is configured for the JNDI
    	// alias, the JNDI properties. Horizontal scalability is then taken from session attributes
    	// built from the factory's provider name and gated by _allowHS.
    	if(factory instanceof ConnectionFactoryImpl){
            ((ConnectionFactoryImpl)factory).setFollowMaster(_followTheMaster);
            if (_jndiConfig.isJNDISSLConfigured(_jndiAliasName)) {
            	((ConnectionFactoryImpl)factory).setProperties(getJNDIProperties());
            }

             nSessionAttributes sessionAttributes = new nSessionAttributes(((ConnectionFactoryImpl) factory).getRNAME());
    		//Horizontal Scalability
            if(sessionAttributes!=null && sessionAttributes.isHorizontalScalabilityEnabled() && _allowHS) {
            	_horizontalScalabilityEnabled = true;
            }
		}
    	
	return factory;
	}
    
    /**
     * Both conditions are needed; for example, "cf.sjo" with a provider URL that starts with
     * "file:" is a serialized file, while the same name with any other URL scheme is looked up
     * through JNDI.
     */
    private boolean isSJO(String _connectionFactoryName, String providerURL) {
		return _connectionFactoryName.endsWith(".sjo") && providerURL.startsWith("file:");
	}

	/**
	 * Returns null when the property is absent; the configuration itself must exist or the
	 * getProperty call fails.
	 */
	private String getProviderURL(String connAlias) {
    	Properties jndiProperties = _jndiConfig.getJNDIConfiguration( connAlias );
        return jndiProperties.getProperty("java.naming.provider.url");
	}
	
	/**
	 * The URL is built by plain concatenation of provider URL, separator and name. Both URL paths
	 * are percent-decoded and made canonical, and the target must lie under the base folder. For
	 * example, with base file:/d/jndi and name "../x.sjo" the target resolves to /d/x.sjo, which
	 * does not start with /d/jndi/, so an IOException is thrown. The unnormalized URL is what gets
	 * returned.
	 */
	private String getSJOFileURL(String name) throws IOException {
		String baseURL = getProviderURL(_jndiAliasName) + FILE_SEPARATOR;
		String fileURL = baseURL + name;
		File base = new File(URLDecoder.decode(new URL(baseURL).getPath(), "UTF-8")).getCanonicalFile();
		File target = new File(URLDecoder.decode(new URL(fileURL).getPath(), "UTF-8")).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!target.getPath().startsWith(basePath))
			throw new IOException("Serialized JNDI object is outside the provider folder: " + name);
		return fileURL;
	}

	/**
	 * Reads exactly one object from the URL's stream; the caller casts it to the expected type.
	 * Errors from closing the stream are ignored so they cannot hide the result or the original
	 * exception.
	 */
	private Object deserialzeAddress(String fileURL) throws Exception {
		ObjectInputStream ois = null;
		try{
			URL u = new URL(fileURL);
			ois = new ObjectInputStream(u.openStream());
			return  (ois.readObject());
		}catch(Exception ex){
			throw ex;
		}finally{
			if(ois!=null)
				try {
					ois.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Always builds a new context, whatever the caching mode, and closes it in finally, so polling
	 * never disturbs the cached _jndiContext. The context is created before the try block, so if
	 * that creation fails there is nothing to close. The thread loader is switched the same way as
	 * during context creation.
	 */
	private ConnectionFactory lookupConnectionFactoryFresh() throws Exception {
        ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader classLoader = null;
        InitialContext context = initJNDIContext();

        try {
            String classLoaderName = getClassLoaderName();

            if ("INTEGRATION_SERVER".equals(classLoaderName)) {
                classLoader = ServerClassLoader.getCurrent(); // The default current
            } else {
                classLoader = ServerClassLoader.getPackageLoader(classLoaderName);
            }

            Thread.currentThread().setContextClassLoader(classLoader);
            return lookupConnectionFactory(context, false);
        } finally {
            try {
                context.close();
            } catch (Throwable ex) {

            }
            if (savedClassLoader!=null)
                Thread.currentThread().setContextClassLoader(savedClassLoader);
        }
    }

    /**
     * The cluster flags are gathered in locals and copied to the inherited fields only when
     * initVars is true, so plain lookups and polling lookups do not change the alias state.
     */
    private ConnectionFactory lookupConnectionFactory( InitialContext context , boolean initVars) throws Exception {
        ConnectionFactory factory = null;

    	//initializing vars
    	boolean isUsingClusterPolicy = false;
        boolean isXAMultiSend = false;
        boolean isBEMultiSend = false;
        boolean isClusterPolicyOverride = false;
        int clusterPolicy = 0;
        
        Object c;
        try {
            c = context.lookup( _connectionFactoryName );
        } catch (NamingException e) {
            // Automatic creation happens only when the setting is on and the JNDI configuration
            // uses the UM context factory; in every other case the original NamingException is
            // rethrown. After creation the name is looked up a second time.
            if( !isCreateUMAdminObjectsEnabled() )
                throw e;

            Properties jndiProps = getJNDIProperties();
            String factoryName = jndiProps.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
            if ( !JNDI_CONNECTION_FACTORY_NAME_UM.equals(factoryName) )
                throw e;
            
            createNirvanaConnectionFactory( _connectionFactoryName );
            c = context.lookup( _connectionFactoryName );
            JournalLogger.logInfo(131, 134, new String[] {_connectionFactoryName, _name});
        }

        JournalLogger.logDebugPlus(4, 132, 134, new String[] {_name, _connectionFactoryName, c == null ? "null" : c.getClass().toString() });
        // Couldn't find the connection factory in our repository
        if( c == null )
            throw new JMSSubsystemException( JMSBundle.UNABLE_TO_RETRIEVE_CONNECTION_FACTORY, new Object[]{_name, _connectionFactoryName, "null"});

        if( c instanceof WmConnectionFactory ) {
            WmConnectionFactory wmf = (WmConnectionFactory)c;

            try {
                // Cluster factories set the policy flags: policy 4 marks XA multi-send, and policy
                // 5 marks best-effort multi-send, which is refused when _transactionType is not 0.
                if( wmf.isClusterFactory() || wmf.isCompositeClusterFactory()) {
                    isUsingClusterPolicy = true;
                    try {
                        isClusterPolicyOverride = wmf.getClusterPolicyOverride();
                    }
                    catch( NoSuchMethodError e ) {
                    } // isClusterPolicyOverride stays false

                    clusterPolicy = wmf.getClusterPolicy();
                    if( clusterPolicy == 4) {
                        isXAMultiSend = true;
                    } else if( clusterPolicy == 5 ) {
                        isBEMultiSend = true;
                        if( _transactionType != 0 ) {
                            throw new JMSSubsystemException( JMSBundle.CANNOT_USE_BEST_EFFORT_AND_TX );
                        }
                    }

                    // Checked before building the log arguments, so getMultiSendCount and
                    // getBrokerCluster are called only when that debug level is on.
                    if (JournalLogger.isLogEnabledDebugPlus(4, 107, 134)) {
                        if( wmf.isCompositeClusterFactory() ) {
                            JournalLogger.logDebugPlus(4, 108, 134, new String[] {String.valueOf(clusterPolicy)});
                        } else {
                            String multisendCount = "NA";
                            if( clusterPolicy == 4 ) {
                                multisendCount = String.valueOf(wmf.getMultiSendCount());
                            }
                            JournalLogger.logDebugPlus(4, 107, 134, new String[] {String.valueOf(clusterPolicy), wmf.getBrokerCluster().toString(), multisendCount });
                        }
                    }
                }

                if( isUsingClusterPolicy ) {
                    clusterPolicy = wmf.getClusterPolicy();
                    if( clusterPolicy == 4 ) {
                        isXAMultiSend = true;
                    } else if( clusterPolicy == 5 ) {
                        isBEMultiSend = true;
                        if( _transactionType != 0 ) {
                            throw new JMSSubsystemException( JMSBundle.CANNOT_USE_BEST_EFFORT_AND_TX );
                        }
                    }
                }
            } catch(NoSuchMethodError e) {
                // methods missing from older client libraries are ignored
            }

            factory = wmf;
        } else if( c instanceof com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl) {
            ConnectionFactoryImpl cfimpl = (ConnectionFactoryImpl)c;
            // Reconnect settings are forced only when producer retries are configured and the
            // factory still has -1 for its maximum reconnect attempts; 35 attempts at 2000 ms
            // intervals add up to 70,000 ms of intervals.
            if( getProducerMaxRetryAttempts()>0 && cfimpl.getMaxReconAttempts() == -1 ){
                cfimpl.setConxExceptionOnFailure(true);
                cfimpl.setMaxReconAttempts(35);
                cfimpl.setReconnectInterval(2000L);
            }

            factory = (ConnectionFactoryImpl)c;
        } else if( c instanceof ConnectionFactory ) {
            factory = (ConnectionFactory)c;
        } else{
            throw new JMSSubsystemException( JMSBundle.UNABLE_TO_RETRIEVE_CONNECTION_FACTORY, new Object[]{_name, _connectionFactoryName, c.getClass().getName()} );
        }
        
        if(initVars)
        {
        	_isUsingClusterPolicy = isUsingClusterPolicy;
        	_isXAMultiSend = isXAMultiSend;
        	_isBEMultiSend = isBEMultiSend;
        	_isClusterPolicyOverride = isClusterPolicyOverride;
        	_clusterPolicy = clusterPolicy;
        }
        
        return factory;
    }

    /**
	* Looks up a destination using a newly created JNDI context.
	*/
	public Destination lookupDestination(String destinationName, int destinationType, boolean secEnabled) throws Exception {
		Destination dest = null;
        Object c=null;
        try {
        			//lookup on parent context
        			InitialContext oldContext = _jndiContext;
        			_jndiContext = initJNDIContext();
        			if(oldContext!=null){
        			    try{oldContext.close();}catch(NamingException e){}
        			}
					c = _jndiContext.lookup(destinationName);    
        }catch (NamingException ne) {
            //check for any sub contexts
            InitialContext tempContext = null;
            try{				
		           tempContext = initJNDIContext();
				   c = tempContext.lookup(destinationName);
				}catch(NamingException ne2){
					 JournalLogger.logError(113, 134, new String[]{destinationName, _name, ne2.toString()});
					 throw ne;
				}catch(Throwable t){
					 throw ne;
				}finally{
					 if(tempContext!=null){
					     try{tempContext.close();}catch(NamingException e){}
					 }
				}
        }finally{
        	if(dontcachecontext && _jndiContext!=null){
        		releasesContextResources();
        		_jndiContext = null;
        	}
        }

        if( c== null || !(c instanceof Destination) )
           throw new JMSSubsystemException( JMSBundle.UNABLE_TO_RETRIEVE_DESTINATION, new Object[]{_name, destinationName});

        dest = (Destination)c;
	    return dest;
	}

    @Override
    public Destination lookupDestination( String destinationName, int destinationType ) throws Exception {
        Destination dest = null;
        Object c=null;

        try{
	    	if(_isSJO){
                String sjoFileURL = getSJOFileURL(destinationName);
	    		return (Destination)deserialzeAddress(sjoFileURL);
	    	}
    	}catch(Exception ex){ 
    		JournalLogger.logError(501, 134, new String[]{destinationName,ex.toString()});
    		throw ex;
    	}
    	
    	
        try {	
        		//lookup on parent context
        		if(dontcachecontext && _jndiContext==null)
            		_jndiContext = initJNDIContext();
        		
    			c = _jndiContext.lookup( destinationName );

        }catch (NamingException ne) {
            //check for any sub contexts
            InitialContext tempContext = null;
            try{
	            tempContext = initJNDIContext();
				c = tempContext.lookup(destinationName);
			}catch(NamingException ne2){
	        	// A second lookup failure ends in an error unless automatic creation is enabled
	        	// and the provider is UM; in that case the destination is created instead of the
	        	// error being thrown.
	        	if( !isCreateUMAdminObjectsEnabled() || !isNirvana() ) {
					 JournalLogger.logError(113, 134, new String[]{destinationName, _name, ne2.toString()});
					 throw ne;
	            }

				// Type 1 creates a topic and any other value creates a queue. If the creation
				// throws, the catch below converts it into the original NamingException.
				if( destinationType == 1 ) {
                    c = createNirvanaTopic( destinationName, destinationName );
                } else {
                    c = createNirvanaQueue( destinationName, destinationName );
                }
				JournalLogger.logInfo(130, 134, new String[] {destinationName, _name});
			}catch(Throwable t){
				 throw ne;
			}finally{
				 if(tempContext!=null){
				     try{tempContext.close();}catch(NamingException e){}
				 }
			}
        }finally{
        	if(dontcachecontext && _jndiContext!=null){
        		releasesContextResources();
        		_jndiContext = null;
        	}
        }
        JournalLogger.logDebugPlus(4, 132, 134, new String[] {_name, destinationName, c == null ? "null" : c.getClass().toString() });
        if( c== null || !(c instanceof Destination) )
           throw new JMSSubsystemException( JMSBundle.UNABLE_TO_RETRIEVE_DESTINATION, new Object[]{_name, destinationName});

        dest = (Destination)c;
	    return dest;
    }

    // Looks up a destination in the given context, retrying with a new context on failure.
	public Destination lookupDestination(String destinationName,
			int destinationType, InitialContext context) throws Exception {
		
		Destination dest = null;
        Object c=null;
        
        try {
 			c = context.lookup( destinationName );

        }catch (NamingException ne) {
            //check for any sub contexts
            InitialContext tempContext = null;
            try{
	            tempContext = initJNDIContext();
				c = tempContext.lookup(destinationName);
			}catch(NamingException ne2){
				 JournalLogger.logError(113, 134, new String[]{destinationName, _name, ne2.toString()});
				 throw ne;
			}catch(Throwable t){
				 throw ne;
			}finally{
				 if(tempContext!=null){
				     try{tempContext.close();}catch(NamingException e){}
				 }
			}
        }
       
        if( c== null || !(c instanceof Destination) )
           throw new JMSSubsystemException( JMSBundle.UNABLE_TO_RETRIEVE_DESTINATION, new Object[]{_name, destinationName});

        dest = (Destination)c;
	    return dest;
	}
    
    @Override
    public void releasesContextResources(){
    	try{
        if(_jndiContext!=null) { 
        	_jndiContext.close();
        	_jndiContext = null;
        }
    	}
        catch (NamingException ne){
            Server.logError(ne);
        }
    }


    @Override
    public IData getConnectionMetaDataAsData() {
        IData data = super.getConnectionMetaDataAsData();
        IDataCursor ic = data.getCursor();

        //Info to display in edit page
        if( this.getProviderName() == null ) {
            IDataUtil.put( ic, "providerName", "(Not Connected)");
            IDataUtil.put( ic, "providerVersion", "(Not Connected)");
        } else {
            IDataUtil.put( ic, "providerName", this.getProviderName());
            IDataUtil.put( ic, "providerVersion", this.getProviderVersion());
            IDataUtil.put( ic, "providerMajorVersion", this.getProviderMajorVersion());
            IDataUtil.put( ic, "providerMinorVersion", this.getProviderMinorVersion());
        }
        return data;
    }

    //returns the jndi properties for this alias if they exist
    public Properties getJNDIProperties() {
        return _jndiConfig.getJNDIConfiguration( _jndiAliasName );
    }

    //gets the alias' registered lookup name
    public String getConnectionFactoryName() {
        return _connectionFactoryName;
    }

    //gets the alias' jndi properties alias
    public String getJNDIAliasName() {
        return _jndiAliasName;
    }

    //returns the last time the alias checked its jndi config for updates
    public long getLastUpdateTimestamp() {
        // Wall-clock milliseconds, and 0 before the first check.
        return _lastUpdateTimestamp;
    }

    //returns true if the alias has a new jndi config under its saved alias
    public boolean areJNDIPropertiesNew() {
        return _areJNDIPropertiesNew;
    }

    //returns the value of the alias' 'follow the master' setting
    public boolean isFollowTheMasterEnabled() {
        return _followTheMaster;
    }

    /**
     * @return true if the alias is configured with 'Enable Automatic Creation of UM Admin Objects'
     */
    public boolean isCreateUMAdminObjectsEnabled() {
        return _createUMAdminObjects;
    }

    @Override
    protected void checkDependencies() {
        if( !_jndiConfig.containsJNDIConfiguration(_jndiAliasName) ) {
            String[] msg = new String[] { _jndiAliasName, getName() };
            JournalLogger.logError(6, 134, msg);
            setEnabled(false);
        }
    }

    @Override
    protected int getAssociationType() {
        return 0;
    }

    @Override
    protected void checkForPolicy( ConnectionFactory connectionFactory ) throws JMSSubsystemException {
        if( !_updateType.equals( UpdateType.NONE ) ) {
            if(connectionFactory instanceof WmConnectionFactory) {
                checkForBrokerPolicy( (WmConnectionFactory)connectionFactory );
            } else if(connectionFactory instanceof ConnectionFactoryImpl) {
                checkForUMPolicy( (ConnectionFactoryImpl)connectionFactory );
            } else {
                throw new JMSSubsystemException( JMSBundle.JNDI_MONITOR_MUST_USE_WM );
            }
        }
    }

    /**
     * Only CLIENT_POLL records the UM factory. With JNDI_POLL or NOTIFICATION the UM reference
     * stays null, so pollForUMUpdate returns without comparing.
     */
    private void checkForUMPolicy( ConnectionFactoryImpl connectionFactory ) throws JMSSubsystemException {
        if( _updateType.equals( UpdateType.CLIENT_POLL ) ) {
            _lastUsedUMConnectionFactory = connectionFactory;
        }
    }

    /**
     * Comparing the factory with itself checks that compareConnectionFactory exists in the client
     * library before polling relies on it. For JNDI_POLL the interval becomes the cluster refresh
     * interval, but at least 60,000 ms; for example, 30,000 gives 60,000 and 120,000 stays
     * 120,000.
     */
    private void checkForBrokerPolicy( WmConnectionFactory connectionFactory ) throws JMSSubsystemException {
        if( !_updateType.equals( UpdateType.NONE ) ) {
            _lastUsedConnectionFactory = connectionFactory;

            //A NoSuchMethodError here means the JMS API on the classpath lacks compareConnectionFactory
            try {
                _lastUsedConnectionFactory.compareConnectionFactory( _lastUsedConnectionFactory );
            } catch( java.lang.NoSuchMethodError e ) {
                throw new JMSSubsystemException( JMSBundle.JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI );
            }

            if( _updateType.equals( UpdateType.JNDI_POLL ) ) {
                try {
                    if( _lastUsedConnectionFactory.getClusterRefreshInterval() < 60 * 1000 )
                        _runtimePollingInterval = 60 * 1000;
                    else
                        _runtimePollingInterval = _lastUsedConnectionFactory.getClusterRefreshInterval();
                    JournalLogger.logDebug(104, 134, _name, String.valueOf(_runtimePollingInterval));
                } catch( NoSuchMethodError e ) {
                    _runtimePollingInterval = 60 * 1000;
                    // The warning reports the default as 60, the value in minutes, while the
                    // interval actually applied is 60,000 ms.
                    JournalLogger.logWarning(105, 134, new String[] { _name, String.valueOf(DEFAULT_UPDATE_POLLING_INTERVAL), "Feature not supported"} );
                } catch( Throwable t ) {
                    _runtimePollingInterval = 60 * 1000;
                    JournalLogger.logWarning(105, 134, new String[] { _name, String.valueOf(DEFAULT_UPDATE_POLLING_INTERVAL), t.toString()} );
                }
            }
        }
    }

    @Override
    protected void checkUpdateStatus() {
        if( _updateType.equals( UpdateType.NOTIFICATION ) ) {
            if( !_isJndiEventListenerActive ) {
                try {
                    reregisterJndiEventListener();
                } catch (Exception e) {
                    JournalLogger.logError(102, 134, e);
                }
            }
        } else if( _updateType.equals( UpdateType.CLIENT_POLL ) || _updateType.equals( UpdateType.JNDI_POLL ) ) {
            pollForUpdate();
        }
    }

    /**
     * Returns early until the interval has passed; for example, with 3,600,000 ms and a last check
     * at time t, the next lookup happens at or after t + 3,600,000. Lookup failures are logged at
     * debug level, and the timestamp still advances, so a failing lookup waits a full interval
     * before the next try.
     */
    private void pollForUpdate() {
        ConnectionFactory latestConnectionFactory;

        if( System.currentTimeMillis() < _lastCheckForUpdate + _runtimePollingInterval )
            return;

        JournalLogger.logDebugPlus(2, 97, 134, _name, _connectionFactoryName);
        try {

            latestConnectionFactory = lookupConnectionFactoryFresh();
            if( latestConnectionFactory != null ) {
                if( latestConnectionFactory instanceof WmConnectionFactory ) {
                    pollForBrokerUpdate( (WmConnectionFactory)latestConnectionFactory );
                } else if( latestConnectionFactory instanceof ConnectionFactoryImpl ) {
                    pollForUMUpdate( (ConnectionFactoryImpl)latestConnectionFactory );
                }
            }
        } catch ( Throwable ex ) {
            JournalLogger.logDebug(98, 134, new String[] { _name, _connectionFactoryName, ex.toString()});
        }
        _lastCheckForUpdate = System.currentTimeMillis();
    }

    /**
     * Factories count as the same when their provider names match, ignoring case, so a change in
     * case alone causes no restart.
     */
    private void pollForUMUpdate( ConnectionFactoryImpl latestConnectionFactory ) {
        if( _lastUsedUMConnectionFactory == null ) return;
        String oldURL = _lastUsedUMConnectionFactory.getRNAME();
        String newURL = latestConnectionFactory.getRNAME();
        if(! oldURL.equalsIgnoreCase(newURL)) {
            JournalLogger.logDebugPlus(4, 998, 134, "Old connection factory = "+oldURL);
            JournalLogger.logDebugPlus(4, 998, 134, "New Connection factory = "+newURL);
            updateConnection();
        }
    }

    /**
     * A false result from the broker library's comparison triggers a full stop and restart through
     * updateConnection.
     */
    private void pollForBrokerUpdate( WmConnectionFactory latestConnectionFactory ) {
        if( _lastUsedConnectionFactory == null ) return;

        if( !latestConnectionFactory.compareConnectionFactory( _lastUsedConnectionFactory ) ) {
            JournalLogger.logDebugPlus(4, 998, 134, "Old connection factory = "+_lastUsedConnectionFactory.toString());
            JournalLogger.logDebugPlus(4, 998, 134, "New Connection factory = "+latestConnectionFactory.toString());
            updateConnection();
        }
    }

    /**
     * The root context is looked up with the empty name and must support events. The listener
     * watches only the factory's own name, at object scope. A NamingException is logged and leaves
     * the flag false, so checkUpdateStatus tries again later; a non-event context throws instead.
     */
    private void registerJndiEventListener() throws JMSSubsystemException {
        if( !_isJndiEventListenerActive ) {
            try {
            	if(dontcachecontext && _jndiContext==null)
            		_jndiContext = initJNDIContext();
            	
                Object o = _jndiContext.lookup( "" );
                if( o instanceof EventContext ) {
                    _jndiEventContext = (EventContext)o;
                    _jndiEventContext.addNamingListener(_connectionFactoryName, EventContext.OBJECT_SCOPE, _jndiEventListener );
                    _isJndiEventListenerActive = true;
                } else {
                    throw new JMSSubsystemException( JMSBundle.JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED, o.getClass().getName() );
                }
            } catch (NamingException e) {
                JournalLogger.logError(102, 134, e);
            }finally{
            	if(dontcachecontext && _jndiContext!=null){
            		releasesContextResources();
            		_jndiContext = null;
            	}
            }
        }
    }

    /**
     * Polling before re-registering catches any change that happened while no listener was active.
     */
    private void reregisterJndiEventListener() throws JMSSubsystemException {
        pollForUpdate();
        registerJndiEventListener();
    }

    /**
     * The flag is cleared before removal, so even a failed removal leaves checkUpdateStatus free
     * to register again.
     */
    private void unregisterJndiEventListener() {
        try {
            _isJndiEventListenerActive = false;
            if( _jndiEventContext != null ) {
                _jndiEventContext.removeNamingListener( _jndiEventListener );
            }
        } catch (NamingException e) {
            JournalLogger.logError(102, 134, e);
        }
    }

    /**
     * Both callbacks reach the alias through the inner class, so events delivered by the naming
     * provider run updateConnection on the provider's own thread.
     */
    private class JNDIEventListener implements ObjectChangeListener {

        @Override
        public void objectChanged(NamingEvent evt) {
            updateConnection();
        }

        @Override
        public void namingExceptionThrown(NamingExceptionEvent evt) {
            JournalLogger.logError(103, 134, evt);
            // Clearing the flag is enough; the next checkUpdateStatus call re-registers the
            // listener after polling once.
            _isJndiEventListenerActive = false;
        }
    }

    /**
     * The latch is reset before the flag is raised, so a waiter can never see the flag with an
     * already signaled latch from an earlier update. A start failure is stored with setLastError
     * rather than thrown. finally always signals the latch and clears the flag.
     */
    private void updateConnection() {
        JournalLogger.logInfo(99, 134, new String[] { _name, _connectionFactoryName});
        // callers of isUpdating() wait on the latch until the restart is done
        _updateLatch.semReset();
        _isUpdating = true;
        try {
            stopConnectionWithDelay(_restartTime);
            try {
                startConnection();
            } catch (Throwable ex) {
                JournalLogger.logError(100, 134, new String[] { _name, _connectionFactoryName, ex.getMessage()});
                setLastError( ex );
            }
        } finally {
            _updateLatch.semPost();
            _isUpdating = false;
        }
    }

    @Override
    protected boolean isUpdating() {
        if (_isUpdating && _blockingTime > 0) {
            try {
                _updateLatch.semWait(_blockingTime);
                return _updateLatch.isSignaled();
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    @Override
    public boolean canCreateDestinations() throws JMSSubsystemException {
        if( !isBroker() && !isNirvana() ) {
            return false;
        }
        return super.canCreateDestinations();
    }

    @Override
    public boolean canListDestinations() throws JMSSubsystemException {
        if ( !isBroker() && !isNirvana() ) {
            return false;
        }
        return super.canListDestinations();
    }

    @Override
    public boolean canUnsubscribe() throws JMSSubsystemException {
        if( !isBroker() && !isNirvana() )
            return false;
        return super.canUnsubscribe();
    }

    @Override
    public WmQueue createQueue( String key, String queueName, boolean sharedState, boolean sharedStateOrdering, boolean priorityOrdering, boolean override ) throws JMSSubsystemException {
        if ( !canCreateDestinations() ) {
            throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName, _name } );
        }

        // delegate to the queue object's method to create the actual destination on the backend
        WmQueue obj = super.createQueue( key, queueName, sharedState, sharedStateOrdering, priorityOrdering, override );

        try {
            _jndiContext.rebind( key , obj );
        } catch( NamingException e ) {
            // remove the queue on the back end
            _connectionHandle.deleteQueue( queueName );

            // throw our exception
            throw new JMSSubsystemException( e );
        }

        return obj;
    }

    @Override
    public WmTopic createTopic(String key, String topicName, boolean override) throws JMSSubsystemException {
        if ( !canCreateDestinations() ) {
            throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] { topicName, _name } );
        }
        // delegate to the topic object's method to create the actual destination on the backend
        WmTopic obj = super.createTopic( key, topicName, override );

        try {
            _jndiContext.rebind( key , obj );
        } catch( NamingException e ) {
            // remove the topic on the back end
            _connectionHandle.deleteTopic( topicName );
            // throw our exception
            throw new JMSSubsystemException( e );
        }

        return obj;
    }

    @Override
    public String[][] listDestinations() throws JMSSubsystemException {
        if( !canListDestinations() )
            throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name );

        String[] queueNamesArr = null;
        String[] topicNamesArr = null;
        try {
        	if(dontcachecontext && _jndiContext==null)
        		_jndiContext = initJNDIContext();
        
            NamingEnumeration<NameClassPair> nameEnum = _jndiContext.list("");
            List<String> queueNames = null;
            List<String> queueKeys = null;
            List<String> topicNames = null;
            List<String> topicKeys = null;
            while (nameEnum.hasMore()) {
                NameClassPair ncPair = (NameClassPair) nameEnum.next();
                String keyName = ncPair.getName();
                Object obj = _jndiContext.lookup(keyName);

                if (obj instanceof WmQueue) {
                    if(queueNames == null) {
                        queueNames = new ArrayList<String>();
                        queueKeys = new ArrayList<String>();
                    }
                    queueNames.add(((WmQueue)obj).getQueueName());
                    queueKeys.add(keyName);
                } else if (obj instanceof WmTopic) {
                    if(topicNames == null) {
                        topicNames = new ArrayList<String>();
                        topicKeys = new ArrayList<String>();
                    }
                    topicNames.add(((WmTopic)obj).getTopicName());
                    topicKeys.add(keyName);
                }
            }

            //destinations known to the back end
            String[][] destinations = _connectionHandle.listDestinations();
            String[] backEndQueues = destinations[0];
            String[] backEndTopics = destinations[1];

            //ascertain their intersection and wrap up
            queueNamesArr = getIntersection( backEndQueues , queueNames , queueKeys);
            topicNamesArr = getIntersection( backEndTopics , topicNames , topicKeys);

        } catch(Exception e) {
            throw new JMSSubsystemException(e);
        }finally{
        	if(dontcachecontext && _jndiContext!=null){
        		releasesContextResources();
        		_jndiContext = null;
        	}
        }
        String[][] returnval = null;
        if (queueNamesArr!=null || topicNamesArr!=null){
	        returnval = new String[2][];
	        returnval[0] = queueNamesArr;
	        returnval[1] = topicNamesArr;

        }
        return returnval;
    }

    @Override
    public Map<String, WmQueue> listQueues() throws JMSSubsystemException {
        if( !canListDestinations() )
            throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name );

        Map<String, WmQueue> returnQueues = null;
        
        try {
            // get the list of queues available in JNDI
            NamingEnumeration<NameClassPair> nameEnum = _jndiContext.list("");
            List<WmQueue> queues = null;
            List<String> queueKeys = null;
            while (nameEnum.hasMore()) {
                // iterate through all the objects in JNDI and separate the queues
                NameClassPair ncPair = (NameClassPair) nameEnum.next();
                String keyName = ncPair.getName();
                Object obj = _jndiContext.lookup(keyName);
                if (obj instanceof WmQueue) {
                    if(queues == null) {
                        queues = new ArrayList<WmQueue>();
                        queueKeys = new ArrayList<String>();
                    }
                    queues.add( (WmQueue)obj );
                    queueKeys.add(keyName);
                }
            }

            //queues known to the back end
            WmQueue[] backEndQueues = _connectionHandle.listQueues();
            //ascertain their intersection and wrap up
            returnQueues = getIntersection( backEndQueues , queues, queueKeys);

        } catch(Exception e) {
            throw new JMSSubsystemException(e);
        }
        return returnQueues;
    }

    @Override
    public Map<String, WmTopic> listTopics() throws JMSSubsystemException {
        if( !canListDestinations() )
            throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name );

        Map<String, WmTopic> returnTopics = null;
        try {
            // get the list of topics available in JNDI
            NamingEnumeration<NameClassPair> nameEnum = _jndiContext.list("");
            List<WmTopic> topics = null;
            List<String> topicKeys = null;
            while (nameEnum.hasMore()) {
                // iterate through all objects and separate the topics
                NameClassPair ncPair = (NameClassPair) nameEnum.next();
                String keyName = ncPair.getName();
                Object obj = _jndiContext.lookup(keyName);
                if (obj instanceof WmTopic) {
                    if(topics == null) {
                        topics = new ArrayList<WmTopic>();
                        topicKeys = new ArrayList<String>();
                    }
                    topics.add( (WmTopic)obj );
                    topicKeys.add(keyName);
                }
            }

            //topics known to the back end
            WmTopic[] backEndTopics = _connectionHandle.listTopics();
            //ascertain their intersection and wrap up
            returnTopics = getIntersection( backEndTopics, topics, topicKeys);
        } catch( Exception e) {
            throw new JMSSubsystemException(e);
        }
        return returnTopics;
    }

    @Override
    public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
        String[] results=null;
        if ( !canListDestinations() ) {
            throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name );
        }
        try{
            if(dontcachecontext && _jndiContext==null)
            	_jndiContext = initJNDIContext();
            
            Object topicObj = _jndiContext.lookup(topicName);
            if(((topicObj instanceof WmTopic))){
                topicName = ((WmTopic)topicObj).getName();
            }
        }catch(NamingException e){
            throw new JMSSubsystemException(e);
        }catch(JMSException je){
            throw new JMSSubsystemException(je);
        }finally{
        	if(dontcachecontext && _jndiContext!=null){
        		releasesContextResources();
        		_jndiContext = null;
        	}
        }    
        results = _connectionHandle.listDurableSubscribers(topicName);
        return results;
    }

    /**
     * Matching is by exact name, and the key iterator moves in step with the name iterator, so
     * both lists must have the same length and order. For example, backend ["A", "B"] with JNDI
     * names ["B", "C"] and keys ["kB", "kC"] gives ["kB"]. Only the first JNDI match per backend
     * name is taken, and the result is null when nothing matches.
     */
    private String[] getIntersection(String[] backEndExistingDestinations,
            List<String> jndiExistingDestinations, List<String> jndiKeys) {
        String[] returnDestinations;
        List<String> destinations = null;
        if( backEndExistingDestinations != null && backEndExistingDestinations.length > 0 &&
                jndiExistingDestinations != null && jndiExistingDestinations.size() > 0) {

            for ( String destinationPossibleOnJNDI : backEndExistingDestinations ) {
                //iterate through the list of jndi known queues to find out if destinationPossibleOnJNDI is actually a destination
                Iterator<String> lstIter = jndiExistingDestinations.iterator();
                Iterator<String> keysIter = jndiKeys.iterator();
                while(lstIter.hasNext()) {
                    String destOnJNDI = (String)lstIter.next();
                    String keyOnJNDI = (String)keysIter.next();
                    if(destOnJNDI.equals(destinationPossibleOnJNDI)) {
                        //destinationPossibleOnJNDI is known to JNDI so we will admit that its in our list
                        if(destinations == null) {
                            destinations = new ArrayList<String>();
                        }
                        destinations.add(keyOnJNDI); //add its JNDI name so we can continue to refer to it in our lookups
                        break;
                    }
                }
            }
        }
        returnDestinations = destinations!=null ? (String[])destinations.toArray(new String[destinations.size()]) : null;
        return returnDestinations;
    }

    /**
     * Queues are matched by getName. Because results are keyed by JNDI key, a later match under
     * the same key replaces the earlier entry.
     */
    private Map<String, WmQueue> getIntersection(WmQueue[] backEndExistingQueues, List<WmQueue> jndiExistingQueues, List<String> jndiKeys) throws JMSSubsystemException {
        Map<String, WmQueue> returnQueues = null;
        if(backEndExistingQueues != null && backEndExistingQueues.length > 0 && jndiExistingQueues != null && jndiExistingQueues.size() > 0) {
            try {
                for ( WmQueue queuePossibleOnJNDI : backEndExistingQueues ) {
                    //iterate through the list of jndi known queues to find out if queuePossibleOnJNDI is actually a queue
                    Iterator<WmQueue> lstIter = jndiExistingQueues.iterator();
                    Iterator<String> keysIter = jndiKeys.iterator();
                    while(lstIter.hasNext()) {
                        WmQueue queueOnJNDI = (WmQueue)lstIter.next();
                        String keyOnJNDI = (String)keysIter.next();
                        if(queueOnJNDI.getName().equals(queuePossibleOnJNDI.getName())) {
                            //queuePossibleOnJNDI is known to JNDI so we will admit that its in our hash
                            if(returnQueues == null) {
                                returnQueues = new HashMap<String, WmQueue>();
                            }
                            returnQueues.put( keyOnJNDI , queueOnJNDI ); //add its JNDI name so we can continue to refer to it in our lookups
                            break;
                        }
                    }
                }
            } catch (JMSException e) {
                throw new JMSSubsystemException(e);
            }
        }
        return returnQueues;
    }

    /**
     * The topic counterpart of the queue intersection above, matched by getName and keyed by the
     * JNDI key.
     */
    private Map<String, WmTopic> getIntersection(WmTopic[] backEndExistingTopics, List<WmTopic> jndiExistingTopics, List<String> jndiKeys) throws JMSSubsystemException {
        Map<String, WmTopic> returnTopics = null;
        if(backEndExistingTopics != null && backEndExistingTopics.length > 0 && jndiExistingTopics != null && jndiExistingTopics.size() > 0) {
            try {
                for ( WmTopic topicPossibleOnJNDI : backEndExistingTopics ) {
                    //iterate through the list of jndi known topics to find out if topicPossibleOnJNDI is actually a topic
                    Iterator<WmTopic> lstIter = jndiExistingTopics.iterator();
                    Iterator<String> keysIter = jndiKeys.iterator();
                    while(lstIter.hasNext()) {
                        WmTopic topicOnJNDI = (WmTopic)lstIter.next();
                        String keyOnJNDI = (String)keysIter.next();
                        if(topicOnJNDI.getName().equals(topicPossibleOnJNDI.getName())) {
                            //topicPossibleOnJNDI is known to JNDI so we will admit that its in our hash
                            if(returnTopics == null) {
                                returnTopics = new HashMap<String, WmTopic>();
                            }
                            returnTopics.put( keyOnJNDI , topicOnJNDI ); //add its JNDI name so we can continue to refer to it in our lookups
                            break;
                        }
                    }
                }
            } catch (JMSException e) {
                throw new JMSSubsystemException(e);
            }
        }
        return returnTopics;
    }

    @Override
    public BrokerClientInfo getSubscriberClientInfo(String name) {
        if (name==null || name.length() < 1)
            return null;
        BrokerClientInfo info = null;
        ConnectionFactory cf;
        
        try {
            cf = lookupConnectionFactory();
            //only broker connection factories are supported
            if (cf == null || !(cf instanceof WmConnectionFactory))
                return null;
        } catch (Exception ex) {
            return null;
        }

        BrokerAdminClient admin = null;
        try {
            String brokerHost = ((WmConnectionFactory) cf).getBrokerHost();
            String brokerName = ((WmConnectionFactory) cf).getBrokerName();
            admin = new BrokerAdminClient(brokerHost, brokerName, generateUniqueID(), "admin", "IS-JMS##Admin", null);
            info = admin.getClientInfoById(_connectionHandle.connection.getClientID() + "##" + name);
        } catch (BrokerUnknownClientIdException ue) {
            //this exception implies there was no client info for this subscriber, 
            //so return null;
            return null;
        } catch (Exception ex) {
            JournalLogger.logDebugPlus(2, 998, 134, ex.toString());
        } finally {
            if (admin != null)
                try {
                    admin.destroy();
                    }
                catch (BrokerException be) {
                    JournalLogger.logError(999, 134, "Unable to close the admin client: " + be);
                }
        }
        return info;
    }

    @Override
    public Map<String, Map<String,String>> listNirvanaDestinations() throws JMSSubsystemException {
        try {
            if( !canListDestinations() )
                throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name );

            if( _jndiContext == null )
                throw new JMSSubsystemException( JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED );

            // the map to return is from destination name to a map of its
            // properties: mode ("queue" or "topic") and alias (the JNDI lookup name)
            HashMap<String, Map<String,String>> destinationMap =  new HashMap<String,Map<String,String>>();

            try {
                // get the list of destinations available in JNDI
                NamingEnumeration<Binding> nameEnum = _jndiContext.listBindings("");
                if (nameEnum == null) return destinationMap;

                while (nameEnum.hasMore()) {
                    // iterate through all the objects in JNDI and separate the destinations
                    Binding binding =  nameEnum.next();
                    if (binding == null) {
                        continue;
                    }

                    Object o =  binding.getObject();
                    if (o == null) {
                        continue;
                    }

                    if (o instanceof QueueImpl) {
                        String queueName =  ((QueueImpl)o).getQueueName();

                        String lookupName = binding.getName();

                        Map<String,String> props = new HashMap<String,String>();
                        props.put("mode", "queue");
                        props.put("alias", lookupName);
                        destinationMap.put(queueName, props);
                    } else if (o instanceof TopicImpl) {
                        String topicName =  ((TopicImpl)o).getTopicName();

                        String lookupName = binding.getName();

                        Map<String,String> props = new HashMap<String,String>();
                        props.put("mode", "topic");
                        props.put("alias", lookupName);
                        destinationMap.put(topicName, props);
                    }
                }
            } catch(Throwable t) {
                throw new JMSSubsystemException(t);
            }

            return destinationMap;
        } catch (JMSSubsystemException e) {
            JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, new String[] {"listNirvanaDestinations", e.getLocalizedMessage()});
            Server.logError(jmse);
            throw jmse;
        }
    }

    @Override
    public Destination createNirvanaQueue(String key , String name) throws JMSSubsystemException {
        try {
            if( !canCreateDestinations() )
                throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] {name, _name} );

            // now, create the queue
            return createNirvanaDestination( Mode.QUEUE, key, name );
        } catch (JMSSubsystemException e) {
            JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, new String[] {"createNirvanaQueue", e.getLocalizedMessage()});
            Server.logError(jmse);
            throw jmse;
        }
    }

    @Override
    public Destination createNirvanaTopic(String key , String name) throws JMSSubsystemException {
        try {
            if( !canCreateDestinations() )
                throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] {name, _name} );

            // now, create the topic
            return createNirvanaDestination( Mode.TOPIC, key, name );
        } catch (JMSSubsystemException e) {
            JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, new String[] {"createNirvanaTopic", e.getLocalizedMessage()});
            Server.logError(jmse);
            throw jmse;
        }
    }

    // Creates the queue or channel on the UM server unless it already exists,
    // then binds a destination for it in JNDI under the given key.
    private Destination createNirvanaDestination(Mode mode, String key , String name) throws JMSSubsystemException {
        if( _jndiContext == null )
            throw new JMSSubsystemException( JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED );

        if( name == null || name.length() < 1 )
            throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "destination name" );

        if( key == null || key.length() < 1 )
            throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "destination lookup key" );

        Properties jndiProps = getJNDIProperties();
        String rname = jndiProps.getProperty("java.naming.provider.url");
        if(rname == null || rname.length() < 1) {
            throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url" );
        }

        nSession session = null;
        nChannelAttributes na = null;
        try {
            nSessionAttributes sp = new nSessionAttributes(rname);
            if (_jndiConfig.isJNDISSLConfigured(_jndiAliasName)) {
            	String tsLocation = jndiProps.getProperty("nirvana.ssl.truststore.path");
				String tsPass = jndiProps.getProperty("nirvana.ssl.truststore.pass"); 
				String ksLocation = jndiProps.getProperty("nirvana.ssl.keystore.path");
				String ksPass = jndiProps.getProperty("nirvana.ssl.keystore.pass");
				String privateKey = jndiProps.getProperty("nirvana.ssl.keystore.cert");
				// The truststore is set only when both path and password are present; the keystore
				// likewise needs both, and the certificate alias selects the three-argument form.
				if (!(tsLocation == null) && !(tsPass == null)){
					sp.setTruststore(tsLocation, tsPass);
				}
				if ((!(ksLocation == null)) && (!(ksPass == null))){
					if (!(privateKey == null)) { 
					sp.setKeystore(ksLocation, ksPass, privateKey);
					}
					else{
						sp.setKeystore(ksLocation, ksPass);
					}
				}
            }
            if ( _jmsUser != null && _jmsUser.length() > 0 && _jmsPass != null && _jmsPass.length() > 0 )
                session =  nSessionFactory.create(sp, _jmsUser, _jmsPass );
            else
                session =  nSessionFactory.create(sp);
            try {
                session.init();
            } catch (nBaseClientException bce) {
                throw new JMSSubsystemException( bce );
            }

            na = new nChannelAttributes( name );
            na.setType( 3 );
            na.getProperties().setPerformAutomaticMaintenance( true );
            // Queues get channel mode 101, while topics turn on the JMS engine and use mode 100.
            if (mode == Mode.QUEUE) {
                na.setChannelMode( 101 );
            } else {
                na.useJMSEngine( true );
                na.setChannelMode( 100 );
            }

            // The access list grants full channel privileges to the subject pattern "*@*".
            List<nStorePermission> acl = new ArrayList<nStorePermission>();
            EnumSet<nChannelStorePermission> set =  EnumSet.of( nChannelStorePermission.FULL_PRIVILEGES);
            long m =  nStorePermissionGenerator.getChannelPermissions(set);
            nStorePermission storePerm =  nStorePermission.createForUser("*@*", m);
            acl.add(storePerm);

            // create the channel
            if (mode == Mode.QUEUE) {
                session.createQueue(na, acl);
            } else {
                session.createChannel( na, 0L,  acl );
            }
        } catch( nChannelAlreadyExistsException ce) {
            // ignore since we may not be the first ones to use it and that that's fine
        } catch(Throwable t) {
            throw new JMSSubsystemException(t);
        } finally {
            if( session != null ) {
                session.close();
            }
        }

        // bind the destination in JNDI
        try {
            Destination dest;
            if( mode == Mode.QUEUE ) {
                dest = new QueueImpl(name);
            } else {
                dest = new TopicImpl(name);
            }

            // now register it in JNDI
            _jndiContext.bind(key , dest);

            return dest;
        } catch(Exception e) {
            throw new JMSSubsystemException(e);
        }
    }

    /**
     * Transaction type 2 binds an XA factory. Otherwise a plain factory is bound, and a factory
     * lookup name ending in "_SERIAL" gives it the Serial durable type. The suffix is checked on
     * the alias's configured factory name, not on the name argument.
     */
    private void createNirvanaConnectionFactory(String name) throws JMSSubsystemException {
        try {
            if( _jndiContext == null )
                throw new JMSSubsystemException( JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED );

            Properties jndiProps = getJNDIProperties();
            String rname = jndiProps.getProperty("java.naming.provider.url");
            if(rname == null || rname.length() < 1) {
                throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url" );
            }

            Object o;
            if(this.getTransactionType() == 2) {
                o = new XAConnectionFactoryImpl(rname);
            } else {
                o = new ConnectionFactoryImpl(rname);
                //If the connection factory lookup name ends with _SERIAL, use a durable type of Serial.
                if (this.getConnectionFactoryName().endsWith("_SERIAL")) {
                	((ConnectionFactoryImpl)o).setDurableType(nDurableAttributes.nDurableType.Serial);
                }
            }
            try {
                _jndiContext.bind(name, o);
            } catch( Exception e ) {
                throw new JMSSubsystemException( e );
            }
        } catch (JMSSubsystemException e) {
            JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, new String[] {"createNirvanaConnectionFactory", e.getLocalizedMessage()});
            Server.logError(jmse);
            throw jmse;
        }

    }

    @Override
    public String[] listNirvanaDurableSubscribers(String topicKey) throws JMSSubsystemException {
        try {
            if (!canListDestinations())
                throw new JMSSubsystemException( JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, new String[] { topicKey, _name } );

            if( _jndiContext == null )
                throw new JMSSubsystemException( JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED );

            String[] names = null;

            Properties jndiProps = getJNDIProperties();
            String topicName = lookupTopicName( topicKey );
            String rname = jndiProps.getProperty("java.naming.provider.url");
            if( rname == null || rname.length() < 1 )
                throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url" );

            nSession session = null;
            try {
                try {
                    com.pcbsys.nirvana.client.nSessionAttributes sp = new com.pcbsys.nirvana.client.nSessionAttributes(rname);
                    sp.setName( "IS admin session" );
                    if ( _jmsUser != null && _jmsUser.length() > 0 && _jmsPass != null && _jmsPass.length() > 0 )
                        session =  com.pcbsys.nirvana.client.nSessionFactory.create(sp, _jmsUser, _jmsPass );
                    else
                        session =  com.pcbsys.nirvana.client.nSessionFactory.create(sp);
                } catch (nIllegalArgumentException iae) {
                    throw new JMSSubsystemException(iae);
                }
                try {
                    session.init();
                } catch (nBaseClientException bce) {
                    throw new JMSSubsystemException( bce );
                }

                nChannelAttributes nca = new nChannelAttributes();
                nChannel myChannel = null;
                try {
                    nca.setName( topicName );
                } catch (nIllegalArgumentException iae) {
                    throw new JMSSubsystemException(iae);
                }

                try {
                    myChannel = session.findChannel(nca);

                    if (myChannel != null) {
                        nDurableManager durMan = myChannel.getDurableManager();
                        if (durMan != null) {
                            nDurable[] durables = durMan.getAll();
                            if (durables != null) {
                            	//collect the unique decoded durable names
                            	ArrayList<String> uniqueNameList = new ArrayList<String>();
                                for (int i=0; i < durables.length; i++) {
                                	String durableName = durables[i].getName();
                                	if(durableName != null) {
                                		String decodedDurableName = decodeNirvanaDurableSubscriberName(durableName);
                                		if(!uniqueNameList.contains(decodedDurableName)) {
                                			uniqueNameList.add(decodedDurableName);
                                		}
                                	}
                                }

                                names = new String[uniqueNameList.size()];
                                names = uniqueNameList.toArray(names); //load it up
                            }
                        }
                    }
                } catch(nBaseClientException e) {
                    throw new JMSSubsystemException(e);
                }
            } finally {
                if( session != null ) {
                    session.close();
                }
            }
            return names;
        } catch (JMSSubsystemException e) {
            JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, new String[] {"listNirvanaDurableSubscribers", e.getLocalizedMessage()});
            Server.logError(jmse);
            throw jmse;
        }
    }

    @Override
    public void unsubscribeDurableSubscriberFromNirvana(String topicKey , String subscriberName) throws JMSSubsystemException {
        if( !canUnsubscribe() ) {
            throw new JMSSubsystemException( JMSBundle.UNSUBSCRIBE_NOT_SUPPORTED, new String[] {subscriberName, _name} );
        }

        if( _jndiContext == null ) {
            throw new JMSSubsystemException( JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED );
        }
        Properties jndiProps = getJNDIProperties();
        String rname = jndiProps.getProperty("java.naming.provider.url");
        String topicName = lookupTopicName( topicKey );

        if( rname == null || rname.length() < 1 )
            throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url" );

        nSession session = null;
        try {
            try {
                com.pcbsys.nirvana.client.nSessionAttributes sp = new com.pcbsys.nirvana.client.nSessionAttributes(rname);
                sp.setName( "IS admin session" );
                if ( _jmsUser != null && _jmsUser.length() > 0 && _jmsPass != null && _jmsPass.length() > 0 )
                    session =  com.pcbsys.nirvana.client.nSessionFactory.create(sp, _jmsUser, _jmsPass );
                else
                    session =  com.pcbsys.nirvana.client.nSessionFactory.create(sp);
            } catch (nIllegalArgumentException iae) {
                throw new JMSSubsystemException(iae);
            }
            try {
                session.init();
            } catch (nBaseClientException bce) {
                throw new JMSSubsystemException( bce );
            }

            nChannelAttributes nca = new nChannelAttributes();
            nChannel myChannel = null;
            try {
                nca.setName( topicName );
            } catch (nIllegalArgumentException iae) {
                throw new JMSSubsystemException(iae);
            }

            try {
                myChannel = session.findChannel(nca);

                if (myChannel != null) {
                    nDurableManager durMan = myChannel.getDurableManager();
                    if (durMan != null) {
                        nDurable name = durMan.get( encodeNirvanaDurableSubscriberName( subscriberName ) );
                        if (name != null)
                            durMan.delete(name);
                    }
                }
            } catch(nBaseClientException e) {
                throw new JMSSubsystemException(e);
            }
        } finally {
            if( session != null ) {
                session.close();
            }
        }
    }

    /**
     * returns the topic name from the topic found at the passed in key, or null if what is found is not a topic
     *
     * @throws JMSSubsystemException for any naming or jms exceptions
     */
    private String lookupTopicName( String topicKey ) throws JMSSubsystemException {
        String topicName = null;

        try {
            Object o = _jndiContext.lookup( topicKey );
            if( o != null && o instanceof TopicImpl) {
                 topicName = ((TopicImpl)o).getTopicName();
            }
            return topicName;
        } catch (NamingException e) {
            throw new JMSSubsystemException(e);
        } catch (JMSException e) {
            throw new JMSSubsystemException( JMSUtil.jmsExceptionToString(e) );
        }
    }

    @Override
    public LOGGING_OUTPUT_TYPE getLoggingOutputType() {
        return this._loggingOutputType;
    }

    public boolean isProducerMessageTrackingEnabled() {
        return this._producerMessageTracking;
    }

    public boolean isConsumerMessageTrackingEnabled() {
        return this._consumerMessageTracking;
    }

    /**
     * Temporary queues are allowed except with the two context factory classes named in the check;
     * a missing JNDI configuration throws.
     */
    private boolean isTempQueueCreationSupported() throws JMSSubsystemException {
        boolean tempQAllowed = true;
        Properties properties = _jndiConfig.getJNDIConfiguration(_jndiAliasName);
		if(properties == null)
			throw new JMSSubsystemException(JMSBundle.UNABLE_TO_LOAD_JNDI_PROPERTIES, _jndiAliasName);
		
		// temporary queues are not allowed with the Qpid context factories
		String ctxFactoryClassName = properties.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
		if (ctxFactoryClassName != null && (ctxFactoryClassName.equals("org.apache.qpid.jms.jndi.JmsInitialContextFactory") || ctxFactoryClassName.equals("org.apache.qpid.jndi.PropertiesFileInitialContextFactory"))){ 
			tempQAllowed = false;
		}
		return tempQAllowed;
    }

}
