/*
 * Keeps the server's audit setup consistent across two stores. One is the auditing XML
 * configuration, AuditConfig.xml, read and written through the auditing component's configurator.
 * The other is the per-logger defaults store reached through ISAuditConfigurator. A single
 * instance comes from instance(), and init must run before anything else: it reads the XML, builds
 * name-keyed maps of loggers, queues and destinations, corrects entries, applies rollover,
 * delimiter, time-zone and STDOUT settings, and saves. addLogger and updateLogger then change both
 * stores and rebuild the maps when a queue or destination is added or renamed.
 * createAuditConfigFile writes first-run files from fixed text, choosing database or file
 * destinations by whether the core audit data source is available.
 */
package com.wm.app.b2b.server.audit.config;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.audit.impl.AuditConfigParsingUtil;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * All callers share the state below through the one instance from instance(); updateServerId,
 * saveConfigChanges and createDestinationCfg, plus a block in updateLogger, synchronize on that
 * instance.
 */
public class AuditConfigurator implements IAuditConfigurator, AuditConfigConstants {

    /**
     * Keys of the system properties read below, controlling file date stamps, rollover,
     * delimiters, STDOUT output and the audit log directory.
     */
    public static final String WATT_SERVER_LOGS_DATESTAMPFMT = "watt.server.logs.dateStampFmt";
    public static final String WATT_SERVER_LOGS_DATESTAMPTIMEZONE = "watt.server.logs.dateStampTimeZone";
    public static final String AUDITLOG_FILES_TO_KEEP = "watt.server.audit.logFilesToKeep";
    public static final String AUDITLOG_ROTATE_SIZE = "watt.server.audit.logRotateSize";
    public static final String AUDITLOG_FILE_FIELDDELIMITER = "watt.server.audit.file.fieldDelimiter";
    public static final String AUDITLOG_FILE_RECORDDELIMITER = "watt.server.audit.file.recordDelimiter";
    public static final String AUDITLOG_STDOUT_FIELDDELIMITER = "watt.server.audit.stdout.fieldDelimiter";
    public static final String AUDITLOG_STDOUT_RECORDDELIMITER = "watt.server.audit.stdout.recordDelimiter";
    public static final String AUDITLOG_STDOUT_MANUAL_CONFIG = "watt.server.audit.stdout.manualConfig";
    public static final String AUDITLOG_JOURNAL_TRUNCATED_CONFIG = "watt.server.audit.journal.truncated";
    public static final String AUDITLOG_DIR_PROP = "watt.server.audit.logDir";
    public static final String AUDITLOG_DIR_DFLT = "logs";
    /**
     * Fallback argument to Config.getProperty for the delimiter properties; validateDelimiters
     * rejects an empty string, so an unset delimiter property turns the delimiter settings off.
     */
    public static final String DEFAULT_DELIMITER_STRING = "";
    /**
     * Used by configureLoggersToGoSTDOUT when the STDOUT delimiter properties are unset.
     */
    public static final String DEFAULT_STDOUT_FIELDDELIMITER = "||";
    public static final String DEFAULT_STDOUT_RECORDDELIMITER = "&&";
    public static final String DEFAULT_JOURNAL_TRUNCATED_CONFIG = "Info";
    /**
     * Data source names composed by JDBCConnectionManager; ISCOREAUDIT_DSNAME serves both as the
     * availability probe in createAuditConfigFile and as the URI of the database destinations it
     * writes.
     */
    public static final String ISCOREAUDIT_DSNAME = JDBCConnectionManager.composeDataSourceName("ISCoreAudit");
    public static final String PROCESSAUDIT_DSNAME = JDBCConnectionManager.composeDataSourceName("ProcessAudit");
    /**
     * Set by createAuditConfigFile before any text is written and read by
     * getDestinationName(String); being static, it keeps the result of the last probe.
     */
    private static boolean auditDbExists = false;
    /**
     * Created lazily by instance().
     */
    private static AuditConfigurator auditConfigurator = null;
    /**
     * Per-logger defaults: enabled flag, level, and default database and file destination names
     * and URIs; the comments below call its file auditing.cnf.
     */
    private ISAuditConfigurator configuratorToStoreDefaults;
    /**
     * Reads and writes AuditConfig.xml and creates logger, queue, destination, rollover and
     * provider configs.
     */
    private IWmAuditingConfigurator configurator;
    /**
     * Applies configurations to running auditing and exposes queue admin objects.
     */
    private IWmAuditingAdministrator administrator;
    /**
     * In-memory form of AuditConfig.xml; every change made here is written out through
     * saveAuditingConfig or the component's addAndSaveNewConfig.
     */
    private IWmAuditingConfig config;
    /**
     * Name-keyed views of config, rebuilt by initConfigInMemory; the loggers map is also updated
     * directly by saveConfigChanges and updateLogger.
     */
    private Map<String, IWmLoggerConfig> loggers;
    private Map<String, IWmQueueConfig> queues;
    private Map<String, IWmDestinationConfig> destinations;
    /**
     * Legacy enablers keyed by logger name, filled by the constructor; consulted when the defaults
     * store has no entry and when first-run defaults are written.
     */
    private Map<String, AuditEnabler> loggersToPropertyMap;
    /**
     * Starts true and is not reassigned in this class; while true, database destinations get a GMT
     * timestamp time zone.
     */
    private boolean useTimeZone = true;
    /**
     * Evaluated once when the instance is built, so later changes to the file delimiter properties
     * do not affect this flag.
     */
    private boolean useDelimiters = validateDelimiters(Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER),
	    Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER));

    /**
     * Returns true only when both delimiters are non-empty, differ from each other and contain no
     * whitespace. For example "|" and "," pass, "|" and "|" fail, and " ;" with "," fails on the
     * space.
     */
    public static boolean validateDelimiters(String recordDelimiterString, String fieldDelimiterString) {
	// find() matches a whitespace character anywhere in the string, not just at the ends.
	Pattern wsp = Pattern.compile("\\s");
	return !(recordDelimiterString.equals(fieldDelimiterString) || recordDelimiterString.isEmpty()
		|| fieldDelimiterString.isEmpty() || wsp.matcher(recordDelimiterString).find() || wsp
		.matcher(fieldDelimiterString).find());
    }

    /**
     * Maps each built-in logger name to an enabler backed by a legacy system property. The three
     * service loggers share one level-based provider, both guaranteed delivery loggers read the
     * same property, and Document Logger gets a fixed enabler constructed with true.
     */
    private void readObsoleteProperties() {

	loggersToPropertyMap = new HashMap<String, AuditEnabler>();

	loggersToPropertyMap.put("Service Logger", new AuditLevelProvider("watt.server.auditLog"));
	loggersToPropertyMap.put("ServiceAssoc Logger", new AuditLevelProvider("watt.server.auditLog"));
	loggersToPropertyMap.put("Service Custom Field Logger", new AuditLevelProvider("watt.server.auditLog"));
	loggersToPropertyMap.put("Session Logger", new AuditPropertyEnabler("watt.server.auditlog.session"));
	loggersToPropertyMap.put("Security Logger", new AuditPropertyEnabler("watt.server.auditlog.security", false));
	loggersToPropertyMap.put("Error Logger", new AuditPropertyEnabler("watt.server.auditlog.error"));
	loggersToPropertyMap.put("Guaranteed Delivery Inbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd"));
	loggersToPropertyMap.put("Guaranteed Delivery Outbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd"));
	loggersToPropertyMap.put("Document Logger", new AuditDefaultEnabler(true));
	loggersToPropertyMap.put("Messaging Logger", new AuditPropertyEnabler("watt.server.auditlog.messaging"));

    }

    /**
     * Drops legacy audit properties from the JVM's system properties, covering both the "auditlog"
     * and "auditLog" spellings and the old database and pool settings, then persists the server
     * configuration.
     */
    private void removeObsoleteProperties() {

	Properties props = System.getProperties();

	props.remove("watt.server.auditLog");
	props.remove("watt.server.auditlog.session");
	props.remove("watt.server.auditlog.security");
	props.remove("watt.server.auditlog.error");
	props.remove("watt.server.auditlog.gd");
	props.remove("watt.server.auditlog.process");

	props.remove("watt.server.auditLog.session");
	props.remove("watt.server.auditLog.security");
	props.remove("watt.server.auditLog.error");
	props.remove("watt.server.auditLog.gd");
	props.remove("watt.server.auditLog.process");

	props.remove("watt.server.auditDBSize");
	props.remove("watt.server.auditDir");
	props.remove("watt.server.auditMaxFetchSize");
	props.remove("watt.server.auditMaxPool");
	props.remove("watt.server.auditMinPool");
	props.remove("watt.server.auditRetryWait");
	props.remove("watt.server.auditThreshold");

	System.setProperties(props);
	try {
	    // An IOException from the save is ignored, so the removals still hold in memory for this
	    // run even if they were not persisted.
	    Server.saveConfiguration();
	} catch (IOException e) {}
    }

    /**
     * Sets only the defaults store and the legacy enablers; config, the administrator, the
     * configurator and the maps stay null until init runs, so methods that use them need init
     * first.
     */
    private AuditConfigurator() {
	this.configuratorToStoreDefaults = ISAuditConfigurator.instance();
	readObsoleteProperties();
    }

    /**
     * Re-reads AuditConfig.xml and compares it with the in-memory config through the config type's
     * equals; in-memory changes not yet written make this false.
     */
    public boolean isPersisted() {
	return this.config.equals(this.configurator.readAuditingConfig("AuditConfig.xml"));
    }

    @Override
    public boolean loggerExists(String loggerName) {
	// Answers from the in-memory map, so it sees only loggers present when the maps were last
	// built or added since.
	return loggers.containsKey(loggerName);
    }

    /**
     * Reads the defaults store rather than the XML; a logger with no entry there counts as
     * disabled.
     */
    @Override
    public boolean loggerEnabled(String loggerName) {
	AuditLoggerConfigExt auditConfig = this.configuratorToStoreDefaults.getLogger(loggerName);
	return (auditConfig != null && auditConfig.isEnabled());
    }

    /**
     * Prefers the defaults store entry. Without one it falls back to the legacy enabler, and a
     * name found in neither place gives false.
     */
    public boolean getDefaultsLoggerEnabled(String loggerName) {
	boolean isEnabled = false;
	AuditLoggerConfigExt auditConfig = this.configuratorToStoreDefaults.getLogger(loggerName);
	if (auditConfig == null) {
	    AuditEnabler enabler = this.loggersToPropertyMap.get(loggerName);
	    if (enabler != null) {
		isEnabled = enabler.isEnabled();
	    }
	} else {
	    isEnabled = auditConfig.isEnabled();
	}
	return isEnabled;
    }

    /**
     * Returns at once if the name is already known. Otherwise it resolves a destination name and
     * builds destination and queue configs only when no entry of that name exists; each helper
     * returns null for an existing one. It then builds the logger, wires a new queue and any
     * synchronous logger to the destination, and persists through saveConfigChanges. For example,
     * a file logger whose default file destination already exists gets only a new queue and
     * logger.
     */
    @Override
    public void addLogger(IAuditLoggerConfig auditLoggerCfg) throws AuditException {

	String loggerName = auditLoggerCfg.getLoggerName();

	if (loggerExists(loggerName)) {
	    return;
	}

	String destName = getDestinationName(auditLoggerCfg, loggerName);

	IWmDestinationConfig destCfg = createDestinationCfgIfNeeded(auditLoggerCfg, loggerName, destName);
	IWmQueueConfig queueCfg = createQueueConfigIfNeeded(auditLoggerCfg);

	IWmLoggerConfig loggerCfg = createLoggerConfig(auditLoggerCfg);
	// A null queueCfg means the named queue already exists, and its destination is left as stored.
	if (queueCfg != null) {
	    queueCfg.setDestination(destName);
	}

	// An asynchronous logger reaches its destination only through its queue, so only a synchronous
	// logger is given the destination directly.
	if (!auditLoggerCfg.isAsynchronous()) {
	    loggerCfg.setDestination(destName);
	}

	saveConfigChanges(auditLoggerCfg, destCfg, queueCfg, loggerCfg);
    }

    /**
     * Writes the XML immediately after changing the id.
     */
    public synchronized void updateServerId(String serverId){
	config.setServerId(serverId);
	saveAuditingConfig();
    }


    /**
     * When auditing is running, the component adds the new pieces and saves in one call, and its
     * returned config replaces this.config. Otherwise the pieces are added to the in-memory config
     * and written here. Null destination or queue configs mean existing entries are reused, so
     * they are not added a second time.
     */
    private synchronized void saveConfigChanges(IAuditLoggerConfig auditLoggerCfg,
	    IWmDestinationConfig destCfg, IWmQueueConfig queueCfg, IWmLoggerConfig loggerCfg)
	    throws AuditException {

	    if (administrator.isAuditingStarted()) {
		this.config = this.configurator.addAndSaveNewConfig("AuditConfig.xml", loggerCfg, queueCfg,
			destCfg);
	    } else {
		if(destCfg!=null) {
		    this.config.addDestination(destCfg);
		}
		if(queueCfg!=null) {
		    this.config.addQueue(queueCfg);
		}

		this.config.addLogger(loggerCfg);
		saveAuditingConfig();
	    }
	    this.loggers.put(loggerCfg.getName(), loggerCfg);
	    // The lookup maps are rebuilt only when a new queue or destination was added. A new logger
	    // alone is put into this.loggers directly.
	    boolean reinit = (destCfg!=null || queueCfg!=null);
	    // update auditing.cnf file
	    saveConfigDefaults(auditLoggerCfg, reinit);
    }

    /**
     * Adds the logger to the defaults store, saves it, then rebuilds the maps when asked. An
     * IOException is rethrown as an AuditException carrying the same message and stack trace.
     */
    private void saveConfigDefaults(IAuditLoggerConfig auditLoggerCfg, boolean reinitialize) throws AuditException {
	AuditLoggerConfigExt isAuditConfig = new AuditLoggerConfigExt(auditLoggerCfg);

	// add new logger
	this.configuratorToStoreDefaults.addLogger(isAuditConfig);
	try {
	    this.configuratorToStoreDefaults.save();
	    if(reinitialize){
		// The rebuild follows the save, so a failed save leaves the maps as they were.
		initConfigInMemory();
	    }
	} catch (IOException ioe) {
	    AuditException ae = new AuditException(ioe.getLocalizedMessage());
	    ae.setStackTrace(ioe.getStackTrace());
	    throw ae;
	}
    }

    /**
     * Copies name and queue from the request and turns validation off; addLogger sets the
     * destination only for synchronous loggers.
     */
    private IWmLoggerConfig createLoggerConfig(IAuditLoggerConfig auditLoggerCfg) {
	IWmLoggerConfig logger = this.configurator.createLoggerConfig();
	logger.setName(auditLoggerCfg.getLoggerName());
	logger.setQueue(auditLoggerCfg.getQueueName());
	logger.setValidate(false);
	return logger;
    }

    /**
     * Returns a new queue config carrying the request's backoff, maximum size, retries and
     * guaranteed or volatile type, or null when a queue of that name is already in the map.
     */
    private IWmQueueConfig createQueueConfigIfNeeded(IAuditLoggerConfig auditLoggerCfg) {
	IWmQueueConfig queueConfig;
	String queueName = auditLoggerCfg.getQueueName();
	queueConfig = this.queues.get(auditLoggerCfg.getQueueName());

	if (queueConfig == null) {
	    queueConfig = this.configurator.createQueueConfig();
	    queueConfig.setName(queueName);
	    queueConfig.setBackoff(auditLoggerCfg.getBackoff());
	    queueConfig.setMaxSize(auditLoggerCfg.getQueueSize());
	    queueConfig.setRetries(auditLoggerCfg.getRetries());
	    if (auditLoggerCfg.isGuaranteed()) {
		queueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
	    } else {
		queueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
	    }
	} else {
	    queueConfig = null;
	}
	return queueConfig;
    }

    /**
     * Returns null when the destination name is already known. Otherwise it resolves the URI and
     * builds the destination. An AuditException follows for a null URI, or for a null result from
     * createDestinationCfg, which happens when a database data source is unavailable; the message
     * code differs for file and database.
     */
    private IWmDestinationConfig createDestinationCfgIfNeeded(IAuditLoggerConfig auditLoggerCfg, String loggerName,
	    String destName) throws AuditException {
	IWmDestinationConfig destinationCfg;
	destinationCfg = this.destinations.get(destName);
	if (destinationCfg == null) {
	    String destUri = getDestinationURI(auditLoggerCfg, loggerName);
	    if (destUri == null) {
		throw new AuditException("BAA.0000.0052", new String[] { loggerName },
			"Destination URI cannot be null.");
	    }
	    boolean isFS = !auditLoggerCfg.isDestinationDatabase();
	    destinationCfg = createDestinationCfg(destName, destUri, isFS);
	    if(destinationCfg == null){
		throw new AuditException(isFS ? "BAA.0000.0049" : "BAA.0000.0050", new String[] { destName, loggerName },
		    "Could not create destination for logger.");
	    }
	} else {
	    destinationCfg = null;
	}
	return destinationCfg;
    }

    /**
     * Takes the name the request gives for its destination kind, falling back to the rule's
     * default for that logger; if both are null an AuditException is thrown.
     */
    private String getDestinationName(IAuditLoggerConfig auditLoggerCfg, String loggerName) throws AuditException {
	String destName;

	if (auditLoggerCfg.isDestinationDatabase()) {
	    destName = auditLoggerCfg.getDBDestinationName();
	    if (destName == null) {
		destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
	    }
	} else {
	    destName = auditLoggerCfg.getFSDestinationName();
	    if (destName == null) {
		destName = AuditConfigRule.getDefaultFSName(loggerName);
	    }
	}

	if (destName == null) {
	    throw new AuditException("BAA.0000.0051", new String[] { loggerName }, "Destination name cannot be null.");
	}

	return destName;
    }

    /**
     * Same fallback as getDestinationName but for the URI; it can return null, which
     * createDestinationCfgIfNeeded rejects.
     */
    private String getDestinationURI(IAuditLoggerConfig auditLoggerCfg, String loggerName) {
	String destUri;
	if (auditLoggerCfg.isDestinationDatabase()) {
	    destUri = auditLoggerCfg.getDBDestinationUri();
	    if (destUri == null) {
		destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
	    }
	} else {
	    destUri = auditLoggerCfg.getFSDestinationUri();
	    if (destUri == null) {
		destUri = AuditConfigRule.getDefaultFSUri(loggerName);
	    }
	}
	return destUri;
    }

    /**
     * Replaces all three maps with new ones filled from the config's current arrays. Names are
     * keys, so if two entries share a name the later one wins. Code still holding an old map
     * object keeps seeing the old contents.
     */
    private void initConfigInMemory() {
	IWmLoggerConfig[] loggers = this.config.getLoggers();
	this.loggers = new HashMap<String, IWmLoggerConfig>(loggers.length);

	IWmQueueConfig[] queue = this.config.getQueues();
	this.queues = new HashMap<String, IWmQueueConfig>(queue.length);

	IWmDestinationConfig[] dests = this.config.getDestinations();
	this.destinations = new HashMap<String, IWmDestinationConfig>(dests.length);
	for (IWmDestinationConfig dest : dests) {
	    this.destinations.put(dest.getName(), dest);
	}

	for (IWmQueueConfig iWmQueueConfig : queue) {
	    this.queues.put(iWmQueueConfig.getName(), iWmQueueConfig);
	}
	for (IWmLoggerConfig logger : loggers) {
	    this.loggers.put(logger.getName(), logger);
	}
    }

    /**
     * The defaults store is initialised first because checkLoggingDirectory reads the Error
     * Logger's defaults from it, and that check runs before the XML is read. After reading, the
     * method strips spaces from queue names and forces Messaging Logger onto AuditFSDest, saving
     * if needed. A second pass recreates missing destinations and moves loggers off unavailable
     * databases. It then fills time zones and delimiters, applies rollover and STDOUT settings,
     * and saves once more if anything changed.
     */
    @SuppressWarnings("boxing")
    public void init() throws IOException, AuditException {
	this.configuratorToStoreDefaults = ISAuditConfigurator.instance();
	this.configuratorToStoreDefaults.init();

	// check watt.server.audit.logDir property again
	checkLoggingDirectory();

	this.administrator = WmAuditingComponent.getAdministrator();
	this.configurator = WmAuditingComponent.getConfigurator();

	// read the auditing config (triggers the parsing)
	this.config = this.configurator.readAuditingConfig("AuditConfig.xml");

	String strDtStmpFmt = System.getProperty(WATT_SERVER_LOGS_DATESTAMPFMT);
	String strTz = System.getProperty(WATT_SERVER_LOGS_DATESTAMPTIMEZONE);

	// if a date stamp format is configured
	if (strDtStmpFmt != null && strDtStmpFmt.trim().length() > 0) {
	    TimeZone fileTz;
	    if (strTz != null && strTz.length() > 0) {
		fileTz = TimeZone.getTimeZone(strTz);
	    } else {
		fileTz = TimeZone.getDefault();
	    }
	    this.administrator.setFileDateFormat(strDtStmpFmt, fileTz);
	}

	// The maps must exist before the loops below look queues and destinations up by name.
	initConfigInMemory();

	IWmLoggerConfig[] loggers = this.config.getLoggers();
	boolean saveForUpdateQueueName = false;

	for (IWmLoggerConfig logger : loggers) {
	    String queueName = logger.getQueue();
	    String newQueueName = queueName;

	    boolean updateQueueName = false;
	    // For example, a queue "Service Queue" is renamed "ServiceQueue", re-keyed in the queues
	    // map, and its logger is pointed at the new name.
	    if (queueName.contains(" ")) {
		// remove spaces in queue name
		updateQueueName = true;
		newQueueName = queueName.replaceAll(" ", "");
	    }

	    // Looked up under the old name because the map entry is moved only afterwards.
	    IWmQueueConfig queueConfig = this.queues.get(queueName);

	    if (updateQueueName) {
		queueConfig.setName(newQueueName);
		this.queues.remove(queueName);
		this.queues.put(newQueueName, queueConfig);

		logger.setQueue(newQueueName);
		saveForUpdateQueueName = true;
	    }


	    // Messaging Logger always ends up on AuditFSDest: a non-empty direct destination of
	    // another name is replaced, and so is a different destination on its queue.
	    if ("Messaging Logger".equals(logger.getName())) {
		String logDest = logger.getDestination();
		String queueDest = queueConfig.getDestination();

		if (logDest != null && !logDest.isEmpty() && !"AuditFSDest".equals(logDest)) {
		    logger.setDestination("AuditFSDest");
		    saveForUpdateQueueName = true;
		}

		if (!"AuditFSDest".equals(queueDest)) {
		    // enforce messaging logger to write on file system
		    queueConfig.setDestination("AuditFSDest");
		    saveForUpdateQueueName = true;
		}
	    }

	}

	// Writes the XML when a queue name or the Messaging Logger destination was corrected, or when
	// setServerId reports a changed server id.
	if (saveForUpdateQueueName || setServerId()) {
	    saveAuditingConfig();
	}

	boolean saveConfig = false;

	// Rebuilt from the same array; each logger is put back at the end of its pass, after any
	// destination switch.
	this.loggers = new HashMap<String, IWmLoggerConfig>(loggers.length);
	for (IWmLoggerConfig logger : loggers) {
	    String queueName = logger.getQueue();
	    IWmQueueConfig queueConfig = this.queues.get(queueName);
	    String destName = queueConfig.getDestination();

	    String loggerName = logger.getName();
	    String destUri = null;

	    // if the logger is assigned to a destination that no longer exists
	    if (this.destinations.get(destName) == null) {
		IWmDestinationConfig destinationConfig;
		String defaultDestUri = null;
		boolean isFS = false;

		if (AuditConfigRule.canHaveFSAsDestination(loggerName)
			&& AuditConfigRule.getDefaultFSName(loggerName).equals(destName)) {
		    defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
		    isFS = true;
		} else if (AuditConfigRule.canHaveDBAsDestination(loggerName)
			&& AuditConfigRule.getDefaultDatabaseName(loggerName).equals(destName)) {
		    defaultDestUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
		}

		// Set before the attempt, so even a failed recreation marks the config for saving.
		saveConfig = true;
		destinationConfig = createDestinationCfg(destName, defaultDestUri, isFS);
		if (destinationConfig != null) {
		    this.destinations.put(destName, destinationConfig);
		    this.config.addDestination(destinationConfig);
		} else {
		    destUri = defaultDestUri;
		}
	    }

	    if (this.destinations.get(destName) != null) {
		destUri = this.destinations.get(destName).getUri();
	    }

	    // if logger has DATABASE destination, check if DB connection pool is NOT available
	    if (AuditConfigRule.isDestinationUriDatabase(destUri) && !AuditConfigRule.isDatabaseAvailable(destUri)) {
		// if DB is not available

		JournalLogger.logWarning(15, 95, new Object[] { destUri });

		if (AuditConfigRule.canHaveFSAsDestination(loggerName)) {
		    // reassign audit logger destination to the first default FS destination
		    saveConfig = false;

		    // Name and URI fall back to the rule's secondary defaults when the logger has no
		    // default file name or URI.
		    String defaultDestName = AuditConfigRule.getDefaultFSName(loggerName);
		    if (defaultDestName == null) {
			defaultDestName = AuditConfigRule.getDefaultsDefaultFSName(loggerName);
		    }

		    String defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
		    if (defaultDestUri == null) {
			defaultDestUri = AuditConfigRule.getDefaultsDefaultFSUri(loggerName);
		    }

		    // log warning and switch queue destination
		    JournalLogger.logWarning(16, 95, new Object[] { queueName, destName, defaultDestName });
		    queueConfig.setDestination(defaultDestName);

		    // we need also to change what synchronous logger writes to
		    if (!logger.isAsynchronous()) {
			logger.setDestination(defaultDestName);
			JournalLogger.logWarning(17, 95, new Object[] { loggerName, destName, defaultDestName });
		    }

		    // if destination does not exist
		    if (this.destinations.get(defaultDestName) == null) {
			IWmDestinationConfig destinationConfig;
			destinationConfig = createDestinationCfg(defaultDestName, defaultDestUri, true);
			// create new destination to write to in the case where it does not exists
			this.destinations.put(defaultDestName, destinationConfig);
			this.config.addDestination(destinationConfig);
		    }
		} else {
		    // disable logger
		    JournalLogger.logWarning(18, 95, new Object[] { loggerName });
		    JournalLogger.logWarning(19, 95, new Object[] { loggerName });
		    // Changes only the in-memory defaults entry; nothing here saves the defaults store.
		    enableLogger(loggerName, false);
		}
		this.administrator.configure(this.config);

	    }

	    this.loggers.put(logger.getName(), logger);
	}

	// Fills settings absent from older files. Database destinations lacking a timestamp time zone
	// get GMT when useTimeZone is set. Other destinations lacking a field delimiter get both file
	// delimiters when those were valid at construction.
	IWmDestinationConfig[] destinationConfigs = this.config.getDestinations();
	if (destinationConfigs != null) {
	    for (IWmDestinationConfig destConfig : destinationConfigs) {
		if (this.useTimeZone && AuditConfigRule.isDestinationUriDatabase(destConfig.getUri())
			&& destConfig.getTSTimeZone() == null) {
		    destConfig.setTSTimeZone("GMT");
		    saveConfig = true;
		}

		if (this.useDelimiters && !AuditConfigRule.isDestinationUriDatabase(destConfig.getUri())
			&& destConfig.getFieldDelimiterString() == null) {
		    destConfig.setFieldDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING,
			    AUDITLOG_FILE_FIELDDELIMITER));
		    destConfig.setRecordDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING,
			    AUDITLOG_FILE_RECORDDELIMITER));

		    saveConfig = true;

		}
	    }
	}

	// set log rollover threshold on destinations and configure STDOUT output
	saveConfig = setLogFileThresholds() | configureLoggersToGoSTDOUT(loggers) | saveConfig;

	if (saveConfig) {
	    saveAuditingConfig();
	}
    }

    /**
     * Replaces the stored server id with the current host and port and reports whether it
     * differed; the caller decides whether to save.
     */
    private boolean setServerId(){
	boolean needSave = false;
	String oldServerId = this.config.getServerId();
	String newServerId = AuditLogManager.getHostAndPort();
	if(!newServerId.equals(oldServerId)){
	    this.config.setServerId(newServerId);
	    needSave = true;
	}

	return needSave;
    }

    /**
     * Returns false without touching anything when manual STDOUT configuration is switched on.
     * Otherwise it builds one alternate-output config, JSON when the server's arguments select
     * JSON log format and delimited text otherwise, both for BOTH outputs. It attaches that config
     * to each logger named in the environment variable. With the variable unset, every logger's
     * alternate output is cleared; with it set, loggers not named keep whatever they had.
     */
    private boolean configureLoggersToGoSTDOUT(IWmLoggerConfig loggerConfigs[]) {

	// allow manual configuration
	boolean manualConfig = Boolean.getBoolean(AUDITLOG_STDOUT_MANUAL_CONFIG);

	if (manualConfig) {
	    return false;
	}

	IWmAltOutputConfig altOutputConfig = null;

	if (Config.isLogFormatJSON(Server.getArgs())) {
	    // The JSON variant is tagged with the fixed id from getSourceID.
	    String id = getSourceID();
	    altOutputConfig = this.configurator.createJSONAltOutputConfig(IWmAltOutputConfig.AltDestination.BOTH, id);
	} else {
	    String fieldDelimiterString = System.getProperty(AUDITLOG_STDOUT_FIELDDELIMITER,
		    DEFAULT_STDOUT_FIELDDELIMITER);
	    String recordDelimiterString = System.getProperty(AUDITLOG_STDOUT_RECORDDELIMITER,
		    DEFAULT_STDOUT_RECORDDELIMITER);
	    // add the necessary property to write to both File and Journal
	    altOutputConfig = this.configurator.createAltOutputConfig(IWmAltOutputConfig.AltDestination.BOTH, null,
		    fieldDelimiterString, recordDelimiterString);
	}

	// get the STDOUT enabled loggers from the environment variable
	Vector<String> enabledLoggers = getFromEnvVariable();

	// The same altOutputConfig object is shared by every selected logger.
	for (IWmLoggerConfig loggerConfig : loggerConfigs) {

	    String loggerName = loggerConfig.getName();

	    // set or reset alternate output config
	    if (enabledLoggers == null) {
		loggerConfig.setAltOutputConfig(null);
	    } else if (enabledLoggers.contains(loggerName)) {
		loggerConfig.setAltOutputConfig(altOutputConfig);
	    }

	}
	return true;
    }

    /**
     * Returns a fixed id used only for the JSON alternate output.
     */
    private String getSourceID() {
	return "PIE";
    }

    /**
     * Tries the upper-case variable name first, then the same name in lower case, and returns null
     * when both are unset. "ALL" in any case selects all ten built-in loggers. Otherwise the value
     * is split on commas; each known short name is mapped, ignoring case, to its logger name, and
     * anything else is kept as written. For example, "wmerror,WMSESSION,My Logger" gives Error
     * Logger, Session Logger and My Logger.
     */
    private Vector<String> getFromEnvVariable() {

	String loggerList = System.getenv("SAG_IS_AUDIT_STDOUT_LOGGERS");

	if (loggerList == null) {
	    loggerList = System.getenv("SAG_IS_AUDIT_STDOUT_LOGGERS".toLowerCase());
	}

	if (loggerList == null) {
	    return null;
	}

	Vector<String> enabledLoggers = new Vector<String>();

	// All loggers
	if (loggerList.equalsIgnoreCase("ALL")) {
	    enabledLoggers.add("Service Logger");
	    enabledLoggers.add("ServiceAssoc Logger");
	    enabledLoggers.add("Service Custom Field Logger");
	    enabledLoggers.add("Session Logger");
	    enabledLoggers.add("Error Logger");
	    enabledLoggers.add("Document Logger");
	    enabledLoggers.add("Security Logger");
	    enabledLoggers.add("Guaranteed Delivery Inbound Logger");
	    enabledLoggers.add("Guaranteed Delivery Outbound Logger");
	    enabledLoggers.add("Messaging Logger");
	    return enabledLoggers;

	}

	String[] split = loggerList.split(",");

	for (String loggerName : split) {

	    if (loggerName.equalsIgnoreCase("WMSERVICE")) {
		enabledLoggers.add("Service Logger");
	    } else if (loggerName.equalsIgnoreCase("WMSERVICEASSOC")) {
		enabledLoggers.add("ServiceAssoc Logger");
	    } else if (loggerName.equalsIgnoreCase("WMSERVICECUSTOMFLDS")) {
		enabledLoggers.add("Service Custom Field Logger");
	    } else if (loggerName.equalsIgnoreCase("WMSESSION")) {
		enabledLoggers.add("Session Logger");
	    } else if (loggerName.equalsIgnoreCase("WMERROR")) {
		enabledLoggers.add("Error Logger");
	    } else if (loggerName.equalsIgnoreCase("WMDOCUMENT")) {
		enabledLoggers.add("Document Logger");
	    } else if (loggerName.equalsIgnoreCase("WMSECURITY")) {
		enabledLoggers.add("Security Logger");
	    } else if (loggerName.equalsIgnoreCase("WMTXIN")) {
		enabledLoggers.add("Guaranteed Delivery Inbound Logger");
	    } else if (loggerName.equalsIgnoreCase("WMTXOUT")) {
		enabledLoggers.add("Guaranteed Delivery Outbound Logger");
	    } else if (loggerName.equalsIgnoreCase("WMMESSAGING")) {
		enabledLoggers.add("Messaging Logger");
	    } else {
		enabledLoggers.add(loggerName);
	    }

	}

	return enabledLoggers;
    }

    /**
     * Returns the entry held in the destinations map, or null for an unknown name.
     */
    public IWmDestinationConfig getDestinationConfig(String destName) {
	return this.destinations.get(destName);
    }

    /**
     * Points AuditFSDest at the resolved directory, with spaces written as %20, and FailedAuditLog
     * at FailedAudit.log inside it as a file URI, then writes the XML. Both destinations must
     * already be in the map, as neither lookup is null-checked.
     */
    public void updateFSDestination(String dest) {
	String dirName = getAuditLogDirectory(dest);

	IWmDestinationConfig fsDestCfg = this.destinations.get("AuditFSDest");
	fsDestCfg.setUri("dir:" + encodeSpace(dirName));

	File file = new File(dirName, "FailedAudit.log");
	String fileURI = file.toURI().toString();

	IWmDestinationConfig failedDestCfg = this.destinations.get("FailedAuditLog");
	failedDestCfg.setUri(fileURI);

	saveAuditingConfig();
    }

    /**
     * Builds a detached view that merges queue and provider settings from the XML with the enabled
     * flag, level and destination defaults from the defaults store; returns null for an unknown
     * logger. The rule decides from the queue's destination name whether the destination counts as
     * a database.
     */
    public AuditLoggerDefaultConfig getAuditLogger(String loggerName) {
	IWmLoggerConfig loggerConfig = this.loggers.get(loggerName);
	if (loggerConfig == null) {
	    return null;
	}

	IWmQueueConfig queueConfig = null;
	String queueName = loggerConfig.getQueue();
	if (queueName != null && queueName.trim().length() > 0) {
	    queueConfig = this.queues.get(queueName);
	}

	assert queueConfig != null;
	String queueDestName = queueConfig.getDestination();
	boolean isDatabase = false;

	if (queueDestName != null && queueDestName.trim().length() > 0) {
	    isDatabase = AuditConfigRule.isDestinationDatabase(loggerName, queueDestName);
	}


	// Dereferenced without a null check, so the logger needs an entry in the defaults store.
	AuditLoggerConfigExt isAuditConfig = this.configuratorToStoreDefaults.getLogger(loggerName);

	AuditLoggerDefaultConfig auditLoggerConfig = new AuditLoggerDefaultConfig(loggerName);
	auditLoggerConfig.setQueueName(queueName);
	auditLoggerConfig.setDestinationDatabase(isDatabase);
	auditLoggerConfig.setGuaranteed(queueConfig.isGuaranteed());
	// A stored maximum size of 0 is reported as the config's default maximum size.
	auditLoggerConfig.setQueueSize(queueConfig.getMaxSize() == 0 ? this.config.getDefaultMaxSize() : queueConfig
		.getMaxSize());
	auditLoggerConfig.setRetries(queueConfig.getRetries());
	auditLoggerConfig.setBackoff(queueConfig.getBackoff());
	auditLoggerConfig.setAsynchronous(loggerConfig.isAsynchronous());
	auditLoggerConfig.setLevel(isAuditConfig.getLevel());
	auditLoggerConfig.setEnabled(isAuditConfig.isEnabled());
	auditLoggerConfig.setDBDestinationName(isAuditConfig.getDBDestinationName());
	auditLoggerConfig.setDBDestinationUri(isAuditConfig.getDBDestinationUri());
	auditLoggerConfig.setFSDestinationName(isAuditConfig.getFSDestinationName());
	auditLoggerConfig.setFSDestinationUri(isAuditConfig.getFSDestinationUri());

	// With no provider the view reports "lwq" with one reader. A provider with a null type sets
	// nothing. A type other than the two shown leaves the type unset but still copies the URI and
	// reader count.
	IWmQueueProvider queueProvider = queueConfig.getProvider();
	if (queueProvider != null) {
	    IWmQueueProvider.QueueProviderType queueProviderType = queueProvider.getProviderType();
	    if (queueProviderType != null) {
		if (queueProviderType == IWmQueueProvider.QueueProviderType.UM) {
		    auditLoggerConfig.setQueueProviderType("um");
		} else if (queueProviderType == IWmQueueProvider.QueueProviderType.LWQ) {
		    auditLoggerConfig.setQueueProviderType("lwq");
		}
		auditLoggerConfig.setQueueProviderUri(queueProvider.getURI());
		auditLoggerConfig.setNumberOfReadersForQueue(queueProvider.getNumReaderThreads());
	    }
	} else {
	    auditLoggerConfig.setQueueProviderType("lwq");
	    auditLoggerConfig.setNumberOfReadersForQueue(1);
	}
	return auditLoggerConfig;
    }

    /**
     * Builds one view per known logger. A RuntimeException for one logger, such as one thrown for
     * a missing defaults entry, is journalled as a warning and that logger is left out of the
     * result.
     */
    public Map<String, IAuditLoggerConfig> getAuditLoggers() {
	Map<String, IAuditLoggerConfig> mapOfLoggers = new HashMap<String, IAuditLoggerConfig>(this.loggers.size());
	for (String loggerName : this.loggers.keySet()) {
	    try {
		IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
		if (auditLoggerConfig != null) {
		    mapOfLoggers.put(loggerName, auditLoggerConfig);
		}
	    } catch (RuntimeException ex) {
		// log a warning and skip
		JournalLogger.logWarning(9, 95, loggerName + ": " + ex);
	    }
	}
	return mapOfLoggers;
    }

	/**
	 * Looks for a logger view whose connection alias equals the given name; a null name gives
	 * false.
	 */
	public boolean isConnectionAliasInUse(String aliasName) {
		if (aliasName == null) {
			return false;
		}
		
		for (String loggerName : loggers.keySet()) {
			IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
			if (auditLoggerConfig == null) {
				return false;
			}
			String storedAliasName = auditLoggerConfig.getConnectionAlias();
			if (storedAliasName != null && storedAliasName.equals(aliasName)) {
				return true;
			}
		}
		
		return false;
	}
    
    /**
     * Matching views are gathered first and updated afterwards, so updateLogger, which can put
     * into or replace this.loggers, does not run while that map's key set is being iterated. Only
     * AuditLoggerDefaultConfig views are passed on, which is the type getAuditLogger builds.
     */
    public void updateLoggersForConnectionAlias(String aliasName) throws IOException {
    	Iterator<String> keys = loggers.keySet().iterator();
    	
    	List<IAuditLoggerConfig> auditLoggers = new ArrayList<IAuditLoggerConfig>();
    	
    	while(keys.hasNext()) {
	    	String loggerName = keys.next();
			IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
			if (auditLoggerConfig == null) {
				continue;
			}
			String storedAliasName = auditLoggerConfig.getConnectionAlias();
			if (storedAliasName != null && storedAliasName.equals(aliasName)) {
				auditLoggers.add(auditLoggerConfig);
			}
    	}
    	
    	for (IAuditLoggerConfig auditLogger : auditLoggers) {
    		if (auditLogger instanceof AuditLoggerDefaultConfig) {
    			updateLogger((AuditLoggerDefaultConfig) auditLogger);
    		}
    	}
    }
    
    /**
     * Reads the level from the defaults store; the logger must have an entry there.
     */
    public String getLoggingLevel(String loggerName) {
	AuditLoggerConfigExt isAuditConfig = this.configuratorToStoreDefaults.getLogger(loggerName);
	return isAuditConfig.getLevel();
    }

    /**
     * Returns null until init has read the config.
     */
    public String getServerId(){
	if(this.config==null){
	    return null;
	}

	return this.config.getServerId();
    }

    /**
     * Writes the whole in-memory config to AuditConfig.xml through the auditing configurator.
     */
    private void saveAuditingConfig() {
	this.configurator.writeAuditingConfig(this.config, "AuditConfig.xml");
    }

    /**
     * Returns null for a database destination whose data source is unavailable. File destinations
     * get one daily rollover with threshold 0 and, when delimiters are valid, the file delimiters.
     * Database destinations get a GMT timestamp zone while useTimeZone is set.
     */
    private synchronized IWmDestinationConfig createDestinationCfg(String destName, String destUri, boolean isFS) {
	    if (!isFS) {
		if( !AuditConfigRule.isDatabaseAvailable(destUri) ){
		    return null;
		}
	    }

	    IWmDestinationConfig destinationConfig = this.configurator.createDestinationConfig();
	    destinationConfig.setName(destName);
	    destinationConfig.setUri(destUri);
	    if (isFS) {
		IWmRolloverConfig rollOverConfig = this.configurator.createRolloverConfig();

		rollOverConfig.setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
		rollOverConfig.setThreshold(0L);

		destinationConfig.setRolloverConfig(new IWmRolloverConfig[] { rollOverConfig });
		if(this.useDelimiters) {
		    destinationConfig.setFieldDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER));
		    destinationConfig.setRecordDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER));
		}
	    }else{

	    	if(this.useTimeZone) {
	    		destinationConfig.setTSTimeZone("GMT");
	    	}
	    }
	    return destinationConfig;
    }

    /**
     * Builds "wm/is/audit/" plus the queue name with all whitespace removed. When the connection
     * alias shares a client prefix, that prefix is inserted as an extra segment. For example,
     * queue "Error Queue" gives "wm/is/audit/ErrorQueue", or "wm/is/audit/p1/ErrorQueue" when the
     * alias shares prefix "p1". A CommException during the alias lookup falls back to the form
     * without a prefix.
     */
    private String getUMQueueName(String queueName, String connectionAlias) {
	String prefix = "wm/is/audit/";
	String suffix = queueName.replaceAll("\\s", "");
	String umQueueName = prefix + suffix;

	try {
	    ConnectionAlias alias = DispatchFacade.getRuntimeConfigurationIfNotNull().getConnectionAlias(
		    connectionAlias);
	    if (!alias.isClientPrefixShared()) {
		return umQueueName;
	    } else {
		return prefix + alias.getPrefix() + "/" + suffix;
	    }
	} catch (CommException ex) {
	    return umQueueName;
	}
    }

    /**
     * Pushes a new reader count to the running queue of a composite or asynchronous logger;
     * synchronous loggers, and queues with no admin object, are left alone.
     */
    private void updateReaderThreads(IWmLoggerConfig loggerConfig, int readerThreads) {
	if (loggerConfig.isComposite() || loggerConfig.isAsynchronous()) {
	    // configure queue admin instance to handle the number of reader threads
	    IWmAuditQueueAdmin iqa = this.administrator.getAuditQueueAdmin(loggerConfig.getQueue());
	    if (iqa != null) {
		iqa.setReaderThreadsCount(readerThreads);
	    }
	}
    }

    /**
     * Applies a requested view to both stores and returns whether anything changed. The saved
     * queue entry is edited in place. The logger entry is rebuilt as newLogger and swapped in only
     * when its queue name, destination or synchronous mode changes. The logger must already be in
     * the maps, because its saved entry is used without a null check. The XML save, the defaults
     * save, the map rebuild and the reader-thread update happen in one block synchronized on this
     * instance.
     */
    public boolean updateLogger(AuditLoggerDefaultConfig loggerConfig) throws IOException {

	boolean hasChanges = false;
	boolean recreateLogger = false;
	boolean reinitialize = false;

	String loggerName = loggerConfig.getLoggerName();

	IWmLoggerConfig savedLoggerConfig = this.loggers.get(loggerName);

	// get new settings into an IWmLoggerConfig
	IWmLoggerConfig newLogger = this.configurator.createLoggerConfig();

	// recreate the logger element
	newLogger.setName(loggerName);
	newLogger.setQueue(savedLoggerConfig.getQueue());
	newLogger.setValidate(savedLoggerConfig.getValidate());

	// update the logger element's queue
	IWmQueueConfig savedQueueConfig = this.queues.get(savedLoggerConfig.getQueue());

	// Backoff and retries are compared and copied only for database destinations; for file
	// destinations the requested values are not applied.
	if (loggerConfig.isDestinationDatabase()) {
	    // Set database retry parameters
	    long backOffTime =  loggerConfig.getBackoff();
	    if (backOffTime != savedQueueConfig.getBackoff()) {
		savedQueueConfig.setBackoff(backOffTime);
		hasChanges = true;
	    }

	    if (loggerConfig.getRetries() != savedQueueConfig.getRetries()) {
	    savedQueueConfig.setRetries(loggerConfig.getRetries());
	    hasChanges = true;
	    }
	}
	

	//Update queueSize.
	if (savedQueueConfig.getMaxSize() == 0 && loggerConfig.getQueueSize() != this.config.getDefaultMaxSize()
			|| savedQueueConfig.getMaxSize() != 0
			&& loggerConfig.getQueueSize() != savedQueueConfig.getMaxSize()) {
		// A stored size of 0 stands for the config's default, so the request is compared with that
		// default. With a default of 100000, a stored 0 and a requested 100000 is no change, while
		// a requested 50000 stores 50000.
		savedQueueConfig.setMaxSize(loggerConfig.getQueueSize());

		hasChanges = true;
	}

    // Update isGuaranteed
	if (loggerConfig.isGuaranteed() != savedQueueConfig.isGuaranteed()) {
	    if (loggerConfig.isGuaranteed()) {
		savedQueueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
	    } else {
		savedQueueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
	    }
	    hasChanges = true;
	}

	String providerType = loggerConfig.getQueueProviderType();
	IWmQueueProvider queueProvider = savedQueueConfig.getProvider();
	// A queue without a provider counts as "lwq", matching what getAuditLogger reports.
	String oldProviderType = queueProvider != null ? AuditConfigUtil.getQueueProviderType(queueProvider.getProviderType())
					: "lwq";

	boolean updateQueueProvider = false;
	// providerType is dereferenced, so the request must carry a provider type.
	if (!providerType.equals(oldProviderType)) {
	    updateQueueProvider = true;
	}

	String providerUri = loggerConfig.getQueueProviderUri();
	String oldProviderUri = queueProvider != null ? queueProvider.getURI() : null;
	// A null requested URI never counts as a change.
	if (providerUri != null && !providerUri.equals(oldProviderUri)) {
	    updateQueueProvider = true;
	}

	boolean updateReaderThreads = false;
	// A provider change replaces the provider object. "um" gets one built from the URI and reader
	// count; any other type gets the configurator's default provider. Without a provider change, a
	// different reader count is set on the existing provider and later pushed to the running
	// queue.
	if (updateQueueProvider) {
	    if ("um".equals(providerType)) {
		queueProvider = this.configurator.createQueueProvider(IWmQueueProvider.QueueProviderType.UM, providerUri,
			loggerConfig.getNumberOfReadersForQueue());
	    } else {
		queueProvider = this.configurator.createQueueProvider();
	    }
	    savedQueueConfig.setProvider(queueProvider);
	    hasChanges = true;
	} else if (queueProvider != null && loggerConfig.getNumberOfReadersForQueue() != queueProvider.getNumReaderThreads()) {
	    queueProvider.setNumReaderThreads(loggerConfig.getNumberOfReadersForQueue());
	    updateReaderThreads = true;
	    savedQueueConfig.setProvider(queueProvider);
	    hasChanges = true;
	}

	// The queue name is reset to the rule's default. For "um" it is derived by getUMQueueName from
	// the connection alias, and a stored name that differs is handled like a provider change.
	String queueName = AuditConfigRule.getDefaultQueueName(loggerName);
	if ("um".equals(providerType)) {
	    queueName = getUMQueueName(AuditConfigRule.getDefaultQueueName(loggerName),
		    loggerConfig.getConnectionAlias());
	    if (!savedQueueConfig.getName().equals(queueName)) {
		updateQueueProvider = true;
		hasChanges = true;
	    }
	}

	// Any provider change renames the queue, points the new logger at it and forces a map rebuild,
	// since the queues map is still keyed by the old name.
	if (updateQueueProvider) {
	    savedQueueConfig.setName(queueName);
	    newLogger.setQueue(queueName);
	    recreateLogger = true;
	    reinitialize = true;
	    hasChanges = true;
	}

	IWmDestinationConfig destinationConfig = this.destinations.get(savedQueueConfig.getDestination());
	boolean hasDestChanged = false;

	// update the queue destination/type
	if (destinationConfig == null
		|| AuditConfigRule.isDestinationDatabase(loggerName, destinationConfig.getName()) != loggerConfig
			.isDestinationDatabase()) {

	    // The destination is replaced when the queue's current one is unknown, or when its
	    // database-or-file kind differs from the request. Name and URI fall back to the rule's
	    // defaults, as in getDestinationName and getDestinationURI.
	    hasDestChanged = true;

	    boolean isDestinationFS = false;
	    String destName;
	    String destUri;
	    if (loggerConfig.isDestinationDatabase()) {
		destName = loggerConfig.getDBDestinationName();
		if (destName == null) {
		    destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
		}
		destUri = loggerConfig.getDBDestinationUri();
		if (destUri == null) {
		    destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
		}
	    } else {
		destName = loggerConfig.getFSDestinationName();
		if (destName == null) {
		    destName = AuditConfigRule.getDefaultFSName(loggerName);
		}

		destUri = loggerConfig.getFSDestinationUri();
		if (destUri == null) {
		    destUri = AuditConfigRule.getDefaultFSUri(loggerName);
		}
		isDestinationFS = true;
	    }

	    // An existing destination of that name is reused as it is, even if its URI differs from
	    // destUri.
	    destinationConfig = this.destinations.get(destName);

	    if (destinationConfig == null) {

		// This can return null when the database pool is not available, and then the update fails.
		destinationConfig = createDestinationCfg(destName, destUri, isDestinationFS);
		if (destinationConfig == null) {
		    throw new IOException("Could not create destination for logger.");
		}
		// A new destination requires a map rebuild so later lookups find it.
		this.config.addDestination(destinationConfig);
		reinitialize = true;
	    }

	    savedQueueConfig.setDestination(destName);
	    hasChanges = true;
	}

	// A synchronous logger is recreated with the queue's destination whenever its mode or
	// destination changed. An asynchronous logger is recreated only when the mode itself changed,
	// and it then has no direct destination.
	if (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous() || hasDestChanged) {

	    if (!loggerConfig.isAsynchronous()) {
		newLogger.setDestination(savedQueueConfig.getDestination());
		recreateLogger = true;
	    } else if (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous()) {
		recreateLogger = true;
	    }

	}

	synchronized (this) {
	    if (recreateLogger) {
		// Deleting before adding leaves one entry of this name in the config, and the map entry is
		// overwritten under the same key.
		this.config.deleteLogger(savedLoggerConfig);
		this.config.addLogger(newLogger);
		this.loggers.put(newLogger.getName(), newLogger);
		hasChanges = true;
	    }

	    if (hasChanges) {
		saveAuditingConfig();
	    }

	    // update auditing.cnf file
	    boolean saveDefaults = false;
	    AuditLoggerConfigExt isAuditConfig = this.configuratorToStoreDefaults.getLogger(loggerName);
	    // A logger with no defaults entry gets one built from the request, so the comparisons
	    // below have something to compare against.
	    if (isAuditConfig == null) {
		isAuditConfig = new AuditLoggerConfigExt(loggerConfig);
	    }

	    // update logger state
	    if (isAuditConfig.isEnabled() != loggerConfig.isEnabled()) {
		isAuditConfig.setEnabled(loggerConfig.isEnabled());
		saveDefaults = true;
	    }

	    // Update logger level (if applicable)
	    if (loggerConfig.getLevel() != null && AuditConfigRule.hasLevel(loggerName)
		    && !loggerConfig.getLevel().equals(isAuditConfig.getLevel())) {
		isAuditConfig.setLevel(loggerConfig.getLevel());
		saveDefaults = true;
	    }

	    // The defaults store is saved separately from the XML, and only when the enabled flag or
	    // level changed.
	    if (saveDefaults) {
		this.configuratorToStoreDefaults.updateLogger(isAuditConfig);
		this.configuratorToStoreDefaults.save();
		hasChanges = true;
	    }

	    // The rebuild comes after the config is saved, so the maps reflect the renamed queue or
	    // the new destination.
	    if (reinitialize) {
		this.initConfigInMemory();
	    }

	    if (updateReaderThreads) {
		updateReaderThreads(newLogger, loggerConfig.getNumberOfReadersForQueue());
	    }
	}

	return hasChanges;
    }

    /**
     * Changes only the defaults store; the XML destinations are changed by updateFSDestination.
     */
    public void updateFSDestinationDefault(String dest) throws IOException {
	this.configuratorToStoreDefaults.updateFSDestinationDefault(dest);
    }

    /**
     * Changes only the in-memory defaults entry and ignores names absent from the store.
     */
    private void enableLogger(String loggerName, boolean enable) {
	AuditLoggerConfigExt isAuditConfig = this.configuratorToStoreDefaults.getLogger(loggerName);

	if (isAuditConfig != null) {
	    if (isAuditConfig.isEnabled() != enable) {
		isAuditConfig.setEnabled(enable);
	    }
	}

    }

    /**
     * Writes the defaults store only when save is true.
     */
    public void enableLogger(String loggerName, boolean enable, boolean save) throws IOException {
	enableLogger(loggerName, enable);
	if (save) {
	    // update auditing.cnf file
	    this.configuratorToStoreDefaults.save();
	}
    }

    /**
     * Creates the instance on the first call; init still has to be called separately before the
     * configuration is used.
     */
    public static AuditConfigurator instance() {
	if (auditConfigurator == null) {
	    auditConfigurator = new AuditConfigurator();
	}
	return auditConfigurator;
    }

    /**
     * Copies the arguments into a new view without lookups or checks; waitTime becomes the
     * backoff.
     */
    @Override
    public IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase,  boolean isGuaranteed, int queueSize, int retries, long waitTime, String level, boolean isAsynchronous, boolean isEnabled, String defaultDBName, String defaultDBUri, String defaultFSName, String defaultFSUri) {

	AuditLoggerDefaultConfig auditLoggerConfig = new AuditLoggerDefaultConfig(loggerName);

	auditLoggerConfig.setQueueName(queueName);
	auditLoggerConfig.setDestinationDatabase(isDatabase);
	auditLoggerConfig.setGuaranteed(isGuaranteed);
	auditLoggerConfig.setQueueSize(queueSize);
	auditLoggerConfig.setRetries(retries);
	auditLoggerConfig.setBackoff(waitTime);
	auditLoggerConfig.setLevel(level);
	auditLoggerConfig.setAsynchronous(isAsynchronous);
	auditLoggerConfig.setEnabled(isEnabled);

	auditLoggerConfig.setDBDestinationName(defaultDBName);
	auditLoggerConfig.setDBDestinationUri(defaultDBUri);

	auditLoggerConfig.setFSDestinationName(defaultFSName);
	auditLoggerConfig.setFSDestinationUri(defaultFSUri);

	return auditLoggerConfig;
    }

    /**
     * Only spaces are encoded; for example, "C:/my logs" becomes "C:/my%20logs".
     */
    private String encodeSpace(String dir) {
	return dir.replaceAll(" ", "%20");
    }

    /**
     * Creates AuditConfig.xml and the defaults file only where they do not yet exist. Database
     * destinations, plus the queues and loggers for Service Custom Field Logger and Document
     * Logger, are written only when the core audit data source is available; each logger's
     * destination comes from getDestinationName(String). The defaults list is always built, but
     * saved only when the defaults file was just created. removeObsoleteProperties runs at the end
     * whenever no exception occurred earlier.
     */
    @Override
    public void createAuditConfigFile(File file, File defaultsFile) throws IOException {

	// Create AuditConfig.xml file and enable loggers by default.

	auditDbExists = AuditConfigRule.isDatabaseAvailable(ISCOREAUDIT_DSNAME);

	boolean createAuditConfig = false;
	boolean createAuditDefaults = false;

	if (!file.exists()) {
	    createAuditConfig = file.createNewFile();
	}

	if (!defaultsFile.exists()) {
	    createAuditDefaults = defaultsFile.createNewFile();
	}

	List<AuditLoggerConfigExt> auditDefaults = new ArrayList<AuditLoggerConfigExt>();

	Writer writer;
	// When the XML file already existed, the text goes to a StringWriter instead, so the existing
	// file is left as it was.
	if (createAuditConfig) {
	    JournalLogger.logWarning(26, 95, "AuditConfig.xml");
	    writer = new FileWriter(file);
	} else {
	    writer = new StringWriter();
	}

	PrintWriter pw = new PrintWriter(writer);

	// prepare AuditConfig.xml as text
	pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	pw.println();
	pw.println("<auditingConfig>");
	pw.println();
	// The id written here is the current host and port, the same value setServerId compares
	// against later.
	pw.println("<server-id>"+AuditLogManager.getHostAndPort()+"</server-id>");
	pw.println();
	pw.println("  <logDestinations>");
	pw.println();
	pw.println("    <logDestination>");
	pw.println("      <name>FailedAuditLog</name>              <!-- required -->");
	pw.println("      <uri>file:" + AUDITLOG_DIR_DFLT + "/FailedAudit.log</uri> ");

	// The delimiter element is written only when both file delimiter properties passed
	// validateDelimiters when this instance was built.
	if(this.useDelimiters) {
	    pw.println("      <delimiter fieldDelimStr='"+Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER)+"' recordDelimStr='"+Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER)+"'/>");
	}
	// Daily rollover with threshold 0, the same setting createDestinationCfg gives new file
	// destinations.
	pw.println("      <rollover frequency=\"daily\" threshold=\"0\"/>");
	pw.println("    </logDestination>");
	pw.println();
	pw.println("    <logDestination>");
	pw.println("   \t  <name>AuditFSDest</name>");
	pw.println("\t  <uri>dir:logs</uri>");

	if(this.useDelimiters) {
	    pw.println("      <delimiter fieldDelimStr='"+Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER)+"' recordDelimStr='"+Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER)+"'/>");
	}
	pw.println("\t  <rollover frequency=\"daily\" threshold=\"0\"/>");
	pw.println("    </logDestination>");
	pw.println();
	// All four database destinations point at the same core audit data source.
	if (auditDbExists) {
	    pw.println("    <logDestination>");
	    pw.println("   \t  <name>CoreAuditDBDest</name> ");
	    pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
	    if(this.useTimeZone) {
		pw.println("\t  <tstimezone>GMT</tstimezone>");
	    }

	    pw.println("    </logDestination>");
	    pw.println();
	    pw.println("    <logDestination>");
	    pw.println("   \t  <name>ServiceDBDest</name> ");
	    pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
	    if(this.useTimeZone) {
		pw.println("\t  <tstimezone>GMT</tstimezone>");
	    }

	    pw.println("    </logDestination>");
	    pw.println();
	    pw.println("    <logDestination>");
	    pw.println("   \t  <name>SessionDBDest</name> ");
	    pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
	    if(this.useTimeZone) {
		pw.println("\t  <tstimezone>GMT</tstimezone>");
	    }

	    pw.println("    </logDestination>");
	    pw.println();
	    pw.println("    <logDestination>");
	    pw.println("   \t  <name>ErrorDBDest</name> ");
	    pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
	    if(this.useTimeZone) {
		pw.println("\t  <tstimezone>GMT</tstimezone>");
	    }

	    pw.println("    </logDestination>");
	    pw.println();
	}
	pw.println("  </logDestinations> ");
	pw.println();
	pw.println("  <queues>");
	pw.println();
	pw.println("    <default-max-size>100000</default-max-size>");
	pw.println("\t<read-timeout-millisecs>1000</read-timeout-millisecs>");
	pw.println();
	pw.println("  \t<queue>");
	pw.println("  \t  <name>GuaranteedRetryQueue</name>        <!-- required -->");
	pw.println("  \t  <type>" + "guaranteed" + "</type>");
	pw.println("    </queue>");
	pw.println();
	pw.println("  \t<queue>");
	pw.println("\t  <name>VolatileRetryQueue</name>         <!-- required -->");
	pw.println("  \t  <type>" + "volatile" + "</type>");
	pw.println("    </queue> ");
	pw.println();

	// Each built-in queue is volatile with 3 retries and a 5000 ms backoff, and its destination
	// follows getDestinationName(String).
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Service Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Service Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("ServiceAssoc Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Error Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Error Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Session Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Session Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Security Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Security Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Guaranteed Delivery Inbound Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Guaranteed Delivery Outbound Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	pw.println("    <queue>");
	pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Messaging Logger") + "</name>");
	pw.println("       <type>volatile</type>");
	pw.println("       <destination>" + getDestinationName("Messaging Logger") + "</destination>");
	pw.println("       <num-retries>3</num-retries>");
	pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	pw.println("    </queue>");
	pw.println();
	if (auditDbExists) {
	    pw.println("    <queue>");
	    pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Service Custom Field Logger") + "</name>");
	    pw.println("       <type>volatile</type>");
	    pw.println("       <destination>" + getDestinationName("Service Custom Field Logger") + "</destination>");
	    pw.println("       <num-retries>3</num-retries>");
	    pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	    pw.println("    </queue>");
	    pw.println();
	    pw.println("    <queue>");
	    pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Document Logger") + "</name>");
	    pw.println("       <type>volatile</type>");
	    pw.println("       <destination>" + getDestinationName("Document Logger") + "</destination>");
	    pw.println("       <num-retries>3</num-retries>");
	    pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
	    pw.println("    </queue>");
	    pw.println();

	}
	pw.println("  </queues>");
	pw.println();
	pw.println("  <loggers>");
	pw.println();
	pw.println("\t<logger>");
	pw.println("\t\t<name>Service Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Service Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Service Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	// Each logger element is paired with a defaults entry whose enabled flag comes from the legacy
	// enablers; the service loggers also carry the legacy level.
	AuditLoggerConfigExt auditConfig = new AuditLoggerConfigExt("Service Logger", this.loggersToPropertyMap.get(
		"Service Logger").isEnabled(), true, AuditLevelProvider.getLevel(), "ServiceDBDest",
		ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>ServiceAssoc Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("ServiceAssoc Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	auditConfig = new AuditLoggerConfigExt("ServiceAssoc Logger", this.loggersToPropertyMap.get("ServiceAssoc Logger").isEnabled(),
		true, AuditLevelProvider.getLevel(), "ServiceDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest",
		"dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>Session Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Session Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Session Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	auditConfig = new AuditLoggerConfigExt("Session Logger", this.loggersToPropertyMap.get("Session Logger").isEnabled(),
		"SessionDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>Error Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Error Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Error Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	auditConfig = new AuditLoggerConfigExt("Error Logger", this.loggersToPropertyMap.get("Error Logger").isEnabled(),
		"ErrorDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>Security Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Security Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Security Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	auditConfig = new AuditLoggerConfigExt("Security Logger",
		this.loggersToPropertyMap.get("Security Logger").isEnabled(), "CoreAuditDBDest",
		ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>Guaranteed Delivery Inbound Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Guaranteed Delivery Inbound Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Inbound Logger", this.loggersToPropertyMap.get("Guaranteed Delivery Inbound Logger")
		.isEnabled(), "CoreAuditDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>Guaranteed Delivery Outbound Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Guaranteed Delivery Outbound Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Outbound Logger",
		this.loggersToPropertyMap.get("Guaranteed Delivery Outbound Logger").isEnabled(), "CoreAuditDBDest",
		ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);
	pw.println("\t<logger>");
	pw.println("\t\t<name>Messaging Logger</name>\t");
	pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Messaging Logger") + "</queue>");
	pw.println("        <destination>" + getDestinationName("Messaging Logger") + "</destination>");
	pw.println("\t\t<validate>false</validate>");
	pw.println("\t</logger>");
	pw.println();
	// Messaging Logger's defaults have no database destination name or URI.
	auditConfig = new AuditLoggerConfigExt("Messaging Logger",
		this.loggersToPropertyMap.get("Messaging Logger").isEnabled(), null, null, "AuditFSDest", "dir:./logs");
	auditDefaults.add(auditConfig);

	if (auditDbExists) {
	    pw.println("\t<logger>");
	    pw.println("\t\t<name>Service Custom Field Logger</name>\t");
	    pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Service Custom Field Logger") + "</queue>");
	    pw.println("        <destination>" + getDestinationName("Service Custom Field Logger") + "</destination>");
	    pw.println("\t\t<validate>false</validate>");
	    pw.println("\t</logger>");
	    pw.println();
	    auditConfig = new AuditLoggerConfigExt("Service Custom Field Logger",
		    this.loggersToPropertyMap.get("Service Custom Field Logger").isEnabled(), true, AuditLevelProvider.getLevel(),
		    "ServiceDBDest", ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./logs");
	    auditDefaults.add(auditConfig);
	    pw.println("\t<logger>");
	    pw.println("\t\t<name>Document Logger</name>\t");
	    pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Document Logger") + "</queue>");
	    pw.println("        <destination>" + getDestinationName("Document Logger") + "</destination>");
	    pw.println("\t\t<validate>false</validate>");
	    pw.println("\t</logger>");
	    pw.println();
	    // Document Logger's defaults have no file destination name or URI.
	    auditConfig = new AuditLoggerConfigExt("Document Logger",
		    this.loggersToPropertyMap.get("Document Logger").isEnabled(), "CoreAuditDBDest",
		    ISCOREAUDIT_DSNAME, null, null);
	    auditDefaults.add(auditConfig);

	}
	pw.println("  </loggers>");
	pw.println();
	pw.println("</auditingConfig>");
	// Closing the PrintWriter also closes the FileWriter beneath it when the file was newly
	// created.
	pw.close();

	// update auditing.cnf
	if (createAuditDefaults) {
	    JournalLogger.logWarning(25, 95, "auditing.cnf");
	    this.configuratorToStoreDefaults.addLogger(auditDefaults);
	    this.configuratorToStoreDefaults.save(defaultsFile);

	}

	removeObsoleteProperties();
    }

    /**
     * Messaging Logger always gets AuditFSDest. Other loggers get a database destination when
     * auditDbExists is set and AuditFSDest otherwise. Any name not matched explicitly, such as
     * Security Logger, both guaranteed delivery loggers and Document Logger, maps to
     * CoreAuditDBDest.
     */
    private String getDestinationName(String logger) {
	// Messaging Logger destination is AuditFSDest anyway
	if ("Messaging Logger".equals(logger)) {
	    return "AuditFSDest";
	}

	if (auditDbExists) {
	    if ("Service Logger".equals(logger) || "ServiceAssoc Logger".equals(logger) || "Service Custom Field Logger".equals(logger)) {
		return "ServiceDBDest";
	    } else if ("Session Logger".equals(logger)) {
		return "SessionDBDest";
	    } else if ("Error Logger".equals(logger)) {
		return "ErrorDBDest";
	    } else {
		return "CoreAuditDBDest";
	    }
	}
	return "AuditFSDest";
    }

    /**
     * Brings the rollover entries of every file or directory destination in line with the
     * file-count and rotate-size properties, and reports whether anything changed. A destination
     * with no entries first gets one daily entry with threshold 0. With a rotate size set, a
     * by-size entry is updated, or appended beside the time-based one. Without it, a lone by-size
     * entry turns daily, and a pair is cut down to its daily or hourly entry. Finally every entry
     * gets the file count.
     */
    @SuppressWarnings("deprecation")
    private boolean setLogFileThresholds() throws AuditException {
	boolean isChanged = false;
	int maxFiles = Config.getIntProperty(0, AUDITLOG_FILES_TO_KEEP);
	String rotateSizeProp = Config.getProperty("", AUDITLOG_ROTATE_SIZE);
	long rotateSizeBytes = 0L;

	// A negative file count is treated as 0.
	if (maxFiles < 0) {
	    maxFiles = 0;
	}

	if (rotateSizeProp != null && rotateSizeProp.trim().length() > 0) {
	    // OptionConverter.toFileSize parses values such as "10MB" into bytes and returns the 0
	    // fallback when it cannot parse. Sizes under 32 KB become 0, with an error journalled
	    // unless the value was "-1" or one of the zero forms. For example, "1MB" gives 1048576 and
	    // is kept, "10KB" gives 10240 and is reported, and "0KB" becomes 0 silently.
	    rotateSizeBytes = OptionConverter.toFileSize(rotateSizeProp, 0L);

	    if (rotateSizeBytes < 32 * 1024) {
		rotateSizeBytes = 0L;

		if (!rotateSizeProp.equals("-1") && !rotateSizeProp.equals("0") && !rotateSizeProp.equals("0KB")
			&& !rotateSizeProp.equals("0MB") && !rotateSizeProp.equals("0GB")) {
		    String[] parms = { AUDITLOG_ROTATE_SIZE, rotateSizeProp, "\"\"" };
		    JournalLogger.logError(6, 77, parms);
		}
	    }
	}

	IWmDestinationConfig[] destinations = this.config.getDestinations();
	if (destinations == null || destinations.length == 0) {
	    return false;
	}

	try {
	    for (IWmDestinationConfig destination : destinations) {
		if (destination.isDirectory() || destination.isFile()) {
		    IWmRolloverConfig[] rolloverConfigs = destination.getRolloverConfig();

		    if (rolloverConfigs == null || rolloverConfigs.length == 0) {
			rolloverConfigs = new IWmRolloverConfig[1];
			rolloverConfigs[0] = this.configurator.createRolloverConfig();
			rolloverConfigs[0].setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
			rolloverConfigs[0].setThreshold(0L);

			destination.setRolloverConfig(rolloverConfigs);
			// Re-read after setting, so the later steps work on what the destination now holds.
			rolloverConfigs = destination.getRolloverConfig();
			isChanged = true;
		    }

		    if (rotateSizeBytes > 0L) {
			if (rolloverConfigs.length == 1) {
			    if (rolloverConfigs[0].getFrequency().equals(IWmRolloverConfig.RolloverFreq.BYSIZE)) {
				if (rolloverConfigs[0].getThreshold() != rotateSizeBytes) {
				    rolloverConfigs[0].setThreshold(rotateSizeBytes);
				    isChanged = true;
				}
			    } else {
				// The existing entry stays first and a by-size entry is appended, giving one
				// time-based and one size-based rollover.
				IWmRolloverConfig[] newRolloverConfigs = new IWmRolloverConfig[2];
				newRolloverConfigs[0] = rolloverConfigs[0];
				newRolloverConfigs[1] = this.configurator.createRolloverConfig();
				newRolloverConfigs[1].setFrequency(IWmRolloverConfig.RolloverFreq.BYSIZE);
				newRolloverConfigs[1].setThreshold(rotateSizeBytes);

				destination.setRolloverConfig(newRolloverConfigs);
				rolloverConfigs = destination.getRolloverConfig();
				isChanged = true;
			    }
			} else {
			    for (IWmRolloverConfig rolloverConfig : rolloverConfigs) {
				if (rolloverConfig.getFrequency().equals(IWmRolloverConfig.RolloverFreq.BYSIZE)
					&& rolloverConfig.getThreshold() != rotateSizeBytes) {
				    rolloverConfig.setThreshold(rotateSizeBytes);
				    isChanged = true;
				}
			    }
			}
		    } else {
			if (rolloverConfigs.length == 1) {
			    if (rolloverConfigs[0].getFrequency().equals(IWmRolloverConfig.RolloverFreq.BYSIZE)) {
				rolloverConfigs[0].setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
				rolloverConfigs[0].setThreshold(0L);
				isChanged = true;
			    }
			} else if (rolloverConfigs.length == 2) {
			    // If neither entry of the pair is daily or hourly, nothing is set and the pair
			    // stays; if both are, the later one is kept.
			    IWmRolloverConfig[] newRolloverConfigs = new IWmRolloverConfig[1];

			    for (IWmRolloverConfig rolloverConfig : rolloverConfigs) {
				if (rolloverConfig.getFrequency().equals(IWmRolloverConfig.RolloverFreq.DAILY)
					|| rolloverConfig.getFrequency().equals(IWmRolloverConfig.RolloverFreq.HOURLY)) {
				    newRolloverConfigs[0] = rolloverConfig;

				    destination.setRolloverConfig(newRolloverConfigs);
				    isChanged = true;
				}
			    }
			    rolloverConfigs = destination.getRolloverConfig();
			}
		    }

		    for (IWmRolloverConfig rolloverConfig : rolloverConfigs) {
			if (rolloverConfig.getMaxFiles() != maxFiles) {
			    rolloverConfig.setMaxFiles(maxFiles);
			    isChanged = true;
			}
		    }
		}
	    }
	} catch (Exception e) {
	    // Any exception, including runtime ones, is wrapped in an AuditException.
	    throw new AuditException(e);
	}
	return isChanged;
    }

    /**
     * Compares the audit directory property, with "logs" used when it is unset or empty, against
     * the Error Logger's stored file destination URI. When they differ and the resolved directory
     * exists, is a directory and is writable, it sets the URIs of AuditFSDest and FailedAuditLog
     * through the parsing utility and records the directory in the defaults store. Otherwise it
     * journals a warning and resets the property to "logs". init calls this before reading
     * AuditConfig.xml.
     */
    private void checkLoggingDirectory() throws AuditException {
	String propertyVal = System.getProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
	if (propertyVal.length() == 0) {
	    propertyVal = AUDITLOG_DIR_DFLT;
	}

	// Both the Error Logger entry and its file URI are dereferenced, so the defaults store must
	// hold them.
	String currentVal = this.configuratorToStoreDefaults.getLogger("Error Logger").getFSDestinationUri();
	if (!currentVal.equals(propertyVal)) {
	    try {
		String dirNm = getAuditLogDirectory(propertyVal);
		File dir = new File(dirNm);
		if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
		    JournalLogger.logWarning(24, 95, currentVal);
		    System.setProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
		} else {
		    // Only the directory URI has its spaces encoded by encodeSpace; File.toURI already
		    // escapes such characters in the file URI.
		    String directoryURI = "dir:" + dirNm;

		    File file = new File(dir, "FailedAudit.log");
		    String failedAuditURI = file.toURI().toString();

		    AuditConfigParsingUtil.setLogDestinationURI("AuditFSDest",
			    encodeSpace(directoryURI));
		    AuditConfigParsingUtil.setLogDestinationURI("FailedAuditLog", failedAuditURI);

		    // update auditing.cnf
		    this.configuratorToStoreDefaults.updateFSDestinationDefault(propertyVal);
		}
	    } catch (Exception e) {
		throw new AuditException(e);
	    }
	}
    }

    /**
     * Relative paths are resolved against the server's home and backslashes become forward
     * slashes, so "logs" might become "/opt/is/logs". A null argument falls back to the property
     * and then to "logs".
     */
    private static String getAuditLogDirectory(String dest) {
	String dirName = dest;
	if (dirName == null) {
	    dirName = System.getProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
	    if (dirName.length() == 0) {
		dirName = AUDITLOG_DIR_DFLT;
	    }
	}

	File dir = new File(dirName);
	if (!dir.isAbsolute()) {
	    dirName = new File(Server.getHomeDir(), dirName).getAbsolutePath();
	}

	return dirName.replace('\\', '/');
    }

}
