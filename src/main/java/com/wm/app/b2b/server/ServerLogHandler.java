package com.wm.app.b2b.server;

import com.talrero.sc.logging.log4j2.util.Log4j2ConfigurationTools;
import com.wm.app.b2b.server.util.TenantUtils;
import com.wm.app.b2b.server.util.log.Log4jPropertyChangeListener;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.app.log.impl.sc.SCLogManager;
import com.wm.app.log.impl.sc.SCLogUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.io.DailyFileUtil;
import com.wm.util.sync.SimpleQueue;
import com.wm.util.text.Strings;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LoggingException;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.CronTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.PatternProcessor;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileCount;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.appender.rolling.action.PathSortByModificationTime;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;

/**
 * ServerLogHandler is responsible for writing out all logs to the log file
 */
public class ServerLogHandler implements JournalLogHandler
{
    /** Log4j 2 pattern for g8b support **/
    String DEFAULT_G8B_LAYOUT_PATT = "(%c) [%scgComp.%scgSubComp.%scgMsgCode{4}] "
            + "%d{yyyy-MM-dd HH:mm:ss.SSS zzz} %level: %m%n";

    /** Log4j 2 pattern for g8b support **/
    String ALIGNED_G8B_LAYOUT_PATT = "(%scgLogger{50}) [%scgComp.%scgSubComp.%scgMsgCode{4}] "
            + "%level: %m %xEx{full}%n";

    /** Log4j 2 default pattern for IS logging. **/
    String DEFAULT_IS_LAYOUT_PATT = "[%scgComp.%scgSubComp.%scgMsgCode{4}"
            + "%level{FATAL=C, WARN=W, DEBUG=D, ERROR=E, TRACE=T, INFO=I}] %m %xEx{full}%n";

    /** Log4j 2 JSON format for LaaS **/
    // Log4j2 PatternLayout takes care of JSON serialization and thus need not be explicitly handled in log parsers
    String LAAS_PATT_START = "{";
    String LAAS_PATT_ACC_ID = "\"accid\": \"%encode{${env:ACCOUNT_ID}}{JSON}\",";
    String LAAS_PATT_ENV_NAME = "\"envname\": \"%encode{%tenantID}{JSON}\", ";
    String LAAS_PATT_ID = "\"id\": \"%encode{PIE}{JSON}\", ";
    String LAAS_PATT_FILE = "\"file\": \"%encode{server.log}{JSON}\", ";
    String LAAS_PATT_TIMESTAMP = "\"timestamp\": \"%d{yyyy-MM-dd'T'HH:mm:ss.SSSXXX}\", ";
    String LAAS_PATT_LEVEL = "\"level\": \"%level\", ";
    String LAAS_PATT_LOGGER = "\"logger\": \"%encode{[%logger]}{JSON}\", ";
    String LAAS_PATT_THREAD = "\"thread\": \"%encode{%threadId}{JSON}\", ";
    String LAAS_PATT_MESSAGE = "\"message\": \"%encode{[%scgComp.%scgSubComp.%scgMsgCode{4}"
            + "%level{FATAL=C, WARN=W, DEBUG=D, ERROR=E, TRACE=T, INFO=I}] %m %xEx{separator(|)}}{JSON}\", ";
    String LAAS_PATT_LANG = "\"lang\": \"en\"";
    String LAAS_PATT_END = "\\}%n";

    static final String ENCODING_PROP = "watt.server.logEncoding";
    public static final String PROP_LOG_LAYOUT = "watt.debug.layout";
    // Pattern layout for legacy logging
    private static final String LOG_LAYOUT_LEGACY = "legacy";
    // Pattern layout for g8b logging
    private static final String LOG_LAYOUT_NEW = "new";
    /** Default log format. The JVM option '-Dwatt.debug.layout=new' selects g8b supported logging **/
    public static final String LOG_LAYOUT_CURRENT = LOG_LAYOUT_LEGACY;
    private static final String ORPHAN_LOGGER_KEY = "watt.server.log.orphanLoggers";

    // main log manager - this is how we hear about messages
    JournalLogManager _logMan;

    // log consumer - this does the actual logging
    JournalLogConsumer _logCon;
    String _filenamePattern;
    String _filename;
    long _rollTime;
    FileOutputStream _fos = null;
	OutputStreamWriter _osw = null;
    String _newLine;
	boolean _notifySent = false;

	ServerClassLoader _loader = null;
    SimpleQueue _queue = null;
    LogThread _logThread;
    int _destroyState = 0;
    String _encoding;

    ArrayList<Appender> _appenders = null;
    Layout<? extends Serializable> layout = null;
    /** The layout used by the console appender **/
    Layout<? extends Serializable> console_layout = null;

    boolean useConsoleAppender = false;
    boolean queued = false;
    
    boolean sclogger = true;
    
    public static int rootLoggerInitialLevel;
    public static Level sagLoggerInitialLevel;
    
    private String defaultOrphanLoggers = "WEBMETHODS.DEFAULT,log4j.logger.com.zallador.wsstack," +
             "log4j.logger.com.zallador.security,Debug.com.webmethods.lwq," +
             "com.talrero.portal.jms.db.DbJMSClient";
    
    /**
     * Constructor
     * Defaults queued to true and append to false.
     * @param logMan   the log manager feeding this handler
     * @param filenamePattern the name of the file, or null to write to System.out
	 * @throws IOException if file cannot be opened
     */
    public ServerLogHandler(JournalLogManager logMan, String filenamePattern
		) throws IOException
	{
        this(logMan, filenamePattern, false, true /* queued */);
	}

    /**
     * Constructor
     * Defaults queued to true.
     * @param logMan   the log manager feeding this handler
     * @param filenamePattern the name of the file, or null to write to System.out
     * @param append whether we should appending to existing file
     * @throws IOException if file cannot be opened
     */
    public ServerLogHandler(JournalLogManager logMan, String filenamePattern, boolean append
                   ) throws IOException
        {
        this(logMan, filenamePattern, append, true /* queued */);
        }

	/**
	 * Constructor
     * @param logMan   the log manager feeding this handler
     * @param optLog the name of the file, "both" for the configured file plus console, or null to write to System.out
     * @param append whether we should appending to existing file
	 * @param queued whether this handler gets a JournalLogEntry from the queuing thread
	 * @throws IOException if file cannot be opened
	 */
    public ServerLogHandler(JournalLogManager logMan, String optLog, boolean append,
        boolean queued) throws IOException
	{
	    // Save the initial log levels for root and com.zallador loggers before updating the IS logger level
        rootLoggerInitialLevel = LevelTranslator.findISLevelCode(LogManager.getRootLogger().getLevel());
        // These values are captured before any IS level change; setFilterLevel compares against
        // them later.
        sagLoggerInitialLevel = LogManager.getLogger("com.zallador").getLevel();
	    if(logMan instanceof SCLogManager)
	    {
	    	_logMan = (SCLogManager)logMan;
	    	_logCon = (SCLogConsumer) _logMan.createConsumer();
	    	sclogger = true;
	    }
	    else
	    {
	    	_logMan = logMan;
	    	_logCon = _logMan.createConsumer();
	    	sclogger = false;
	    }

	    if(optLog != null && optLog.equals("both") ){
	    	_filenamePattern = System.getProperty("watt.debug.logfile");
	    	useConsoleAppender = true;
	    } else {
	    	_filenamePattern = optLog;
	    }

	    _appenders = new ArrayList<Appender>();

			// An empty or missing encoding falls back to UTF-8; an unsupported name makes
			// Charset.forName throw in createLayouts.
			_encoding = Config.getProperty("UTF-8", ENCODING_PROP);
			if(Strings.isEmpty(_encoding))
			{
			    _encoding = "UTF-8";
			}

			// Create the layout which we'll be using in Appenders when needed
			createLayouts();

		// In SC mode, Log4j2 appenders do the writing; the stream, queue and LogThread fields are
		// used only in the other branch.
		if(sclogger)
		{
		    JournalLogger.setSCLogConsumer((SCLogConsumer)_logCon);
		    this.queued = queued;
		    // Create Appenders for this IS logger to write to
		    createAppenders();

		    // Link the Appenders to the other loggers in important modules.
		    // This is how logs from other modules get written to the IS server log.
		    linkAppendersToLoggers();
		    
		    // loggers.cnf is applied after linking, so its per-logger levels override the level
		    // the orphan loggers take from IS.
		    configureLoggersFromFile(Server.getConfDir());
		    
		    getLog4j2Context(false).addPropertyChangeListener(new Log4jPropertyChangeListener());

		    ((SCLogConsumer)_logCon).setListener(new SCLogListener()
		    {
			    @Override
			    public void processEntry(Message inEvent, Level inLevel, String inLogger)
			    {
				try {
				    // Entries go to "IS." plus the logger name, so they reach the appenders
				    // through the IS logger hierarchy.
				    LogManager.getLogger("IS." + inLogger).log(inLevel, inEvent);
				} catch (LoggingException le) {
				    System.out.println(String.format("Log4j exception {%s} when Integration Server attempted to log this message: %s", le.getMessage(), inEvent.getFormattedMessage()));
				    if (JournalLogger.isLogEnabled(35, 9)) {
                        le.printStackTrace();
                    }
				}
			    }
		    });
		}
		else
		{
		    if(_filenamePattern != null)
		    {
		        _filename = DailyFileUtil.generateFilename(_filenamePattern);
		        _rollTime = DailyFileUtil.getMidnightTime();
                _fos = new FileOutputStream(_filename, append);
				_osw = new OutputStreamWriter(_fos, _encoding);
            }
			else
			{
				_osw = new OutputStreamWriter(System.out);
	    	}
	    
	    	_newLine = System.getProperty("line.separator", "\n");

	    	if(queued)
	    	{
	        	// NOTE: we use a queue here to decrease the time spent in the
	        	// consumer thread (and, thus, executing the thread that issued
	        	// the log message).  Yet, we'll want to set a policy if queue grows
	        	// too large.
	        	_queue = new SimpleQueue();

	        	int queueSize = 8192;

	        	try
	        	{
	            	// A value that is not a number keeps 8192; SimpleQueue.setMax caps how many
	            	// entries can wait.
	            	queueSize = Integer.parseInt(Config.getProperty("8192", "watt.server.serverlogQueueSize"));
	        	}
	        	catch(NumberFormatException nfe)
	        	{
	        	}

	        	_queue.setMax(queueSize);
	        	_logThread = new LogThread();
	        	_logThread.start();
	    	}

	    	_logCon.setListener(new JournalLogListener()
			{
			    public void processEntry(JournalLogEntry entry)
		    	{
		        	handleEntry(entry);
		    	}
			});
		}
	}

	private void enableAsyncAppender(Appender syncApp) {
		if(syncApp != null)
		{
			// With the durable appender, the sync appender is registered and handed to
			// DurableServerLogAppender in place of an async wrapper.
			boolean useDurableAppender = Config.getBooleanProperty(false, "watt.server.logAppender.enableDurableAppender");
			//if DurableServerLogAppender is enabled regular Async appender will not be attached sequentially.
            if(useDurableAppender)
			{
				// Registering the appender lets it be stopped along with the configuration
				getLog4j2Configuration().addAppender(syncApp);
				_appenders.add(syncApp);
				new DurableServerLogAppender(syncApp);
			}
            else
			{
				AppenderRef ref = AppenderRef.createAppenderRef(syncApp.getName(), null, null);

				// It need to be first added to the configuration - part of Logmanager
				getLog4j2Configuration().addAppender(syncApp);

				AsyncAppender.Builder builder2 = AsyncAppender.newBuilder();
				builder2.setConfiguration(getLog4j2Configuration());
				builder2.setAppenderRefs(new AppenderRef[] {ref});
				// A blocking 8192-entry buffer makes callers wait when it is full instead of
				// dropping events.
				builder2.setBlocking(true);
				builder2.setBufferSize(8192);
				builder2.setName("IS.ServerLogASync");
				builder2.setIgnoreExceptions(false);

				Appender myApp = builder2.build();
				myApp.start();
				// Add the appender to configuration which is part of loggerContext
				getLog4j2Configuration().addAppender(myApp);

				// After building the async appender adding this to list which would be used in all the other loggers to register.
				_appenders.add(myApp);
			}
		}
	}

	RollingFileAppender createRollingFileAppender(Layout<? extends Serializable> layout, String logSize, int filesToKeep) {
		String rolloverPattern = Config.getProperty(".%d{yyyyMMdd}", "watt.debug.logRolloverPattern");
		String rolloverSchedule = Config.getProperty("watt.debug.logRolloverSchedule");
		@SuppressWarnings({ "rawtypes", "unchecked" })
		RollingFileAppender.Builder builder = RollingFileAppender.newBuilder();
		builder.setConfiguration(getLog4j2Configuration());
		builder.withFileName(_filenamePattern);
		builder.withAppend(true);

		TimeBasedTriggeringPolicy.Builder timeBuilder = TimeBasedTriggeringPolicy.newBuilder();
		timeBuilder.withModulate(false);
		// The 24 interval with modulate off is only configured on this builder; the cron policy
		// below is what actually triggers time-based rolls.
		timeBuilder.withInterval(24);

		File logFile = new File(_filenamePattern);
		boolean evaluateOnStartup = false;
		// check if we need to roll over the file
		try {
			// A log file last modified before local midnight today makes the cron policy roll over
			// at startup, so yesterday's lines are not left in today's file.
			if(logFile.exists()) {
				// Extract the timestamp from the log file
				long timestamp = logFile.lastModified();
				Date serverLogModifiedDate = new Date(timestamp);

				// Get today's date
				LocalDate today = LocalDate.now();

				// Convert the LocalDate to a Date object representing the start of today
				Date todayTimeParsed = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());

					// Compare the two dates to check if the log file is from a previous day
				 if (serverLogModifiedDate.before(todayTimeParsed)) {
					 // The log file is from a previous day
					 evaluateOnStartup = true;
				  }
			}
		} catch(Exception e)
		{
			// On failure, startup rollover is skipped and logging goes on.
			evaluateOnStartup = false;
			System.out.println("Error on log rollover: "+"\n"+e);
		}

		DefaultRolloverStrategy.Builder rolloverBuilder = DefaultRolloverStrategy.newBuilder();

		// A null schedule leaves the cron expression to the policy's own default.
		CronTriggeringPolicy cronTrigPolicy = CronTriggeringPolicy.createPolicy(getLog4j2Configuration(), evaluateOnStartup?"true":"false", (rolloverSchedule == null)? null: rolloverSchedule);

		if (Strings.isEmpty(logSize)) {
			builder.withFilePattern(_filenamePattern + rolloverPattern);
			builder.withPolicy(cronTrigPolicy);
		} else {
			CompositeTriggeringPolicy compositePolicy = CompositeTriggeringPolicy.createPolicy(new TriggeringPolicy[]{cronTrigPolicy, SizeBasedTriggeringPolicy.createPolicy(logSize)});
			// With a size limit, an index suffix is added so that several rolls on one day get
			// distinct names, for example server.log.20240101.1 and .2.
			builder.withFilePattern(_filenamePattern + rolloverPattern + ".%i");
			builder.withPolicy(compositePolicy);
		}

        if (filesToKeep > 0) {
			// The delete action matches every file in the log directory whose name starts with the
			// log file name, which includes the live file, and removes the oldest by modification
			// time beyond filesToKeep.
			String logFileName = Paths.get(_filenamePattern).getFileName().toString();
			PathCondition[] pathConditions = Collections.singletonList(
					IfFileName.createNameCondition(logFileName + "*", null,
							IfAccumulatedFileCount.createFileCountCondition(filesToKeep))
			).toArray(new PathCondition[1]);
			Action[] actions = Collections.singletonList(
					DeleteAction.createDeleteAction(logFile.getParent(), false, 1,
							false, new PathSortByModificationTime(true),
							pathConditions, null, ((LoggerContext)LogManager.getContext(false)).getConfiguration())
			).toArray(new Action[1]);
			rolloverBuilder.withCustomActions(actions);
			rolloverBuilder.withMax(String.valueOf(filesToKeep));
        } else {
			// With no limit, the index maximum is Integer.MAX_VALUE, so size-based rolls are never
			// discarded by index.
			rolloverBuilder.withMax(String.valueOf(Integer.MAX_VALUE));
        }

		rolloverBuilder.withFileIndex("1");//default behavior

		// Wrap the built rollover strategy and pass it to the Builder
		builder.withStrategy(new WmISRolloverStrategy(rolloverBuilder.build(), !Strings.isEmpty(logSize)));

		builder.withLayout(layout);
		builder.withName("IS.ServerLogSync");
		builder.withIgnoreExceptions(false);

		return builder.build();
	}

	private void createLayouts()
	{
	    String setting = System.getProperty(PROP_LOG_LAYOUT, LOG_LAYOUT_LEGACY);
	    String logPattern = Config.getProperty("watt.debug.logPattern");

	    // If no logPattern property has been set then select an appropriate default pattern
	    if(Strings.isEmpty(logPattern))
	    {
	        if(LOG_LAYOUT_NEW.equals(setting))
	        {
	            logPattern = ALIGNED_G8B_LAYOUT_PATT;
	        }
	        else
	        {
	            logPattern = DEFAULT_IS_LAYOUT_PATT;
	        }
	    }

        PatternLayout.Builder layoutBuilder = PatternLayout.newBuilder();
        StringBuilder pattern = new StringBuilder();

		// A date is prepended only when the pattern has no %d{ of its own, using
		// watt.debug.dateStampFmt or the server timestamp format.
		if (!logPattern.contains("%d{")) {
			String dateStampFmt = Config.getProperty(getTimestampFormat(), "watt.debug.dateStampFmt");
			pattern.append("%d{");
			pattern.append(dateStampFmt);
			pattern.append("} ");
		}

		boolean includeThreadId = Config.getBooleanProperty(true, "watt.serverlog.includeThreadID");
		if(includeThreadId && !logPattern.contains("tid=")) {
			StringBuilder sb = new StringBuilder();
			// tid before %m
			int msgPos = logPattern.indexOf("%m");
			sb.append(logPattern.substring(0, msgPos));
			sb.append("(tid=%threadId) ");
			sb.append(logPattern.substring(msgPos));
			pattern.append(sb.toString());
		} else {
			pattern.append(logPattern);
		}

		// Include the timestamp and thread id
        layoutBuilder.withPattern(pattern.toString());

        layoutBuilder.withCharset(Charset.forName(_encoding));

        layout = layoutBuilder.build();

		//Create additional layout for console appender consistent with the serverlog pattern
		if (Config.resolveCommandLineLogSwitch(Server.getArgs())) {
			PatternLayout.Builder consolelayoutBuilder = PatternLayout.newBuilder();
			//If the log format is json there is no need of source identifier.
			if (Config.isLogFormatJSON(Server.getArgs())) {
				String laaSPattern = buildLaaSPattern();
				consolelayoutBuilder.withPattern(laaSPattern);
			} else {
				// The console pattern is the file pattern with the source identifier and its
				// delimiter placed in front.
				StringBuilder consolePattern = new StringBuilder(JournalLogger.SERVERLOG_SOURCE_IDENTIFIER).append(JournalLogger.SERVERLOG_SOURCE_IDENTIFIER_DELIMITER).append(" ")
						.append(pattern.toString());
				consolelayoutBuilder.withPattern(consolePattern.toString());
			}
			consolelayoutBuilder.withCharset(Charset.forName(_encoding));
			console_layout = consolelayoutBuilder.build();
		}
	}



	/**
	 * Builds the LaaS pattern for JSON logging.
	 * @return the pattern, including the account ID and environment name entries when they are available
	 */
	private String buildLaaSPattern()
	{
		StringBuilder pattern = new StringBuilder(LAAS_PATT_START);

		String accId = TenantUtils.getAccountId();
		// Only if accID is not null or valid length, append pattern
		if (accId!=null && accId.length()>0) {
			pattern.append(LAAS_PATT_ACC_ID);
		}


		String tenantID = TenantUtils.getEnvNameOrTenantId();
		// Only if tenantID is not null or valid length, append pattern
		if (!Strings.isEmpty(tenantID)) {
			// This overwrites the field, so later calls find no %tenantID left and keep the first
			// tenant ID.
			LAAS_PATT_ENV_NAME = LAAS_PATT_ENV_NAME.replace("%tenantID", tenantID);
			pattern.append(LAAS_PATT_ENV_NAME);
		}

		pattern.append(LAAS_PATT_ID);
		pattern.append(LAAS_PATT_FILE);
		pattern.append(LAAS_PATT_TIMESTAMP);
		pattern.append(LAAS_PATT_LEVEL);
		pattern.append(LAAS_PATT_LOGGER);
		pattern.append(LAAS_PATT_THREAD);
		pattern.append(LAAS_PATT_MESSAGE);
		pattern.append(LAAS_PATT_LANG);
		pattern.append(LAAS_PATT_END);

		return pattern.toString();
	}

	/**
	 * This is the core method used to link the appenders with IS loggers
	 * and retain the properties based logging used by IS internal code.
	 */
	private void linkAppendersToLoggers()
	{
	    // Add the appenders to the main IS logger
		Logger logger = LogManager.getLogger("IS");
	    addAppendersToLogger(logger);

	    // Add the appenders to the other important Loggers
	    Logger orphanLogger = null;

	    String propValue = Config.getProperty(ORPHAN_LOGGER_KEY);
	    String orphanLoggerList = "";

	    if (propValue == null)
	    {
	    	orphanLoggerList = defaultOrphanLoggers;
	    }
	    else
	    {
	    	orphanLoggerList = propValue;
	    }
	    // The resolved list is written back so that setFilterLevel and destroy use the same
	    // loggers.
	    Config.setProperty(ORPHAN_LOGGER_KEY, orphanLoggerList);

	    if ((orphanLoggerList != null) && (orphanLoggerList.trim().length() > 0))
	    {
	        StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
	        if (list != null)
	        {
	            String orphan = null;
	            Level ISLogLevel = org.apache.logging.log4j.LogManager.getLogger("IS").getLevel();
	            while(list.hasMoreTokens())
	            {
	                orphan = list.nextToken();

	                if(orphan != null)
	                {
	            	orphan = orphan.trim();

	            	// orphanLogger needs to be reinitialized inside the while loop to ensure we refer to the right logger(s)
	            	orphanLogger = org.apache.logging.log4j.LogManager.getLogger(orphan);
	    	        addAppendersToLogger(orphanLogger);
                            // Each orphan logger takes the IS logger's level at the time it is
                            // linked.
                            SCLogUtil.updateLevel(orphan, ISLogLevel.name(), false);
                        }
	            }
	        }
	    }
				// With additivity off, IS events are not also passed to the root logger's
				// appenders, which avoids duplicate lines.
				Log4j2ConfigurationTools.setLoggerAdditivity("IS", false, getLog4j2Context(false));

		getLog4j2Context(false).updateLoggers();
		startLog4j2Logger("IS");
	}

	private void createAppenders()
	{
	    // The list is replaced, not cleared, so appenders from an earlier call stay attached to
	    // loggers and stay registered in the configuration.
	    _appenders = new ArrayList<Appender>();
	    if (_filenamePattern != null) {
			String logSize = Config.getProperty("watt.server.serverlogRotateSize");
			// Ensure zero and values below -1 are taken as -1, meaning all files are kept
			int filesToKeep = java.lang.Integer.getInteger("watt.server.serverlogFilesToKeep", -1);
			// 0 and values below -1 become -1, which keeps every file; for example -5 becomes -1,
			// and 3 keeps 3.
			if(filesToKeep == 0 || filesToKeep < -1)
				filesToKeep = -1;
			Appender syncApp = null;
			if(queued)
			{
			    syncApp = createRollingFileAppender(layout, logSize, filesToKeep);
			    syncApp.start();
			    enableAsyncAppender(syncApp);
			} else {
				Appender rollingApp = createRollingFileAppender(layout, logSize, filesToKeep);
				rollingApp.start();
				getLog4j2Configuration().addAppender(rollingApp);
				_appenders.add(rollingApp);
			}
	    }

	    else {
	    	// With no file name, output always goes to the console.
	    	useConsoleAppender = true;
	    }

	    if(useConsoleAppender){
			@SuppressWarnings({ "unchecked", "rawtypes" })
		    ConsoleAppender.Builder builder = ConsoleAppender.newBuilder();

		    builder.setConfiguration(getLog4j2Configuration());
			builder.setTarget(ConsoleAppender.Target.SYSTEM_OUT);

			// console_layout exists only when the command-line log switch is on; otherwise the
			// console uses the file layout.
			if(console_layout == null){
				builder.withLayout(layout);
			} else {
				builder.withLayout(console_layout);
			}
			builder.withName("IS.ConsoleLog");
			builder.withIgnoreExceptions(false);

			Appender consoleApp = builder.build();
			consoleApp.start();
			getLog4j2Configuration().addAppender(consoleApp);
			_appenders.add(consoleApp);
	    }

	}

	@Override
    public Function<PropertyChangeEvent,Boolean> handleConfigurationChange() throws Exception
    {
        Function<PropertyChangeEvent, Boolean> handleConfigurationChange = propertyChangeEvent -> {
            // Equal hash codes are treated as no change and skip the reload; a null old or new
            // value would throw here.
            if(propertyChangeEvent.getNewValue().hashCode() == propertyChangeEvent.getOldValue().hashCode())
            {
                return Boolean.FALSE;
            }
            return reloadConfiguration();
        };
        return handleConfigurationChange;
    }

	/**
	 * The queued flag is read again from watt.server.log.queued (default true), so a reload can
	 * switch between async and direct file appenders. The order matters: the layouts must exist
	 * before the appenders are built, and the appenders must exist before they are linked.
	 */
	public boolean reloadConfiguration() {
		// Recreate the layouts and appenders and link them to the loggers again
		queued = Config.getBooleanProperty(true, "watt.server.log.queued");
		createLayouts();
		createAppenders();
		linkAppendersToLoggers();
		configureLoggersFromFile(Server.getConfDir());
		return true;
	}

    public void configureLoggersFromFile(File configDir)
    {
        Properties currentProps = new Properties();

        try (FileInputStream fis = new FileInputStream(new File(configDir, "loggers.cnf"))){
            currentProps.load(fis);
        } catch (IOException e) {
            // A missing or unreadable loggers.cnf is ignored
        }
        String prefix = "IS.";
        Enumeration keys = currentProps.keys();

        String logger = null;
        String val = null;
        Level level = null;

        SCLogConsumer scLogConsumer = getSCLogConsumer();
        while(keys.hasMoreElements()) {
            logger = (String) keys.nextElement();
            val = currentProps.getProperty(logger);
            if (val != null)
                level = Level.toLevel(val);
            else
                level = null;
            // Each key in loggers.cnf names a logger under the IS. prefix; the value sets both the
            // Log4j2 level and the consumer filter for that key.
            SCLogUtil.updateLevel(prefix + logger, val, true);
            scLogConsumer.setFilter(logger, level);
        }
    }

	private Configuration getLog4j2Configuration() {
		return getLog4j2Context(false).getConfiguration();
	}
	
	private void startLog4j2Logger(String loggerName) {
		LoggerConfig loggerConfig = getLog4j2Configuration().getLoggerConfig(loggerName);
		if (loggerConfig.isStarted() || loggerConfig.isStarting()) {
			return;
		}
		loggerConfig.start();
	}

	private LoggerContext getLog4j2Context(boolean currentContext) {
		return (LoggerContext)LogManager.getContext(currentContext);
	}
	
    public void destroy()
    {
        // The log thread is drained before the listener is removed and the writer closed, so
        // queued entries still reach the file.
        if(_logThread != null)
        {
            _logThread.shutdown();
        }
        if(_logCon != null)
        {
            // prevent further messages from being accepted
            _logCon.setListener(null);
        }

        try{
			if(_osw != null)
				_osw.close();
        }
        catch(IOException e){}

        // Orphan loggers are detached before _appenders is cleared; the listed fixed names cover
        // the defaults even when the property has changed.
        String orphanLoggerList = Config.getProperty(defaultOrphanLoggers, ORPHAN_LOGGER_KEY);

        if ((orphanLoggerList != null) && (orphanLoggerList.trim().length() > 0)) {
            StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
            if (list != null) {
                String orphan = null;
                while (list.hasMoreTokens()) {
                    orphan = list.nextToken();
                    if (orphan != null) {
                        orphan = orphan.trim();

                        removeAppendersFromLogger(orphan);
                    }
                }
            }
        }

        if (_appenders != null)
        {
        	removeAppendersFromLogger("IS");
        	removeAppendersFromLogger("WEBMETHODS.DEFAULT");
        	removeAppendersFromLogger("log4j.logger.com.zallador.wsstack");
        	removeAppendersFromLogger("log4j.logger.com.zallador.security");
        	// Stopping the appenders closes their files; the async appender flushes its buffered
        	// events first.
        	closeAppenders();
        }

        _appenders = null;

        _osw = null;
        _fos = null;

    }

    public String getFilename()
    {
        return _filename;
    }

    public void setFilterLevel(int level)
    {
        _logCon.setFilterLevel(level);
        if(sclogger)
        {
            Level log4jLvl = LevelTranslator.findLog4jLevel(level);
            Log4j2ConfigurationTools.setLoggerLevel("IS", log4jLvl, false, getLog4j2Context(false));

            // The root logger follows the new level only when it is at or above the root level
            // captured at startup.
            if (level >= rootLoggerInitialLevel) {
            Log4j2ConfigurationTools.setLoggerLevel(LogManager.getRootLogger().getName(), log4jLvl, false, getLog4j2Context(false));  //root
            }
            // com.zallador follows the IS level only when it had no level of its own at startup.
            if (sagLoggerInitialLevel == null) {
            Log4j2ConfigurationTools.setLoggerLevel("com.zallador", log4jLvl, false, getLog4j2Context(false));
            }

            String orphanLoggerList = Config.getProperty(ORPHAN_LOGGER_KEY);
            if ((orphanLoggerList != null) && (orphanLoggerList.trim().length() > 0)) {
                StringTokenizer list = new StringTokenizer(orphanLoggerList, ",");
                if (list != null) {
                    String orphan = null;
                    Level ISLogLevel = org.apache.logging.log4j.LogManager.getLogger("IS").getLevel();
                    while (list.hasMoreTokens()) {
                        orphan = list.nextToken();
                        if (orphan != null) {
                            orphan = orphan.trim();

                            Log4j2ConfigurationTools.setLoggerLevel(orphan, ISLogLevel, false, getLog4j2Context(false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Add a product id to a filter.
     *
     * @param prodId Product id of interest.
     */
    public void addFilterProductId(String prodId)
    {
        _logCon.addFilterProductId(prodId);
    }

    /**
     * Add a product id to a filter.
     *
     * @param prodId  Product id of interest.
     *
     * @param majors Major codes of interests for for the specified product id.
     */
    public void addFilterProductId(String prodId, int[] majors)
    {
        _logCon.addFilterProductId(prodId, majors);
    }

    /**
     * Remove a product id from the filter list.
     *
     * @param prodId   Product id to remove.
     */
    public void removeFilterProductId(String prodId)
    {
        _logCon.removeFilterProductId(prodId);
    }

    public int getFilterLevel()
    {
        return _logCon.getFilterLevel();
    }

    /**
     * Retrieve the product filter customizations assigned to
     * this handler.
     *
     * @return A hashtable mapping String product ID's to sets of
     *			integer major codes.
     */
    public Hashtable getFilterProductIds()
    {
        return _logCon.getFilterProductIds();
    }

    /**
     * Get the server log timestamp format to use
     */
    public static String getTimestampFormat()
    {
    	String format = System.getProperty("watt.server.dateStampFmt");
    	if(format == null || format.length() == 0)
    	{
    		format = "yyyy-MM-dd HH:mm:ss z";
    	}
    	return format;
    }

    /**
     * Builds the timestamp portion of the appender pattern
    */
    @SuppressWarnings("unused")
	private String getTimestampPattern()
    {
    	StringBuilder sb = new StringBuilder("%d{");
	sb.append(getTimestampFormat());
	sb.append("}");
    	return sb.toString();
    }

    public SCLogConsumer getSCLogConsumer()
    {
	    return (SCLogConsumer) _logCon;
    }

    /**
     * Handle a log message.
     */
    private synchronized void handleEntry(JournalLogEntry entry)
    {
		// When queued, the writer thread calls handleEntry1; otherwise it runs on the logging
		// thread inside this synchronized method.
		if(_queue != null)
		{
			_queue.enq(entry);
		}
		else
		{
	    	handleEntry1(entry);
		}
    }

    /**
     * Finish the action associated with handling a log message:
     * roll over the file when due and write the entry.
     */
    private void handleEntry1(JournalLogEntry entry)
    {
		try
		{
			// Is it time to roll over to a new log file?
			if(_filenamePattern != null)
			{
				// Rollover is checked per entry, so a quiet log rolls only when the next message
				// arrives after midnight.
				if(System.currentTimeMillis() >= _rollTime)
				{
					// time to roll over to a new log file
					_osw.close();
					_filename = DailyFileUtil.generateFilename(_filenamePattern);
					_rollTime = DailyFileUtil.getMidnightTime();
					// The new daily file is opened without append, so an existing file with the
					// same generated name is overwritten.
					_fos = new FileOutputStream(_filename);
					_osw = new OutputStreamWriter(_fos, _encoding);
				}
			}

		    // The loader is re-fetched when absent or defunct, because getMessage uses it to
		    // render the entry.
		    if(_loader == null || _loader.isDefunct())
		    {
				_loader = ServerClassLoader.getCurrent();
		    }

			String msg = entry.getMessage(_loader, JournalLogger.getDateFormat());

			_osw.write(msg);
			_osw.write(_newLine);
			_osw.flush();

		    _notifySent = false;
		}
		catch(IOException e)
		{
		    // Only the first failure in a run of failures is reported; a later successful write
		    // resets the flag.
		    if(!_notifySent)
		    {
				_notifySent = true;
				_logCon.failureNotify(e);
		    }
		}
    }

    /**
     * Adds all the appenders in the list to the given logger
     * @param logger
     */
    private void addAppendersToLogger(Logger logger) {
    	if(logger == null || _appenders == null) {
    		return;
    	}

    	for(Appender appender : _appenders) {
    		if(appender != null) {
			Log4j2ConfigurationTools.addAppender(logger, appender, logger.getLevel(), getLog4j2Context(false));
    		}
    	}
    }

    /**
     * Removes all the appenders from the given logger
     * @param loggerName
     */
    private void removeAppendersFromLogger(String loggerName)
    {
		if(Strings.isEmpty(loggerName) || _appenders == null)
		{
	    	return;
		}

		for(Appender appender: _appenders)
		{
			if(appender != null)
			{
				Log4j2ConfigurationTools.removeAppender(loggerName, appender.getName(), getLog4j2Context(false));
	    	}
		}
    }

    /**
     * Close the appenders.
     */
    private void closeAppenders()
    {
		if(_appenders == null)
		{
	    	return;
		}

		for(Appender appender: _appenders)
		{
			if(appender != null)
			{
				appender.stop();
			}
		}
	}

	/**
	 * Wraps the DefaultRolloverStrategy so that we can set prevFileTime for the pattern
	 * before the real rollover.
	 */
	static class WmISRolloverStrategy implements RolloverStrategy {

		DefaultRolloverStrategy realStrategy;
		boolean sizeBasedRollingEnabled = false;

		/**
		 * Constructor.
		 * @param inStrategy the real log4j2 strategy
		 * @param inSizeBasedRollingEnabled whether size based rolling is enabled
		 */
		public WmISRolloverStrategy(DefaultRolloverStrategy inStrategy, boolean inSizeBasedRollingEnabled){
	    	realStrategy = inStrategy; // set the strategy for this wrapper
			sizeBasedRollingEnabled = inSizeBasedRollingEnabled;
		}

		@Override
		public RolloverDescription rollover(RollingFileManager inMgr) {
			boolean log = JournalLogger.isLogEnabled(35, 9);
			
			// Dump the context at the start for debugging
			if (log){
				dumpTimes(inMgr, "entering rollover()");
			}

			// Set the prevFileTime so that the date is correctly substituted in the filename pattern
			setPrevFileTime(inMgr, log);

			// Dump the context again after setting prevFileTime
			if (log){
				dumpTimes(inMgr, "Begin rollover()");
			}

			// Call the real rollover
			RolloverDescription returnDesc = realStrategy.rollover(inMgr);

			// Dump the context while coming back out for debugging
			if (log){
				dumpTimes(inMgr, "after the real rollover");
			}

			return returnDesc;
		}


		/**
		 * Sets the prevFileTime so that the date is correctly substituted in the filename pattern
		 * @param inMgr
		 * @param log
		 */
		private void setPrevFileTime(RollingFileManager inMgr, boolean log) {
			PatternProcessor pp = inMgr.getPatternProcessor();
			long currentTime = pp.getCurrentFileTime();
			long prevFileTime = currentTime;
			if(sizeBasedRollingEnabled) {
				long fileTime = inMgr.getFileTime();
				// A file time more than one day plus one minute (86,460,000 ms) ahead of the
				// pattern's current time means the manager already moved on; using it as the
				// previous time keeps the rolled file's date suffix on the day the data was
				// written.
				if(fileTime - currentTime > 24*60*60*1000 + 60*1000) {
					if (log) {
						log("Size based rolling enabled; Mgr filetime is next day; setting mgr filetime as prev filetime: %s (%d)", new Date(fileTime), fileTime);
					}
					prevFileTime = fileTime;
				} else {
					if (log) {
						log("Size based rolling enabled; Mgr filetime is the same day; setting current filetime as prev filetime: %s (%d)", new Date(currentTime), currentTime);
					}
				}
			} else {
				if (log) {
            		log("Size based rolling is not enabled; setting current filetime as prev filetime: %s (%d)", new Date(currentTime), currentTime);
				}
			}

			// This must be set before the real rollover runs, because the default strategy builds
			// the archive name from the pattern processor's previous file time.
			pp.setPrevFileTime(prevFileTime);
		}


		/**
		 * private help method for debugging
		 * Logs the manager file time and the pattern processor's prev, current and next file times
		 */
		private void dumpTimes(RollingFileManager inMgr, String inLabel) {
			long fileTime = inMgr.getFileTime();
	    	log("%s - mgr file time: %s (%d)", inLabel, new Date(fileTime), fileTime);

			PatternProcessor pp = inMgr.getPatternProcessor();
	    	log("...pattProc file times:");
	    	long prevTime = pp.getPrevFileTime();
	   		log("......prev: %s (%d)", new Date(prevTime), prevTime);

			long currentTime = pp.getCurrentFileTime();
	    	log("......current: %s (%d)", new Date(currentTime), currentTime);

			long nextTime = pp.getNextFileTime();
	   		log("......next: %s (%d)", new Date(nextTime), nextTime);
		}


    		/**
     		* Helper so we can wrap logging easily
     		* @param inPatt the message portion of string format
     		* @param inSubs optional substitution parameters
     		* @return the full message string
     		*/
	    	static String format(String inPatt, Object... inSubs) {
			return String.format(inPatt, inSubs);
	    	}


	    	/**
	     	* easy debug log output
	     	* @param inPatt the format string for the log parameter
	     	* @param inSubs the substitution parameters, if any
	     	*/
	    	static void log(String inPatt, Object... inSubs) {
			JournalLogger.logDebugPlus(4, 9999, 35, format(inPatt, inSubs));
	    	}
	}
	    
    /**
     * Thread which handles log entries.
     */
    private class LogThread extends Thread
    {
    	int shutdownState = 0;	// 0 = normal, 1 = shutting down, 2 = dead

    	LogThread()
    	{
			setName("Log Thread");
    	}

    	public void run()
    	{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);	// normal priority

	    	while(true)
	    	{
	        	// Shutdown finishes only once the queue is drained; entries queued before
	        	// shutdown() are still written.
	        	if(shutdownState == 1 && _queue.isEmpty())
	        	{
	            	shutdownState = 2;
	            	return;
	        	}
	        	JournalLogEntry entry = (JournalLogEntry)_queue.deq();
	        	if(entry != null)
	        	{
	            	handleEntry1(entry);
	        	}
	    	}
    	}

    	public void shutdown()
    	{
			shutdownState = 1;
			// The null entry wakes a thread blocked in deq(); run() skips nulls, so nothing is
			// written for it.
			_queue.enq(null);	// to unblock thread if it is waiting for input
			// This busy-waits until run() sees shutdownState 1 with an empty queue and sets it to
			// 2, so every queued entry is written before the writer is closed in destroy().
			while(shutdownState == 1)
			{
			    Thread.yield();
	    	}
    	}
    }
}
