/*
 * Constants shared by the audit configuration code. They cover the system property key for each
 * audit log category, the display names of the loggers and their record type identifiers, and the
 * key names used when a logger configuration is held as key/value data. They also cover default
 * retry and queue settings, destination and JDBC function alias names, the level values and the
 * queue provider type identifiers. Classes such as AuditLoggerConfigExt implement this interface
 * so they can use these names without qualification.
 */
package com.wm.app.audit.config;

/**
 * A collection of Constants used by the Auditing Configuration package. 
 */
public interface AuditConfigConstants
{
    /**
     * System property keys, one per audit log category. The service key is spelled "auditLog" with
     * a capital L while the others use "auditlog". System property lookups are case-sensitive, so
     * the exact spelling matters.
     */
    public static final String SERVICE_LOG_PROP = "watt.server.auditLog";
    public static final String SESSION_LOG_PROP = "watt.server.auditlog.session";
    public static final String SECURITY_LOG_PROP = "watt.server.auditlog.security";
    public static final String ERROR_LOG_PROP = "watt.server.auditlog.error";
    public static final String TX_LOG_PROP = "watt.server.auditlog.gd";
    public static final String PROCESS_LOG_PROP = "watt.server.auditlog.process";
    public static final String MESSAGING_LOG_PROP = "watt.server.auditlog.messaging";
    
    /**
     * Twelve logger names are defined here but only ten record type identifiers follow. The
     * process and API gateway transaction loggers have no RECORDTYPE constant in this interface.
     */
    public static final String SERVICE_LOGGER = "Service Logger";
    public static final String SERVICEASSOC_LOGGER = "ServiceAssoc Logger";
    public static final String SERVICECUSTFLD_LOGGER = "Service Custom Field Logger";
    public static final String SESSION_LOGGER = "Session Logger";
    public static final String ERROR_LOGGER = "Error Logger";
    public static final String DOCUMENT_LOGGER = "Document Logger";
    public static final String SECURITY_LOGGER = "Security Logger";
    public static final String TXIN_LOGGER = "Guaranteed Delivery Inbound Logger";
    public static final String TXOUT_LOGGER = "Guaranteed Delivery Outbound Logger";
    public static final String PROCESS_LOGGER = "Process Logger";
    public static final String MESSAGING_LOGGER = "Messaging Logger";
    public static final String APIGATEWAY_TRANSACTION_LOGGER = "API Gateway Transaction Logger";
    

    /**
     * Each record type identifier pairs with the logger name of the same prefix above. For
     * example, SERVICE_LOGGER_RECORDTYPE goes with SERVICE_LOGGER.
     */
    public static final String SERVICE_LOGGER_RECORDTYPE = "WMSERVICE";
    public static final String SERVICEASSOC_LOGGER_RECORDTYPE = "WMSERVICEASSOC";
    public static final String SERVICECUSTFLD_LOGGER_RECORDTYPE = "WMSERVICECUSTOMFLDS";
    public static final String SESSION_LOGGER_RECORDTYPE = "WMSESSION";
    public static final String ERROR_LOGGER_RECORDTYPE = "WMERROR";
    public static final String DOCUMENT_LOGGER_RECORDTYPE = "WMDOCUMENT";
    public static final String SECURITY_LOGGER_RECORDTYPE = "WMSECURITY";
    public static final String TXIN_LOGGER_RECORDTYPE = "WMTXIN";
    public static final String TXOUT_LOGGER_RECORDTYPE = "WMTXOUT";
    public static final String MESSAGING_LOGGER_RECORDTYPE = "WMMESSAGING";
    

    /**
     * These key names are read by the IData constructor of AuditLoggerConfigExt and written by its
     * getAsData. Changing a value changes both sides at once, but data built with the old key
     * names would then be ignored when read.
     */
    public static final String KEY_ISENABLED = "enabled";
    public static final String KEY_LEVEL = "level";
    
    public static final String KEY_DEFAULT_DB_NAME = "defaultDBName";
    public static final String KEY_DEFAULT_DB_URI = "defaultDBUri";
    public static final String KEY_DEFAULT_FS_NAME = "defaultFSName";
    public static final String KEY_DEFAULT_FS_URI = "defaultFSUri";
    
    /**
     * Defaults for the retry count, the delay between retries, the maximum queue size and the read
     * timeout. The timeout is a long while the others are int.
     */
    public static final int DFLT_RETRIES = 3;
    public static final int DFLT_RETRY_BACKOFF = 5000;
    public static final int DFLT_MAX_Q_SIZE = 100000;
    public static final long DFLT_READ_TIMEOUT = 1000L;
    
    /**
     * Configuration names for one file-system destination and four database destinations.
     */
    public static final String FS_DESTINATION = "AuditFSDest";     // cfg name
    public static final String COREDB_DESTINATION = "CoreAuditDBDest";  // cfg name
    public static final String SVCDB_DESTINATION = "ServiceDBDest";     // cfg name
    public static final String SSNDB_DESTINATION = "SessionDBDest";     // cfg name
    public static final String ERRDB_DESTINATION = "ErrorDBDest";       // cfg name
    
    /**
     * AuditFieldType asks for connections and pools under the literal "ISCoreAudit", which equals
     * ISCOREAUDIT_FUNC_ALIAS. Changing this value therefore means changing those literals too.
     */
    public static final String ISCOREAUDIT_FUNC_ALIAS = "ISCoreAudit"; 
    public static final String PROCESSAUDIT_FUNC_ALIAS = "ProcessAudit"; 
    
    public static final String DEFAULT_FS_URI = "dir:./logs";
    public static final String AUDIT_CFG_DEFAULTS_FILE = "auditing.cnf";
    
    /**
     * Values meant for the level key. AuditLoggerConfigExt stores the level as a free string and
     * never checks it against these.
     */
    public static final String LOGLEVEL_OFF = "off";
    public static final String LOGLEVEL_BRIEF = "brief";
    public static final String LOGLEVEL_VERBOSE = "verbose";
    public static final String LOGLEVEL_PERSVC = "perSvc";
    
    public static final String DEFAULT_TIMEZONE = "GMT";
    
    /**
     * Identifiers that distinguish the two queue provider types.
     */
    public static final String QUEUE_PROVIDER_TYPE_LWQ = "lwq";
	public static final String QUEUE_PROVIDER_TYPE_UM = "um";
	
}
