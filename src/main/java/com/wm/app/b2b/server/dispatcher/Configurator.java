/*
 * Loads, repairs and saves the dispatcher configuration, an XML-encoded IData tree kept in
 * dispatch.cnf, and exposes its values through static getters and setters. The static initializer
 * fixes the default file path and a digest-based client prefix. init then decodes the file, or
 * builds and writes a default tree if the file is missing, corrupt or empty. It reads the thread
 * and throttle limits, registers the broker transport factory with CommsFactory, settles the
 * exactly-once, migration and inbound-queuing flags, and hands the store sections to
 * PersistenceManager. All state is static and shared: the store, transport and processor fields
 * are nodes taken from _configData, so setters edit those nodes in place and rewrite the whole
 * file through _writeToFile, which means init must run before any setter.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.UUID;

public class Configurator
{
    /**
     * These six keys are entries of the default endpoint node, found under TRANSPORTPROPERTIES,
     * then BROKERTRANSPORTFACTORY, ENDPOINTS and DEFAULT_ENDPOINT. setBrokerSettings also reads
     * brokerHost and brokerName from its pipeline under the same names.
     */
    public static final  String KEY_BROKER_HOST             = "brokerHost"; 
    public static final  String KEY_BROKER_NAME             = "brokerName";
    public static final  String KEY_APP_NAME                = "applicationName"; 
    public static final  String KEY_CLIENT_GROUP            = "clientGroupName"; 
    public static final  String KEY_CLIENT_GROUP_LIFECYLE   = "clientGroupLifeCycle"; 
    public static final  String KEY_CLIENT_GROUP_STORAGE    = "clientGroupStorage"; 
    /**
     * Read once, when the class loads. Boolean.getBoolean is true only when the system property
     * equals "true", ignoring case. _initFromFile reads the same property again into a local when
     * it runs.
     */
    private static       boolean _isISClustered               = Boolean.getBoolean("watt.server.cluster.aware");
    /**
     * Set from the default endpoint's isClientPrefixShared entry by cleanupDefaultEndpoint, and by
     * updateBrokerTransportProps when the server is not clustered; a clustered server keeps the
     * value it already has.
     */
    private static       boolean _isClientPrefixShared        = false;
    
    public static final  String DEFAULT_BROKER_HOST         = "localhost:6849"; 
    public static final  String DEFAULT_BROKER_NAME         = "Broker #1"; 
    /**
     * DEFAULT_APP_NAME and DEFAULT_CLIENT_GROUP become the application name and client group of a
     * freshly built default endpoint; DEFAULT_ADMIN_GROUP_NAME becomes the client group of the
     * admin client made by createDefaultBrokerClients.
     */
    public static final  String DEFAULT_APP_NAME            = "IntegrationServer"; 
    public static final  String DEFAULT_ADMIN_GROUP_NAME    = "admin"; 
    public static final  String DEFAULT_CLIENT_GROUP        = "IntegrationServer"; 
    /**
     * When the default endpoint has a clientAuth entry, cleanupDefaultEndpoint treats its useSSL
     * setting as already converted; a file that lacks clientAuth is converted once from useSSL.
     */
    public static final  String KEY_CLIENT_AUTH             = "clientAuth";
    public static final  String KEY_USE_SSL                 = "useSSL";
    public static final  String KEY_BROKER_USER             = "brokerUser";
    public static final  String KEY_BROKER_PASSWORD         = "brokerPassword";
    public static final  String KEY_CERT_FILE               = "certfile";
    public static final  String KEY_CERT_FILE_TYPE          = "certfileType";
    public static final  String KEY_TRUSTSTORE              = "truststore";
    public static final  String KEY_TRUSTSTORE_TYPE         = "truststoreType";
    /**
     * Neither password stays in the endpoint node: updateBrokerTransportProps hands both to
     * OutboundPasswordManager under the handles from constructPasswordHandle, then deletes both
     * keys from the node before the file is written.
     */
    public static final  String KEY_PASSWORD                = "password";
    public static final  String KEY_DNAME                   = "dname";
    public static final  String KEY_ISENCRYPTED             = "isEncrypted";
    public static final  String KEY_IS_CLIENT_PREFIX_SHARED = "isClientPrefixShared";

    public static final  String KEY_HANDLE                  = "handle";
    public static final  String KEY_CANPUBSUB               = "CANPUBSUB";

    
    /**
     * Upper-case keys name nodes of the tree. BROKERCONFIGURATION, CLIENTPREFIX, ENDPOINTS and
     * BROKERVERSION live inside the BROKERTRANSPORTFACTORY node, and DEFAULT_ENDPOINT lives inside
     * ENDPOINTS.
     */
    public static final  String KEY_DEFAULT_ENDPOINT        = "DEFAULT_ENDPOINT";
    public static final  String KEY_BROKERTRANSPORTFACTORY  = "BROKERTRANSPORTFACTORY"; 
    public static final  String KEY_BROKERCONFIGURATION     = "BROKERCONFIGURATION"; 
    public static final  String KEY_TRANSPORTPROPERTIES     = "TRANSPORTPROPERTIES";
    public static final  String KEY_CLIENT_PREFIX           = "CLIENTPREFIX";
    public static final  String KEY_ENDPOINTS               = "ENDPOINTS"; 
    public static final  String KEY_CLIENTS                 = "CLIENTS"; 
    public static final  String KEY_CLIENT_ID               = "clientID"; 
    public static final  String KEY_CLIENT_TYPE             = "clientType";
    public static final  String KEY_DEFAULTTRANSIENTSTORE   = "DEFAULTTRANSIENTSTORE";
    public static final  String KEY_TRIGGERTRANSIENTSTORE   = "TRIGGERTRANSIENTSTORE";
    public static final  String KEY_PROCESSORPROPERTIES     = "PROCESSORPROPERTIES";
    public static final  String KEY_RESUBMITTRANSIENTSTORE  = "RESUBMITTRANSIENTSTORE";
    /**
     * The thread and throttle keys sit at the top level of the tree; init falls back to 100 for
     * any of the four that is missing.
     */
    public static final  String KEY_MAXTRIGGEREXECUTIONTHREADS  = "MAXTRIGGEREXECUTIONTHREADS";
    public static final  String KEY_MAXINBOUNDREADERTHREADS  = "MAXINBOUNDREADERTHREADS";
    public static final String KEY_TRIGGERDOCUMENTSTORETHROTTLE = "TRIGGERDOCUMENTSTORETHROTTLE";
    public static final String KEY_TRIGGEREXECUTIONTHREADSTHROTTLE = "TRIGGEREXECUTIONTHREADSTHROTTLE";
    /**
     * The top-level restart-throttling marks for the default store. When a key is absent from the
     * file, the field keeps its initializer value of 10 or 4.
     */
    public static final  String KEY_DEFAULT_STORE_HIGH_MARK   = "DEFAULTSTOREHIGHMARK";
    public static final  String KEY_DEFAULT_STORE_LOW_MARK    = "DEFAULTSTORELOWMARK";
    /**
     * These and the keys down to MIGRATING_STATE live inside the PROCESSORPROPERTIES node. All
     * values are stored as strings, for example RETRYCOUNT "3" in a default tree.
     */
    public static final  String KEY_RETRY_COUNT             = "RETRYCOUNT";
    public static final  String KEY_RETRY_INTERVAL          = "RETRYINTERVAL";
    public static final  String KEY_MSGSPERTRANSACTION      = "MSGSPERTRANSACTION";
    public static final  String KEY_TIMEWAITFORGETEVENTS    = "TIMEWAITFORGETEVENTS";
    public static final  String KEY_TRIGGER_USER            = "TRIGGERUSER";
    public static final  String KEY_INBOUND_QUEUING         = "INBOUNDQUEUING";  
    public static final  String KEY_DEFAULT_STORE_MIGRATION = "DEFAULTSTOREMIGRATION";
    public static final  String KEY_BROKER_VERSION          = "BROKERVERSION";
    /**
     * Holds the decimal string of one of the MIGRATING_STATE_ constants; init parses it, and a
     * value that is empty or not a number reads as unscheduled.
     */
    public static final  String KEY_MIGRATING               = "MIGRATING_STATE";	
    public static final  String KEY_SYSTEM_GENERATED        = "systemGenerated";

    /**
     * init moves the state from unscheduled to scheduled on its own. Every other change arrives
     * through setMigratingState or updateDocStoreSettings, and the value is written back to
     * PROCESSORPROPERTIES.
     */
    public static final int MIGRATING_STATE_UNSCHEDULED = 0; // migrating state unscheduled
    public static final int MIGRATING_STATE_SCHEDULED = 1;   // migrating state scheduled
    public static final int MIGRATING_STATE_RUNNING = 2;     // migrating state running
    public static final int MIGRATING_STATE_COMPLETE = 3;    // migrating state complete

    /**
     * updateDocStoreSettings reads tsDBGroup and tsDBSize from its default-store input and copies
     * them into fsdata.dbGroup, fsdata.logGroup and fsdata.dbSize. It reads tsNumMsgs from its
     * processor input into MSGSPERTRANSACTION.
     */
    public static final  String KEY_TS_DBGROUP              = "tsDBGroup";
    public static final  String KEY_TS_DBSIZE               = "tsDBSize";
    public static final  String KEY_TS_LOGSIZE              = "tsLogSize";
    public static final  String KEY_TS_NUM_MSGS             = "tsNumMsgs";

    /**
     * The trigger-store counterparts, which updateTriggerStoreProps copies into the trigger
     * store's PROPERTIES node in the same way.
     */
    public static final  String KEY_TRIGGER_DBGROUP         = "triggerDBGroup";
    public static final  String KEY_TRIGGER_DBSIZE          = "triggerDBSize";
    public static final  String KEY_TRIGGER_LOGSIZE         = "triggerLogSize";

    /**
     * PROPERTIES is the child of each store node that holds the fsdata.* entries read by
     * getStoreProperty.
     */
    public static final  String KEY_PROPERTIES              = "PROPERTIES";
    public static final  String KEY_FSDATA_DBGROUP          = "fsdata.dbGroup";
    public static final  String KEY_FSDATA_LOGGROUP         = "fsdata.logGroup";
    public static final  String KEY_FSDATA_DBSIZE           = "fsdata.dbSize";  
    public static final  String KEY_FSDATA_LOGSIZE          = "fsdata.logSize";  
    
    /**
     * Top-level limits for the broker document readers. The fields start at 30 and 6 and keep
     * those values when the keys are absent, while a freshly built default tree writes 25 and 5.
     */
    public static final String KEY_OUTBOUNDBROKERDOCREADER_MAX = "OUTBOUNDBROKERDOCREADER_MAX";
    public static final String KEY_OUTBOUNDBROKERDOCREADER_STEPSIZE = "OUTBOUNDBROKERDOCREADER_STEPSIZE";

    
    /**
     * Values of clientAuth. When the broker is marked configured, basic requires a non-empty user
     * and password, which updateBrokerTransportProps checks.
     */
    public static final  String  AUTH_BASIC = "basic"; 
    public static final  String  AUTH_SSL   = "ssl";
    public static final  String  AUTH_NONE = "none";
    
    /**
     * MSG_USER_PASS_REQD is the bundle key of the message carried by the IllegalArgumentException
     * thrown when basic authentication lacks credentials.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle( "com.wm.resources.B2BServMsgBundle" );
    private static final String MSG_USER_PASS_REQD = "98.124";

    /**
     * constructPasswordHandle appends ".default" to one of these prefixes. KEY_PASSWORD maps to
     * "wm.is.admin.brokerTransport.default"; any other key maps to
     * "wm.is.admin.brokerTransport.client.default".
     */
    private static final String PW_HANDLE_PREFIX = "wm.is.admin.brokerTransport";
    private static final String PW_HANDLE_PREFIX_CLIENT = PW_HANDLE_PREFIX + ".client";
      
    /**
     * Set in the static block. shutDown and every setter write to this path, even when init was
     * given a different file.
     */
    public static String      DEFAULT_CONFIG_FILE;
    public static int OUT_OF_MEMORY_RETRY_COUNT = 3; // out of memory auto retry count
    /**
     * Begins as the digest-based value from the static block. init replaces it with the persisted
     * CLIENTPREFIX when one exists, and it forms the ID of the default client.
     */
    private static String _unique       = null;     // used to prefix clients; only clients are persisted so we need to preserve the ids
    /**
     * "BR" followed by the 32 hex digits of a random UUID with its dashes removed, so a new value
     * is made each time the class loads. It prefixes the admin, request/reply and sync client IDs
     * and seeds a missing HOSTID.
     */
    private static String _localUnique  = "BR" + UUID.randomUUID().toString().replace("-", "");    // the instance specific unique prefix used to prefix all instance specific id's ie admin, request/reply and sync clients
    /**
     * A cache of MSGHISTORYTIME that stays null until getDefaultMsgHistoryTime finds the entry or
     * setDefaultMsgHistoryTime assigns it.
     */
    private static String _msgHistory   = null;     // default message history time.
    /**
     * Set by init, either from the live default transport or, when the broker cannot be reached,
     * from the BROKERVERSION cached in the file.
     */
    public  static boolean  _exactlyOnceSupported = false;     // Does Broker Support Exactly Once
    public  static boolean  _defaultStoreMigrationStatus = false; // tells status of default store migration

    /**
     * init sets it to true when INBOUNDQUEUING holds any non-empty value other than exactly "off".
     * It is forced to false on clustered servers and with exactly-once brokers.
     */
    private static boolean  _inboundQueuing = false;   // tells whether inbound queuing is on

    private static int _migratingState = MIGRATING_STATE_UNSCHEDULED; // migrating state of the default store
    
    /**
     * massagePassword treats an incoming value equal to this mask as a request to keep the
     * password already stored.
     */
    public static final String PASSWORD_STRING = "*****"; // shown in place of the clear-text password
    /**
     * Replaced by a new coder in init and on every write.
     */
    private static IDataXMLCoder   _coder;
    private static IData           _configData;
    private static IData           _defaultStore;
    private static IData           _triggerStore;
    private static IData           _transportProps;
    private static IData           _processorProps;
    private static IData           _resubmitStore;
    /**
     * Taken from the default endpoint's HOSTID entry or generated from _localUnique; setHostId can
     * also assign it.
     */
    private static String         _hostId;
    /**
     * Set to true by updateBrokerSettings; massagePassword passes it on so the transport factory
     * reads passwords from disk rather than from its cache.
     */
    private static boolean        _transportPropsUpdated;
    private static int _maxTriggerExecutionThreads; // maximum trigger execution threads
    private static int _maxInboundReaderThreads; // maximum inbound reader threads
    private static int _triggerDocumentStoreThrottle; // trigger document store throttle
    private static int _triggerExecutionThreadsThrottle; // trigger execution threads throttle
    private static int _defaultHighMark = 10;
    private static int _defaultLowMark = 4;
    /**
     * True only when the persisted BROKERCONFIGURATION value equals "true", ignoring case; it
     * decides whether init tries to connect the transport factory.
     */
    private static boolean _isBrokerConfigured = false;
    private static int _outboundBrokerDocReaderMax = 30;  
    private static int _outboundBrokerDocReaderStepsize = 6; 
    
    static 
    {
        String file = null;

        if (Server.getResources() != null)
        {        
            // When server resources are present, the file sits in the server configuration
            // directory; otherwise it is looked up relative to the working directory.
            file = Server.getConfDir().getPath() + File.separatorChar + "dispatch.cnf";
        }
        else
        {   
            file = "." + File.separatorChar + "dispatch.cnf";
        }
        
        DEFAULT_CONFIG_FILE = file;
        
        // The fallback client prefix, used until init finds a persisted CLIENTPREFIX.
        _unique = generateUniqueID("ISCLUSTER");
        _transportPropsUpdated = false;        
    }
    
    /**
     * A null argument selects DEFAULT_CONFIG_FILE. Decoding, default creation, broker registration
     * and store setup all happen in _initFromFile.
     */
    public static void init(String configFile) throws TransportException, PersistenceException, CommException 
    {
        JournalLogger.logDebugPlus(2, 9, 98, configFile);
        _initFromFile(configFile == null ? DEFAULT_CONFIG_FILE : configFile);
    }
    
    /**
     * Derives a client prefix from the digest of the input, replacing
     * characters that are not wanted in names.
     */
    private static String generateUniqueID(String input)
    {
        // A SHA-style digest is not implied here: the hash comes from Util.getDigest, and its
        // bytes are Base64-encoded using the platform default charset for the input string.
        String unique = null;
        
        try
        {
            byte[] encodedHash = Base64.encode(Util.getDigest(input.getBytes()));
    
            unique = new String(encodedHash);
                
            // These characters are replaced because Base64 output can contain '/' and '=' padding
            // and the value is used inside client IDs. For example "ab/c=" becomes "ab_c_". The
            // character '+' is left as it is.
            unique = unique.replace('@', '_');
            unique = unique.replace('\\', '_');
            unique = unique.replace('#', '_');
            unique = unique.replace('/', '_');
            unique = unique.replace('=', '_');
        }
        catch(Exception e)
        {
            // Any failure while hashing or encoding falls back to the literal prefix "ISPREFIX".
            unique = "ISPREFIX";
        }        
        return unique;
    }
    /**
     * Runs the start-up sequence in order: decode or rebuild the tree, read the numeric limits,
     * repair the default endpoint and register the broker factory, resolve the client prefix,
     * settle the migration and queuing flags, hand the stores to PersistenceManager, and finally
     * write the tree back. Later steps read fields set by earlier ones, for example the queuing
     * block uses _exactlyOnceSupported from the broker step. An IOException anywhere is rethrown
     * as CommException.
     */
    private static void _initFromFile(String file) throws PersistenceException, TransportException, CommException 
    {
        File    defaultConfigFile = new File(file);      
              
        try
        {
            _coder = new IDataXMLCoder();
        
            // read the configuration file
            if (defaultConfigFile.exists())
            {
                // An InvalidDatatypeException means the file could not be decoded. It is handled
                // by rebuilding the defaults and overwriting the file, while other I/O errors
                // propagate to the CommException wrapper.
                FileInputStream fio = new FileInputStream(defaultConfigFile);
                try 
                {
                    _configData = _coder.decode(fio);
                }
                catch (InvalidDatatypeException e)
                {
                    // file is corrupted, create a new one
                    _createDefaultConfiguration();
                    _writeToFile(_configData, file);
                }
                             
                fio.close();
            }
            else
            {
                // create the default configuration
                _createDefaultConfiguration();
                _writeToFile(_configData, file);
            }
            
            // A file that decodes to an IData with no entries is handled like a missing file:
            // defaults are built and written.
            IData emptyData = IDataFactory.create();                      
            if(IDataUtil.equals(_configData, emptyData))
            {
                // dispatch.cnf is empty, create a new one and write to the file.
                _createDefaultConfiguration();        
                _writeToFile(_configData, file);
            }

            // This cursor is reused for every top-level lookup below; each first(key) call moves
            // it to the first entry with that key.
            IDataCursor cr = _configData.getCursor();
            
            // Set processor properties
            if (cr.first(KEY_PROCESSORPROPERTIES))
            {
                _processorProps = (IData) cr.getValue();
            }

            if (cr.first(KEY_TRIGGERTRANSIENTSTORE))
            {
                _triggerStore = (IData) cr.getValue();
            }

            
            // A fresh read of the cluster flag, used for the migration and queuing decisions
            // below.
            boolean isClustered = Boolean.getBoolean("watt.server.cluster.aware");
            
            // Set the maximum trigger execution threads
            if (cr.first(KEY_MAXTRIGGEREXECUTIONTHREADS))
            {
            	// Both the missing-key branch and the getInt default give 100, so a file without
            	// the key behaves like one holding "100".
            	_maxTriggerExecutionThreads = IDataUtil.getInt(cr, KEY_MAXTRIGGEREXECUTIONTHREADS, 100);
            }            
            else
            {
            	_maxTriggerExecutionThreads = 100;
            }  
            
            // Set the maximum Inbound reader threads
            if (cr.first(KEY_MAXINBOUNDREADERTHREADS))
            {
                 _maxInboundReaderThreads = IDataUtil.getInt(cr, KEY_MAXINBOUNDREADERTHREADS, 100);
            }            
            else
            {
                 _maxInboundReaderThreads = 100;
            }  
            
           if (cr.first(KEY_TRIGGERDOCUMENTSTORETHROTTLE))
           {
        	   _triggerDocumentStoreThrottle = IDataUtil.getInt(cr, KEY_TRIGGERDOCUMENTSTORETHROTTLE, 100);
           }
           else
           {
        	   _triggerDocumentStoreThrottle = 100;
           }
           
           if (cr.first(KEY_TRIGGEREXECUTIONTHREADSTHROTTLE))
           {
        	   _triggerExecutionThreadsThrottle = IDataUtil.getInt(cr, KEY_TRIGGEREXECUTIONTHREADSTHROTTLE, 100);
           }
           else
           {
        	   _triggerExecutionThreadsThrottle = 100;
           }
           
           // the high and low mark for default store restart throttling
           if (cr.first(KEY_DEFAULT_STORE_HIGH_MARK))
           {
                // Unlike the thread limits, the marks have no else branch, so an absent key leaves
                // the field's initializer value in place.
                _defaultHighMark = IDataUtil.getInt(cr, KEY_DEFAULT_STORE_HIGH_MARK, 10);
           }
           if (cr.first(KEY_DEFAULT_STORE_LOW_MARK))
           {
                 _defaultLowMark = IDataUtil.getInt(cr, KEY_DEFAULT_STORE_LOW_MARK, 2);
           }
           
           // the max and stepsize for the inbound requests from broker
           if (cr.first(KEY_OUTBOUNDBROKERDOCREADER_MAX))
           {
               // With no key in the file, the reader limits stay 30 and 6 from their field
               // initializers.
               _outboundBrokerDocReaderMax = IDataUtil.getInt(cr, KEY_OUTBOUNDBROKERDOCREADER_MAX, 25);
           }
           if (cr.first(KEY_OUTBOUNDBROKERDOCREADER_STEPSIZE))
           {
               _outboundBrokerDocReaderStepsize = IDataUtil.getInt(cr, KEY_OUTBOUNDBROKERDOCREADER_STEPSIZE, 5);
           }
           
           // Set Broker
            if (cr.first(KEY_TRANSPORTPROPERTIES))
            {   
                // The transport node is kept as a field so that updateBrokerTransportProps and
                // isBrokerConfiguredPersisted can edit or read the same object later.
                _transportProps = (IData) cr.getValue();
                IDataCursor     tPropsCr = _transportProps.getCursor();
                
                if (tPropsCr.first(KEY_BROKERTRANSPORTFACTORY))
                {
                    IData bTranportFactory = (IData) tPropsCr.getValue();
                    IDataCursor bTranportFactoryCr = bTranportFactory.getCursor();
                    
                    if(bTranportFactoryCr.first(KEY_BROKERCONFIGURATION))
                    {
                        // A value other than "true" in any case, for example "yes", leaves the
                        // broker unconfigured.
                        _isBrokerConfigured = "true".equalsIgnoreCase((String)bTranportFactoryCr.getValue());
                    }
                   
                    // Obtain the persisted broker client prefix
                    if(bTranportFactoryCr.first(KEY_CLIENT_PREFIX))
                    {
                        // A persisted prefix replaces the digest prefix, and a null value keeps
                        // the earlier one. Every client made later with _unique uses this value,
                        // so the persisted prefix preserves the stored client IDs across restarts.
                        String keyClientPrefix = IDataUtil.getString(bTranportFactoryCr);
                        if (keyClientPrefix != null)
                        {
                            _unique = IDataUtil.getString(bTranportFactoryCr);
                        }
                    }
                    
                    // Only initialize the factory if broker is configured and IS is not in safeboot.
                    if(!_isBrokerConfigured || Server.isSafeBoot())
                    {
                        // Fix up the default endpoint
                        cleanupDefaultEndpoint(bTranportFactoryCr,file);
                        
                        CommsFactory.registerFactory(KEY_BROKERTRANSPORTFACTORY, bTranportFactory);
                    }
                    else
                    {
                        // Fix up the default endpoint
                        cleanupDefaultEndpoint(bTranportFactoryCr,file);
                        
                        // Any errors with the Broker being down should not stop this process
                        try
                        {
                            // Only this branch initializes the factory. A TransportException, for
                            // example when the broker is down, is caught below so that start-up
                            // carries on.
                            CommsFactory.registerFactoryAndInitialize(KEY_BROKERTRANSPORTFACTORY, bTranportFactory);

                            // Config.getProperty takes the default first, so exactly-once is
                            // checked unless watt.server.dispatcher.exactlyOnce is set to
                            // something other than "on".
                            String eo = Config.getProperty("on", "watt.server.dispatcher.exactlyOnce");
                            if (eo.equals("on"))
                            {
                               BrokerTransportFactory btf =
                                 (BrokerTransportFactory) CommsFactory.getFactory(KEY_BROKERTRANSPORTFACTORY);
                                 _exactlyOnceSupported = 
                                    btf.getDefaultTransport().isExactlyOnceSupported();
                            }
                            
                            // Cache the broker version in dispatch.cnf
                            if(_exactlyOnceSupported)
                            {
                                // The result is cached as BROKERVERSION so that a later start,
                                // when the broker cannot be reached, can still restore the flag in
                                // the catch block.
                                IDataUtil.put(bTranportFactoryCr, KEY_BROKER_VERSION, "ExactlyOnce");
                            }
                            else
                            {
                                IDataUtil.put(bTranportFactoryCr, KEY_BROKER_VERSION, "NotExactlyOnce");
                            }
                        } catch (TransportException t)
                        {
                            // When initialization fails, the cached BROKERVERSION decides the
                            // flag: "ExactlyOnce" in any case means true and any other value means
                            // false. With no cached value the flag keeps its current value.
                            JournalLogger.logCritical(10, 98, t);
                            JournalLogger.logDebugPlus(5, 9998, 98, t);
                            // reading broker version from dispatch.cnf and setting it
                            if(bTranportFactoryCr.first(KEY_BROKER_VERSION))
                            {
                                String brokerVersion = (String)bTranportFactoryCr.getValue();
                                _exactlyOnceSupported = "ExactlyOnce".equalsIgnoreCase(brokerVersion)?true:false;
                            }
                        }
                    }
                    bTranportFactoryCr.destroy();
                }
            }
            
            // Since the earlier step never stores a null, this branch catches an empty persisted
            // CLIENTPREFIX and regenerates the digest prefix.
            if (_unique == null || _unique.length() < 1)
            {
                // no client prefix was persisted
            	_unique = generateUniqueID("ISCLUSTER");
            }
                        
            // For MIGRATING_STATE, "2" becomes 2 (running), while "abc" or a missing value becomes
            // 0 (unscheduled). Integer.valueOf does not check the range, so "7" is kept as 7.
            if (cr.first(KEY_PROCESSORPROPERTIES))
            {
                _processorProps = (IData) cr.getValue();
                IDataCursor ppc = _processorProps.getCursor();

                // Get migrating status of the default store
                String migrating = IDataUtil.getString( ppc, KEY_MIGRATING);
                if ( migrating != null && migrating.length()>0 ) {
                	try {
                		_migratingState = Integer.valueOf( migrating );
                	} catch ( Exception e ) {
                		_migratingState = MIGRATING_STATE_UNSCHEDULED;
                	}
                } else {
                	_migratingState = MIGRATING_STATE_UNSCHEDULED;
                }
                
                String defaultStoreMigration = IDataUtil.getString(ppc, KEY_DEFAULT_STORE_MIGRATION);
                if(defaultStoreMigration != null && defaultStoreMigration.length() > 0)
                {
                    // Boolean.valueOf is true only for "true", ignoring case; an empty or missing
                    // value leaves the current status unchanged.
                    _defaultStoreMigrationStatus = Boolean.valueOf(defaultStoreMigration);
                }
                
                // Get inbound queuing status
                String inboundQueuing = IDataUtil.getString(ppc, KEY_INBOUND_QUEUING); 
                if (inboundQueuing != null && inboundQueuing.length() > 0)
                {
                    // Only the exact string "off" disables queuing: "on", "OFF" or "true" all turn
                    // it on.
                    _inboundQueuing = !"off".equals(inboundQueuing);
                }
                ppc.destroy();
            }              

            IDataCursor ppc = _processorProps.getCursor(); 
            
            // Schedule migration and turn inbound queuing off in the configuration
            if ( _exactlyOnceSupported && _inboundQueuing && ( !isClustered && _migratingState == MIGRATING_STATE_UNSCHEDULED) ) 
            {
                _migratingState = MIGRATING_STATE_SCHEDULED;
                Object[] parms = new Object[2];
                parms[0] = String.valueOf( MIGRATING_STATE_SCHEDULED );
                parms[1] = String.valueOf( MIGRATING_STATE_UNSCHEDULED );
                JournalLogger.logDebugPlus(2,102,98, parms);
                IDataUtil.put( ppc, KEY_MIGRATING, String.valueOf(_migratingState));
                IDataUtil.put( ppc, KEY_INBOUND_QUEUING, "off");
            }
            
            // Disable it for clustered servers and exactly-once brokers
            if (( isClustered || _exactlyOnceSupported ) ) 
            {
                _inboundQueuing = false;
                if(_exactlyOnceSupported) { setDefaultMsgHistoryTime(0); }
                IDataUtil.put( ppc, KEY_INBOUND_QUEUING, "off");
            }
            ppc.destroy();

            // Set the default transient store and endpoint.
            if (cr.first(KEY_DEFAULTTRANSIENTSTORE))
            {
                // The default store node goes to PersistenceManager.init; the trigger and resubmit
                // stores are passed in afterwards through their own setters.
                _defaultStore = (IData) cr.getValue();
            
                // Init the persistence manager
                PersistenceManager.init(_defaultStore);
            }
            
            // Set trigger transient store.
            if (cr.first(KEY_TRIGGERTRANSIENTSTORE))
            {
                _triggerStore = (IData) cr.getValue();
                PersistenceManager.setTriggerStore(_triggerStore);
            }
            
            // Set the resubmit transient store
            if (cr.first(Configurator.KEY_RESUBMITTRANSIENTSTORE))
            {
                 _resubmitStore = (IData)cr.getValue();
                 
                 // initialize the resubmit store
                 PersistenceManager.setResubmitStore(_resubmitStore);
            }
            else
            {
                // Files without a resubmit section get the default one appended to the tree, so
                // the final write below persists it.
                IData _resubmitStore = createDefaultResubmitConfiguration();              
                IDataCursor configCr = _configData.getCursor();              
                configCr.insertAfter(KEY_RESUBMITTRANSIENTSTORE, _resubmitStore);
                configCr.destroy();
                
                // initialize the resubmit store
                PersistenceManager.setResubmitStore(_resubmitStore);
            }
            
            cr.destroy();
            
            // Update dispatch.cnf       
            _writeToFile(_configData, file);
                
        }
        catch(IOException e)
        {
            throw new CommException(e);
        }
    }
    
    /**
     * Upgrades the default endpoint node in place and saves the file only when something changed.
     * It converts useSSL to clientAuth, adds the default CLIENTS, ensures a HOSTID, and then loads
     * the shared-prefix flag. It does nothing when ENDPOINTS or DEFAULT_ENDPOINT is missing. The
     * IData is edited through cursors, so the changes land in _configData.
     */
    private static void cleanupDefaultEndpoint(IDataCursor cur, String file) throws IOException
    {
        if (cur.first(KEY_ENDPOINTS))
        {
            IData endpoints = (IData) cur.getValue();
            IDataCursor endpointsCr = endpoints.getCursor();
            
            if (endpointsCr.first(KEY_DEFAULT_ENDPOINT))
            {
                IData dEp = (IData)endpointsCr.getValue();
                IDataCursor dEpCr = dEp.getCursor();
                boolean needWrite = false;

                // Trace of the conversion: useSSL "true" without clientAuth removes useSSL and
                // adds clientAuth "ssl". Any other useSSL value, or no value at all, adds
                // clientAuth "none".
                if (!dEpCr.first(KEY_CLIENT_AUTH))
                {
                    // We likely have an old dispatch file, lets fix it
                    String useSSL = IDataUtil.getString(dEpCr, KEY_USE_SSL);

                    // use clientAuth key to indicate ssl, remove useSSL
                    IDataUtil.remove(dEpCr, KEY_USE_SSL);
                    if ("true".equals(useSSL))
                    {
                        dEpCr.insertAfter(KEY_CLIENT_AUTH, AUTH_SSL);
                    }
                    else
                    {
                        dEpCr.insertAfter(KEY_CLIENT_AUTH, AUTH_NONE);
                    }
                    
                    needWrite = true;
                }
                               
                // An endpoint without CLIENTS receives the four default clients, built from the
                // current _unique and _localUnique.
                if( !dEpCr.first( Configurator.KEY_CLIENTS ))
                 {   // set by default which is the case for upgrades  
                     IData defaultClients = createDefaultBrokerClients();               
                     dEpCr.insertAfter(Configurator.KEY_CLIENTS, defaultClients);
                     needWrite = true;
                 }
                
                 // Set the HostID if not already set
                 _hostId = IDataUtil.getString(dEpCr, "HOSTID"); 
                 if (_hostId != null)
                 {
                     if (_hostId.contains(":"))
                     {
                         _hostId = null;
                     }
                }
               
                 
                if (_hostId == null || _hostId.length() < 1)
                {
                    // A new HOSTID is taken from the per-instance _localUnique and is persisted so
                    // later starts reuse it.
                    _hostId = _localUnique.replace(".", "_");
                    IDataUtil.put(dEpCr, "HOSTID", _hostId );
                    needWrite = true;
                }
                
                if (needWrite)
                {
                    // Update /dispatch.cnf
                    _writeToFile(_configData, file);;
                }
                
                // The flag is read after any write and defaults to false when the key is missing
                // or cannot be read as a boolean.
                _isClientPrefixShared = IDataUtil.getBoolean(dEpCr, KEY_IS_CLIENT_PREFIX_SHARED, false);

                dEpCr.destroy();
            }
        }
    }
    /**
     * Writes the whole in-memory tree to DEFAULT_CONFIG_FILE. The setters for migration state,
     * migration status and inbound queuing call it to save a single change. An IOException that
     * reaches this method is logged.
     */
    public static void shutDown() throws CommException
    {
        try
        {
            _writeToFile(_configData, DEFAULT_CONFIG_FILE);
        }
        catch(IOException e)
        {
            // Log journal message
            JournalLogger.logError(60, 98, e);
        }
    }
    
    /**
     * Replaces _configData with a complete default tree. It holds the default, trigger and
     * resubmit stores, the broker transport factory with one default endpoint, the processor
     * properties and the top-level limits. Entries are appended in this order through insertAfter.
     * _processorProps is assigned here; the other IData fields are left for init to read back from
     * the tree.
     */
    private static void _createDefaultConfiguration()
    {
        // Create default configuration data
        _configData = IDataFactory.create();
        IDataCursor cr = _configData.getCursor();
        
        // Create default transient store data
        IData tData = IDataFactory.create();          
        IDataCursor tDataCr = tData.getCursor();
        // Every value is a string because the tree is written as text and read back through
        // parsers such as getInt and Integer.valueOf.
        tDataCr.insertAfter("PERSISTENCEMODE", "persistent");
        tDataCr.insertAfter("NAME", "ISDefaultStore");

        // Create default store properties
        IData props = IDataFactory.create();
        IDataCursor props_c = props.getCursor();

        props_c.insertAfter("fsdata.dbName", "ISTransStore");
        props_c.insertAfter("fsdata.dbGroup", "DocumentStore");
        props_c.insertAfter("fsdata.logGroup", "DocumentStore");
        props_c.insertAfter("fsdata.dbSize","25");
        props_c.insertAfter("fsdata.logSize","1");
        props_c.insertAfter("fsdata.dataMaxExtents", "1000");
        props_c.insertAfter("fsdata.indexMaxExtents", "1000");
        props_c.insertAfter("fsdata.indexThreshold", "75");
        props_c.insertAfter("fsdata.dataThreshold", "75");
        props_c.insertAfter("fsdata.avgBlockSize", "400");
        props_c.insertAfter("fsdata.blockDevice", "RAF");
        props_c.insertAfter("fsdata.fullConsistencyCheck", "conditional");
        props_c.insertAfter("failonopen", "rename");
        props_c.insertAfter("warnonopen", "rename");
        
        props_c.destroy();
        tDataCr.insertAfter("PROPERTIES", props);
        
        // Create the default endpoint
        IData endPoint = IDataFactory.create();          
        IDataCursor ep_c = endPoint.getCursor();
        ep_c.insertAfter("NAME", "ISDefaultEndPoint");
        // Every MSGHISTORYTIME created here matters, because setDefaultMsgHistoryTime only
        // overwrites keys that already exist; a node built without the key would keep no history
        // time.
        ep_c.insertAfter("MSGHISTORYTIME", "0");

        // Create default producer
        IData prod = IDataFactory.create();          
        IDataCursor prod_c = prod.getCursor();
        prod_c.insertAfter("NAME", "ISDefaultProducer");
        prod_c.insertAfter("ACKMODE", "client");
        prod_c.insertAfter("MSGHISTORYTIME", "0");
        prod_c.destroy();
        ep_c.insertAfter("PRODUCER", prod);

        // Create publish on success producer
        IData pos = IDataFactory.create();
        IDataCursor pos_c = pos.getCursor();
        pos_c.insertAfter("NAME", "ISPublishOnSuccessProducer");
        pos_c.insertAfter("ACKMODE", "client");
        pos_c.insertAfter("MSGHISTORYTIME", "0");
        pos_c.destroy();
        ep_c.insertAfter("PUBONSUCCESSPRODUCER", pos);

        // Create default consumer
        IData con = IDataFactory.create();
        IDataCursor con_c = con.getCursor();
        con_c.insertAfter("NAME", "ISDefaultConsumer");
        con_c.insertAfter("ACKMODE", "client"); 
        con_c.insertAfter("MSGHISTORYTIME", "0");
        con_c.destroy();
        ep_c.insertAfter("CONSUMER", con);    
        ep_c.destroy();
        tDataCr.insertAfter("ENDPOINT", endPoint);
        tDataCr.destroy();
        cr.insertAfter("DEFAULTTRANSIENTSTORE", tData);

        // Create trigger store   
        IData trData = IDataFactory.create();          
        IDataCursor trDataCr = trData.getCursor();
        trDataCr.insertAfter("PERSISTENCEMODE", "persistent");
        trDataCr.insertAfter("NAME", "TriggerStore");

        IData propsTr = IDataFactory.create();
        IDataCursor propsTr_c = propsTr.getCursor();

        propsTr_c.insertAfter("fsdata.dbName", "TriggerStore");
        propsTr_c.insertAfter("fsdata.dbGroup", "DocumentStore");
        propsTr_c.insertAfter("fsdata.logGroup", "DocumentStore");
        propsTr_c.insertAfter("fsdata.dbSize","35");
        propsTr_c.insertAfter("fsdata.logSize","1");
        propsTr_c.insertAfter("fsdata.dataMaxExtents", "1000");
        propsTr_c.insertAfter("fsdata.indexMaxExtents", "1000");
        propsTr_c.insertAfter("fsdata.indexThreshold", "75");
        propsTr_c.insertAfter("fsdata.dataThreshold", "75");
        propsTr_c.insertAfter("fsdata.avgBlockSize", "400");
        propsTr_c.insertAfter("fsdata.blockDevice", "RAF");
        propsTr_c.insertAfter("fsdata.fullConsistencyCheck", "conditional");
        propsTr_c.insertAfter("failonopen", "rename");
        propsTr_c.insertAfter("warnonopen", "rename");

        propsTr_c.destroy();
        trDataCr.insertAfter("PROPERTIES", propsTr);

        // Create the endpoint
        IData endPointTr = IDataFactory.create();          
        IDataCursor epTr_c = endPointTr.getCursor();
        epTr_c.insertAfter("NAME", "TriggerEndPoint");
        epTr_c.insertAfter("MSGHISTORYTIME", "0");

        // Create consumer
        IData conTr = IDataFactory.create();
        IDataCursor conTr_c = conTr.getCursor();
        conTr_c.insertAfter("NAME", "TriggerConsumer");
        conTr_c.insertAfter("ACKMODE", "client"); 
        conTr_c.insertAfter("MSGHISTORYTIME", "0");
        conTr_c.destroy();
        epTr_c.insertAfter("CONSUMER", conTr);    
        epTr_c.destroy();
        trDataCr.insertAfter("ENDPOINT", endPointTr);
        trDataCr.destroy();
        cr.insertAfter("TRIGGERTRANSIENTSTORE", trData);
        
        // Create default transport
        IData _transportProps = IDataFactory.create(); 
        IDataCursor _tp_c = _transportProps.getCursor();      
        IData brokerTransportProps = IDataFactory.create(); 
        IDataCursor btp_c = brokerTransportProps.getCursor();
        // BrokerDetector decides whether a broker counts as configured at first start and supplies
        // the host and name for the default endpoint.
        BrokerDetector _brokerDetector = BrokerDetector.getInstance();
        boolean   isDefaultBrokerConfigured = _brokerDetector.isBrokerConfigured();
    
        
        // log if default broker is configured or not.
        if(isDefaultBrokerConfigured)
        {
            JournalLogger.logInfo(120,98);
        }  
        else
        {
            JournalLogger.logInfo(121,98);
        }
        
        btp_c.insertAfter(KEY_BROKERCONFIGURATION, String.valueOf(isDefaultBrokerConfigured));
        // The current _unique is written as CLIENTPREFIX so that the next init restores the same
        // prefix.
        btp_c.insertAfter(KEY_CLIENT_PREFIX, _unique);
        // Create Broker endpoints
        IData endPoints = IDataFactory.create(); 
        IDataCursor endPointsCr = endPoints.getCursor();
        // Default broker endpoint
        IData defaultEndPointProps = IDataFactory.create();
        IDataCursor depp_c = defaultEndPointProps.getCursor();
        depp_c.insertAfter(KEY_BROKER_HOST, _brokerDetector.getBrokerHost());
        depp_c.insertAfter(KEY_BROKER_NAME, _brokerDetector.getBrokerName());
        depp_c.insertAfter(KEY_APP_NAME, DEFAULT_APP_NAME);
        depp_c.insertAfter(KEY_CLIENT_GROUP, DEFAULT_CLIENT_GROUP);
        depp_c.insertAfter(KEY_CLIENT_GROUP_LIFECYLE, "ExplicitDestroy");
        depp_c.insertAfter(KEY_CLIENT_GROUP_STORAGE, "Guaranteed"); 
        depp_c.insertAfter(KEY_IS_CLIENT_PREFIX_SHARED, String.valueOf(false)); 
        // Because clientAuth is present, cleanupDefaultEndpoint will never convert this endpoint;
        // useSSL "false" is stored alongside it.
        depp_c.insertAfter(KEY_CLIENT_AUTH, AUTH_NONE);
        depp_c.insertAfter(KEY_USE_SSL, "false");

        // Begin add canPubSub for the built in services
        IData defaultCanPubSub = IDataFactory.create();
        IDataCursor defaultCanPubSubCr = defaultCanPubSub.getCursor();
                
        defaultCanPubSubCr.insertAfter( "", "Adapter::error");
        
        depp_c.insertAfter("CANPUBSUB", defaultCanPubSub);
        depp_c.destroy();
        // End add canPubSub
        endPointsCr.insertAfter(KEY_DEFAULT_ENDPOINT, defaultEndPointProps);
        btp_c.insertAfter(KEY_ENDPOINTS, endPoints);                

        btp_c.insertAfter("CLASS", "com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory");
        btp_c.destroy();       
        _tp_c.insertAfter(KEY_BROKERTRANSPORTFACTORY,brokerTransportProps);
        _tp_c.destroy();      
        cr.insertAfter(KEY_TRANSPORTPROPERTIES, _transportProps);
  
        // Default Processor Properties including migrating property
        _processorProps = IDataFactory.create();          
        IDataCursor pro_c = _processorProps.getCursor();
        
        // Create defaults
        pro_c.insertAfter(KEY_RETRY_COUNT, "3");
        pro_c.insertAfter(KEY_RETRY_INTERVAL, "10");
        pro_c.insertAfter(KEY_MSGSPERTRANSACTION, "10");
        pro_c.insertAfter(KEY_TIMEWAITFORGETEVENTS, "30");
        pro_c.insertAfter(KEY_TRIGGER_USER, "Administrator");      
        pro_c.insertAfter(KEY_INBOUND_QUEUING, "off");
        pro_c.insertAfter(KEY_MIGRATING, String.valueOf( MIGRATING_STATE_UNSCHEDULED ) );
        
        // done
        pro_c.destroy();

        cr.insertAfter(KEY_PROCESSORPROPERTIES, _processorProps);  
       
        // The top level gets its host ID under the lower-case key "hostID"; the endpoint's
        // upper-case "HOSTID" is filled in later by cleanupDefaultEndpoint.
        cr.insertAfter("hostID", getLocalUnique().replace(".", "_"));        
        cr.insertAfter(KEY_DEFAULT_STORE_HIGH_MARK, "10");
        cr.insertAfter(KEY_DEFAULT_STORE_LOW_MARK, "4");
        cr.insertAfter(KEY_MAXTRIGGEREXECUTIONTHREADS, "100");
        cr.insertAfter(KEY_MAXINBOUNDREADERTHREADS, "100");
        cr.insertAfter(KEY_TRIGGERDOCUMENTSTORETHROTTLE, "100");
        cr.insertAfter(KEY_TRIGGEREXECUTIONTHREADSTHROTTLE, "100");      
        
        // reSubmit transient store default configuration
        IData resubmit_config = createDefaultResubmitConfiguration();              
        cr.insertAfter(KEY_RESUBMITTRANSIENTSTORE, resubmit_config);
        
        // insert the default broker reader thread throttling parameters.
        cr.insertAfter(KEY_OUTBOUNDBROKERDOCREADER_MAX, "25");
        cr.insertAfter(KEY_OUTBOUNDBROKERDOCREADER_STEPSIZE, "5");
        
        //done
        cr.destroy();
    }
    
    /**
     * Synchronized on the class, so concurrent writes to the file run one at a time. Each call
     * truncates the file and re-encodes the full tree with a new coder. Exceptions from opening or
     * encoding are caught and logged at critical level inside the method.
     */
    private static synchronized void _writeToFile(IData configData, String outputFileName) throws IOException
    {
        File outputFile = new File(outputFileName);
        
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            
                    _coder = new IDataXMLCoder();
        
                    _coder.encode(fos, configData);
        
        } catch (Exception e) {
        
        	JournalLogger.logCritical(10, 98, e);

        }
        
        outputFile=null;        
    }
     
    /**
     * Builds the four default clients, each keyed by its own client ID. The admin, request/reply
     * and sync clients use the per-instance _localUnique, while the default client uses the
     * persisted prefix _unique. For example, with _unique "Xy_z" the default client is
     * "Xy_z_DefaultClient".
     */
    public static IData createDefaultBrokerClients()
    {
          IData clients = IDataFactory.create(); 
          IDataCursor clients_c = clients.getCursor();

          IData adminClient = IDataFactory.create();
          IDataCursor adminClient_c = adminClient.getCursor();
          adminClient_c.insertAfter("clientGroupName", Configurator.DEFAULT_ADMIN_GROUP_NAME );
          adminClient_c.insertAfter(Configurator.KEY_CLIENT_ID, _localUnique + "_AdminClient");
          adminClient_c.insertAfter(Configurator.KEY_CLIENT_TYPE, String.valueOf( 3 ) );
          adminClient_c.destroy();
          clients_c.insertAfter( _localUnique + "_AdminClient", adminClient);
          
          IData defaultClient = IDataFactory.create();
          IDataCursor defaultClient_c = defaultClient.getCursor();
          defaultClient_c.insertAfter(Configurator.KEY_CLIENT_ID, _unique + "_DefaultClient");
          defaultClient_c.insertAfter(Configurator.KEY_CLIENT_TYPE, String.valueOf( 0 ) );
          defaultClient_c.destroy();
          clients_c.insertAfter( _unique + "_DefaultClient", defaultClient);
          
          IData requestReplyClient = IDataFactory.create();
          IDataCursor requestReplyClient_c = requestReplyClient.getCursor();
          requestReplyClient_c.insertAfter(Configurator.KEY_CLIENT_ID, _localUnique + "_RequestReplyClient");
          requestReplyClient_c.insertAfter(Configurator.KEY_CLIENT_TYPE, String.valueOf( 0 ) );
          requestReplyClient_c.destroy();
          clients_c.insertAfter( _localUnique + "_RequestReplyClient", requestReplyClient);
          
          IData typeSyncClient = IDataFactory.create();
          IDataCursor typeSyncClient_c = typeSyncClient.getCursor();
          typeSyncClient_c.insertAfter(Configurator.KEY_CLIENT_ID, _localUnique + "_SyncClient" );
          typeSyncClient_c.insertAfter(Configurator.KEY_CLIENT_TYPE, String.valueOf( 0 ) );
          typeSyncClient_c.destroy();
          clients_c.insertAfter( _localUnique + "_SyncClient" , typeSyncClient);
          clients_c.destroy();

          return clients;
    }
    
    public static IData getProcessorProps()
    {
        return _processorProps;
    }
    
	public static int getMigratingState()
	{
		return _migratingState;
	}

	/**
	 * Logs the new and old states, then updates the field and PROCESSORPROPERTIES and rewrites the
	 * file through shutDown. The value is not range-checked, and a CommException from the write is
	 * ignored. Requires init to have set _processorProps.
	 */
	public static void setMigratingState(int state)
	{
	    Object[] parms = new Object[2];
        parms[0] = String.valueOf(state);
        parms[1] = String.valueOf(_migratingState);
        JournalLogger.logDebugPlus(2,102,98, parms);
		_migratingState = state;
		
		IDataCursor ic = _processorProps.getCursor();
		IDataUtil.put(ic, KEY_MIGRATING, String.valueOf(state));	
		ic.destroy();

		try
		{
			shutDown();	// persist the change
		}
		catch (CommException e)
		{
			;	// ignored
		}
	}
	
	public static boolean getDefaultStoreMigrationStatus()
	{
		return _defaultStoreMigrationStatus;
	}

	/**
	 * Stores "true" or "false" in PROCESSORPROPERTIES, which init later reads back through
	 * Boolean.valueOf, and saves the change immediately.
	 */
	public static void setDefaultStoreMigrationStatus(boolean value)
	{
	    _defaultStoreMigrationStatus = value;
	    
	    IDataCursor ic = _processorProps.getCursor();
	    IDataUtil.put(ic, KEY_DEFAULT_STORE_MIGRATION, String.valueOf(_defaultStoreMigrationStatus));
	    ic.destroy();
	    
	    try
        {
            shutDown();    // persist the change
        }
        catch (CommException e)
        {
            ;    // ignored
        }
	}
	
    public static boolean isInboundQueuingOn() {
        return _inboundQueuing;
    }
    
    /**
     * Saves "on" or "off". When the file is read back, anything but "off" means on, so the saved
     * value restores the same flag at the next init unless a clustered or exactly-once setup
     * forces it off.
     */
    public static void setInboundQueueingOn(boolean on) {
        _inboundQueuing = on;
        String value; 
        if ( on ) {
            value = "on";
        } else {
            value = "off";
        }
        IDataCursor ic = _processorProps.getCursor();
        IDataUtil.put( ic, KEY_INBOUND_QUEUING, value );
        ic.destroy();
        try {
            shutDown();    // persist the change
        } catch ( CommException e ) {
            ;    // ignored
        }
    }
    
    public static boolean isExactlyOnceSupported()
    {
        return _exactlyOnceSupported;
    }
    
    public static String getClientPrefix()
    {
        return _unique;
    }
    
    public static String getLocalUnique()
    {
        return _localUnique;
    }

    public static boolean isBrokerConfigured()
    {
        return _isBrokerConfigured;
    }
    
    /**
     * Reads BROKERCONFIGURATION from the transport node, so the answer reflects an
     * updateBrokerSettings call made after start-up. The init-time flag is returned only when no
     * transport node has been loaded.
     */
    public static boolean isBrokerConfiguredPersisted()
    {
     if (_transportProps != null)
     {
         IDataCursor ic1 = _transportProps.getCursor();
         
         IData btfData = IDataFactory.create();         
         if (ic1.first(KEY_BROKERTRANSPORTFACTORY))
         {
             btfData = (IData)ic1.getValue();
         }
         
         IDataCursor ic2 = btfData.getCursor();         
         
         return IDataUtil.getBoolean(ic2, KEY_BROKERCONFIGURATION);
     }
     else
     {
         return isBrokerConfigured();
     }

    }
    
    /**
     * Updates broker settings
     * 
     * @param transportProps
     * @throws IOException
     */
    public static void updateBrokerSettings(IData transportProps) throws IOException
    {
        // Keeps the current configured flag and client prefix, so no stored clients are cleared by
        // this call.
        updateBrokerSettings(transportProps, String.valueOf(_isBrokerConfigured), _unique);
    }
    /**
     * Updates broker settings
     * 
     * @param transportProps
     * @param isBrokerConfigured
     * @param clientPrefix
     * @throws IOException
     */
    public static void updateBrokerSettings(IData transportProps, String isBrokerConfigured, String clientPrefix) throws IOException 
    {
        // A failed credential check throws IllegalArgumentException from
        // updateBrokerTransportProps before the tree or the file is touched.
        _transportProps = updateBrokerTransportProps(transportProps, isBrokerConfigured, clientPrefix);
        IDataCursor ic = _configData.getCursor();   
        IDataUtil.put(ic, KEY_TRANSPORTPROPERTIES, _transportProps);
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);

        // setup flag to represent that we have changed the broker transport properties
        // and write a security audit entry if enabled.
        _transportPropsUpdated = true;    
        if (AuditLogManager.isSecurityLogEnabled()) 
        {
            String host = null;
            String name = null;
            if (transportProps != null) 
            {
                IDataCursor transportPropsCr = transportProps.getCursor();
                host = IDataUtil.getString(transportPropsCr, KEY_BROKER_HOST);
                name = IDataUtil.getString(transportPropsCr, KEY_BROKER_NAME);
                transportPropsCr.destroy();
            }

            if (host == null)
            {
                host = "null";
            }
            if (name == null)
            {
                name = "null";
            }
            // A missing host or name is logged as "null". For example, name "B1" and host "h:6849"
            // give "B1@h:6849".
            AuditLogManager.securityLog("CONFIGURATION", "265", "SUCCESS", new Object[] { name + "@" + host,
                    isBrokerConfigured });
        }
    }
    
    /**
     * Sets broker parameters from the given pipeline.
     * 
     * @param pipeline
     * @throws IOException
     */
    public static void setBrokerSettings(IData pipeline) throws IOException{
        // Only the keys listed here are copied from the pipeline, and masked passwords are
        // resolved first. The result goes to updateBrokerSettings; a restart notice follows unless
        // systemGenerated is true.
        IDataCursor pic = pipeline.getCursor();
        IData transportProps = IDataFactory.create();
        IDataCursor tpc = transportProps.getCursor();
        tpc.insertAfter(Configurator.KEY_BROKER_HOST, IDataUtil.getString(pic, Configurator.KEY_BROKER_HOST));
        tpc.insertAfter(Configurator.KEY_BROKER_NAME, IDataUtil.getString(pic, Configurator.KEY_BROKER_NAME));

        tpc.insertAfter(Configurator.KEY_CLIENT_GROUP, IDataUtil.getString(pic, Configurator.KEY_CLIENT_GROUP));
        
        // isClientPrefixShared is copied only when the pipeline carries it; otherwise the later
        // lookup in updateBrokerTransportProps finds nothing.
        if (pic.first(Configurator.KEY_IS_CLIENT_PREFIX_SHARED))
        {
            tpc.insertAfter(Configurator.KEY_IS_CLIENT_PREFIX_SHARED,
                IDataUtil.getString(pic, Configurator.KEY_IS_CLIENT_PREFIX_SHARED));
        }
        tpc.insertAfter(Configurator.KEY_CLIENT_AUTH, IDataUtil.getString(pic, Configurator.KEY_CLIENT_AUTH));
           
        tpc.insertAfter(Configurator.KEY_BROKER_USER, IDataUtil.getString(pic, Configurator.KEY_BROKER_USER));
        String brokerPassword = massagePassword(IDataUtil.getString(pic, Configurator.KEY_BROKER_PASSWORD),
                                                Configurator.KEY_BROKER_PASSWORD);
        tpc.insertAfter(Configurator.KEY_BROKER_PASSWORD, brokerPassword);

        tpc.insertAfter(Configurator.KEY_CERT_FILE, IDataUtil.getString(pic, Configurator.KEY_CERT_FILE));
        tpc.insertAfter(Configurator.KEY_CERT_FILE_TYPE, IDataUtil.getString(pic, Configurator.KEY_CERT_FILE_TYPE));
        tpc.insertAfter(Configurator.KEY_TRUSTSTORE, IDataUtil.getString(pic, Configurator.KEY_TRUSTSTORE));
        tpc.insertAfter(Configurator.KEY_TRUSTSTORE_TYPE, IDataUtil.getString(pic, Configurator.KEY_TRUSTSTORE_TYPE));
        String password = massagePassword(IDataUtil.getString(pic, Configurator.KEY_PASSWORD), Configurator.KEY_PASSWORD);
        tpc.insertAfter(Configurator.KEY_PASSWORD, password);
        
        tpc.insertAfter(Configurator.KEY_DNAME, IDataUtil.getString(pic, Configurator.KEY_DNAME));

        String isEncrypted  = IDataUtil.getString(pic, Configurator.KEY_ISENCRYPTED);
           
        // Only the exact string "true" keeps encryption on; null, "TRUE" or any other value are
        // stored as "false".
        if ( isEncrypted != null && isEncrypted.equals("true")) 
        {
               tpc.insertAfter(Configurator.KEY_ISENCRYPTED, "true");
        } else 
        {
               tpc.insertAfter(Configurator.KEY_ISENCRYPTED, "false");
        }

        String isBrokerConfigured = IDataUtil.getString(pic, Configurator.KEY_BROKERCONFIGURATION);
        // The prefix comes from the pipeline unchanged, and updateBrokerTransportProps compares it
        // with _unique to decide whether the stored clients are cleared.
        String clientPrefix = IDataUtil.getString(pic, Configurator.KEY_CLIENT_PREFIX); 
        tpc.destroy();
        
        updateBrokerSettings(transportProps, isBrokerConfigured, clientPrefix);
  
        if (!IDataUtil.getBoolean(pic, Configurator.KEY_SYSTEM_GENERATED, false)) 
        {            
            // flag that a restart is needed
            Config.notifyRestartNeeded(BundleUtil.getString(bundle, "7", IDataUtil.getString(pic, KEY_BROKER_NAME)));           
        }                     
        pic.destroy();
    }
    
    /**
     * 
     * @param pwValue - An input pwValue of null is equivalent to an empty pasword
     * @param pwKey
     * @return If pwValue is "*****", it will be regarded to mean "same as what is set". In that
     * case, return the existing password. Otherwise return the new pwValue.
     */
    private static String massagePassword(String pwValue, String pwKey) 
    {
        String password = null;

        if (Configurator.PASSWORD_STRING.equals(pwValue)) 
        {
            BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY"); 
            // if the broker transport props have been updated, pull the passwords from disk 
            // instead of the BrokerTransportFactory's cache
            boolean getFromDisk = Configurator.isTransportPropsUpdated();
            if (Configurator.KEY_BROKER_PASSWORD.equals(pwKey)) 
            {
                password = transFac.getBrokerPassword(getFromDisk);
            } else 
            {
                password = transFac.getPassword(getFromDisk);
            }
        } else 
        {
            password = pwValue;
        }
        return password;
    }

    
    /**
     * Update document store settings
     * 
     * @param defaultStoreProps
     * @param triggerStoreProps
     * @param procProps
     */
    public static void updateDocStoreSettings(IData defaultStoreProps, IData triggerStoreProps,
                                                 IData procProps) throws IOException
    {
        // Each update edits the shared store or processor node in place and returns it. The puts
        // then put the same objects back into the tree, and a single write saves all three.
        _defaultStore = updateDefaultStoreProps(defaultStoreProps);

        _triggerStore = updateTriggerStoreProps(triggerStoreProps);

        _processorProps = updateProcessorProps(procProps);

        IDataCursor ic = _configData.getCursor();
        IDataUtil.put(ic, KEY_DEFAULTTRANSIENTSTORE, _defaultStore);
        IDataUtil.put(ic, KEY_TRIGGERTRANSIENTSTORE, _triggerStore);
        IDataUtil.put(ic, KEY_PROCESSORPROPERTIES, _processorProps);

        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }
    
    /**
     * Updates the brokerTransport node with the given settings
     */
    private static IData updateBrokerTransportProps(IData transportProps, String isBrokerConfigured, String clientPrefix)
    {
        IDataCursor tpc = transportProps.getCursor();
        String brokerHost = IDataUtil.getString(tpc, Configurator.KEY_BROKER_HOST);
        String brokerName = IDataUtil.getString(tpc, Configurator.KEY_BROKER_NAME);
        String clientGroup = IDataUtil.getString(tpc, Configurator.KEY_CLIENT_GROUP);
        String clientAuth = IDataUtil.getString(tpc, Configurator.KEY_CLIENT_AUTH);
       
        String brokerUser = IDataUtil.getString(tpc, Configurator.KEY_BROKER_USER);
        // trim the user name so that we can avoid authentication errors when
        // using basic authentication.
        if(brokerUser != null)
        {
            brokerUser = brokerUser.trim();
        }
        String brokerPassword = IDataUtil.getString(tpc, Configurator.KEY_BROKER_PASSWORD);
       
        String certFile = IDataUtil.getString(tpc, Configurator.KEY_CERT_FILE);
        String certFileType = IDataUtil.getString(tpc, Configurator.KEY_CERT_FILE_TYPE);
        String trustStore = IDataUtil.getString(tpc, Configurator.KEY_TRUSTSTORE);
        String trustStoreType = IDataUtil.getString(tpc, Configurator.KEY_TRUSTSTORE_TYPE);
        String password = IDataUtil.getString(tpc, Configurator.KEY_PASSWORD);
        String dName = IDataUtil.getString(tpc, Configurator.KEY_DNAME);
        String isEncrypted = IDataUtil.getString(tpc, Configurator.KEY_ISENCRYPTED);
        // Starts as "false" and is replaced only on a non-clustered server.
        String isClientPrefixShared = String.valueOf(false);

        // Validate user name password
        if ( Boolean.valueOf(isBrokerConfigured) && 
                AUTH_BASIC.equals(clientAuth) && 
                (brokerUser == null || brokerUser.length() == 0 ||
                        brokerPassword == null || brokerPassword.length() == 0) )
        {
            String msg = bundle.getString( MSG_USER_PASS_REQD );
            throw new IllegalArgumentException( msg );
        }

        savePassword(password, Configurator.KEY_PASSWORD);

        IDataCursor ic1 = _transportProps.getCursor();
        IData btfData = IDataFactory.create();          
        if (ic1.first(KEY_BROKERTRANSPORTFACTORY))
        {
            btfData = (IData)ic1.getValue();
        }
        
        IDataCursor ic2 = btfData.getCursor();
        IData endpointData = IDataFactory.create(); 
        if (ic2.first(KEY_ENDPOINTS))
        {
            endpointData = (IData)ic2.getValue();
        }
        
        IDataCursor ic4 = endpointData.getCursor();
        IData defEndpointData = IDataFactory.create(); 
        if (ic4.first(KEY_DEFAULT_ENDPOINT))
        {
            defEndpointData = (IData) ic4.getValue();
        }
        
        IDataCursor ic3 = defEndpointData.getCursor();                  
        IDataUtil.put(ic3, Configurator.KEY_BROKER_HOST, brokerHost);
        IDataUtil.put(ic3, Configurator.KEY_BROKER_NAME, brokerName);
        IDataUtil.put(ic3, Configurator.KEY_CLIENT_GROUP, clientGroup);
        
        if (!isISClustered())
        {
            // A missing key gives null here, which parseBoolean reads as false.
            isClientPrefixShared = IDataUtil.getString(tpc, Configurator.KEY_IS_CLIENT_PREFIX_SHARED);
            _isClientPrefixShared = Boolean.parseBoolean(isClientPrefixShared);
            IDataUtil.put(ic3, Configurator.KEY_IS_CLIENT_PREFIX_SHARED, isClientPrefixShared);
        }
        else
        {
            // Clustered servers write back their current flag and ignore the input value.
            IDataUtil.put(ic3, Configurator.KEY_IS_CLIENT_PREFIX_SHARED, Boolean.toString(_isClientPrefixShared));
        }
        
        IDataUtil.put(ic3, Configurator.KEY_CLIENT_AUTH, clientAuth);
        IDataUtil.put(ic3, Configurator.KEY_BROKER_USER, brokerUser);
        savePassword(brokerPassword, Configurator.KEY_BROKER_PASSWORD);
        IDataUtil.put(ic3, Configurator.KEY_CERT_FILE, certFile);
        IDataUtil.put(ic3, Configurator.KEY_CERT_FILE_TYPE, certFileType);
        IDataUtil.put(ic3, Configurator.KEY_TRUSTSTORE, trustStore);
        IDataUtil.put(ic3, Configurator.KEY_TRUSTSTORE_TYPE, trustStoreType);
        IDataUtil.put(ic3, Configurator.KEY_DNAME, dName);
        IDataUtil.put(ic3, Configurator.KEY_ISENCRYPTED, isEncrypted);
        
        // Removing both keys means a file from any earlier layout no longer holds passwords in the
        // endpoint node.
        if (ic3.first(Configurator.KEY_PASSWORD))
        {
            ic3.delete();
        }
        if (ic3.first(Configurator.KEY_BROKER_PASSWORD))
        {
            ic3.delete();
        }
        
        ic3.destroy();
        
        IDataUtil.put(ic4, KEY_DEFAULT_ENDPOINT, defEndpointData);
        IDataUtil.put(ic2, KEY_ENDPOINTS, endpointData);
        IDataUtil.put(ic2, KEY_BROKERCONFIGURATION, isBrokerConfigured);
        IDataUtil.put(ic2, KEY_CLIENT_PREFIX, clientPrefix);
        
        // If the clientprefix is changed, clear all the clients from DEFAULT_ENDPOINT. 
        if(!_unique.equals(clientPrefix))
        {
            IDataCursor clientsCr = defEndpointData.getCursor();
            IDataUtil.remove(clientsCr, Configurator.KEY_CLIENTS);
            clientsCr.destroy();
        }
        
        IDataUtil.put(ic1, KEY_BROKERTRANSPORTFACTORY, btfData);
        return _transportProps;
    }
    
    /**
     * Check whether transport props have been updated since the
     * indicator was last reset.
     * 
     * @return true if the transport props have been updated
     */
    public static boolean isTransportPropsUpdated() 
    {
        return _transportPropsUpdated;
    }
    
    /**
     * Sets transport props updated indicator.
     * 
     * @param isUpdated
     */
    public static void setTransportPropsUpdated(boolean isUpdated)
    {
        _transportPropsUpdated = isUpdated;
    }
    
    public static IData getTransportProps()
    {
        return _transportProps;
    }
    
    /** 
     * The password handle is used to store the password with the
     * outbound password manager
     * @param whichPassword
     * @return String
     */
    public static String constructPasswordHandle(String whichPassword)
    {
     
        // Any value other than KEY_PASSWORD, null included, gets the client handle.
        String handle = null;
        if (Configurator.KEY_PASSWORD.equals(whichPassword))
        {
            handle = Configurator.PW_HANDLE_PREFIX + ".default";
        } 
        else
        {
            handle = Configurator.PW_HANDLE_PREFIX_CLIENT + ".default";
        }
        return handle;
    }

    /**
     * 
     * @param inPass - An input pwValue of null is equivalent to an empty pasword
     * @param whichPassword
     */
    private static void savePassword(String inPass, String whichPassword) 
    {
        // A null password is stored as an empty string. Failures are logged with the handle and
        // the exception message and are not rethrown, so callers carry on either way.
        String handle = constructPasswordHandle(whichPassword);
        try 
        {
            String pw = inPass;
            if (inPass == null)
            {
                pw = "";
            }
            WmSecureString secPw = new WmSecureString(pw);
            OutboundPasswordManager.storePassword(handle, secPw); 
        }catch (Exception e)
        {
            // Any exceptions to be logged with journal error level
            Object[] args = new Object[] {"Configurator", handle, e.getMessage()};
            JournalLogger.logError( 13, 99, args );
        }
    }

    
    /**
     * Update the default store properties
     * @param defaultStoreProps
     */
    private static IData updateDefaultStoreProps(IData defaultStoreProps)
    {
        // Trace: tsDBGroup "G" and tsDBSize "50" set fsdata.dbGroup and fsdata.logGroup to "G" and
        // fsdata.dbSize to "50", while fsdata.logSize is left as it was. Requires _defaultStore,
        // which init sets.
        IDataCursor dsc = defaultStoreProps.getCursor();

        String dbGroup = IDataUtil.getString(dsc, KEY_TS_DBGROUP);
        String dbSize= IDataUtil.getString(dsc, KEY_TS_DBSIZE);

        IDataCursor ic1 = _defaultStore.getCursor();
        IData storeProps = IDataFactory.create(); 
        if (ic1.first(KEY_PROPERTIES))
        {
            storeProps = (IData)ic1.getValue();
        }

        IDataCursor ic2 = storeProps.getCursor();   
        IDataUtil.put(ic2, KEY_FSDATA_DBGROUP, dbGroup);
        IDataUtil.put(ic2, KEY_FSDATA_LOGGROUP, dbGroup);
        IDataUtil.put(ic2, KEY_FSDATA_DBSIZE, dbSize);  
        ic2.destroy();
        IDataUtil.put(ic1, KEY_PROPERTIES, storeProps);
        ic1.destroy();
        
        return _defaultStore;
    }

    /**
     * Update the trigger store properties
     * @param triggerStoreProps
     */
    private static IData updateTriggerStoreProps(IData triggerStoreProps)
    {
        // Mirrors updateDefaultStoreProps for _triggerStore: one group value fills both the data
        // and log groups.
        IDataCursor tsc = triggerStoreProps.getCursor();

        String dbGroup = IDataUtil.getString(tsc, KEY_TRIGGER_DBGROUP);
        String dbSize= IDataUtil.getString(tsc, KEY_TRIGGER_DBSIZE);

        IDataCursor ic1 = _triggerStore.getCursor();
        IData storeProps = IDataFactory.create(); 
        if (ic1.first(KEY_PROPERTIES))
        {
            storeProps = (IData)ic1.getValue();
        }

        IDataCursor ic2 = storeProps.getCursor();   
        IDataUtil.put(ic2, KEY_FSDATA_DBGROUP, dbGroup);
        IDataUtil.put(ic2, KEY_FSDATA_LOGGROUP, dbGroup);
        IDataUtil.put(ic2, KEY_FSDATA_DBSIZE, dbSize);  
        ic2.destroy();
        IDataUtil.put(ic1, KEY_PROPERTIES, storeProps);
        ic1.destroy();

        return _triggerStore;
    }
    
    
    /**
     * Update processor properties
     * @param procProps
     */
    private static IData updateProcessorProps(IData procProps)
    {
        // Only the file-backed node is updated; _inboundQueuing and _migratingState in memory keep
        // their values until the next init reads the node. A missing or empty MIGRATING_STATE is
        // stored as "0".
        IDataCursor ppc = procProps.getCursor(); 
        String numMsgs = IDataUtil.getString(ppc, KEY_TS_NUM_MSGS);
        String triggerUser = IDataUtil.getString(ppc, KEY_TRIGGER_USER);
        String inboundQueuing = IDataUtil.getString(ppc, KEY_INBOUND_QUEUING);
        String migrating = IDataUtil.getString(ppc, KEY_MIGRATING);
        if ( migrating == null || migrating.equals( "" ) ) {
        	migrating = String.valueOf(MIGRATING_STATE_UNSCHEDULED);
        }
        
        IDataCursor ic = _processorProps.getCursor();        
        IDataUtil.put(ic, KEY_MSGSPERTRANSACTION, numMsgs);
        IDataUtil.put(ic, KEY_TRIGGER_USER, triggerUser);      
        IDataUtil.put(ic, KEY_INBOUND_QUEUING, inboundQueuing);
        IDataUtil.put(ic, KEY_MIGRATING, migrating );
        ic.destroy();
        
        return _processorProps;
    }
    
    public static int getMaxInboundReaderThreads()
    {
        return _maxInboundReaderThreads;
    }
    
    public static void setMaxInboundReaderThreads(int maxReaderThreads) throws IOException
    {
        // Updates memory and the top-level entry together, then rewrites the file at the default
        // path.
        _maxInboundReaderThreads = maxReaderThreads;
        
        IDataCursor idc = _configData.getCursor();
        IDataUtil.put(idc, KEY_MAXINBOUNDREADERTHREADS, Integer.toString(maxReaderThreads));
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    } 
    
    public static String getDefaultMsgHistoryTime()
    {
        // The value is read once and cached. When any node along DEFAULTTRANSIENTSTORE, ENDPOINT
        // and MSGHISTORYTIME is missing, the method returns null and tries again on the next call.
        if (_msgHistory == null)
        {
            IDataCursor confCr = _configData.getCursor();
                        
            if (confCr.first(KEY_DEFAULTTRANSIENTSTORE))
            {
                IData tData = (IData) confCr.getValue();
                IDataCursor tDataCr = tData.getCursor();

                if (tDataCr.first("ENDPOINT"))
                {
                    IData endPoint = (IData) tDataCr.getValue();
                    IDataCursor ep_c = endPoint.getCursor();

                    if (ep_c.first("MSGHISTORYTIME"))
                    {
                        _msgHistory = (String)ep_c.getValue();
                    }              
                }
            }
        }
        
        return _msgHistory;
    }
    
    /**
     * Synchronized so that the cache and the nested nodes are updated together. Only
     * MSGHISTORYTIME keys that already exist are overwritten: on the default store's endpoint,
     * producer, publish-on-success producer and consumer; the trigger endpoint and consumer; and
     * the resubmit endpoint and producer. A time of 0 sets them all to "0", including the resubmit
     * store's default of "10".
     */
    public static synchronized void setDefaultMsgHistoryTime(int time) throws IOException
    {
        _msgHistory = Integer.toString(time);
        IDataCursor confCr = _configData.getCursor();
        
        
        if (confCr.first(KEY_DEFAULTTRANSIENTSTORE))
        {
            IData tData = (IData) confCr.getValue();
            IDataCursor tDataCr = tData.getCursor();

            if (tDataCr.first("ENDPOINT"))
            {
                IData endPoint = (IData) tDataCr.getValue();
                IDataCursor ep_c = endPoint.getCursor();

                if (ep_c.first("MSGHISTORYTIME"))
                {
                    IDataUtil.put(ep_c, "MSGHISTORYTIME", _msgHistory);
                }
                
                if (ep_c.first("PRODUCER"))
                {
                    IData prod = (IData) ep_c.getValue();
                    IDataCursor prod_c = prod.getCursor();

                    if (prod_c.first("MSGHISTORYTIME"))
                    {
                        IDataUtil.put(prod_c, "MSGHISTORYTIME", _msgHistory);
                    }              
                    prod_c.destroy();
                }
                
                if (ep_c.first("PUBONSUCCESSPRODUCER"))
                {
                    IData pos = (IData) ep_c.getValue();
                    IDataCursor pos_c = pos.getCursor();

                    if (pos_c.first("MSGHISTORYTIME"))
                    {
                        IDataUtil.put(pos_c, "MSGHISTORYTIME", _msgHistory);
                    }              
                    pos_c.destroy();
                }
                
                if (ep_c.first("CONSUMER"))
                {
                    IData con = (IData) ep_c.getValue();
                    IDataCursor con_c = con.getCursor();

                    if (con_c.first("MSGHISTORYTIME"))
                    {
                        IDataUtil.put(con_c, "MSGHISTORYTIME", _msgHistory);
                    }               
                    con_c.destroy();
                }
                
                ep_c.destroy();                             
            }
            tDataCr.destroy();
        }
        
        // do the same for the trigger store 
        if (confCr.first(KEY_TRIGGERTRANSIENTSTORE))
        {
            IData trData = (IData) confCr.getValue();
            IDataCursor trDataCr = trData.getCursor();

            if (trDataCr.first("ENDPOINT"))
            {
                IData endPointTr = (IData) trDataCr.getValue();
                IDataCursor epTr_c = endPointTr.getCursor();

                if (epTr_c.first("MSGHISTORYTIME"))
                {
                    IDataUtil.put(epTr_c, "MSGHISTORYTIME", _msgHistory);
                }
                
                if (epTr_c.first("CONSUMER"))
                {
                    IData conTr = (IData) epTr_c.getValue();
                    IDataCursor conTr_c = conTr.getCursor();

                    if (conTr_c.first("MSGHISTORYTIME"))
                    {
                        IDataUtil.put(conTr_c, "MSGHISTORYTIME", _msgHistory);
                    }               
                    conTr_c.destroy();
                }
                
                epTr_c.destroy();                   
            }
            trDataCr.destroy();
        }
        
        // do the same for the resubmit store
        
        if (confCr.first(Configurator.KEY_RESUBMITTRANSIENTSTORE))
        {
            IData trData = (IData) confCr.getValue();
            IDataCursor trDataCr = trData.getCursor();

            if (trDataCr.first("ENDPOINT"))
            {
                IData endPointTr = (IData) trDataCr.getValue();
                IDataCursor epTr_c = endPointTr.getCursor();

                if (epTr_c.first("MSGHISTORYTIME"))
                {
                    IDataUtil.put(epTr_c, "MSGHISTORYTIME", _msgHistory);
                }
                
                if (epTr_c.first("PRODUCER"))
                {
                    IData conTr = (IData) epTr_c.getValue();
                    IDataCursor conTr_c = conTr.getCursor();

                    if (conTr_c.first("MSGHISTORYTIME"))
                    {
                        IDataUtil.put(conTr_c, "MSGHISTORYTIME", _msgHistory);
                    }               
                    conTr_c.destroy();
                }
                
                epTr_c.destroy();                   
            }
            trDataCr.destroy();
        }
        
        confCr.destroy();

        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }
    
    public static int getDefaultHighMark()
    {
        return _defaultHighMark;    
    }
    
    public static void setDefaultHighMark(int highMark) throws IOException
    {
        _defaultHighMark = highMark;
        
        IDataCursor idc = _configData.getCursor();
        IDataUtil.put(idc, KEY_DEFAULT_STORE_HIGH_MARK, Integer.toString(highMark));
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    } 
    
    public static int getDefaultLowMark()
    {
        return _defaultLowMark;    
    }
    
    public static void setDefaultLowMark(int lowMark) throws IOException
    {
        _defaultLowMark = lowMark;
        
        IDataCursor idc = _configData.getCursor();
        IDataUtil.put(idc, KEY_DEFAULT_STORE_LOW_MARK, Integer.toString(lowMark));
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    } 
 
    public static String getHostId()
    {
        // Dots become underscores on every read, so "a.b" is returned as "a_b". Requires _hostId
        // to have been set by cleanupDefaultEndpoint or setHostId.
        return _hostId.replace(".", "_");
    }
   
    public static void setHostId(String hostId) throws IOException 
    {
        // The ID is stored exactly as given; getHostId converts it when read.
        _hostId = hostId;
        
        IDataCursor idc = _configData.getCursor();
        // Writes "HOSTID" at the top level of the configuration and in the default endpoint,
        // where cleanupDefaultEndpoint reads it.
        IDataUtil.put(idc, "HOSTID", _hostId);
        idc.destroy();
        // Each getChild returns null once a level is missing, so a tree without a default endpoint
        // only receives the top-level entry.
        IData dEp = getChild(getChild(getChild(getChild(_configData, KEY_TRANSPORTPROPERTIES),
                KEY_BROKERTRANSPORTFACTORY), KEY_ENDPOINTS), KEY_DEFAULT_ENDPOINT);
        if (dEp != null)
        {
            IDataCursor dEpCr = dEp.getCursor();
            IDataUtil.put(dEpCr, "HOSTID", _hostId);
            dEpCr.destroy();
        }
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }

    private static IData getChild(IData parent, String key)
    {
        // A null parent gives null, which lets calls be chained through levels that may be
        // missing.
        if (parent == null)
        {
            return null;
        }
        IDataCursor c = parent.getCursor();
        IData child = IDataUtil.getIData(c, key);
        c.destroy();
        return child;
    }
    
    

	public static int getMaxTriggerExecutionThreads()
	{
		return _maxTriggerExecutionThreads;
	}
	
	/**
	 * Updates memory and the top-level entry, then rewrites the file; the value is not
	 * range-checked.
	 */
	public static void setMaxTriggerExecutionThreads(int maxTriggerExecution) throws IOException
	{
		_maxTriggerExecutionThreads = maxTriggerExecution;
		
		IDataCursor idc = _configData.getCursor();
		IDataUtil.put(idc, KEY_MAXTRIGGEREXECUTIONTHREADS, Integer.toString(maxTriggerExecution));
		idc.destroy();
		_writeToFile(_configData, DEFAULT_CONFIG_FILE);   
	}
	
	public static int getTriggerDocumentStoreThrottle()
	{
		return _triggerDocumentStoreThrottle;
	}
	
	public static void setTriggerDocumentStoreThrottle(int throttle) throws IOException
    {
        // Updates memory and the top-level entry, then rewrites the file.
        _triggerDocumentStoreThrottle = throttle;
        
        IDataCursor idc = _configData.getCursor();
        IDataUtil.put(idc, KEY_TRIGGERDOCUMENTSTORETHROTTLE, Integer.toString(throttle));
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }

	public static int getTiggerExecutionThreadsThrottle()
	{
		return _triggerExecutionThreadsThrottle;
	}
	
	public static void setTriggerExecutionThreadsThrottle(int throttle) throws IOException
    {
        // Updates memory and the top-level entry, then rewrites the file.
        _triggerExecutionThreadsThrottle = throttle;
        
        IDataCursor idc = _configData.getCursor();
        IDataUtil.put(idc, KEY_TRIGGEREXECUTIONTHREADSTHROTTLE, Integer.toString(throttle));
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }

    public static int getOutboundBrokerDocReaderMax()
    {
        return _outboundBrokerDocReaderMax;
    }
    
    public static int getOutboundBrokerDocReaderStepsize()
    {
        return _outboundBrokerDocReaderStepsize;
    }
    
    public static void setOutboundBrokerDocReaderMax(int max) throws IOException
    {
        _outboundBrokerDocReaderMax = max;
        
        IDataCursor idc = _configData.getCursor();
        // An existing key is updated in place; otherwise the key is added to the tree.
        if (idc.first(KEY_OUTBOUNDBROKERDOCREADER_MAX)) {
            idc.setValue(String.valueOf(max));
        } else {
            idc.insertAfter(KEY_OUTBOUNDBROKERDOCREADER_MAX, String.valueOf(max));
        }
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }
    
    public static void setOutboundBrokerDocReaderStepsize(int size) throws IOException {
        
        _outboundBrokerDocReaderStepsize = size;
        
        IDataCursor idc = _configData.getCursor();
        // An existing key is updated in place; otherwise the key is added, before the file is
        // rewritten.
        if (idc.first(KEY_OUTBOUNDBROKERDOCREADER_STEPSIZE)) {
            idc.setValue(String.valueOf(size));
        } else {
            idc.insertAfter(KEY_OUTBOUNDBROKERDOCREADER_STEPSIZE, String.valueOf(size));
        }
        
        idc.destroy();
        _writeToFile(_configData, DEFAULT_CONFIG_FILE);
    }

    /**
     * Returns the store node itself, with PERSISTENCEMODE, NAME, PROPERTIES using dbSize "10", and
     * an ENDPOINT that has only a producer. So setDefaultMsgHistoryTime updates the endpoint and
     * producer entries of this store.
     */
    private static IData createDefaultResubmitConfiguration()
    {
          IData resubmit_config = IDataFactory.create(); 
          IDataCursor resubmit_cr = resubmit_config.getCursor();
          IData tData = IDataFactory.create();
          IDataCursor tDataCr = tData.getCursor();
          
          tDataCr.insertAfter("PERSISTENCEMODE", "persistent");
          tDataCr.insertAfter("NAME", "ISResubmitStore");
          
          IData props = IDataFactory.create();
          IDataCursor propsCr = props.getCursor();
          propsCr.insertAfter("fsdata.dbName", "ISResubmitStore");
          propsCr.insertAfter("fsdata.dbGroup", "DocumentStore");
          propsCr.insertAfter("fsdata.logGroup", "DocumentStore");
          propsCr.insertAfter("fsdata.dbSize","10");
          propsCr.insertAfter("fsdata.logSize","1");
          propsCr.insertAfter("fsdata.dataMaxExtents", "1000");
          propsCr.insertAfter("fsdata.indexMaxExtents", "1000");
          propsCr.insertAfter("fsdata.indexThreshold", "75");
          propsCr.insertAfter("fsdata.dataThreshold", "75");
          propsCr.insertAfter("fsdata.avgBlockSize", "400");
          propsCr.insertAfter("fsdata.blockDevice", "RAF");
          propsCr.insertAfter("fsdata.fullConsistencyCheck", "conditional");
          propsCr.insertAfter("failonopen", "rename");
          propsCr.insertAfter("warnonopen", "rename");
          propsCr.destroy();
          tDataCr.insertAfter("PROPERTIES", props);
          
          
          IData endPoint = IDataFactory.create();
          IDataCursor endPointCr = endPoint.getCursor();
          endPointCr.insertAfter("NAME", "ISResubmitEndPoint");
          // set the message history for the resubmit endpoint to be 10
          endPointCr.insertAfter("MSGHISTORYTIME", "10");
          
          IData prod = IDataFactory.create();
          IDataCursor prodCr = prod.getCursor();
          prodCr.insertAfter("NAME", "ISResubmitProducer");
          prodCr.insertAfter("ACKMODE", "client");
          prodCr.insertAfter("MSGHISTORYTIME", "10");
          prodCr.destroy();
          endPointCr.insertAfter("PRODUCER", prod);
          
         endPointCr.destroy();
         tDataCr.insertAfter("ENDPOINT", endPoint);
         tDataCr.destroy();
         
         resubmit_cr.destroy();
         
         return tData;
    
    }
    
    public static void sleep(int count)
    {
    	try
		{
    		// count is in seconds and is multiplied to milliseconds as an int. An interrupt ends
    		// the sleep early and is not raised again.
    		Thread.sleep(count * 1000);
		}
		catch (InterruptedException e)
		{
			;	// ignored
		}
		
    }
    
    
    /**
     * Returns the DB Group for the default Store
     */
    public static String getDefaultStoreDBGroup(){
        String ret = getStoreProperty(KEY_FSDATA_DBGROUP, _defaultStore);
        return ret;
    }

    /**
     * Returns the DB Size for the default Store, or -1 if not set
     */
    public static long getDefaultStoreDBSize(){
        long ret = -1;
        // A stored "25" returns 25L. A missing store or key returns -1, and a value that is not a
        // number throws NumberFormatException.
        String sret = getStoreProperty(KEY_FSDATA_DBSIZE, _defaultStore);
        if (null != sret) {
            ret = Long.valueOf(sret);
        }
        return ret;
    }

    /**
     * Returns the Log Size for the default Store, or -1 if not set
     */
    public static long getDefaultStoreLogSize(){
        long ret = -1;
        String sret = getStoreProperty(KEY_FSDATA_LOGSIZE, _defaultStore);
        if (null != sret) {
            ret = Long.valueOf(sret);
        }
        return ret;
    }

    /**
     * Returns the DB Group for the Trigger Store
     */
    public static String getTriggerStoreDBGroup(){
        // Reads fsdata.dbGroup from the trigger store's PROPERTIES node, or null when the store or
        // key is absent.
        String ret = getStoreProperty(KEY_FSDATA_DBGROUP, _triggerStore);
        return ret;
    }

    /**
     * Returns the DB Size for the Trigger Store, or -1 if not set
     */
    public static long getTriggerStoreDBSize(){
        long ret = -1;
        String sret = getStoreProperty(KEY_FSDATA_DBSIZE, _triggerStore);
        // Same parsing as the default-store getter: a missing value gives -1.
        if (null != sret) {
            ret = Long.valueOf(sret);
        }
        return ret;
    }

    /**
     * Returns the Log Size for the Trigger Store, or -1 if not set
     */
    public static long getTriggerStoreLogSize(){
        long ret = -1;
        String sret = getStoreProperty(KEY_FSDATA_LOGSIZE, _triggerStore);
        if (null != sret) {
            ret = Long.valueOf(sret);
        }
        return ret;
    }

    
    /**
     * Returns null when the key or store is null, or when the store has no PROPERTIES node;
     * otherwise it returns the string under the key inside PROPERTIES.
     */
    private static String getStoreProperty(String key, IData storeInfo) {
        if (null == key || null == storeInfo) {
            return null;
        }
        String ret = null;
        IData storeProps = null;
        IDataCursor pc = storeInfo.getCursor();
        if (pc.first(KEY_PROPERTIES)) {
            storeProps = (IData) pc.getValue();
            if (null != storeProps) {
                IDataCursor ic = storeProps.getCursor();
                ret = IDataUtil.getString(ic, key);
                ic.destroy();
            }
        }
        pc.destroy();
        return ret;
    }

	public static boolean isISClustered()
	{
		return _isISClustered;
	}
	
	public static boolean isClientPrefixShared()
	{
		return _isClientPrefixShared;
	}
	
	public static boolean isISClusteredOrClientPrefixShared()
	{
		// True when either the server is clustered or the default endpoint marks the client prefix
		// as shared.
		return _isISClustered || _isClientPrefixShared;
	}
	
}
