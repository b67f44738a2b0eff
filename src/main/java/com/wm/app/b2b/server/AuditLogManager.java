/*
 * Sets up server auditing and routes audit traffic to its loggers. Init builds the audit
 * configuration, registers the built-in record types, sizes the core audit connection pool and
 * starts the auditing component. As a link in the service invoke chain, it records the start,
 * retry, end and failure of each service call. Static entry points write to and read from the
 * session, error, security, guaranteed delivery, service, service-association and messaging
 * loggers, and they depend on init having created those loggers, the configurator and the
 * administrator. Service calls share an IAuditRuntime context stack held by the invoke state:
 * preProcess pushes a context and postProcess pops it. The class also reacts to JDBC pool and UM
 * queue state by switching fail-fast mode on the audit loggers bound to the affected data source.
 */
package com.wm.app.b2b.server;

import com.zallador.net.IPAddressUtil;
import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationAdmin;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmCompositeAuditLogger;
import com.talrero.sc.auditing.logger.IWmFailableQueueLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.audit.impl.AuditRuntime;
import com.wm.app.b2b.server.audit.AuditDBDestinationListener;
import com.wm.app.b2b.server.audit.AuditUtils;
import com.wm.app.b2b.server.audit.ErrorAuditLogger;
import com.wm.app.b2b.server.audit.GDInAuditLogger;
import com.wm.app.b2b.server.audit.GDOutAuditLogger;
import com.wm.app.b2b.server.audit.MessagingAuditLogger;
import com.wm.app.b2b.server.audit.SecurityAuditLogger;
import com.wm.app.b2b.server.audit.ServiceAssocAuditLogger;
import com.wm.app.b2b.server.audit.ServiceAuditLogger;
import com.wm.app.b2b.server.audit.SessionAuditLogger;
import com.wm.app.b2b.server.audit.config.AuditConfigRule;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.audit.reader.AuditLogReader;
import com.wm.app.b2b.server.audit.um.AuditUMDataSource;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAliasLoader;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.AuditLoggingQuiesceHandler;
import com.wm.app.b2b.server.resources.AuditDecodeBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.security.SecurityEventConf;
import com.wm.app.jdbc.JDBCConnectionPool;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolChangeListener;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.resources.SecurityMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.UUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.NamingException;

/**
 * The AuditLogManager provides an audit of events for the server.  
 * Different types of auditing include Service, Session, Error, 
 * Document, Transaction, and Guaranteed Delivery. 
 *
 **/

public final
class AuditLogManager 
    implements InvokeChainProcessor,
               AuditConfigConstants,
                       IJDBCConnPoolChangeListener
{
    
    /**
     * Singleton assigned as one of the last steps of init, after the loggers exist and before
     * listener and quiesce registration. It stays null if init throws before that point, and
     * getInstance checks this to decide whether to run init.
     */
    private static AuditLogManager _instance = null;

    /**
     * Auditing component administrator, set in initAuditingComponent. stop,
     * registerDBDestinationListeners and both fail-fast methods use it, so they need init to have
     * run first.
     */
    private static IWmAuditingAdministrator _admin;

    /**
     * Set as the first step of init. Logger registration, connection sizing, enable and disable
     * calls and getAuditServerId all read it; before init, getAuditServerId falls back to host and
     * port.
     */
    private static AuditConfigurator auditConfigurator;

    private static boolean        securityAuditingLicensed = false; // should only be true if the license permits security audit.
    /**
     * Guaranteed delivery licensing flag. It starts false and changes only through
     * setGDLogLicensed; isGDLogLicensed reads it back.
     */
    private static boolean        gdAuditingLicensed		= false;


    /** Cached server id returned by getAuditServerId. */
    private static String serverId = null;

    // Document auditing is skipped while this is set
    private static boolean localStore = true;

    /**
     * The auditDateFormat is used to parse the enqueue time of audited documents.
     */
    private static SimpleDateFormat auditDateFormat = 
        new SimpleDateFormat(Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"), Locale.getDefault());

    /**
     * Session Logger
     */
    private static SessionAuditLogger _sessionLogger;
    /**
     * Created in createAuditLoggers. errorLog checks it for null, so errors reported before init
     * are skipped instead of written.
     */
    private static ErrorAuditLogger _errorLogger;
    /**
     * Guaranteed delivery inbound transaction logger
     */
    private static GDInAuditLogger _gdInLogger;
    /**
     * Guaranteed delivery outbound transaction logger
     */
    private static GDOutAuditLogger _gdOutLogger;
    /**
     * Service logger shared by the invoke chain (start, retry, end and error entries), the
     * auditLog overloads, isPipeLineMust and getAuditLog.
     */
    private static ServiceAuditLogger _serviceLogger;
    private static ServiceAssocAuditLogger _serviceAssocLogger;
    /**
     * Security logger. isSecurityLogEnabled treats a null value, as before init, as disabled.
     */
    private static SecurityAuditLogger _securityLogger;
    /**
     * Messaging logger. isMessagingLogEnabled treats a null value, as before init, as disabled.
     */
    private static MessagingAuditLogger _messagingLogger;

    /** 
     *  Used to decode the service statistics
     */
    private static AuditDecodeBundle _decodeTable = new AuditDecodeBundle();

    /** 
     *  Messages for security log entries
     */
    private static SecurityMsgBundle _securityBundle = new SecurityMsgBundle();

    /**
     * Created and registered with the QuiesceModeManager at the end of init. It has package
     * visibility, so other classes in this package can reach it.
     */
    static AuditLoggingQuiesceHandler auditLoggingQuiesceHandler;

    private static boolean gParanoidAccessExceptionLogging              = false;


    /** Standard record tags */
    public static final String RECTYPE_SERVICE          = "com.wm.app.b2b.server.audit.type.ServiceRecordType";
    public static final String RECTYPE_SVCASSOC         = "com.wm.app.b2b.server.audit.type.ServiceAssocRecordType";
    public static final String RECTYPE_SVCCUSTFLD       = "com.wm.app.b2b.server.audit.type.ServiceCustomFldRecordType";
    public static final String RECTYPE_SESSION          = "com.wm.app.b2b.server.audit.type.SessionRecordType";
    public static final String RECTYPE_ERROR            = "com.wm.app.b2b.server.audit.type.ErrorRecordType";
    public static final String RECTYPE_DOCUMENT         = "com.wm.app.b2b.server.audit.type.DocumentRecordType";
    public static final String RECTYPE_SECURITY         = "com.wm.app.b2b.server.audit.type.SecurityRecordType";
    public static final String RECTYPE_TXIN             = "com.wm.app.b2b.server.audit.type.TxInRecordType";
    public static final String RECTYPE_TXOUT            = "com.wm.app.b2b.server.audit.type.TxOutRecordType";
    public static final String RECTYPE_MESSAGING        = "com.wm.app.b2b.server.audit.type.MessagingRecordType";

    /** Standard request document fields */
    public static final String SESSION_SCHEMANAME    = "wMSession";
    public static final String WMSERVER4X_SCHEMANAME = "wMService4X";
    public static final String WMCUSTOMDATA4X_SCHEMANAME = "wMCustomData4X";
    public static final String WMDOCUMENT_SCHEMANAME = "wMDocument";
    public static final String PROCESS_SCHEMANAME    = "wMProcess";
    public static final String SECURITY_SCHEMANAME   = "wMSecurity";
    public static final String TXIN_SCHEMANAME       = "wMTxIn";
    public static final String TXOUT_SCHEMANAME      = "wMTxOut";
    public static final String ERROR_SCHEMANAME      = "wMError";
    public static final String ISMJOURNAL_SCHEMANAME = "wMIsmJournal";
    public static final String ISMWSDL_SCHEMANAME    = "wMIsmWsdl";
    public static final String SERVICE_SCHEMANAME    = "wMService";
    

    public static final int CONTEXTASSOC             = 1;
    public static final int SERVICE                  = 2;

    /** log entry field names */
    public static final String TX_STATUS     = "TxStatus";
    public static final String TX_MSG        = "TxMsg";
    public static final String TX_ERRMSG     = "TxErrMsg";
    public static final String ERRSTACKTRACE = "ErrStackTrace";
    public static final String ERRORMSG      = "ErrorMessage";
    public static final String SERVICENAME   = "ServiceName";
    public static final String SERVICESTACK  = "ServiceStack";
    public static final String CUSTOMCTXID   = "CustomContextID";
    public static final String AUDITEDPARENTID = "AuditedParentID";
    public static final String CLIENTAPPLICATION = "ClientApplication";
    public static final String REQUESTSIZE   = "RequestSize";
    public static final String ACTION        = "Action";
    public static final String PARENT_CTX_ID = "ParentContextID";
    public static final String JOURNALLOGENTRY = "JournalLogEntry";
    public static final String INTERFACEDEFINITIONURL = "InterfaceDefinitionUrl";
    public static final String INTERFACESCHEMAURL = "InterfaceSchemaUrl";
    public static final String INTERFACEDEFINITION = "InterfaceDefinition";
    public static final String INTERFACESCHEMA = "InterfaceSchema";
    public static final String INVOCATIONURL = "InvocationUrl";
    public static final String INVOCATIONPROTOCOL = "InvocationProtocol";

    public static final String SESSION_STATE = "SessionState";
    public static final String SESSION_NAME  = "SessionName";
    public static final String SESSION_RPCS  = "Rpcs";
    public static final String SESSION_AGE   = "Age";
    

    public static final String SEC_EVENT_TYPE   = "TYPE";
    public static final String SEC_EVENT_RESULT = "RESULT";
    public static final String SECURITY_MSG     = "MESSAGE";

    public static final int FALSE = 0;
    public static final int TRUE  = 1;

    public static final String RESUBMITTABLE = "Resubmittable";
    public static final String PIPELINE      = "Pipeline";
    public static final String PIPELINEFLAG  = "PipelineFlag";
    public static final String SERVERID      = "ServerID";
    public static final String DURATION      = "Duration";
    public static final String SYSTEMDATA    = "SystemData";

    public static final String CLIENTID      = "ClientID";
    public static final String USERID        = "UserID";
    public static final String SESSIONID     = "SessionID";


    public static final String MESSAGING_MODE        = "MODE";
    public static final String MESSAGING_MSG         = "MESSAGE";
    public static final String MESSAGING_UUID        = "UUID";
    public static final String MESSAGING_ALIAS       = "ALIAS";
    public static final String MESSAGING_DESTINATION = "DESTINATION";
    public static final String MESSAGING_MESSAGE_ID  = "MESSAGEID";
    public static final String MESSAGING_TRIGGER     = "TRIGGER";

    /**
     * Messaging log levels, ordered from least to most detailed by value: 0, 1, 2.
     */
    public static final int    MESSAGING_INFO        = 0;
    public static final int    MESSAGING_DEBUG       = 1;
    public static final int    MESSAGING_TRACE       = 2;


    public static final String AUDIT_CTX_ID      = "ContextID";
    public static final String GLOBALDATA        = "GlobalData";
    public static final String GLOBALDATAFLAG    = "GlobalDataFlag";
    public static final String EXTERNAL_ID       = "ExternalID";
    public static final String STATUS            = "Status";
    public static final String STATUS_KEY        = "STATUS";


    public static final String PROCESSKEY        = "ProcessKey";
    public static final String PARENTSTEPID      = "ParentStepID";
    public static final String STEPID            = "StepID";
    public static final String SOURCESTEPID      = "SourceStepID";
    public static final String TARGETSTEPID      = "TargetStepID";
    public static final String ROLENAME          = "RoleName";
    public static final String USERNAME          = "UserName";
    public static final String SYSTEM            = "System";

    public static final String FIELDS            = "Fields";
    public static final String FIELDNAME         = "FieldName";
    public static final String FIELDALIAS        = "FieldAlias";
    public static final String FIELDVALUE        = "FieldValue";
    public static final String FIELDVALUEFLAG    = "FieldValueFlag";
    public static final String STRINGVALUE       = "StringValue";
    public static final String NUMBERVALUE       = "NumberValue";
    public static final String DATEVALUE         = "DateValue";

    public static final String ENTRYTYPE         = "EntryType";
    public static final String FULLMESSAGE       = "FullMessage";
    public static final String BRIEFMESSAGE      = "BriefMessage";
    public static final String ERRORMESSAGE      = "ErrorMessage";

    public static final String INSTANCEID        = "InstanceID";
    public static final String PARENTINSTANCEID  = "ParentInstanceID";
    public static final String ACTIVATIONID      = "ActivationID";
    public static final String AUDITID           = "AuditID";
    public static final String AUDITTYPE         = "AuditType";
  
    public static final String INTEGRATIONNAME   = "IntegrationName";
    public static final String COMPONENTNAME     = "ComponentName";
    public static final String PROCESSSTEPCONTEXT= "ProcessStepContext";

    public static final String ADAPTERNAME       = "AdapterName";
    public static final String ADAPTERTYPE       = "AdapterType";
    public static final String ENQUEUETIMESTAMP  = "EnqueueTimestamp";
    public static final String EXTERNALSERVERID  = "ExternalServerID";
    public static final String AUDITTIMESTAMP    = "AuditTimestamp";

    // Document fields
    public static final String DOCUMENTID  = "DocumentID";
    public static final String DOCUMENTNAME      = "DocumentName";
    public static final String DOCUMENT      = "Document";

    // StepIteration for step entries
    public static final String STEPITERATION         = "StepIteration";
    public static final String SOURCESTEPITERATION   = "SourceStepIteration";
    public static final String INSTANCEITERATION     = "InstanceIteration";
    public static final String PARENTINSTANCEITERATION       = "ParentInstanceIteration";


    // status constants
    public static final int STATUS_STARTED    = 1;
    /**
     * Each status from ENDED to REASSIGNED doubles the previous one, giving single-bit values:
     * STARTED 1, ENDED 2, FAILED 4, SUSPENDED 8, WAITING 16, and so on up to REASSIGNED 16384.
     */
    public static final int STATUS_ENDED      = STATUS_STARTED << 1;
    public static final int STATUS_FAILED     = STATUS_ENDED << 1;
    public static final int STATUS_SUSPENDED  = STATUS_FAILED << 1;
    public static final int STATUS_WAITING    = STATUS_SUSPENDED << 1;
    public static final int STATUS_CACHED     = STATUS_WAITING << 1;
    public static final int STATUS_EXPIRED    = STATUS_CACHED << 1;
    public static final int STATUS_MESSAGE    = STATUS_EXPIRED << 1;
    public static final int STATUS_USERDATA   = STATUS_MESSAGE << 1;
    public static final int STATUS_TOO_MANY_TRIES = STATUS_USERDATA << 1;
    public static final int STATUS_CANCELLED  = STATUS_TOO_MANY_TRIES << 1;
    public static final int STATUS_RESUMED    = STATUS_CANCELLED << 1;
    public static final int STATUS_ACTIVATED  = STATUS_RESUMED << 1;
    public static final int STATUS_REQUEUED   = STATUS_ACTIVATED << 1;
    public static final int STATUS_REASSIGNED = STATUS_REQUEUED << 1;
    /**
     * Not a single bit: 1 << 15 is 32768, plus 2 gives 32770. This places it above every shifted
     * status.
     */
    public static final int STATUS_INDOUBT    = (1 << 15) + 2;
    /**
     * 32770 - 1 = 32769, one below STATUS_INDOUBT.
     */
    public static final int STATUS_REJECTED   = STATUS_INDOUBT - 1;
    /**
     * Fixed values just above STATUS_INDOUBT (32772, 32776, 32777). Unlike the shifted statuses,
     * they are not single-bit flags.
     */
    public static final int STATUS_RETRIED            = 32772;
    public static final int STATUS_ACTIVITY           = 32776;
    public static final int STATUS_RESUBMITTED_ERRORONLY 	= 32777;

    // status constants for TxIn, TxOut
    public static final int STATUS_BEGIN = 1;
    /**
     * These share the values 1 and 2 with STATUS_STARTED and STATUS_ENDED, so a status number
     * alone does not show which set it belongs to.
     */
    public static final int STATUS_OK    = 2;

    // transaction system constants
    public static final int SYSTEM_IS    = 1;
    public static final int SYSTEM_WF    = 2;

    // transaction status constants
    public static final int TXSTATUS_START          = 1;
    public static final int TXSTATUS_STOP           = 2;
    public static final int TXSTATUS_DISABLE        = 3;
    public static final int TXSTATUS_CREATE			= 4;
    public static final int TXSTATUS_END            = 5;
    public static final int TXSTATUS_EXPIRE         = 6;
    public static final int TXSTATUS_RESET_LOG      = 7;
    public static final int TXSTATUS_RESET_LOGSTREAM = 8;
    public static final int TXSTATUS_RESET_LOGWRITER = 9;
    public static final int TXSTATUS_JOB_STARTED    = 10;
    public static final int TXSTATUS_JOB_RESTARTED  = 11;
    public static final int TXSTATUS_RETRY_LIMIT    = 12;
    public static final int TXSTATUS_INVOKE    		= 13;
    public static final int TXSTATUS_RETRIEVE_COMPLETED_JOB		 = 14;
    
    public static final int TXSTATUS_RETRIEVE_ERROR	= 15;

    public static final int TXSTATUS_EXECUTE        = 16;
    public static final int TXSTATUS_JOB_ERROR        = 17;
    public static final int TXSTATUS_JOB_SUCCESS        = 18;
    public static final int TXSTATUS_RESTART           = 19;
    public static final int TXSTATUS_EXPIRE_HEURISTIC = 20; 	
    public static final int TXSTATUS_HEURISTIC_RETRY =21;
    public static final int TXSTATUS_HEURISTIC_FAIL =22;
  
    public static final int TXSTATUS_JOB_DATA_RETRIEVED = 23;
    public static final int TXSTATUS_JOB_DATA_RETRIEVAL_ERROR = 24;
   
    public static final int TXSTATUS_MAPPED_TID = 25;
    
    // End One Way Service Success
    public static final int TXSTATUS_END_ONEWAY = 26;

  
    // value used for null
    public static final int NULL_VALUE        = 0;
 
    

    /**
     *  Returns the instance, initializing it on first use.
     */
    public static AuditLogManager getInstance()  { 
        // Lazy initialisation: the first caller runs the full init. If init throws, the exception
        // is discarded and _instance stays null, so this returns null and a later call runs init
        // again.
        if (_instance == null) {
            try {
                init();
            } catch (Exception ex) {
            }
        }
        return _instance; 
    }
    
    private AuditLogManager() {
        // private constructor to force getInstance usage.
    }

    /** Service statistics decoder */
    protected static String getDecodedString(String keyRoot, int value) {
        // When keyRoot is null, the result is the literal text "null", not a null reference.
        String str = "null"; // default just in case there is no match.
        if (null != keyRoot)
        {
            // The lookup key is the root with the decimal value appended; for example, root
            // "status" and value 2 give "status2". The bundle's answer for that key is returned as
            // is.
            String key = keyRoot + Integer.toString(value);
            str = (String)_decodeTable.handleGetObject(key);
        }
        return str; 
    }

    @Override
    public void process(
			Iterator chain, 
			BaseService svc, 
			IData pipeline, 
			ServiceStatus status) 
	throws ServerException 
    {
        // The current thread's invoke state carries the audit runtime whose context stack
        // preProcess pushes and postProcess pops.
        InvokeState state = InvokeState.getCurrentState();
        IAuditRuntime auditRt = state.getAuditRuntime();
        
        // retry specific vars
        int count = 0, retryCount=0;
        
        // get the retry counts for top services only
        if(status.isTopService() || status.isTopSoapService()) {
        	// Only top-level calls take part in retries. Nested services keep count and retryCount
        	// at 0, so they always take the first-attempt path in preProcess and never rethrow the
        	// runtime exception below.
        	count = state.getRetryCounter();
        	retryCount = state.getRetryCount();
        }

        // Pre-process
        preProcess(svc, pipeline, status, auditRt,count);
        
        // Exceptions from the rest of the chain are recorded on the status instead of being
        // propagated. This lets postProcess close the audit record, except on the retry rethrow
        // below.
        try {
            // Pass to the next InvokeChainProcessor in the running chain
            if (chain.hasNext()) {
                ((InvokeChainProcessor)chain.next()).process(chain, svc, pipeline, status);
            }
        } catch(ISRuntimeException isre) {
    		status.setException(isre);
    		
    		// if max Attempts have not already been reached, then throw previous exception so this can be handled appropriately
    		if((count+1) <= retryCount || retryCount == -1) {
    			throw isre;
    		}
    	}catch (ServerException e) {
        	status.setException(e);
        } catch (Throwable t) {
        	// Any other throwable, errors included, is wrapped in an InvokeException. postProcess
        	// unwraps it again to report the underlying cause.
        	status.setException(new InvokeException(t));
        }

        // Post-process
        postProcess(svc, pipeline, status, auditRt);

    }

    
    /**
     * Opens the audit record for one attempt of a service call. On the first attempt, a non-system
     * service gets a new audit context, which is also pushed as the audited context when the
     * service logger decides to audit this service. A retry only writes a retry entry and pushes
     * no context.
     */
    private void preProcess(
			    BaseService		svc, 
			    IData			pipeline, 
			    ServiceStatus	status,
			    IAuditRuntime	auditRt,
			    int count) throws ServerException 
    {
        AuditRuntimeInfo aRuntimeInfo = status.getAuditRuntimeInfo();
        
        if(count == 0) {
		    // get a new audit runtime
		    if (!svc.isSystemService()) {
		        String auditCtx = auditRt.pushContext();
		        if (_serviceLogger.auditThisService(svc, aRuntimeInfo)) {
		            auditRt.pushAuditedContext(auditCtx);
		        }
		    }
		    // The start entry is written for system services too; only the context push above is
		    // limited to non-system services.
		    _serviceLogger.auditLogStart(svc, pipeline, aRuntimeInfo, UserManager.adminUser);
		    // Stored back on the status, where postProcess reads it again to close the record.
		    status.setAuditRuntimeInfo(aRuntimeInfo);
        }else {
        		_serviceLogger.auditLogRetry(svc, pipeline, aRuntimeInfo, UserManager.adminUser);
		    status.setAuditRuntimeInfo(aRuntimeInfo);
        }	
	}
    
    /**
     * Closes the audit record. With no exception on the status it writes an end entry; otherwise
     * it runs error processing and writes an error entry. It then pops the contexts that
     * preProcess pushed.
     */
    private void postProcess(BaseService svc, IData pipeline, ServiceStatus status, IAuditRuntime auditRt) throws ServerException 
    {
        AuditRuntimeInfo aRuntimeInfo = status.getAuditRuntimeInfo();
        Exception serviceException = status.getException();
        
        if (serviceException == null) {
            _serviceLogger.auditLogEnd(svc, pipeline, aRuntimeInfo, UserManager.adminUser);
        } else {
        	Throwable realThrow = serviceException; // defaults to the exception generated by this service 
        	
        	// if the exception is a wrapped exception Invoke exception, unwrap it.
        	if ((serviceException instanceof InvokeException) && (serviceException.getCause() != null))
			{
				realThrow = ((InvokeException)serviceException).getCause(); 
			}
        	
        	// if the user is the default user and the inbound request HTTP Header didn't contain Authorization, don't log the
        	// access error.  Exception is if strict logging is set.
            HttpHeader header = null; 
            InvokeState state = InvokeState.getCurrentState();

        	if (null != state )
        	{
        		ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
            	if ((protocolInfo != null) && (protocolInfo instanceof ProtocolState))
            	{
                    ProtocolState protocolState = (ProtocolState) protocolInfo;
					if (protocolState.getReqHdr() != null)
					{
						// The HTTP request header is fetched only when the current protocol state
						// has a request header, so header stays null for invokes without one.
						header = com.wm.app.b2b.server.Service.getHttpRequestHeader();
					}
            	}
            }
            
        	// do not audit log if strict behavior is not set and
        	// the user is the default user and the header Authorization is not set (HTTP invoke origin only)
        	if ((!(realThrow instanceof AccessException) || 
               (UserManager.getDefaultUser() != state.getUser()) ||
               (header == null) ||
               (header.getFieldValue("Authorization") != null) || 
               (Service.isCalledFromInvokeDirective() == false) ||
               Boolean.getBoolean("watt.server.strictAccessExceptionLogging")) 
            )
            {
                // The error is processed and logged unless all of these hold at once: an
                // AccessException, the default user, an HTTP header without an Authorization
                // field, a call from the invoke directive, and
                // watt.server.strictAccessExceptionLogging unset. Example: an anonymous HTTP
                // request with no credentials that is refused access is not logged, but the same
                // request carrying an Authorization header is.
                ErrorManager.processError(realThrow, svc, pipeline, status);
                _serviceLogger.auditLogError(svc, pipeline, aRuntimeInfo, realThrow.toString(), UserManager.adminUser);
            }
        }

        if (!svc.isSystemService()) {
            // Pops only for non-system services, matching the push in preProcess. The audited
            // context is popped only when it equals the context just popped, which is the case
            // when preProcess pushed it as audited.
            String auditCtx = auditRt.popContext();
            String currentAuditedId = auditRt.getCurrentAuditedContextId();
            if (auditCtx != null && auditCtx.equals(currentAuditedId))  {
                auditRt.popAuditedContext();
            }
        }
    }


    /**
     * Binds an audit data source to the JNDI context for every Universal Messaging connection alias.
     */
    private static void initializeUMDataSource() throws AuditException {
        UMConnectionAliasLoader umLoader;
        Collection<UMConnectionAlias> connectionAliases;
        try {
            umLoader = UMConnectionAliasLoader.instance();
            connectionAliases = umLoader.getConnectionAliases();
            if (null != connectionAliases) {
                // JNDI is initialised only when the alias loader returns a collection. Each alias
                // name is then bound to its own AuditUMDataSource with the "um" argument.
                JNDIContextHelper.init();
                AuditUMDataSource umDataSource;
                for (UMConnectionAlias alias : connectionAliases) {
                    umDataSource = new AuditUMDataSource(alias.getName());
                    JNDIContextHelper.bindToJNDIContext(alias.getName(), umDataSource, "um");
                }
            }
        } catch (NamingException ex) {
            // A naming failure is rethrown as AuditException, which makes init fail.
            throw new AuditException(ex);
        }
    }
   

    /**
     * Initializes the audit configuration, registers the built-in loggers,
     * starts the auditing component and creates all the audit loggers.
     * @throws IOException 
     * @throws AuditException 
     */
    public static void init() throws IOException, AuditException {
        // The configurator comes first because logger registration, the config defaults and
        // connection sizing below all read from it.
        auditConfigurator = AuditConfigurator.instance();
        AuditConfigUtil.setAuditConfigurator(auditConfigurator);
        AuditConfigUtil.ensureConfigFilesExist();
        auditConfigurator.init();
    	
        registerBuiltInLoggers();
        // Pool sizing and the UM data source bindings run before initAuditingComponent passes the
        // JNDI context to the auditing component.
        ensureMinimumDBConnections();
        initializeUMDataSource();
        
        // localStore starts true. On the first init, XOR with the availability of the core audit
        // database clears it when that database is available, which turns on document auditing in
        // auditLogDocument.
        localStore ^= AuditConfigRule.isDatabaseAvailable(AuditConfigurator.ISCOREAUDIT_DSNAME);
        
        initAuditingComponent();
        // This step needs _admin, which initAuditingComponent has just set.
        registerDBDestinationListeners();

        if (AuditFieldType.databaseDoesNotSetCharOctetLength()) {
            JournalLogger.logWarning(27, 95);
        }

        createAuditLoggers();
        // The instance is created only after the loggers exist, so a non-null getInstance result
        // means the logger fields are set.
        _instance = new AuditLogManager();
        
        // add the AuditLogManager as a Connection Pool Change Listener
        JDBCConnectionPool.registerJDBCConnPoolChangeListener(_instance);
        
        // A new quiesce handler is created and registered on every call to init.
        auditLoggingQuiesceHandler = new AuditLoggingQuiesceHandler();
        QuiesceModeManager quiesceModeManager = QuiesceModeManager.getInstance();
        quiesceModeManager.registerHandler(auditLoggingQuiesceHandler);
        
        return;
    }

	private static void initAuditingComponent() throws AuditException {
		// Auditing is stopped and cleared first so that repeated calls to init()
		// start from a clean component.
		try {
	        _admin = WmAuditingComponent.getAdministrator();
	        
	        WmAuditingImpl adminImpl = (WmAuditingImpl)_admin;
	        adminImpl.killAuditing();
	        
	        // Configured from AuditConfig.xml with the JDBC JNDI context. A start that returns
	        // false only writes a journal warning, while a WmAuditException makes init fail as an
	        // AuditException.
	        _admin.configure( "AuditConfig.xml", JDBCConnectionManager.getJNDIContext() );
	        boolean started = _admin.startAuditing();
	        if (started) {
		        JournalLogger.logInfo(13, 95);
	        } else {
		        JournalLogger.logWarning(14, 95);
	        }
		} catch (WmAuditException wmae) {
			throw new AuditException(wmae);
		}
	}
    
    private static void registerDBDestinationListeners() {
        // Each database destination gets one new AuditDBDestinationListener; other destination
        // kinds get none.
        Iterator<String> iter = _admin.getDestinationNames().iterator();
        
        while (iter.hasNext()) {
            String destName = iter.next();
            IWmAuditDestinationAdmin destAdmin = _admin.getAuditDestinationAdmin(destName);
            if (destAdmin instanceof IWmAuditDatabaseDestinationAdmin) {
                AuditDBDestinationListener listener = new AuditDBDestinationListener();
                ((IWmAuditDatabaseDestinationAdmin)destAdmin).addDatabaseDestinationListener(listener);
            }
        }
    }

    /**
     * Creates the server side audit loggers.
     */
    private static void createAuditLoggers() throws AuditException {
        // One instance per logger kind. These fields back the static write and read methods, so
        // those methods require init to have run.
        _sessionLogger = new SessionAuditLogger();
        _errorLogger = new ErrorAuditLogger();
        _securityLogger = new SecurityAuditLogger();
        _gdInLogger = new GDInAuditLogger();
        _gdOutLogger = new GDOutAuditLogger();
        _serviceLogger = new ServiceAuditLogger();
        _serviceAssocLogger = new ServiceAssocAuditLogger();
        _messagingLogger = new MessagingAuditLogger();
    }
    
    
    private static void registerBuiltInLoggers() throws AuditException {
            // Nine record types are registered unconditionally, each with the shared defaults. The
            // ServiceActivity record type reuses the Service Logger defaults under its own record
            // type.
            AuditLoggerRegistrar.registerLogger(RECTYPE_SERVICE, 	    // Service Logger
                    createConfigDefaults("Service Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_SVCASSOC, 	// ServiceAssoc Logger
                    createConfigDefaults("ServiceAssoc Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_SESSION, 	// Session Logger
                    createConfigDefaults("Session Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_ERROR, 	    // Error Logger
                    createConfigDefaults("Error Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_SECURITY, 	// Security Logger
                    createConfigDefaults("Security Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_TXIN, 	    // Guaranteed Delivery Inbound Logger
                    createConfigDefaults("Guaranteed Delivery Inbound Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_TXOUT, 	    // Guaranteed Delivery Outbound Logger
                    createConfigDefaults("Guaranteed Delivery Outbound Logger"));
            AuditLoggerRegistrar.registerLogger(RECTYPE_MESSAGING, 	// Messaging Logger
                    createConfigDefaults("Messaging Logger"));
            AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.ServiceActivityRecordType",
                    createConfigDefaults("Service Logger"));

            // The Document and Service Custom Field record types are registered only when the core
            // audit database is available. The custom field logger copies the Service Logger's
            // current backoff, retries, asynchronous and guaranteed settings from the
            // configurator, which init has already loaded.
            boolean coreAuditDB = AuditConfigRule.isDatabaseAvailable(AuditConfigurator.ISCOREAUDIT_DSNAME);
            if (coreAuditDB) {
                AuditLoggerRegistrar.registerLogger(RECTYPE_DOCUMENT, 	    // Document Logger
                         createConfigDefaults("Document Logger"));
                AuditLoggerDefaultConfig config =
                    auditConfigurator.getAuditLogger("Service Logger");
                AuditLoggerRegistrar.registerLogger(RECTYPE_SVCCUSTFLD,        // Service Custom Field Logger
                         createConfigDefaults("Service Custom Field Logger", config.getBackoff(),
                                 config.getRetries(), config.isAsynchronous(), config.isGuaranteed()));
            }
    }
    
    private static AuditLoggerDefaultConfig createConfigDefaults(String loggerName,
                                                                 long backoff,
                                                                 int retries,
                                                                 boolean isAsynchronous,
                                                                 boolean isGuaranteed) {
        // Loggers that may not use the file system get a database destination by default. Both the
        // database and the file system destination names and URIs are filled in either way.
        boolean useDatabase = !AuditConfigRule.canHaveFSAsDestination(loggerName);
        AuditLoggerDefaultConfig cfg = 
            new AuditLoggerDefaultConfig(loggerName);
        cfg.setQueueName(AuditConfigRule.getDefaultQueueName(loggerName));
        cfg.setDestinationDatabase(useDatabase);
        cfg.setAsynchronous(isAsynchronous);
        cfg.setGuaranteed(isGuaranteed);
        cfg.setRetries(retries);
        cfg.setBackoff(backoff);
        // The enabled flag comes from the configurator's defaults for this logger name, not from a
        // fixed value.
        cfg.setEnabled(auditConfigurator.getDefaultsLoggerEnabled(loggerName));
        cfg.setDBDestinationName(AuditConfigRule.getDefaultsDefaultDatabaseName(loggerName));
        cfg.setDBDestinationUri(AuditConfigRule.getDefaultsDefaultDatabaseUri(loggerName));
        cfg.setFSDestinationName(AuditConfigRule.getDefaultsDefaultFSName(loggerName));
        cfg.setFSDestinationUri(AuditConfigRule.getDefaultsDefaultFSUri(loggerName));
        
        return cfg;
    }
    
    private static AuditLoggerDefaultConfig createConfigDefaults(String loggerName) {
        // Shared defaults for the built-in loggers: backoff 5000, 3 retries, synchronous and not
        // guaranteed.
        return createConfigDefaults(loggerName, 5000L, 3, false, false);
    }

    
    /**
     * When the audit loggers need more database connections than the ISCoreAudit
     * connection pool allows, the max connections of the pool are raised and the
     * pool is recreated.
     */
    @SuppressWarnings("deprecation")
	private static void ensureMinimumDBConnections() {
        // Only a need above the base of 3 can change the pool, which requires at least one
        // ISCoreAudit database destination.
        int connectionsNeeded = getMinimumRequiredDBConnections();
        
        if (connectionsNeeded > 3) {
            try {
                IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
                // The ISCoreAudit function alias leads to its pool alias and then to the pool
                // config. If either lookup finds nothing, poolCfg stays null and nothing changes.
                IJDBCFunctionConfig funcCfg = admin.getFunctionConfig("ISCoreAudit");
                
                IJDBCConnPoolConfig poolCfg = null;
                if (funcCfg != null) {
                    String poolAlias = funcCfg.getConnPoolAlias();
                    
                    if (poolAlias != null) {
                        poolCfg = admin.getConnPoolConfig(poolAlias);   
                    }
                }
                
                /**
                 * If the current max conn pool connections is less that the required 
                 * connections needed, the pool configuration is updated with the new
                 * value. 
                 */
                if (poolCfg != null) {
                    // The limit is only ever raised, never lowered. Example: with 5 needed and a
                    // max of 10, the pool is left alone; with 5 needed and a max of 4, the max
                    // becomes 5 and the pool is recreated.
                    if (poolCfg.getMaxConn() < connectionsNeeded) {
                        try {
                            poolCfg.setMaxConn(connectionsNeeded);
                            updateConnPoolConnections(poolCfg, funcCfg, admin);
                            JournalLogger.logWarning(20, 95,
                                    new String[] {poolCfg.getName(), Integer.toString(connectionsNeeded)});
                        } catch (Exception e) {
                            // A failed update is logged and init goes on; the exception is not
                            // rethrown.
                            JournalLogger.logError(21, 95, poolCfg.getName());
                            e.printStackTrace();
                        }
                    }
                }               
            } catch (SQLException e) {
                // SQL errors while reading the pool admin or configs only produce a journal
                // warning.
                JournalLogger.logWarning(22, 95);
            }
        }
    }
    
    /**
     * Returns the minimum number of database connections: one per distinct ISCoreAudit
     * database destination plus three.
     */
    public static int getMinimumRequiredDBConnections() {
        // Counts the distinct destination names among database-destination loggers whose URI
        // contains ISCoreAudit, then adds 3. Example: three such loggers naming destinations A, A
        // and B give the set {A, B}, so the result is 2 + 3 = 5.
        Map<String, IAuditLoggerConfig> loggerMap = auditConfigurator.getAuditLoggers();
        Collection<IAuditLoggerConfig> loggerCfgs = loggerMap.values();
        Iterator<IAuditLoggerConfig> iter = loggerCfgs.iterator();
        ArrayList<String> list = new ArrayList<String>();
        while (iter.hasNext()) {
            IAuditLoggerConfig cfg = iter.next();
            if ( cfg.isDestinationDatabase() ) {           
                String uri = cfg.getDBDestinationUri();
                if (uri.indexOf("ISCoreAudit") > -1 ) {                    
                    list.add(cfg.getDBDestinationName());   
                }
            }
        }
        // The set removes duplicate names, so loggers sharing a destination count once.
        HashSet<String> set = new HashSet<String>(list);
        return set.size() + 3;
    }    

    /**
     * updates a connection pool configuration with new connection pool
     * and saves the pool config file.
     * 
     * @param poolCfg 
     * @param funcCfg 
     * @param admin
     * @throws Exception
     */
    private static void updateConnPoolConnections(IJDBCConnPoolConfig poolCfg, IJDBCFunctionConfig funcCfg, IJDBCConnPoolAdmin admin) throws Exception {
        try {
            // Update, file save and commit form one unit. Any failure rolls the admin back and
            // rethrows before the running pool is touched below.
            admin.updateConnPoolConfig(poolCfg);
            // The pool config is written as <name>.xml in the jdbc/pool folder under the server
            // conf directory.
            saveXML(Server.getConfDir().getPath() + "/jdbc/pool/", poolCfg.getName(), poolCfg.getAsData());        
            admin.commit();        
        } catch (Exception e) {
            admin.rollback();
            throw e;
        }
        // After commit, the running pool is replaced. The old pool of that name is removed, a new
        // one is built from the driver, pool and function configs, and a fresh data source for the
        // function alias is bound into JNDI.
        IJDBCDriverConfig drvCfg = admin.getDriverConfig(poolCfg.getDriverAlias());
        JDBCConnectionManager.removeConnPool(poolCfg.getName());
        String funcAlias = funcCfg.getName();
        JDBCConnectionManager.createConnPool(drvCfg, poolCfg, funcCfg);
        JDBCConnDataSource datsrc = new JDBCConnDataSource(funcAlias);
        JDBCConnectionManager.bindToJNDIContext(funcAlias, datsrc);
    }
    
    /**
     * writes an XML to a File
     * 
     * @param path
     * @param name
     * @param data
     * @throws Exception
     */
    private static void saveXML(String path, String name, IData data) throws Exception {
        IDataXMLCoder coder = new IDataXMLCoder();
        // The path must end with a separator because the name is appended directly. Forward
        // slashes become the platform separator; for example, conf/jdbc/pool/ plus name P gives
        // conf/jdbc/pool/P.xml.
        String newpath = path.replace('/', File.separatorChar);
        coder.writeToFile(new File(newpath + name + ".xml"), data);
    }
    
    
    public static boolean stop()  {
        // Requires init to have set _admin. The component's shutdown result is returned unchanged.
        return _admin.shutdownAuditing();
    }

	/**
	 *  returns the auditConfigurator's server id, or host and port while there is no auditConfigurator
	 */
	public static synchronized String getAuditServerId()
	{
		// While the configurator is unset, host and port are returned without being cached, so a
		// call after init still fetches and caches the configurator's id. After that, serverId is
		// not reassigned.
		if (serverId == null) {
			if (auditConfigurator == null) {
				return getHostAndPort();
			} else {
				serverId = auditConfigurator.getServerId();
			}
		}
		return serverId;
	}
	
	    
    public static String getHostAndPort() {
        String serverName = ServerAPI.getServerName();
        // The port comes from the watt.server.port system property, defaulting to 5555.
        String port = System.getProperty("watt.server.port", "5555");
        return IPAddressUtil.concatHostAndPortString(serverName, port);
    }

    public static IAuditRuntime getAuditRuntime() throws AuditException {
        // Each call builds a new, separate runtime; none is cached or shared here.
        return new AuditRuntime();
    }

    public static IAuditRuntime getAuditRuntime(String ctx) throws AuditException {
        return new AuditRuntime(ctx);
    }

    public static IAuditRuntime getAuditRuntime(String[] stack) throws AuditException {
        return new AuditRuntime(stack);
    }
   

    private static String stackTraceToString (Throwable throwable)
    {
	    // The output is the class name, ": ", the localized message, then one "\n\tat " line per
	    // frame. Causes are not included; errorLog adds them itself.
	    StringBuffer out = new StringBuffer();
	    out.append(throwable.getClass().getName());
	    out.append(": ");
	    out.append(throwable.getLocalizedMessage());
                    
	    StackTraceElement[] trace = throwable.getStackTrace();

	    for (int i=0; i<trace.length; i++) {
            out.append("\n\tat ");
            out.append(trace[i].toString());
        }

   	    String stacktrace = out.toString();

   	    return stacktrace;
    } // END private static String stackTraceToString




    public static void errorLog (String messageIn, Throwable throwable)
    {
        StringBuffer message = new StringBuffer();
        if (messageIn != null)
        {
            message.append(messageIn);
        }
        else
        {
             // With no caller message, the throwable's own localized message becomes the log
             // message.
             message.append(throwable.getLocalizedMessage());
        }
        // Decide whether to log full stack trace or just first exception in chain
        String stacktrace = null;
           
        //
        // print the entire exception stack only when the
        // deprecatedExceptionLogging flag is set.
        //
        boolean redundantLogging = Boolean.getBoolean("watt.server.deprecatedExceptionLogging");

        // When watt.server.deprecatedExceptionLogging is set, the full trace of the outer
        // throwable is logged. Otherwise the cause chain is folded into the message text.
        if (redundantLogging) {
            stacktrace = stackTraceToString(throwable);
        }
        else {
            // append the messages of the causes and only keep the stack
            // trace of the innermost cause
            Throwable outer = throwable;
            Throwable cause = outer.getCause();
            // Walks down to the innermost cause, adding a "Caused by: class: message" line for
            // each cause. Example: A caused by B caused by C gives a message with two such lines,
            // for B and C, and a stack trace of C only.
            while (cause != null) {
                outer = cause;
                cause = outer.getCause();
        
                message.append("\nCaused by: ");
                message.append(outer.getClass().getName());
                message.append(": ");
                message.append(outer.getLocalizedMessage());
            }
            
            stacktrace=stackTraceToString(outer);
        }

        // Hands off to the (stackTrace, message) overload, which adds the name of the current
        // service.
        errorLog(stacktrace, message.toString());
    } // END public static void errorLog (String messageIn, Throwable throwable)

    private static boolean shouldIgnoreMessage(Throwable throwable) {
        String stringStackTrace = stackTraceToString(throwable);
        return shouldIgnoreMessage(stringStackTrace);
    }

    private static boolean shouldIgnoreMessage(String stacktrace) {
        boolean ignore = false;
        return ignore;
    }

    public static void errorLog (Throwable throwable) {
        errorLog(null, throwable);
    }

      /** Log an error message */
    public static void errorLog(String stackTrace, String message)
    {
          // Figure out which FLOW node failed, if there is one
          String nodeName = null;
          // The invoke state's current service names the failing node; outside a service call,
          // nodeName stays null.
          NSService svc = InvokeState.getCurrentService();
          if (svc != null) nodeName = svc.toString();

          errorLog(stackTrace, message, nodeName);
    }

      /** Log an error message from a node */
    public static void errorLog(String stackTrace, String message, String nodeName) {
		// count logged errors as service errors when configured
		boolean serviceErrorsAsLogged = Boolean.getBoolean("watt.server.serviceErrorsAsLogged");
		// With watt.server.serviceErrorsAsLogged set, each logged error also counts as a service
		// error. It counts against the named service when nodeName is set and as a general error
		// otherwise.
		if (serviceErrorsAsLogged) {
			if (nodeName != null)
				Statistics.addServiceError(NSName.create(nodeName));
			else
				Statistics.addServiceError();
		}
        // Before init _errorLogger is null, and the entry is dropped without error.
        if (_errorLogger != null) _errorLogger.writeLog(stackTrace, message, nodeName);
    }
    

    /** Return an array of IData corresponding to error log entries */
    public static IData[] getErrorLog (int numLines, boolean reverse)
        throws AuditException
    {
        // Null start and end dates are passed through, leaving the range to the logger's handling
        // of nulls.
        return getErrorLog(numLines, reverse, null, null);
    }

    public static IData[] getErrorLog (int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return _errorLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }

    // session logging

    public static void sessionLog(int status, String ssnid, String user,
				  String name, int rpcs, long age) {
        _sessionLogger.writeLog(status, ssnid, user, name, rpcs, age);
    }


    /** Return an array of IData corresponding to session log entries */
    public static IData[] getSessionLog (int numlines, boolean reverse)
        throws AuditException
    {
        return AuditLogManager.getSessionLog(numlines, reverse, null, null);
    }

    public static IData[] getSessionLog (int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return  _sessionLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }


    //
    // getSecurityLog- NOTE: use AuditLogManager.setSecurityLogEnabled to set the security log to enabled. 
    //
    public static IData[] getSecurityLog (int numLines, boolean reverse) throws AuditException {
        return AuditLogManager.getSecurityLog(numLines, reverse, null, null);
    }

    public static IData[] getSecurityLog (int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return _securityLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }

    public static IData[] getMessagingLog (int numLines, boolean reverse) throws AuditException {
        return AuditLogManager.getMessagingLog(numLines, reverse, null, null);
    }

    public static IData[] getMessagingLog (int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return _messagingLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }
    
    /**
     * Same date-ranged read as above, with an extra UUID argument passed to the messaging logger.
     */
    public static IData[] getMessagingLog (int numLines, boolean reverse, String startDate, String endDate, String uuid) throws AuditException {
        return _messagingLogger.getLogEntries(numLines, reverse, startDate, endDate, uuid);
    }

    // Guaranteed Delivery Logging

    /**
     * TxInLog - Makes an entry in the transaction inbound log for the specified
     * <transaction status, transaction message, relevant data>
     * 
     */
    public static void txInLog(int status, String msg, String emsg) {
        // Inbound and outbound entries both go through txLog, which chooses the logger from the
        // flag.
        txLog(status, msg, emsg, true);
    }

    /**
     * getTxStatusAsString - Returns the status for the entry in the transaction
     * inbound or outbound log file.
     */
    public static String getTxStatusAsString(int status) {
        return AuditUtils.getTxStatusAsString(status);
    }

    /**
     * getTxInLog - Returns data corresponding to the entries in the
     * transaction inbound log.
     * 
     */
    public static IData[] getTxInLog(int numLines, boolean reverse) throws Exception {
        return getTxInLog(numLines, reverse, null, null);
    }
   
    
    public static IData[] getTxInLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return _gdInLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }
    

    /**
     * TxOutLog - Makes an entry in the transaction outbound log for the
     * specified <transaction status, transaction message, relevant data>
     * 
     */
    public static void txOutLog(int status, String msg, String emsg) {
        txLog(status, msg, emsg, false);
    }

    /**
     * getTxOutLog - Returns data corresponding to the entries in the
     * transaction outbound log.
     * 
     */
    public static IData[] getTxOutLog(int numLines, boolean reverse) throws Exception {
        return getTxOutLog(numLines, reverse, null, null);
    }

    public static IData[] getTxOutLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return _gdOutLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }
    
    /**
     * TxLog - generic tx-specific log method
     * <p>
     */
    public static void txLog(int status, String msg, String emsg, boolean txin) {
        if (txin) {
            // The direction flag is also passed to the chosen logger, so each logger receives the
            // direction it handles.
            _gdInLogger.writeLog(status, msg, emsg, txin);
        } else {
            _gdOutLogger.writeLog(status, msg, emsg, txin);
        }
    }
    
    public static boolean isSecurityLogEnabled() {
        // Before init there is no logger, so security logging counts as disabled.
        if (_securityLogger != null) {
            return _securityLogger.isLoggerEnabled();   
        }
        
        return false;
         
    }

    public static boolean isMessagingLogEnabled() {
        if (_messagingLogger != null) {
            return _messagingLogger.isLoggerEnabled();   
        }
        
        return false;
         
    }


    public static void setSecurityLogEnabled (boolean _enabled) throws IOException 
    { 
	    // Acts only on a change of state. The AUDITING event is written after enabling and before
	    // disabling, so in both directions it is written while the Security Logger is enabled.
	    if (_enabled && !isSecurityLogEnabled()) {
            auditConfigurator.enableLogger("Security Logger", true, true);
	        securityLog(SecurityEventConf.AUDITING, "153", "SUCCESS", null);            
	    }

	    if (!_enabled && isSecurityLogEnabled()) {            
	        securityLog(SecurityEventConf.AUDITING, "154", "SUCCESS", null);            
            auditConfigurator.enableLogger("Security Logger", false, true);
	    }
    }
    

    public static void setSecurityLogLicensed (boolean isLicensed) {
        securityAuditingLicensed = isLicensed;
    }

    public static boolean isSecurityLogLicensed() { return securityAuditingLicensed; }


    public static void setGDLogLicensed(boolean isLicensed) { gdAuditingLicensed = isLicensed; }

    public static boolean isGDLogLicensed() { return gdAuditingLicensed; }

    /**
     * Stays true until init finds the core audit database; while it is true, auditLogDocument
     * returns at once.
     */
    public static boolean isLocalStore() {
        return localStore;
    }
    
    public static void securityLog(String type, String msgCode, String result, Object []args) 
    {
	    String message = null;
	    if (null != msgCode)
	    {
		    // The message text is looked up by code. Args are applied with MessageFormat only when
		    // both the args and the text exist; for example, a pattern such as "{0} off" with args
		    // {"X"} gives "X off". A null code leaves the message null.
		    message = _securityBundle.getString(msgCode);
		    if (args != null && message != null) {
		        message = MessageFormat.format(message, args);
		    }
	    }
	    _securityLogger.writeLog(type, message, result);
    }



    /**
     * Writes a message built by the caller, with no bundle lookup.
     */
    public static void securityLog(String type, String message, String result) 
    {
        _securityLogger.writeLog(type, message, result);
    }

    public static void messagingLog(int level, String mode, String message, String uuid,
            String alias, String destination, String messageID, String trigger) {
        _messagingLogger.writeLog(level, mode, message, uuid, alias, destination, messageID, trigger); 
    }

    /**
     * isPipeLineMust returns the value of the configuration variable controlling whether 
     * the pipeline is streamed.
     * */
    public static boolean isPipeLineMust () {
        return _serviceLogger.isPipeLineMust();
    }

    /**
     * isServiceLoggingEnabled returns whether service Logging is enabled.
     */
    public static boolean isServiceLoggingEnabled () {
        return isLoggingEnabled("Service Logger");
    }

    /**
     * isLoggingEnabled returns the value of a Logger's enabled setting.
     */
    public static boolean isLoggingEnabled (String loggerName) {
       // Reads the configurator's flag for the logger name. isLoggerEnabled below instead fetches
       // the logger config and treats a missing config as disabled.
       return auditConfigurator.loggerEnabled(loggerName);
    }

    /**
     *  Log an audit
     */
    public static void auditLog(NSService svc, IData values, int result) {
        // These overloads fill in defaults: data logged, no error, zero duration, no external id,
        // no runtime info and the admin user. The fourth argument to the service logger is null in
        // every overload here.
        String serviceName = svc.getNSName().toString();
        boolean logdata = true;
        String error = null;
        long duration = 0;
        String externalID = null;
        AuditRuntimeInfo auditRtInfo = null;
        User user = UserManager.adminUser;
        _serviceLogger.auditLog(serviceName, logdata, values, null, result, error, duration, externalID, auditRtInfo, user);
    }
    
    /**
     *  Log an audit with error
     */
    public static void auditLog(NSService svc, IData values, int result, String error) {
        // Same defaults as the overload above, but this one carries the caller's error text.
        String serviceName = svc.getNSName().toString();
        boolean logdata = true;
        long duration = 0;
        String externalID = null;
        AuditRuntimeInfo auditRtInfo = null;
        User user = UserManager.adminUser;
        _serviceLogger.auditLog(serviceName, logdata, values, null, result, error, duration, externalID, auditRtInfo, user);
    }
    
    /**
     *  Log an audit
     */
    public static void auditLog(String serviceName, boolean logdata, IData values, int result,
            String error, long duration, String externalID) {
        // The caller supplies the duration and external id; runtime info stays null and the admin
        // user is used.
        AuditRuntimeInfo auditRtInfo = null;
        User user = UserManager.adminUser;
        _serviceLogger.auditLog(serviceName, logdata, values, null, result, error, duration, externalID, auditRtInfo, user);
    }
    
    
    /**
     *  Log an audit with the specified AuditRuntimeInfo
     */
    public static void auditLog(String serviceName, boolean logdata, IData values, int result,
            String error, long duration, String externalID, AuditRuntimeInfo auditRtInfo) {
        // Unlike the other overloads, this one passes the caller's runtime info through instead of
        // null.
        _serviceLogger.auditLog(serviceName, logdata, values, null, result, error, duration, externalID, auditRtInfo, UserManager.adminUser);
    }
    
    /**
     * Audit the specified document in the described format.
     * 
     *  document = IData published document object
     *  serverId = String external server id (may be left blank if desired)
     *  status   = int status - status constants defined in AuditLogManager (STATUS_xxx). 
     *   
     */
    public static void auditLogDocument(IData document, String serverId, int status)  {
    	// nothing to audit without a document or while document auditing is off
    	if ((document == null) || localStore) {
    	    return;
    	}
    	
    	try {
            IAuditRuntime auditRt = null;
            // Uses the thread's audit runtime when it has at least one context. Otherwise it
            // creates a new runtime and pushes a context, so the document entry still has one.
            InvokeState invokeState = InvokeState.getCurrentState(); // get the audit runtime
            if (invokeState != null) {
                auditRt = invokeState.getAuditRuntime();
            }
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = getAuditRuntime();  // ok. create one then.
                if (auditRt == null) {
                    // something is really, really wrong. just drop it.
                    return;
                }
                auditRt.pushContext(); // give this report its own context.
            }
            
        	// create the audit_payload document object for the Document record type
    	 
    	    IData audit_payload = IDataFactory.create(); // the top level Document
    	    IDataCursor payload_cursor = audit_payload.getCursor();
    	    // Record type, status and external server id are always set. Document id and name then
    	    // come from the published document's msgId and type.
    	    payload_cursor.insertAfter("AuditRecordType", RECTYPE_DOCUMENT);
    	    payload_cursor.insertAfter(AuditLogManager.STATUS, status);
    	    payload_cursor.insertAfter(AuditLogManager.EXTERNALSERVERID, serverId);    	    
    	    IDataCursor document_cursor = document.getCursor();
    	    String doc_id = IDataUtil.getString(document_cursor, "msgId");
    	    // Ids shorter than 2 characters are replaced; a msgId of "7", an empty one or a
    	    // missing one all get a newly generated UUID.
    	    if (doc_id != null && doc_id.length() > 1) {
    	    	payload_cursor.insertAfter(AuditLogManager.DOCUMENTID, doc_id);
    	    } else {
    	    	payload_cursor.insertAfter(AuditLogManager.DOCUMENTID, UUID.generate());
    	    }    	    
    	    String document_name = IDataUtil.getString(document_cursor, "type");
    	    // A name shorter than 2 characters is left out of the payload entirely.
    	    if (document_name != null && document_name.length() > 1) {
    	    	payload_cursor.insertAfter(AuditLogManager.DOCUMENTNAME, document_name);
    	    }
    	    
    	    // document encoding depends on who published it
    	    String enqueue_time = null;

    	    byte[] published_document = null;
    	    // A byte[] payload is stored as given. An IData payload is binary-encoded with a
    	    // deep-clone reference manager, and its _env enqueueTime is read. Any other non-null
    	    // type leaves published_document null, which is still inserted under Document.
    	    Object data = IDataUtil.get(document_cursor, "data");
    	    if (data != null)    {
    		    if (data instanceof byte[])    {
    		        published_document = (byte[])data;

    		    } else if (data instanceof IData) {
    			    IData document_data = (IData) data;

    			    IDataCursor documentDataCr = document_data.getCursor();
        			// get the _env, and pull out the enqueue time field:
            		IData envelope = IDataUtil.getIData(documentDataCr, "_env");
            		if (envelope != null) {
            		    IDataCursor envelopeCr = envelope.getCursor();
            		    enqueue_time = IDataUtil.getString(envelopeCr, "enqueueTime");
    	    	    }
            		
    			    // wrap our coder streams in a byte array 
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    IDataBinCoder gEventDataCoder = new IDataBinCoder(new DeepCloneReferenceManager());
                    gEventDataCoder.encode(baos, document_data);
                    published_document = baos.toByteArray();
    		    }

                // add the payload to the pub doc
                payload_cursor.insertAfter(AuditLogManager.DOCUMENT, published_document);
    		}
    	    
    	    // set the published document timestamp from the enqueue time
            if (enqueue_time != null && enqueue_time.length() > 1) {
                try {
                    // make object access thread safe
                    synchronized (auditDateFormat) {
                        // The parsed date is stored as a java.sql.Timestamp, which is also a Date.
                        Date enqDate = new Timestamp( auditDateFormat.parse(enqueue_time).getTime() );
                        payload_cursor.insertAfter(AuditLogManager.ENQUEUETIMESTAMP, enqDate );
                    }
                } catch (ParseException pe) {
                    // An unparseable enqueue time falls back to the current time, as does a
                    // missing, empty or one-character one in the else branch.
                    Timestamp currentTime = new Timestamp( new Date().getTime() );
                    payload_cursor.insertAfter(AuditLogManager.ENQUEUETIMESTAMP, currentTime );
                }
            } else {
                Timestamp currentTime = new Timestamp( new Date().getTime() );
                payload_cursor.insertAfter(AuditLogManager.ENQUEUETIMESTAMP, currentTime );               
            }

    	    // Both cursors are released before publishing; the payload object itself is what gets
    	    // published.
    	    document_cursor.destroy();
    	    payload_cursor.destroy();

    	    // publish it as an audit_payload
    	    auditRt.publishAudit(audit_payload);
    	    
    	} catch (Exception ex) {    	    
            // Any exception is logged as a server error and swallowed, so the caller never
            // receives an exception from document auditing.
            Server.logError(ex);    	    
            return;
    	}	        
    }

    /** Return an array of IData corresponding to service log entries */
    public static IData[] getAuditLog (int numLines, boolean reverse)
        throws AuditException
    {
        return getAuditLog(numLines, reverse, null, null);
    }

    public static IData[] getAuditLog (int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return _serviceLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }

    /** Return an array of IData corresponding to service assoc log entries */
    public static IData[] getAuditAssocLog (int numLines, boolean reverse)
        throws AuditException
    {
        return getAuditAssocLog(numLines, reverse, null, null);
    }

    public static IData[] getAuditAssocLog (int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return _serviceAssocLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }
    


    /**
     * Reads the entries of the given logger, or returns null if the logger has no record type.
     */
    public static IData[] getLog(String logger, int numlines, boolean reverse, String startDate, String endDate)
	    throws AuditException
    {
        // A name with no registered record type returns null instead of throwing. A new reader is
        // built for each call.
        IWmAuditRecordType recType = AuditLoggerRegistrar.getRecordType(logger);
        if (recType == null) {
            return null;
        }
	    AuditLogReader reader = new AuditLogReader(logger, recType);
	    return reader.readAuditEntries(numlines, reverse, startDate, endDate);
    }
    
    public static int getSchemaVersion(String schemaName) {
        // Until we start supporting versioning of loggers, the schema version
        // is always 1.
        return 1;
    }
      
    /**
     * isDestinationDatabase
     */
    public static boolean isDestinationDatabase(String loggerName)
	    throws AuditException
    {
	    // Only the eight built-in logger names below are recognised; any other name returns false.
	    boolean isDatabase = false;
	    
	    if ("Session Logger".equals(loggerName)) {
	        isDatabase = _sessionLogger.isDestinationDatabase();
	    } else if ("Error Logger".equals(loggerName)) {
	        isDatabase = _errorLogger.isDestinationDatabase();
	    } else if ("Security Logger".equals(loggerName)) {
	        isDatabase = _securityLogger.isDestinationDatabase();
	    } else if ("Guaranteed Delivery Inbound Logger".equals(loggerName)) {
	        isDatabase = _gdInLogger.isDestinationDatabase();
	    } else if ("Guaranteed Delivery Outbound Logger".equals(loggerName)) {
	        isDatabase = _gdOutLogger.isDestinationDatabase();
	    } else if ("Service Logger".equals(loggerName)) {
	        isDatabase = _serviceLogger.isDestinationDatabase();
	    } else if ("ServiceAssoc Logger".equals(loggerName)) {
	        isDatabase = _serviceAssocLogger.isDestinationDatabase();
	    } else if ("Messaging Logger".equals(loggerName)) {
	        isDatabase = _messagingLogger.isDestinationDatabase();
	    }
	    return isDatabase;
    }
    
    public static boolean isUMAliasInUse(String umAlias) {
        return auditConfigurator.isConnectionAliasInUse(umAlias);
    }
    
    public static void updateLoggersForConnectionAlias(String umAlias) throws IOException {
        // Add the new connection alias to the configuration
        auditConfigurator.updateLoggersForConnectionAlias(umAlias);
    }
    
    
    /**
     * Each logger bound to the alias's URI is cast to a failable queue logger and switched. The
     * mode changes and a journal entry is written only when the logger is not already in the
     * requested mode, so a repeated call writes nothing.
     */
    public void setUMQueueFailFast(String umAlias, boolean inFailFast) {
        // Need to toggle all of the loggers for this connection alias.
        String uri = AuditUtils.createUriFromConnectionAlias(umAlias);
        ArrayList<String> loggerNames = _admin.getLoggerNamesForURIString(uri);
        for (String loggerNm : loggerNames) {
            IWmFailableQueueLogger logger =
                ((IWmFailableQueueLogger)WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerNm));
            if (inFailFast && !logger.isInQueueFailFast()) {
                logger.setQueueFailFast(inFailFast);
                JournalLogger.logInfo(30, 95,
                        new Object[] {loggerNm, umAlias});
            } else if (!inFailFast && logger.isInQueueFailFast()) {
                logger.setQueueFailFast(inFailFast);
                JournalLogger.logInfo(31, 95,
                        new Object[] {loggerNm, umAlias});
            }
        }
    }
    
    public static String getAuditingFileDateFormatString() {
        // Asks the component for its administrator on each call instead of reading _admin.
        return WmAuditingComponent.getAdministrator().getFileDateFormatString();
    }
    
    public static TimeZone getAuditingFileDateFormatTimeZone() {
        return WmAuditingComponent.getAdministrator().getFileDateFormatTimeZone();
    }
    
    @Override
    public void setFailFast(String funcAlias, boolean inFailFast) {
        // Called as the JDBC pool change listener. The functional alias becomes a data source URI,
        // and each logger bound to that URI is checked.
        String dataSourceURI = JDBCConnectionManager.composeDataSourceName(funcAlias);
        ArrayList<String> loggerNames = _admin.getLoggerNamesForURIString(dataSourceURI);
        boolean forAllLoggers = applyFailFastToAllLoggers();
        HashSet ffLoggers = forAllLoggers ? null : getFailFastLoggers();
        for (String loggerNm : loggerNames) {
            IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerNm);
            // Only composite loggers are switched. With watt.server.audit.failFastLoggers unset or
            // empty, all of them are switched; otherwise only those whose upper-cased name appears
            // in the property's list.
            if ((forAllLoggers && (logger instanceof IWmCompositeAuditLogger)) ||
                     (!forAllLoggers && (logger instanceof IWmCompositeAuditLogger) &&
                     ffLoggers.contains(loggerNm.toUpperCase())))
             {
                 ((IWmCompositeAuditLogger)logger).setFailFast(inFailFast);
                 if (inFailFast) {
                     JournalLogger.logInfo(28, 95, loggerNm);
                 } else {
                     JournalLogger.logInfo(29, 95, loggerNm);
                 }
             }
        }
    }

    /**
     * Whether to apply fail fast setting to all or selected loggers specified by the user.
     * @return true if apply to all.
     */
    private boolean applyFailFastToAllLoggers() {
        String str = System.getProperty("watt.server.audit.failFastLoggers");
        // Both an unset property and an empty one mean the setting applies to all loggers.
        return str == null || str.isEmpty();
    }

    /**
     * Get the specified loggers for which the fail fast setting should be applied.
     * @return all the logger names specified by the user or null.
     */
    private HashSet getFailFastLoggers() {
        HashSet loggers = null;
        String str = System.getProperty("watt.server.audit.failFastLoggers");
        if (str != null && str.length() > 0) {
            // Example: "Service Logger,error logger" splits into two names stored as "SERVICE
            // LOGGER" and "ERROR LOGGER", which setFailFast compares with upper-cased logger
            // names. Entries that are blank after trimming are skipped.
            String[] loggerNames = str.split(" *, *"); // split string on comma, ignoring whitespace
            if (loggerNames.length > 0) {
                loggers = new HashSet(loggerNames.length);
                for (String loggerNm : loggerNames) {
                    if (loggerNm.trim().length() > 0) {
                        loggers.add(loggerNm.toUpperCase());
                    }
                }
            }
        }
        return loggers;
    }//End of getFailFastLoggers()

    public static void disableLogger(String loggerName) throws IOException {
        // A null name is ignored.
        if (loggerName == null) {
            return;
        }
        
        AuditConfigurator configurator = AuditConfigurator.instance();
        // The Security Logger is routed through setSecurityLogEnabled, which writes its AUDITING
        // entry before the logger is disabled.
        if("Security Logger".equals(loggerName)) {
            setSecurityLogEnabled(false);
        } else {
            configurator.enableLogger(loggerName, false, true);
            // Every other disable is passed to securityLog as an AUDITING event, with the logger
            // name as the message argument.
            securityLog(SecurityEventConf.AUDITING, "405", "SUCCESS",
                    new Object []{loggerName});
            // Disabling the Service Logger also disables the ServiceAssoc Logger and, when it was
            // registered, the Service Custom Field Logger.
            if ("Service Logger".equals(loggerName)) {
                configurator.enableLogger("ServiceAssoc Logger", false, true);
                if(configurator.loggerExists("Service Custom Field Logger")) {
                    configurator.enableLogger("Service Custom Field Logger", false, true);
                }
            } 
        }       
    }

    public static boolean isLoggerEnabled(String loggerName) {
        AuditConfigurator configurator = AuditConfigurator.instance();
        // A name with no config counts as disabled.
        IAuditLoggerConfig loggerConfig = configurator.getAuditLogger(loggerName);
        boolean loggerEnabled = false;
        if(loggerConfig != null)
        {
            loggerEnabled = loggerConfig.isEnabled();
        }
        
        return loggerEnabled;
    }
    
    public static void enableLogger(String loggerName) throws IOException {
        AuditConfigurator configurator = AuditConfigurator.instance();
        IAuditLoggerConfig loggerConfig = configurator.getAuditLogger(loggerName);
        
        // Logger names with no config are ignored, and nothing is enabled.
        if (loggerConfig != null) {
            if (loggerConfig.isDestinationDatabase()) {
                String uri = AuditConfigRule.getDefaultDatabaseUri(loggerName);

                // An unavailable database only produces a journal error; the logger is still
                // enabled below.
                if (!AuditConfigRule.isDatabaseAvailable(uri)) {
                    String alias = JDBCConnectionManager.getFunctionalAliasName(uri);
                    JournalLogger.logError(9999, 95,
                                               "Cannot enable the logger -" + loggerName + ". Database associated with functional alias " +
                                               alias + " is not available.");
                }
            } 
        
            if("Security Logger".equals(loggerName)) {
                setSecurityLogEnabled(true);
            } else {
                configurator.enableLogger(loggerName, true, true);
                securityLog(SecurityEventConf.AUDITING, "404", "SUCCESS",
                        new Object []{loggerName});
                // Enabling the Service Logger cascades to the ServiceAssoc Logger and, when
                // present, the Service Custom Field Logger, mirroring disableLogger.
                if ("Service Logger".equals(loggerName)) {
                    configurator.enableLogger("ServiceAssoc Logger", true, true);
                    if(configurator.loggerExists("Service Custom Field Logger")) {
                        configurator.enableLogger("Service Custom Field Logger", true, true);
                    }
                }
            }
        }
    }
    
} // public final class AuditLogManager
