/*
 * Gathers runtime statistics for the server and hands them out as Values maps, as events and as
 * records in a periodic log file. Callers record sessions, service invokes, errors, cache activity
 * and assorted counts through static methods. These update shared static counters, a per-service
 * map and, in iLive, a per-package tenant map, and they skip services from excluded packages. init
 * opens the log and schedules a recurring task; each checkPointStats run that finds StatEvent
 * subscribers takes a memory sample, builds a snapshot with getStatValues and then resets the
 * per-interval counters. All state is static, and init must run before anything touches the
 * EventStats fields or the start time.
 */
package com.wm.app.b2b.server.stats.v1;

import com.zallador.is.circuitbreaker.CircuitBreakerManager;
import com.zallador.is.circuitbreaker.CircuitBreakerStatistics;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.PortStatusEvent;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.stats.StatsCounter;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.WattPropertyUtils;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * Implements Runnable only so that run can trigger a checkpoint; every other member is static and
 * no instance state exists.
 */
public final class StatisticsImpl implements Runnable {

	// for time stamping
	static SimpleDateFormat dateFormat;

	/**
	 * Platform line separator that ends each text-format record; CSV records get none here.
	 */
	static String nl = System.getProperty("line.separator");

	// the actual log file
	static LogWriter logFile;

	// our buffer that we write to
	static StringBuffer sb = new StringBuffer();

	// runtime object for memory stuff
	static Runtime runtime = Runtime.getRuntime();

	// number of seconds between samples (default is 1 minute)
	static int logTime = 60;

	// start date
	static Date startTime;

	// our calendar controller
	static CronJob mySchedule;

	// threads
	static int curVMThreads = 0;

	/**
	 * Highest JVM thread count seen by any checkpoint; it is never lowered, so it is a peak since
	 * startup.
	 */
	static int maxVMThreads = 0;

	// service stats per minute
	static int gSvcRate = 100;

	/**
	 * Services started and ended in the last completed interval, copied from gRUNstats in
	 * checkPoint before it resets them; negative readings are stored as 0.
	 */
	static long gSSvcpm = 0, gESvcpm = 0;

	/**
	 * The same snapshot for service threads, taken from gServiceThreadStats; reported as newReqPM
	 * and endReqPM and returned by getReqBeg and getReqEnd.
	 */
	static long gSrpm = 0, gErpm = 0;

	// overall connection stats
	// overall service stats
	static EventStats gSSNstats, // event-stats for sessions
			gStatefulSSNstats, // event stats for stateful sessions
			gRUNstats, // event-stats for services
			gServiceThreadStats; // event-stats for service threads...

	/**
	 * Counts of services, adapters, packages, system packages and streams, kept by the incr and
	 * decr methods near the end; each decr floors at zero.
	 */
	static AtomicLong serviceCount = new AtomicLong();

	static AtomicLong adapterCount = new AtomicLong();

	static AtomicLong packageCount = new AtomicLong();

	static AtomicLong systemPackageCount = new AtomicLong();

	static AtomicLong cloudStreamCount = new AtomicLong();
	
	/**
	 * Counts startInvoke calls for non-excluded services; getStatValues reports it as
	 * svcInvokeMetric, added to gServiceErrs.
	 */
	static AtomicLong gServiceStatsMetrics = new AtomicLong();
	// compare gRUNStats to gServiceStatsMetric, it looks at start and end time
	// use gServiceStatsMetric to find incoming number of service requests from
	// clients

	static AtomicLong gUnknownErrs = new AtomicLong();

	/**
	 * Lifetime service error total, bumped by both addServiceError forms and zeroed only by
	 * clearSysErrors when clearing on rotation is enabled.
	 */
	static AtomicLong gServiceErrs = new AtomicLong();

	/**
	 * Fed by both addServiceError forms; getServiceErrCountForLastMinute reads its count for
	 * errSvcPM.
	 */
	static StatsCounter gServiceErrMonitor = new StatsCounter(
			60000);

	/**
	 * Fed by the no-argument addServiceError and by errors on named services outside the excluded
	 * packages; read for errSvcPMwoISInternalSvc.
	 */
	static StatsCounter gServiceExclISSvcErrs = new StatsCounter(
			60000);
	
	/* variables for IS Server Git Connections */
	static AtomicLong gitConnectionCount = new AtomicLong();
	/**
	 * Git connection and error counts, changed through the incr and decr methods near the end,
	 * floored at zero and reported by getStatValues.
	 */
	static AtomicLong gitConnectionErrorCount = new AtomicLong();

	// service stats
	static ConcurrentHashMap<NSName, ServiceStats> svcs = new ConcurrentHashMap<NSName, ServiceStats>(
			31);

	// Maintain separate mapping with in flight service name and execution count
	static ConcurrentHashMap<NSName, AtomicLong> inFlightSvcsCnt = new ConcurrentHashMap<NSName, AtomicLong>(
			31);

	/**
	 * Tenant records keyed by package name, not service name, so every service in one tenant
	 * package shares one record; filled by getTenantStageServiceStats.
	 */
	static ConcurrentHashMap<String, TenantServiceStats> tenantStageSvcs = new ConcurrentHashMap<String, TenantServiceStats>(
			31);

	// variables to share among intervals
	static int memSlicePos = 0;

	/**
	 * memSlicePos is the hour slot now being filled and memSliceUsed counts filled slots, capped
	 * at 24.
	 */
	static int memSliceUsed = 0;

	/**
	 * Ring of 24 hourly averages of used memory in KB; a slot holding 0 is shown as empty by
	 * getStatValues.
	 */
	static long[] memSlice = new long[24];

	/**
	 * Largest total memory in KB sampled during each hour slot; getStatValues uses these values to
	 * scale the memory percentages.
	 */
	static long[] memSliceMax = new long[24];

	/**
	 * Time of the last hourly rollover; starting at class load, the first rollover comes only
	 * after an hour has passed.
	 */
	static long memSliceLastTime = System.currentTimeMillis();

	/**
	 * Used-memory samples in KB for the current hour; hourSliceUsed counts them, and at most 60
	 * are kept.
	 */
	static long[] hourSlice = new long[60];

	static int hourSliceUsed = 0;

	/**
	 * Broker transport totals; both adders update them under gBrokerXportSync.
	 */
	static long gBrokerXportSent = 0;

	static long gBrokerXportRecv = 0;

	static Object gBrokerXportSync = new Object();

	/**
	 * Maps a trigger name to a Vector of info maps for duplicate or in-doubt documents; the add
	 * and clear methods change it under gDocsDupeOrInDoubtSync.
	 */
	static Hashtable gDocsDupeOrInDoubt = new Hashtable();

	static Object gDocsDupeOrInDoubtSync = new Object();

	/**
	 * Set in init to the JVM default time zone, together with tFormat.
	 */
	static DateFormat dtFormat;

	static DateFormat tFormat;

	/**
	 * When true, getStatValues reconciles licensed seats against live sessions on every call
	 * instead of reading the cached used count.
	 */
	static boolean refreshLicensedSessions = Config
			.getBooleanProperty(false,
					"watt.server.stats.updateLicensedSessionsCount");

	/**
	 * Gates clearSysErrors; when false, the error totals survive log rotation.
	 */
	static boolean clearStatsOnLogRotate = Config.getBooleanProperty(false,
			"watt.server.stats.clearStatsOnLogRotate");

	/**
	 * Chooses between the CSV and fixed-width text layouts, which decides the log's default name,
	 * its header and its record format; default true.
	 */
	static boolean csvFormat = Config.getBooleanProperty(true,
			"watt.server.stats.logfile.csv");
	static String excludedPkg;

	/**
	 * Replaced as a whole by loadExcludedPkg on every checkpoint, so isServerService sees either
	 * the old set or the new one.
	 */
	static Set<String> excludedPkgSet = new HashSet<String>();

	private static final char COMMA_SEPARATOR = ',';

	public final static String EXCLUDED_PACKAGES = "watt.server.stats.packages.exclude";

	/**
	 * Rotation size in bytes from getLogFileSizeLimit; 0 turns size-based rotation off.
	 */
	static long maxFileSize = 0;

	/**
	 * Configured log path as chosen in init, before setLog resolves it against the server home.
	 */
	static String logName = "";

	/**
	 * A null or empty name leaves the current writer in place. A relative path is resolved against
	 * the server home directory, so logs/stats.csv becomes a file under that home. The header
	 * always matches the current format, and append is true only for an existing, non-empty file.
	 */
	public static void setLog(String logfile) {
		if (logfile == null || logfile.length() == 0) {
			return;
		}

		File f = new File(logfile);
		if (!f.isAbsolute()) {
			f = new File(Server.getHomeDir(), logfile);
			logfile = f.getAbsolutePath();
		}

		String hd = null;
		boolean append = true;
		// get the new header
		if (!f.exists() || f.length() <= 0) {
			append = false;
		}

		if (csvFormat) {
			hd = "Time,Total Memory,Free Memory,Current JVM Threads,Max JVM Threads,Total Sessions,Max Sessions,Session Average Time,Running Service Threads,Max Running Service Threads,Request Average Time,New Requests,Completed Requests";
			logFile = LogManager.openLogWriter(logfile, false, hd, append);
		} else {
			hd = "Time                    TotalMem         FreeMem          CurT MaxT SSNs SSNx SSNAvg   REQs REQx REQAvg   StartReq EndReq";
			logFile = LogManager.openLogWriter(logfile, true, hd, append);
		}

	}

	// return current log file
	public static String getLogFile() {
		// Needs setLog to have opened a writer first; logFile is null until then.
		return logFile.getPath();
	}

	/**
	 * Reads the poll time in seconds and returns it in milliseconds, so 30 gives 30000. In a
	 * cluster, a value outside 1 to 60, such as 300, is forced to 60 and a warning is logged. A
	 * non-numeric value throws NumberFormatException, which is swallowed and leaves the 60000
	 * default.
	 */
	public static long getLogInterval() {
		long logInt = 60L * 1000L;
		try {
			logInt = Long.valueOf(Config.getProperty("60",
					"watt.server.stats.pollTime"));
			if (ClusterManager.isConfigForCluster()) {
				if (logInt < 1 || logInt > 60) {
					logInt = 60;
					JournalLogger.logWarning(186, 33);
				}
			}
			logInt = logInt * 1000L;
		} catch (NumberFormatException nfe) {
		}
		return logInt;
	}

	public static void init() {
		// Runs only while no schedule exists; terminate clears mySchedule, so init can set
		// everything up again after it.
		if (mySchedule == null) {

			logName = Config.getProperty(
					csvFormat ? "logs/stats.csv" : "logs/stats.log",
					"watt.server.stats.logfile");

			if (csvFormat) {
				// Keeps the log name's extension in line with the format: a default name that
				// belongs to the other format is swapped and written back to the config.
				if ("logs/stats.log".equals(logName)) {
					logName = "logs/stats.csv";
					Config.setProperty("watt.server.stats.logfile",
							"logs/stats.csv");
				}
			} else {
				if ("logs/stats.csv".equals(logName)) {
					logName = "logs/stats.log";
					Config.setProperty("watt.server.stats.logfile",
							"logs/stats.log");
				}
			}
			setLog(logName);

			// set the maximum log file byte size, before another logFile
			Statistics.getMaxFiles();
			// Read only here, so a later change to the rotate size property has no effect until
			// init runs again.
			maxFileSize = getLogFileSizeLimit();

			// make formatter
			dtFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT);
			dateFormat = new SimpleDateFormat(Config.getProperty(
					"yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"));
			tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			// Both short formatters use the JVM default time zone.
			dtFormat.setTimeZone(TimeZone.getDefault());
			tFormat.setTimeZone(TimeZone.getDefault());

			long now = System.currentTimeMillis();
			// Anchor for the uptime that getStatValues reports.
			startTime = new Date(now);

			// The EventStats objects are created only here and must exist before any start, end or
			// checkpoint call touches them.
			gSSNstats = new EventStats();
			gRUNstats = new EventStats(); // for overall service running stats
			gServiceThreadStats = new EventStats(); // for service threads
			gStatefulSSNstats = new EventStats();

			// Loads the exclusion set before the task is scheduled.
			loadExcludedPkg();

			// The interval comes from getLogInterval, so the poll time is also read only once,
			// here.
			mySchedule = new CronJob("Statistics Log", new Statistics(), 0L,
					getLogInterval(), Scheduler.getCron(), true);
			Scheduler.scheduleTask(mySchedule);
		}
	}

	/**
	 * Parses the rotate size with log4j's OptionConverter, so 10MB gives 10485760 bytes. Any
	 * result under 32768 bytes becomes 0, which turns size rotation off. An error is logged for
	 * such a value unless the text is a plain zero such as 0 or 0MB, so 1KB is rejected with a log
	 * entry. An empty property returns 0 without logging.
	 */
	private static long getLogFileSizeLimit() {
		String rotateSizeProp = Config.getProperty("",
				"watt.server.stats.logRotateSize");
		long rotateSizeBytes = 0L;
		if (rotateSizeProp != null && rotateSizeProp.trim().length() > 0) {
			rotateSizeBytes = OptionConverter
					.toFileSize(rotateSizeProp, rotateSizeBytes);
			if (rotateSizeBytes < 32768L) {
				rotateSizeBytes = 0;
				if (!rotateSizeProp.equals("0")
						&& !rotateSizeProp.equals("0KB")
						&& !rotateSizeProp.equals("0MB")
						&& !rotateSizeProp.equals("0GB")) {
					String[] parms = { "watt.server.stats.logRotateSize",
							rotateSizeProp, "\"\"" };
					JournalLogger.logError(
							6, 77,
							parms);
				}
			}
		}
		return rotateSizeBytes;
	}

	/**
	 * Refreshes the exclusion set first, so later invokes follow property changes. checkPoint runs
	 * only when StatEvent has subscribers; without them no memory sample is taken and this path
	 * resets no counters.
	 */
	public static void checkPointStats() {
		loadExcludedPkg();
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.StatEvent")) {
			Values statsValues = checkPoint();
			StatEvent statevent = new StatEvent(statsValues);
			EventManager.sendEvent(statevent);
		}

		// The port status event has its own subscriber test and does not depend on the stat
		// snapshot.
		if (EventManager
				.hasSubscribers("com.wm.app.b2b.server.event.PortStatusEvent")) {
			// Generate port status event
			PortStatusEvent lse = new PortStatusEvent("port info");
			EventManager.sendEvent(lse);
		}

	}

	/**
	 * The order matters here. Interval totals are copied from the EventStats first, then the
	 * snapshot is built, and only then are the globals reset, so the returned values describe the
	 * interval that just closed.
	 */
	private static Values checkPoint() {
		// threads
		curVMThreads = Statistics.countThreads();

		// retain the max number of threads
		maxVMThreads = Math.max(curVMThreads, maxVMThreads);

		// Negative readings are clamped to 0 in the snapshot fields.
		long st = gServiceThreadStats.getStarted(), et = gServiceThreadStats
				.getEnded();
		gSrpm = st > 0 ? st : 0;
		gErpm = et > 0 ? et : 0;

		// stats per minute
		long svcSt = gRUNstats.getStarted(), svcEt = gRUNstats.getEnded();
		gSSvcpm = svcSt > 0 ? svcSt : 0;
		gESvcpm = svcEt > 0 ? svcEt : 0;

		// ok, what is the make up of service rate?
		if (gSSvcpm != 0 && gESvcpm <= gSSvcpm) {
			// Gives the truncated percentage of started services that also ended: 200 started and
			// 150 ended gives 150*10000/200 = 7500, then 7500/100 = 75. With none started, or with
			// more ended than started, the rate is 100.
			gSvcRate = (int) ((gESvcpm * 10000) / gSSvcpm) / 100;
		} else
			gSvcRate = 100;

		// store some stats for memory rotation
		long now = System.currentTimeMillis();

		// once an hour, store the average of the collected samples as one
		// hourly data point (24 hourly points are kept)
		if (memSliceLastTime + 60 * 60 * 1000 < now) {

			// More than an hour has passed since the last rollover, so this call stores an hourly
			// average and takes no sample.
			memSliceLastTime = now;

			// ok, determine one data point to store
			long avg = 0;
			// With no samples the hour is stored as 0, which getStatValues shows as empty.
			if (hourSliceUsed > 0) {
				for (int i = 0; i < hourSliceUsed; i++) {
					avg += hourSlice[i];
				}

				// do an average of the samples
				avg = avg / hourSliceUsed;
			}

			// reset sample counter
			hourSliceUsed = 0;

			// ok, set measurement
			memSlice[memSlicePos] = (int) avg;

			// adjust memory buffer controls
			memSlicePos++;
			// After the store, the position moves on and wraps at 24, and the new slot and its max
			// are cleared so the next hour starts from zero.
			if (memSlicePos == 24) {
				memSlicePos = 0;
			}
			if (memSliceUsed < 24) {
				memSliceUsed++;
			}

			// clear out our max sample for the current slice
			memSlice[memSlicePos] = 0;
			memSliceMax[memSlicePos] = 0;

		}

		// ok, else we still want to store for our hour counters
		else if (hourSliceUsed < 60) {
			// take a memory sample
			long totalMem = runtime.totalMemory() / 1024;
			long freeMem = runtime.freeMemory() / 1024;
			// Samples are in KB, and used memory is total minus free. Only the first 60 samples of
			// an hour are kept, which covers the hour at the default 60-second interval.
			long usedMem = totalMem - freeMem;

			// store a max sample
			if (totalMem > (memSliceMax[memSlicePos])) {
				// Keeps the largest total memory seen in this hour slot.
				memSliceMax[memSlicePos] = totalMem;
			}

			// least not least, store a running count
			hourSlice[hourSliceUsed] = usedMem;

			// increment our used counter
			hourSliceUsed++;
		}

		// reset the per-interval statistics of every service
		Enumeration e = getAllServiceStats();
		while (e.hasMoreElements()) {
			((ServiceStats) e.nextElement()).reset();
		}

		// The snapshot is taken after the interval copies above and before the resets below.
		Values savedStats = getStatValues();

		// reset stats counters
		gSSNstats.reset();
		gRUNstats.reset();
		gStatefulSSNstats.reset();
		gServiceThreadStats.reset();

		// The license interval total is reset only after the snapshot has read the license
		// figures.
		LicenseManager.resetTotalUsedInterval();
		return savedStats;
	}

	/**
	 * Cancels the task, closes the log and clears mySchedule, so a later init sets everything up
	 * again.
	 */
	public static void terminate() {
		Scheduler.cancelTask(mySchedule);
		logFile.close();
		mySchedule = null;
	}

	/**
	 * Holds the value from the last checkPoint, and 100 until the first one runs.
	 */
	public static int getServiceRate() {
		return gSvcRate;
	}

	// Broker related methods
	public static void addBrokerXportSent(long count) {
		// Adds are serialized on gBrokerXportSync, so concurrent increments are not lost.
		synchronized (gBrokerXportSync) {
			gBrokerXportSent += count;
		}
	}

	public static void addBrokerXportRecv(long count) {
		synchronized (gBrokerXportSync) {
			gBrokerXportRecv += count;
		}
	}

	public static long getBrokerXportRecvCount() {
		return gBrokerXportRecv;
	}

	public static long getBrokerXportSentCount() {
		return gBrokerXportSent;
	}

	/**
	 * Keeps every info map reported for a trigger, in arrival order; the first report for a
	 * trigger creates its Vector.
	 */
	public static void addDupeOrInDoubtDocInfo(String triggerName, HashMap info) {
		synchronized (gDocsDupeOrInDoubtSync) {
			if (gDocsDupeOrInDoubt.containsKey(triggerName)) {
				Vector entries = (Vector) gDocsDupeOrInDoubt.get(triggerName);
				entries.addElement(info);
			} else {
				Vector v = new Vector();
				v.addElement(info);
				gDocsDupeOrInDoubt.put(triggerName, v);
			}
		}
	}

	/**
	 * Returns the shared table itself rather than a copy.
	 */
	public static Hashtable getDupeOrInDoubtDocsInfo() {
		return gDocsDupeOrInDoubt;
	}

	public static void clearDupeOrInDoubtDocsStat() {
		synchronized (gDocsDupeOrInDoubtSync) {
			gDocsDupeOrInDoubt.clear();
		}
	}

	/**
	 * Drops one trigger's entries; an unknown name changes nothing.
	 */
	public static void clearTriggerDupeOrInDoubtDocsStat(String triggerName) {
		synchronized (gDocsDupeOrInDoubtSync) {
			gDocsDupeOrInDoubt.remove(triggerName);
		}
	}

	// resets the error counters when configured to clear stats on log rotation
	public static void clearSysErrors() {
		if (clearStatsOnLogRotate) {
			gUnknownErrs.set(0);
			gServiceErrs.set(0);
		}
	}

	public static void addUnknownError() {
		gUnknownErrs.incrementAndGet();
	}

	/**
	 * Counts an error that has no service name in the lifetime total and in both per-minute
	 * counters.
	 */
	public static void addServiceError() {
		gServiceErrs.incrementAndGet();
		gServiceErrMonitor.addToCount();
		gServiceExclISSvcErrs.addToCount();
	}

	public static void addServiceError(NSName se) {
		// A null name or an excluded service reaches only the lifetime total and
		// gServiceErrMonitor. A named, non-excluded service also updates its own ServiceStats, its
		// tenant record in iLive, and the filtered counter.
		if (se != null && !isServerService(se)) {
			ServiceStats ss = getServiceStats(se);
			if (ss != null) {
				ss.addServiceError();
			}
			if (Server.inILive()) {
				TenantServiceStats st = getTenantStageServiceStats(se);
				if (st != null) {
					st.addServiceError();
				}
			}
			gServiceExclISSvcErrs.addToCount();
		}
		gServiceErrs.incrementAndGet();
		gServiceErrMonitor.addToCount();
	}

	private static void addServiceExecution(NSName se) {
		if (se != null && !isServerService(se) && Server.inILive()) {
			TenantServiceStats st = getTenantStageServiceStats(se);
			if (st != null) {
				st.addServiceExecution();
			}
		}
	}

	/**
	 * Looks the service up without creating it, so asking never adds an entry; an unknown service
	 * gives 0.
	 */
	public static long getNumServiceErrors(NSName se) {
		long count = 0L;
		if (se != null) {
			ServiceStats ss = getServiceStats(se, false);
			if (ss != null)
				count = ss.getNumServiceErrors();
		}
		return count;
	}

	/**
	 * Uses the creating tenant lookup, so for a tenant package this call can add a record built
	 * from the current invoke state.
	 */
	public static long getTenantStageNumServiceExecutions(NSName se) {
		long count = 0L;
		if (se != null) {
			TenantServiceStats ss = getTenantStageServiceStats(se);
			if (ss != null)
				count = ss.getNumServiceExecutions();
		}
		return count;
	}

	/**
	 * Like addServiceError, it skips null and excluded services and creates the service entry on
	 * first use.
	 */
	public static void addTransientError(NSName se) {
		if (se != null && !isServerService(se)) {
			ServiceStats ss = getServiceStats(se);
			if (ss != null) {
				ss.addTransientError();
			}
		}
	}

	/**
	 * Read-only lookup, as in getNumServiceErrors; an unknown service gives 0.
	 */
	public static long getNumTransientErrors(NSName se) {
		long count = 0L;
		if (se != null) {
			ServiceStats ss = getServiceStats(se, false);
			if (ss != null) {
				count = ss.getNumTransientErrors();
			}
		}
		return count;
	}

	/**
	 * Skips null and excluded services, and creates the entry for the others.
	 */
	public static void addServiceRetries(NSName se) {
		if (se != null && !isServerService(se)) {
			ServiceStats ss = getServiceStats(se);
			if (ss != null) {
				ss.addRetries();
			}
		}
	}

	/**
	 * Read-only lookup, as in getNumServiceErrors.
	 */
	public static long getNumServiceRetries(NSName se) {
		long count = 0L;
		if (se != null) {
			ServiceStats ss = getServiceStats(se, false);
			if (ss != null) {
				count = ss.getRetries();
			}
		}
		return count;
	}

	/**
	 * The session counters and the stateful-session counters are separate EventStats;
	 * getStatValues reports conn values from the first and connStatefulSessions values from the
	 * second.
	 */
	public static long startSession() {
		return gSSNstats.start();
	}

	public static long startStatefulSession() {
		return gStatefulSSNstats.start();
	}

	public static long endSession(long start) {
		return gSSNstats.end(start);
	}

	public static long endStatefulSession(long start) {
		return gStatefulSSNstats.end(start);
	}

	/**
	 * Records the start of an invocation of a non-server service, updating the
	 * per-service and, in iLive, the per-tenant statistics.
	 */
	public static long startInvoke(NSName svc) {
		// A null or excluded service returns 0 and updates nothing, and endInvoke likewise does
		// nothing for such a service and returns 0.
		if (svc != null && !isServerService(svc)) {
			gServiceStatsMetrics.incrementAndGet();

			// The per-service entry is created on the first invoke.
			ServiceStats ss = getServiceStats(svc);
			ss.start();

			if (Server.inILive()) {
				TenantServiceStats st = getTenantStageServiceStats(svc);
				if (st != null) {
					st.start();
					HTTPState httpState = (HTTPState) InvokeState
							.getCurrentState().getProtocolInfoIf();
					// A tenant execution is counted only when the invoke carries HTTP protocol
					// info with a request URL.
					if (httpState != null && httpState.getHttpRequestUrl() != null) {
						st.addServiceExecution();
					}
				}
			}
			// Returns the gRUNstats start value; endInvoke takes a start value of this kind and
			// passes it to gRUNstats.end.
			return gRUNstats.start();
		}
		return 0;
	}

	// for non server services
	public static long endInvoke(NSName svc, long start) {
		long time = 0L;
		if (svc != null && !isServerService(svc)) {
			// The value from gRUNstats.end is stored on the service entry and also returned.
			time = gRUNstats.end(start);
			ServiceStats ss = getServiceStats(svc);
			ss.end(time);

			if (Server.inILive()) {
				TenantServiceStats st = getTenantStageServiceStats(svc);
				if (st != null) {
					st.end(start);
				}
			}
		}
		return time;
	}

	public static void startServiceThreadCount(NSName svc) {
		// A null name is counted, because getPackageName returns null for it and isServerService
		// then returns false.
		if (!isServerService(svc))
			gServiceThreadStats.start();
	}

	public static void endServiceThreadCount(NSName svc, long start) {
		if (!isServerService(svc))
			gServiceThreadStats.end(start);
	}

	/**
	 * Called when a cached response is accessed, updates the stats for that
	 * service
	 * 
	 * @param svc
	 *            The service that was accessed.
	 */
	public synchronized static void cacheHit(NSName svc) {
		// The cache methods are all synchronized on the class, so their updates do not overlap one
		// another; each one creates the service entry if it is missing.
		if (isServerService(svc))
			return;
		ServiceStats ss = getServiceStats(svc);
		ss.cacheHit();
	}

	/**
	 * @param svc
	 *            Called when a cache entry is prefetched, updates the stats for
	 *            that service.
	 */
	public synchronized static void prefetch(NSName svc) {
		if (isServerService(svc))
			return;
		ServiceStats ss = getServiceStats(svc);
		ss.prefetch();
	}

	/**
	 * This method appropriately increments the cache entries counters for this
	 * service
	 * 
	 * @param svc
	 *            Called when a cache response is added for a service
	 */
	public synchronized static void addCacheEntry(NSName svc) {
		if (isServerService(svc))
			return;
		ServiceStats ss = getServiceStats(svc);
		ss.addCache();
	}

	/**
	 * Called when a cache response is removed for a service
	 * 
	 * @param svc
	 */
	public synchronized static void delCacheEntry(NSName svc) {
		if (isServerService(svc))
			return;
		ServiceStats ss = getServiceStats(svc);
		ss.delCache();
	}

	/**
	 * Called when a cache response is cleared for a service
	 * 
	 * @param svc
	 */
	public synchronized static void clearCacheEntry(NSName svc) {
		if (isServerService(svc))
			return;
		ServiceStats ss = getServiceStats(svc);
		ss.clearCache();
	}

	/**
	 * Sets the two flags that getSvcStatValues shows as isCached and isPrefetched.
	 */
	public synchronized static void setCacheParams(NSName svc,
			boolean isCached, boolean isPrefetched) {
		if (isServerService(svc))
			return;
		ServiceStats ss = getServiceStats(svc);
		ss.setCached(isCached);
		ss.setPrefetched(isPrefetched);
	}

	private static ServiceStats getServiceStats(NSName svc) {
		return getServiceStats(svc, true);

	}

	/**
	 * When two threads miss at the same time, both build an entry, but putIfAbsent stores only the
	 * first and the other thread adopts it, so all updates land on one object. With create false,
	 * a miss returns null.
	 */
	private static ServiceStats getServiceStats(NSName svc, boolean create) {
		ServiceStats ss = svcs.get(svc);
		if (ss == null && create) {
			ss = new ServiceStats(svc, System.currentTimeMillis());
			ServiceStats alreadyCached = svcs.putIfAbsent(svc, ss);
			if (alreadyCached != null) {
				ss = alreadyCached;
			}
		}
		return ss;
	}

	/**
	 * Iterating a ConcurrentHashMap's elements never throws ConcurrentModificationException; an
	 * entry added during the walk may or may not appear.
	 */
	private static Enumeration getAllServiceStats() {
		return svcs.elements();
	}

	// added for multitenant svc stats
	public static TenantServiceStats getTenantStageServiceStats(NSName svc) {
		// Only packages that match isTenantPackage get a record; any other package, or a service
		// whose package is unknown, gives null.
		TenantServiceStats ss = null;
		String pkgName = getPackageName(svc);
		if (pkgName != null && isTenantPackage(pkgName)) {
			ss = getTenantStageServiceStats(svc, pkgName);
		}

		return ss;
	}

	public static TenantServiceStats getTenantStageServiceStats(NSName svc,
			String pkgName) {
		TenantServiceStats ss = tenantStageSvcs.get(pkgName);
		if (ss == null) {
			// Tenant, stage and subdomain (from the x-wmic-subdomain request header) are taken
			// from the current invoke state only when the package's record is first made; later
			// calls reuse that record whatever their own state.
			InvokeState s = InvokeState.getCurrentState();
			String tenantID = null;
			String stageID = null;
			String domain = null;
			if (s != null) {
				tenantID = s.getTenantID();
				stageID = s.getStageID();
				HTTPState httpState = (HTTPState) s.getProtocolInfoIf();
				if (httpState != null) {
					domain = httpState.getRequestFieldValue("x-wmic-subdomain");
				}
			}
			ss = new TenantServiceStats(svc, System.currentTimeMillis(),
					tenantID, stageID, domain);
			// Same putIfAbsent adoption as getServiceStats, so one record per package survives a
			// race.
			TenantServiceStats alreadyCached = tenantStageSvcs.putIfAbsent(
					pkgName, ss);
			if (alreadyCached != null) {
				ss = alreadyCached;
			}
		}
		return ss;
	}

	public static Enumeration getAllTenantStageServiceStats() {
		return tenantStageSvcs.elements();
	}

	/**
	 * Looks for the specified service stats item and returns the culmulative
	 * runtime
	 * 
	 * @param svc
	 *            The service to check for
	 * @return The cumulative runtime
	 */
	public static long getCulmulativeRunTime(NSName svc) {
		// Non-creating lookup that returns 0 for a service that was never tracked.
		ServiceStats ss = getServiceStats(svc, false);
		return ss != null ? ss.getCulmulativeRunTime() : 0L;
	}

	/**
	 * The same non-creating lookup, split by protocol id.
	 */
	public static long getPerProtocolCulmulativeRunTime(NSName svc,
			int protocolId) {
		ServiceStats ss = getServiceStats(svc, false);
		return ss != null ? ss.getPerProtocolCulmulativeRunTime(protocolId)
				: 0L;
	}

	public static long getPerProtocolNumInvokes(NSName svc, int protocolId) {
		ServiceStats ss = getServiceStats(svc, false);
		return ss != null ? ss.getPerProtocolNumInvokes(protocolId) : 0L;
	}

	private static final String STATISTICS_RESOURCES = "com.wm.app.b2b.server.stats.resources.StatisticsResourceBundle";

	public static Values getStatValues() {
		return getStatValues(Locale.getDefault());
	}

	/**
	 * A null locale falls back to the default, and the three uptime patterns come from the
	 * resource bundle for that locale.
	 */
	public static Values getStatValues(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		ResourceBundle Bundle = ResourceBundle.getBundle(STATISTICS_RESOURCES,
				locale);
		String UPTIME_DAYS_FORMAT = Bundle.getString("UptimeFormatDays");
		String UPTIME_DAY_FORMAT = Bundle.getString("UptimeFormatDay");
		String UPTIME_NODAY_FORMAT = Bundle.getString("UptimeFormatNoDay");

		long st = System.currentTimeMillis() - startTime.getTime();
		long stSeconds = st / 1000;

		// calculate up time text
		Object[] upInfo = new Object[4];
		// Splits uptime into days, hours, minutes and seconds: 90061000 ms gives 1 day, 1 hour, 1
		// minute and 1 second.
		long day = st / (24 * 60 * 60 * 1000);
		st -= day * (24 * 60 * 60 * 1000);
		long hr = st / (60 * 60 * 1000);
		st -= hr * (60 * 60 * 1000);
		long min = st / (60 * 1000);
		st -= min * (60 * 1000);
		long sec = st / 1000;
		upInfo[0] = new Long(day);
		upInfo[1] = new Long(hr);
		upInfo[2] = new Long(min);
		upInfo[3] = new Long(sec);

		Values v = new Values();
		// put both time stamps
		v.put("startTime", dateFormat.format(startTime));
		v.put("startTimeEpoch", startTime.getTime());
		String pattern = null;
		// The pattern depends on the day count: more than one day, exactly one day, or none.
		if (day > 1) {
			pattern = UPTIME_DAYS_FORMAT;
		} else if (day > 0) {
			pattern = UPTIME_DAY_FORMAT;
		} else {
			pattern = UPTIME_NODAY_FORMAT;
		}

		v.put("uptime", MessageFormat.format(pattern, upInfo));
		v.put("uptimeInSeconds", stSeconds);

		// memory info
		long maxMem = 0;
		long totalMem = 0;
		long freeMem = 0;
		long freeMemPer = 0;
		long usedMem = 0;
		long usedMemPer = 0;
		long memSliceMaxMax = 0;

		// measure memory
		try {
			// All memory figures are in KB. The free percentage is truncated and used is its
			// complement, so 300 free out of 1000 total gives 30 and 70. If a runtime call throws,
			// the memory keys are left out and the scale starts at 0.
			totalMem = runtime.totalMemory() / 1024;
			freeMem = runtime.freeMemory() / 1024;
			usedMem = totalMem - freeMem;
			maxMem = runtime.maxMemory() / 1024;

			// find memory as a percentage
			if (totalMem > 0) {
				freeMemPer = (freeMem * 100) / totalMem;
				usedMemPer = 100 - freeMemPer;
			}

			v.put("maxMem", maxMem);
			v.put("totalMem", totalMem);
			v.put("freeMem", freeMem);
			v.put("usedMem", usedMem);
			v.put("freeMemPer", freeMemPer);
			v.put("usedMemPer", usedMemPer);

			memSliceMaxMax = totalMem;

		} catch (Exception e) {
		}

		Values mem = new Values();
		long percent;
		int i, j;
		Values sub;

		// get max sample value
		for (i = 0; i < 24; i++) {
			// The chart scale is the largest of the current total memory and every hourly max, but
			// never below 1000 KB.
			if (memSliceMax[i] > memSliceMaxMax) {
				memSliceMaxMax = memSliceMax[i];
			}
		}

		// ok, lets go with a min of 1000.
		if (memSliceMaxMax < 1000) {
			memSliceMaxMax = 1000;
		}

		// start at the current slice position
		j = memSlicePos;

		// Slot memSlicePos was cleared at rollover and maps to key 24, while the slot just before
		// it, the latest stored hour, maps to key 1. A stored 512000 KB on a scale of 1024000
		// gives percent 50; empty slots report percent 1 and actual 0.
		for (i = 0; i < 24; i++) {
			sub = new Values();

			if (memSlice[j] == 0) {
				sub.put("percent", "1");
				sub.put("actual", "0");
			} else {
				percent = (memSlice[j] * 100) / memSliceMaxMax;
				sub.put("percent", (int) percent);
				sub.put("actual", memSlice[j]);
			}
			// keys run from 24 down to 1 while the slices are read starting
			// at the current slice position
			mem.put("" + (24 - i), sub);

			// wrap around the ring buffer
			j++;
			if (j >= 24) {
				j -= 24;
			}
		}

		long conn, connMax;
		int ssnUsed = 0, ssnPeak = 0;
		// Both branches call getTotalSessions, which reconciles the session counter with
		// StateManager. Only the refresh branch also reconciles licensed seats through
		// getLicensedSessions and raises both peaks to at least their current values.
		if (refreshLicensedSessions) {
			// compute sessions in use
			conn = getTotalSessions(); // REFRESHED
			connMax = gSSNstats.getMaxRunning(); // REFRESHED
			if (connMax < conn) {
				connMax = conn;
			}
			// compute IS sessions
			ssnUsed = getLicensedSessions(); // REFRESHED
			ssnPeak = LicenseManager.getPeak();
			if (ssnPeak < ssnUsed) {
				ssnPeak = ssnUsed;
			} // REFRESHED
		} else {
			conn = getTotalSessions();
			connMax = gSSNstats.getMaxRunning(); // NOT REFRESHED BUT FASTER
			// compute IS sessions
			ssnUsed = LicenseManager.getUsed(); // NOT REFRESHED BUT FASTER
			ssnPeak = LicenseManager.getPeak();
		}

		v.put("memArray", mem);
		v.put("memArrayMax", (int) memSliceMaxMax);
		v.put("svrT", gRUNstats.getRunning());
		v.put("svrTMax", gRUNstats.getMaxRunning());
		v.put("srvThreadCount", getServiceThreadCount());
		v.put("srvThreadCountPeak", getServiceThreadPeak());
		// The pool keys are added only when a thread pool exists.
		ThreadPool pool = ThreadManager.getThreadPool();
		if (pool != null) {
			v.put("serverT", pool.used());
			v.put("serverTMax", pool.getMaxSize());
		}
		v.put("sysT", curVMThreads);
		v.put("sysTMax", maxVMThreads);

		v.put("conn", conn);
		v.put("connMax", connMax);
		v.put("connAvg", gSSNstats.getAverageTime());

		v.put("reqTotal", gServiceThreadStats.getEnded());
		v.put("reqLifetime", gServiceThreadStats.getTotalEvents());
		v.put("reqStarted", gServiceThreadStats.getStarted());
		v.put("reqAvg", gServiceThreadStats.getAverageTime());
		v.put("reqTotAvg", gServiceThreadStats.getLifeTimeAverageTime());

		v.put("newReqPM", gSrpm);

		v.put("endReqPM", gErpm);

		v.put("newSvcPM", gSSvcpm);
		v.put("endSvcPM", gESvcpm);

		v.put("errSvc", gServiceErrs.get());
		
		// Adds successful invoke starts and lifetime errors into a single metric.
		v.put("svcInvokeMetric", gServiceStatsMetrics.get()+gServiceErrs.get());

		v.put("errSvcPM", getServiceErrCountForLastMinute());
		
		v.put("errSvcPMwoISInternalSvc",
				getFilteredServiceErrCountForLastMinute());

		v.put("errSys", gUnknownErrs.get());

		v.put("svcRate", gSvcRate);

		v.put("ssnUsed", ssnUsed);
		v.put("ssnPeak", ssnPeak);
		v.put("ssnMax", KeyInfo.getLicenses());
		v.put("connStatefulSessionsCurrent", gStatefulSSNstats.getRunning());
		v.put("connStatefulSessionsPeak", gStatefulSSNstats.getMaxRunning());
		v.put("connStatefulSessionsLimit", SessionManager.getStatefulSessionMax());

		v.put("reqDur", gRUNstats.getDurationTime());
		v.put("reqTotDur", gRUNstats.getTotalTime());

		v.put("svcCount", getServiceCount());
		v.put("adapterCount", getAdapterCount());
		v.put("packageCount", getPackageCount());
		v.put("systemPackageCount", getSystemPackageCount());
		v.put("cloudStreamCount", getCloudStreamCount());
		v.put("gitConnectionCount", getGitConnectionCount());
		v.put("gitConnectionErrorCount", getGitConnectionErrorCount());

		return v;

	}

	/**
	 * Builds one row per circuit breaker from its IData and inserts ifc and svc, split from
	 * serviceName, right after that key. Rows are sorted and stored under SvcStats only when at
	 * least one breaker exists, so callers must expect that key to be absent.
	 */
	public static Values getCircuitBreakerValues() {

		Values out = new Values();

		Vector<Values> v = new Vector<Values>();

		List<CircuitBreakerStatistics> cbStats = CircuitBreakerManager
				.getInstance().getAllStatistics();
		for (CircuitBreakerStatistics s : cbStats) {

			IData d = s.getAsIData();
			IDataCursor cursor = d.getCursor();

			// add interface and service names
			if (cursor.first("serviceName")) {
				String svcName = (String) cursor.getValue();
				NSName n = NSName.create(svcName);
				String ifc = n.getInterfaceName().toString();
				String svc = n.getNodeName().toString();
				cursor.insertAfter("ifc", ifc);
				cursor.insertAfter("svc", svc);
			}
			cursor.destroy();

			v.addElement(Values.use(d));
		}

		// put in entry count
		int i = v.size();
		if (i > 0) {
			Values[] va = new Values[i];
			v.copyInto(va);
			// The cast through Object works only when Values implements Sortable; otherwise it
			// fails at runtime with ClassCastException.
			QuickSort.sort((Sortable[]) (Object) va);
			out.put("SvcStats", va);
		}

		return out;
	}

	/**
	 * Uses the non-Prometheus form.
	 */
	public static Values getSvcStatValues(boolean cachedOnly) {
		return getSvcStatValues(cachedOnly, false);
	}

	/**
	 * Rows for every tracked service and, in iLive, for tenant records go into one array and are
	 * sorted together. In Prometheus form counts are plain strings, including 0 and -1; otherwise
	 * toLong shows any count of zero or below as &nbsp; for HTML output.
	 */
	public static Values getSvcStatValues(boolean cachedOnly,
			boolean prometheus) {
		Values out = new Values();

		// for multiple nodeElements
		Vector v = new Vector();

		Enumeration e = getAllServiceStats();
		while (e.hasMoreElements()) {
			long lastAccess;
			long sAccessTotal;
			long cHitTotal;
			long hitRatio;

			// get service stats object
			ServiceStats s = (ServiceStats) e.nextElement();

			lastAccess = s.run.getLastEvent();
			sAccessTotal = s.run.getTotalEvents();
			cHitTotal = s.cacheHit.getTotalEvents();
			// The hit ratio is a truncated percentage of accesses: 30 hits over 120 accesses gives
			// 25, and no accesses gives 0 through div.
			hitRatio = div(cHitTotal * 100, sAccessTotal);

			// create nodeElement
			Values x = new Values();

			x.put("name", s.svc.toString().toUpperCase());
			x.put("ifc", s.svc.getInterfaceName());
			x.put("svc", s.svc.getNodeName());
			x.put("isCached", s.isCached() ? "Y" : "N");
			x.put("isPrefetched", s.isPrefetched() ? "Y" : "N");
			x.put("sAccessLast", toDate(lastAccess));
			x.put("sAccessLastEpoch", lastAccess);
			x.put("sAccessTotal",
					prometheus ? Long.toString(sAccessTotal) : toLong(sAccessTotal));
			x.put("sRunning", prometheus ? Long.toString(s.run.getRunning()) :
				toLong(s.run.getRunning()));
			ConcurrentRequestLimitConfig concurrentRequestLimitConfig = null;
			// The limit settings come from the live namespace; a service that is no longer
			// registered has no config, so its row shows the limit as disabled.
			BaseService service = Namespace.getService(s.svc);
			if (service != null) {
				concurrentRequestLimitConfig = service.getConcurrentRequestLimitSettings();
			}
			long runningCount = s.run.getRunning();
			addConcurrentRequestStatisticsToOutput(prometheus, x, concurrentRequestLimitConfig, runningCount);

			long caheHit = s.cacheHit.getLastEvent();
			x.put("cHitLast", toDate(caheHit));
			x.put("cHitLastEpoch", caheHit);
			x.put("cHitTotal",
					prometheus ? Long.toString(cHitTotal) : toLong(cHitTotal));
			x.put("cHitRatio", prometheus ? Long.toString(hitRatio) : toLong(hitRatio));
			x.put("cEntries", prometheus ? Long.toString(s.cache.getRunning()) :
				toLong(s.cache.getRunning()));
			x.put("cExpires", prometheus ? Long.toString(s.cache.getEnded()) : 
				toLong(s.cache.getEnded()));

			long prefetchHit = s.prefetch.getLastEvent();
			x.put("cPrefetchLast", toDate(prefetchHit));
			x.put("cPrefetchLastEpoch", prefetchHit);
			x.put("cPrefetchTotal", prometheus ? Long.toString(s.prefetch.getTotalEvents())
					: toLong(s.prefetch.getTotalEvents()));
			x.put("cPrefetched", prometheus ? Long.toString(s.prefetch.getEnded()) : 
				toLong(s.prefetch.getEnded()));
			// The per-service error count is emitted only in Prometheus form.
			if (prometheus) {
				x.put("cSvcErrors", Long.toString(s.getNumServiceErrors()));
			}
			// flag services that have a circuit breaker
			CircuitBreakerStatistics cbStats = CircuitBreakerManager
					.getInstance().getStatistics(s.svc.getFullName());
			// Flags a service as Y when the circuit breaker manager holds statistics under its
			// full name.
			if (cbStats != null) {
				x.put("cCircuitBreaker", "Y");
			} else {
				x.put("cCircuitBreaker", "N");
			}

			// dump into simple list
			v.addElement(x);
		}

		if (Server.inILive()) {

			Enumeration e1 = getAllTenantStageServiceStats();
			while (e1.hasMoreElements()) {
				long numServiceExecution;

				// get service stats object
				TenantServiceStats s = (TenantServiceStats) e1.nextElement();

				String tenantID = s.getTenantID();
				String stageID = s.getStageID();
				String subDomain = s.getSubDomain();
				// Records with neither a tenant nor a stage are skipped.
				if (tenantID == null && stageID == null) {
					continue;
				}

				numServiceExecution = s.getNumServiceExecutions();
				s.cacheHit.getTotalEvents();

				// create nodeElement
				Values x = new Values();

				x.put("tAccessTotal", prometheus ? Long.toString(numServiceExecution) :
					toLong(numServiceExecution));
				x.put("tRunning", prometheus ? Long.toString(s.run.getRunning())
                        : toLong(s.run.getRunning()));
				x.put("env", subDomain);
				String stage = "";
                // A record with a tenant but no stage reaches this point, so a null stageID is
                // switched on as an empty string and leaves the stage name empty.
                switch (stageID == null ? "" : stageID) {
                    case "stage00":
                        stage = "dev"; break;
                    case "stage01":
                        stage = "test"; break;
                    case "stage02":
                        stage = "prelive"; break;
                    case "stage99":
                        stage = "live"; break;
                    default: break;
                }
                // Only Prometheus output carries the mapped stage name; other output always says
                // dev.
                x.put("stage", prometheus ? stage : "dev");
				x.put("tSvcErrors", Long.toString(s.getNumServiceErrors()));

				v.addElement(x);
			}
		}
		// put in entry count
		int i = v.size();
		if (i > 0) {
			Values[] va = new Values[i];
			v.copyInto(va);
			QuickSort.sort((Sortable[]) (Object) va);
			out.put("SvcStats", va);
		}

		// The option keys name the opposite view to the one requested: cachedOnly true offers all
		// services, false offers cached only.
		if (cachedOnly) {
			out.put("option", "all");
			out.put("optionMsg", "Show All Services");
		} else {
			out.put("option", "cached");
			out.put("optionMsg", "Show Cached Services Only");
		}

		return out;
	}

	/**
	 * Called once per service row by getSvcStatValues, with runningCount set to the row's current
	 * running invokes.
	 */
	private static void addConcurrentRequestStatisticsToOutput(
			boolean prometheus, Values x,
			ConcurrentRequestLimitConfig concurrentRequestLimitConfig,
			long runningCount) {
		long maxConcurrentRequests = -1;
		boolean isConcurrentRequestLimitEnabled = false;
        long availPercentage = -1;

		if (concurrentRequestLimitConfig != null) {
			isConcurrentRequestLimitEnabled = concurrentRequestLimitConfig
					.isConcurrentRequestLimitEnabled();
			if (isConcurrentRequestLimitEnabled) {
				maxConcurrentRequests = concurrentRequestLimitConfig
						.getMaxConcurrentRequests();
				long availableRequests = maxConcurrentRequests
						- runningCount;
				// Float division gives a rounded percent of free capacity. For example, a limit of
				// 8 with 3 running gives round(5/8*100) = 63. When the limit is disabled or no
				// config exists, both values stay -1, and the non-Prometheus output renders them
				// as "&nbsp;".
				availPercentage = Math
						.round((availableRequests / (float) maxConcurrentRequests) * 100);
			}
		}

		x.put("isConcurrentRequestLimitEnabled",
				isConcurrentRequestLimitEnabled ? "Y" : "N");

		x.put("sMaxConcurrentRequests",
				prometheus ? Long.toString(maxConcurrentRequests) : toLong(maxConcurrentRequests));
		x.put("sAvailPercentage",
				prometheus ? Long.toString(availPercentage) : toLong(availPercentage));
	}

	/**
	 * Returns 0 instead of dividing by zero.
	 */
	private static long div(long l1, long l2) {
		if (l2 == 0)
			return 0;
		return l1 / l2;
	}

	/**
	 * Zero and negative values render as &nbsp; so that HTML cells are never blank.
	 */
	public static String toLong(long l) {
		return l > 0 ? Long.toString(l) : "&nbsp;";
	}

	/**
	 * Formats with the watt.server.dateStampFmt pattern and the invoking locale; a time of zero or
	 * below renders as &nbsp;.
	 */
	public static String toDate(long l) {
		if (l > 0) {
			return DateTimeDT.convertDate(new Date(l), Config.getProperty(
					"yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"),
					null, InvokeState.getCurrentLocale());
		} else {
			return "&nbsp;";
		}
	}

	// Returns true if the service's package is excluded from statistics
	private static boolean isServerService(NSName service) {
		String pkgName = getPackageName(service);
		if (pkgName != null) {
			// A pattern containing * has every asterisk removed and becomes a prefix test, so the
			// default Wm* excludes any package whose name starts with Wm, and a*b tests the prefix
			// ab. Other patterns need an exact match, and a service whose package is unknown is
			// never excluded.
			for (String excludedInterface : getExcludedPkg()) {
				if (excludedInterface.contains("*")) {
					if (pkgName.startsWith(excludedInterface.replace("*", ""))) {
						return true;
					}
				} else if (pkgName.equals(excludedInterface)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void loadExcludedPkg() {
		// Defaults to Wm*. On an IOException the message goes to the debug log and the previous
		// set stays in use.
		excludedPkg = Config.getProperty("Wm*", EXCLUDED_PACKAGES);
		try {
			excludedPkgSet = WattPropertyUtils.parseAsFileOrSet(excludedPkg);
		} catch (IOException e) {
			String msg = String
					.format("Failed to parse excluded package name for Statistics data from %s. Details: %s",
							EXCLUDED_PACKAGES, e.getLocalizedMessage());
			JournalLogger.logDebug(9999, 109, msg, e);

		}
	}

	private static Set<String> getExcludedPkg() {
		return excludedPkgSet;
	}

	/**
	 * Pads values below 10 with a leading zero: 7 gives 07, while 12 stays 12.
	 */
	private static String Begin0(long num) {
		String str = (num < 10) ? "0" + Long.toString(num) : Long.toString(num);
		return str;
	}

	/**
	 * These runtime readers return KB and are live, unlike the checkpoint snapshots below.
	 */
	public static long getFreeMem() {
		return runtime.freeMemory() / 1024;
	}

	public static long getTotalMem() {
		return runtime.totalMemory() / 1024;
	}

	public static long getMaxMem() {
		return runtime.maxMemory() / 1024;
	}

	/**
	 * Value from the last checkpoint, not a live count.
	 */
	public static long getNumThreads() {
		return curVMThreads;
	}

	public static long getConns() {
		return gSSNstats.getRunning();
	}

	public static long getConnsStarted() {
		return gSSNstats.getStarted();
	}

	public static long getConnsStateful() {
		return gStatefulSSNstats.getRunning();
	}

	public static long getStatefulSessStarted() {
		return gStatefulSSNstats.getStarted();
	}

	/**
	 * Snapshot from the last checkpoint, not a live count.
	 */
	public static long getReqBeg() {
		return gSrpm;
	}

	public static long getReqEnd() {
		return gErpm;
	}

	public static long getServiceThreadsCount() {
		return gRUNstats.getRunning();
	}

	/**
	 * Only the synchronized oldStatLogger calls this, so two threads never fill the shared buffer
	 * sb at once, and each branch clears it first. The values follow the header columns after
	 * Time. Memory is written in bytes straight from Runtime, not as the KB values in the map.
	 */
	private static String getLogMessage(Values in) {
		if (!csvFormat) {
			sb.setLength(0);

			sb.append(LogWriter.longToChars(runtime.totalMemory()));
			sb.append(' ');

			sb.append(LogWriter.longToChars(runtime.freeMemory()));
			sb.append(' ');

			// The text layout casts counts to short, so they print as-is only up to 32767.
			sb.append(LogWriter.shortToChars((short) in.getInt("sysT")));
			sb.append(' ');

			sb.append(LogWriter.shortToChars((short) in.getInt("sysTMax")));
			sb.append(' ');

			sb.append(LogWriter.shortToChars((short) in.getInt("conn")));
			sb.append(' ');

			sb.append(LogWriter.shortToChars((short) in.getInt("connMax")));
			sb.append(' ');

			sb.append(LogWriter.intToChars(in.getInt("connAvg")));
			sb.append(' ');

			sb.append(LogWriter.shortToChars((short) in.getInt("srvThreadCount")));
			sb.append(' ');

			sb.append(LogWriter.shortToChars((short) in.getInt("srvThreadCountPeak")));
			sb.append(' ');

			sb.append(LogWriter.intToChars(in.getInt("reqAvg")));
			sb.append(' ');

			sb.append(LogWriter.intToChars(in.getInt("newReqPM")));
			sb.append(' ');

			sb.append(LogWriter.intToChars(in.getInt("endReqPM")));
			sb.append(nl);
		} else {
			// The CSV record has no trailing separator or line end; the separator is passed to
			// LogWriter.write on its own.
			sb.setLength(0);

			sb.append(runtime.totalMemory());
			sb.append(COMMA_SEPARATOR);

			sb.append(runtime.freeMemory());
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("sysT"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("sysTMax"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("conn"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("connMax"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("connAvg"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("srvThreadCount"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("srvThreadCountPeak"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("reqAvg"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("newReqPM"));
			sb.append(COMMA_SEPARATOR);

			sb.append(in.getInt("endReqPM"));
		}

		return sb.toString();
	}

	public static synchronized void oldStatLogger(Values in) {
		// Does nothing until setLog has opened a writer.
		if (logFile == null) {
			return;
		}
		try {
			if (csvFormat) {
				logFile.write(getLogMessage(in), COMMA_SEPARATOR);
			} else {
				logFile.write(getLogMessage(in));
			}
			// Flushing before the size check makes the file length include this record.
			logFile.flush();
			if (needSizeBasedRollover()) {
				LogManager.rotateDaily(true);
			}
		} catch (IOException e) {
			Server.logError(e);
		}
	}

	/**
	 * Compares the length on disk with maxFileSize: a limit of 1048576 and a file of 1048600 bytes
	 * triggers rotation. A limit of 0 or below never rotates.
	 */
	protected static boolean needSizeBasedRollover() {
		if (maxFileSize <= 0) {
			return false;
		}
		String path = logFile.getPath();
		if (path != null) {
			long fileLength = new File(path).length();
			return (fileLength >= maxFileSize);
		}
		return false;
	}

	/**
	 * Brings the session counter in line with StateManager's count by calling endSession or
	 * startSession once per session of difference. A counter of 12 against 10 live sessions calls
	 * endSession twice and returns 10. A count of -1 leaves the counter alone, and any throwable
	 * returns the counter's current value.
	 */
	private static long getTotalSessions() {
		long totalSessions = gSSNstats.getRunning();
		try {
			long existingSessions = getTotalSessionsFromStateManager();
			if (existingSessions != -1) {
				if (totalSessions > existingSessions) {
					long diff = totalSessions - existingSessions;
					for (long i = 0; i < diff; i++) {
						// Passes the current time as the start value for each trimmed session.
						endSession(System.currentTimeMillis());
					}
					totalSessions = existingSessions;
				} else if (totalSessions < existingSessions) {
					long diff = existingSessions - totalSessions;
					for (long i = 0; i < diff; i++) {
						startSession();
					}
					totalSessions = existingSessions;
				}
			}
		} catch (Throwable t) {
			// Reset to original value
			totalSessions = gSSNstats.getRunning();
		}
		return totalSessions;
	}

	/**
	 * Counts every session ID and returns -1 if enumeration throws.
	 */
	private static long getTotalSessionsFromStateManager() {
		long existingSessions = 0;
		try {
			Enumeration e = StateManager.getSessionIDs();
			while (e.hasMoreElements()) {
				existingSessions++;
				e.nextElement();
			}
		} catch (Throwable t) {
			existingSessions = -1;
		}
		return existingSessions;
	}

	/**
	 * Applies the same reconciliation to licensed seats, releasing or adding one seat per session
	 * of difference: 5 used seats against 7 countable sessions adds two seats and returns 7.
	 */
	public static int getLicensedSessions() {
		int licensedSessions = LicenseManager.getUsed();
		try {
			int existingSessions = getLicensedSessionsFromStateManager();
			if (existingSessions != -1) {
				if (licensedSessions > existingSessions) {
					int diff = licensedSessions - existingSessions;
					for (int i = 0; i < diff; i++) {
						LicenseManager.releaseSeat();
					}
					licensedSessions = existingSessions;
				} else if (licensedSessions < existingSessions) {
					int diff = existingSessions - licensedSessions;
					for (int i = 0; i < diff; i++) {
						LicenseManager.addSeat();
					}
					licensedSessions = existingSessions;
				}
			}
		} catch (Throwable t) {
			// Reset to original value
			licensedSessions = LicenseManager.getUsed();
		}
		return licensedSessions;
	}

	/**
	 * Counts sessions whose user is missing or is not an administrator; null IDs and IDs with no
	 * session are skipped.
	 */
	private static int getLicensedSessionsFromStateManager() {
		int existingSessions = 0;
		try {
			Enumeration e = StateManager.getSessionIDs();
			while (e.hasMoreElements()) {
				String ssnid = (String) e.nextElement();
				if (ssnid != null) {
					Session next = StateManager.getSession(ssnid);
					if (next != null) {
						User user = next.getUser();
						// Do not count administrator sessions
						if ((user == null)
								|| !(user.isAdministrator())) {
							existingSessions++;
						}
					}
				}
			}
		} catch (Throwable t) {
			existingSessions = -1;
		}
		return existingSessions;
	}

	public static long getServiceThreadPeak() {
		return gServiceThreadStats.getMaxRunning();
	}

	public static long getServiceThreadCount() {
		return gServiceThreadStats.getRunning();
	}

	public static int getServiceErrCountForLastMinute() {
		return gServiceErrMonitor.getCount();
	}

	/**
	 * Each call should be matched later by one decrementInFlightServiceCount for the same name.
	 */
	public static void addInFlightServiceCount(NSName svcName) {
		// compute runs atomically per key, so concurrent starts of a new service are all
		// counted and cannot interleave with the removal of an entry.
		inFlightSvcsCnt.compute(svcName, (name, inFlightCnt) -> {
			if (inFlightCnt == null) {
				return new AtomicLong(1);
			}
			inFlightCnt.incrementAndGet();
			return inFlightCnt;
		});

		return;
	}

	public static void decrementInFlightServiceCount(NSName svcName) {
		// computeIfPresent leaves an absent name untouched. Returning null removes the entry once
		// the count reaches 0, so two adds followed by two decrements leave no key and
		// getInFlightServices omits the service.
		inFlightSvcsCnt.computeIfPresent(svcName, (name, inFlightCnt) -> {
			long count = inFlightCnt.get();
			if (count > 0) {
				count = inFlightCnt.decrementAndGet();
				if (count == 0) {
					return null;
				}
			}
			return inFlightCnt;
		});

		return;
	}

	public static long getInFlightServiceCount(NSName svcName) {
		long count = 0;
		AtomicLong inFlightCnt = inFlightSvcsCnt.get(svcName);

		if (inFlightCnt != null) {
			count = inFlightCnt.get();
		}

		return count;
	}

	/**
	 * Copies the keys present at call time; the live map keeps changing afterwards.
	 */
	public static List<NSName> getInFlightServices() {
		List<NSName> keys = new ArrayList<NSName>();

		for (NSName key : inFlightSvcsCnt.keySet()) {
			keys.add(key);
		}

		return keys;
	}

	// Traverse the in flight service instances for the service name passed in
	public static boolean isServiceInFlight(NSName svcName) {
		// Entries are removed at zero, so a present key normally means the service is in flight;
		// the greater-than-zero test still guards against a stored zero.
		AtomicLong inFlightCnt = inFlightSvcsCnt.get(svcName);

		if (inFlightCnt != null && inFlightCnt.get() > 0) {
			return true;
		}

		return false;
	}

	
	public static void incrServiceCount() {
		incrServiceCount(1);
	}

	public static void incrServiceCount(long cnt) {
		serviceCount.addAndGet(cnt);
	}

	
	public static void decrServiceCount() {
		decrServiceCount(1);
	}

	/**
	 * Floors at zero: removing 5 from 3 leaves 0.
	 */
	public static void decrServiceCount(long cnt) {
		long count = serviceCount.get();
		count -= cnt;
		if (count < 0) {
			count = 0;
		}
		serviceCount.set(count);
	}

	public static long getServiceCount() {
		return serviceCount.get();
	}

	
	public static void incrAdapterCount() {
		adapterCount.addAndGet(1);
	}

	
	/**
	 * Floors at zero like decrServiceCount.
	 */
	public static void decrAdapterCount() {
		long count = adapterCount.get();
		count -= 1;
		if (count < 0) {
			count = 0;
		}
		adapterCount.set(count);
	}

	public static long getAdapterCount() {
		return adapterCount.get();
	}

	
	public static void incrPackageCount() {
		packageCount.addAndGet(1);
	}

	
	/**
	 * Floors at zero like decrServiceCount.
	 */
	public static void decrPackageCount() {
		long count = packageCount.get();
		count -= 1;
		if (count < 0) {
			count = 0;
		}
		packageCount.set(count);
	}

	public static long getPackageCount() {
		return packageCount.get();
	}

	
	/**
	 * System packages have a counter separate from packageCount, and getStatValues reports both.
	 */
	public static void incrSystemPackageCount() {
		systemPackageCount.addAndGet(1);
	}

	
	public static void decrSystemPackageCount() {
		long count = systemPackageCount.get();
		count -= 1;
		if (count < 0) {
			count = 0;
		}
		systemPackageCount.set(count);
	}

	public static long getSystemPackageCount() {
		return systemPackageCount.get();
	}

	
	public static void incrCloudStreamCount() {
		cloudStreamCount.addAndGet(1);
	}

	
	/**
	 * Floors at zero like decrServiceCount.
	 */
	public static void decrCloudStreamCount() {
		long count = cloudStreamCount.get();
		count -= 1;
		if (count < 0) {
			count = 0;
		}
		cloudStreamCount.set(count);
	}

	public static long getCloudStreamCount() {
		return cloudStreamCount.get();
	}

	
	public static void incrGitConnectionCount() {
		gitConnectionCount.addAndGet(1);
	}

	
	/**
	 * Floors at zero like decrServiceCount.
	 */
	public static void decrGitConnectionCount() {
		long count = gitConnectionCount.get();
		count -= 1;
		if (count < 0) {
			count = 0;
		}
		gitConnectionCount.set(count);
	}

	public static long getGitConnectionCount() {
		return gitConnectionCount.get();
	}


	public static long getGitConnectionErrorCount() {
		return gitConnectionErrorCount.get();
	}


	public static void incrGitConnectionErrorCount() {
		gitConnectionErrorCount.addAndGet(1);
	}


	/**
	 * Floors at zero like decrServiceCount.
	 */
	public static void decrGitConnectionErrorCount() {
		long count = gitConnectionErrorCount.get();
		count -= 1;

		if (count < 0) {
			count = 0;
		}
		gitConnectionErrorCount.set(count);
	}
	
	/**
	 * Counts only errors outside the excluded packages, plus unnamed errors, as fed by
	 * addServiceError.
	 */
	public static int getFilteredServiceErrCountForLastMinute() {
		return gServiceExclISSvcErrs.getCount();
	}

	/**
	 * 
	 * @param nsName
	 * @return The package the service belongs to, or null if cannot be
	 *         determined
	 */
	private static String getPackageName(NSName nsName) {
		// Resolves the name through the namespace and returns null for a null name or an unknown
		// service, which makes both isServerService and isTenantPackage return false.
		String pkg = null;
		if (nsName != null) {
			BaseService bs = null;
			bs = Namespace.getService(nsName);
			if (bs != null) {
				pkg = bs.getPackageName();
			}
		}
		return pkg;
	}

	private static boolean isTenantPackage(String pkgName) {
		if (pkgName == null) {
			return false;
		}

		// The whole name must match: pkg_, then optional digits, then any number of _stage, then
		// exactly two digits. So pkg_123_stage01 and pkg_12 match, while pkg_123_stage1 does not.
		return pkgName.matches("^(pkg_)[0-9]*(_stage)*\\d{2}");

	}

	@Override
	public void run() {
		checkPointStats();
	}

}
