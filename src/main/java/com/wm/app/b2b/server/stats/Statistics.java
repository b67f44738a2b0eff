/*
 * Statistics calls pass through this class to the v1 StatisticsImpl and, while the monitor API
 * reports itself enabled, also to a v2 collector held in the static stats field. init() refreshes
 * the enabled flag, starts v1 and then v2, and records lastInit. terminate() clears lastInit so
 * that the next state check forces a rebuild. run() is called periodically as a Runnable: at most
 * once every 45 seconds it rechecks monitor state and rebuilds both collectors on a change, and it
 * checkpoints v1 on each call. The createStatus overloads build the IServiceStatus passed to
 * endInvoke, and most remaining methods delegate straight to v1.
 */
package com.wm.app.b2b.server.stats;

import com.zallador.is.monitor.api.API;
import com.wm.app.b2b.server.ErrorInfo;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.v1.StatisticsImpl;
import com.wm.app.b2b.server.stats.v2.StatisticsSubscriber;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Every field is static, so all instances of this Runnable share one ranOnce, lastRun and
 * collector state.
 */
public final class Statistics implements Runnable
{

    
	/** system statistics **/

	/**
	property to set the file for where statistics information is to be written.
  */

	public static final String STATSLOG_FILE_NAME = "watt.server.stats.logfile";
	public static final String STATSLOG_DEFAULT_FILE_NAME = "logs/stats.log";
	public static final String STATSLOG_DEFAULT_CSV_FILE_NAME = "logs/stats.csv";
	public static final String STATSLOG_ROTATE_SIZE = "watt.server.stats.logRotateSize";
	public static final String STATSLOG_FILES_TO_KEEP = "watt.server.stats.logFilesToKeep";
	public static final String STATS_CLEAR_ON_LOGROTATE = "watt.server.stats.clearStatsOnLogRotate";
	
	/**
	 * Holds the fully qualified class name of ServiceDispatchEvent, the event key used both to
	 * look up existing subscribers and to register the StatisticsSubscriber.
	 */
	public static final String STATISTICS_SUBSCRIBER_EVENT = ServiceDispatchEvent.class.getName();

	/**
	 * Guards every v2 call in this class. It is refreshed from the monitor API by
	 * checkMonitorStatisticsState, and init forces it to false when the v2 collector's init
	 * returns false.
	 */
	static private boolean v2 = false;
	/**
	 * Time of the last full state check in run(). Starting at 0 lets the first eligible run() pass
	 * the interval test at once.
	 */
	private static long lastRun = 0;
	/**
	 * Minimum gap in milliseconds between state checks in run(); calls inside the gap only run v2
	 * and checkpoint.
	 */
	private static long MIN_RUN_INTERVAL = 45000;// 45 seconds
	/**
	 * -1 means not yet loaded; getMaxFiles reads the property on first use, falling back to 0.
	 */
	private static int maxFiles = -1;
	public static int getMaxFiles() {
		if( maxFiles == -1){
			maxFiles = Config.getIntProperty(0,"watt.server.stats.logFilesToKeep");
		}
		return maxFiles;
	}
	/**
	 * A negative value is logged at debug level and discarded, keeping the earlier value; 0 is
	 * accepted.
	 */
	public static void setMaxFiles(int maxFilesNumber) {
		//If a maxFilesNumber is less than 0 log a debug message and do not set it as the max number of log files
		if(maxFilesNumber<0){
			JournalLogger.logDebugPlus(9998, 109, new Object[]{"Failed to set the maximum number of stats log files to "+maxFilesNumber});
		}else{
			maxFiles = maxFilesNumber;
		}
	}
	
	/**
	 * v2 collector singleton, assigned by init, serviceSubscription or a rebuild in run(); it is
	 * used only behind v2 checks.
	 */
	private static IStatisticsCollector stats = null;
	
	/**
	 * Timestamp of the last init(). Zero (at startup or after terminate) makes
	 * checkMonitorStatisticsState report a change.
	 */
	private static long lastInit = 0;
	
	public static void setLog(String logfile)
	{
		StatisticsImpl.setLog(logfile);
	}

	public static String getLogFile()
	{
		return StatisticsImpl.getLogFile();
	}
	public static long getLogInterval()
	{
		return StatisticsImpl.getLogInterval();
	}
	/**
	 * Set by the first run() call on any instance, so only that very first call is skipped.
	 */
	private static boolean ranOnce = false;
	/**
	 * Compares the cached v2 flag with the monitor API's current enabled value, stores the new
	 * value, and returns true if they differed or init has not run. Example: v2 false and API
	 * enabled gives true and leaves v2 true; a second call then returns false unless lastInit is
	 * 0.
	 */
	public static boolean checkMonitorStatisticsState(){
		boolean stateChange = false;

		stateChange = (v2 != API.get().isEnabled());
    	v2 = API.get().isEnabled();
    	//if the state was not toggled but we are still not initialized we need to force it
    	if(lastInit == 0){
    		stateChange = true;
    	}
    	
    	return stateChange;
	}
	
    /**
     * Initializes statistics collection.
     */
	public static void init()
	{
		// Called for its side effect of refreshing v2 before choosing whether to start v2; the
		// change result is not needed here.
		checkMonitorStatisticsState();
    	StatisticsImpl.init();
    	if( v2 ){ 
    		stats = com.wm.app.b2b.server.stats.v2.StatisticsImpl.get();
    		// Overwriting v2 with the init result means a v2 collector that fails to start turns
    		// off all v2 routing.
    		v2 = stats.init();
    	}
    	lastInit = System.currentTimeMillis();
	}
	
	/**
	 * Does nothing while v2 is off. Otherwise it ensures stats is set, and the scan of existing
	 * subscribers keeps repeated calls from registering a second StatisticsSubscriber.
	 */
	public static void serviceSubscription(){
		if(! v2)
			return ;
		if(stats == null )
			stats = com.wm.app.b2b.server.stats.v2.StatisticsImpl.get();
		boolean subscribed = false;
		Enumeration en = EventManager.getSubscribers( STATISTICS_SUBSCRIBER_EVENT );
	      while (en.hasMoreElements()) {
	        Object obj = en.nextElement();
	        if (obj instanceof StatisticsSubscriber) {
	        	subscribed = true;
	        	break;
	        }
	      }
	      if(!subscribed)
	    	  EventManager.subscribe( ServiceDispatchEvent.class.getName(), new StatisticsSubscriber() );
	}
	/**
	 * 
	 * @param t
	 * @return
	 */
	final public static IServiceStatus createStatus(final Throwable t) {
		// Returns null while v2 is off, so callers must accept a null status. A null throwable
		// means success and any throwable means failure.
		if (!v2)
			return null;
		int code = IServiceStatus.STATUS_UNKNOWN;
		char statusCh = IServiceStatus.STATUS_UNKNOWN_CHAR;
		// Only Exception subclasses appear through getException; an Error such as OutOfMemoryError
		// gives null there but still comes back from getThrownException.
		final Exception theException = (t instanceof Exception) ? (Exception) t : null;
		if (t == null) {
			statusCh = IServiceStatus.STATUS_SUCCESS_CHAR;
			code = IServiceStatus.STATUS_SUCCESS;
		} else {
			statusCh = IServiceStatus.STATUS_FAILURE_CHAR;
			code = IServiceStatus.STATUS_FAIL;
		}
		// Copied into finals so the anonymous IServiceStatus can capture them.
		final int statusCode = code;
		final char theStatusChar = statusCh;
		return new IServiceStatus() {

			public int getStatus() {
				return statusCode;
			}

			public Exception getException() {
				return theException;
			}

			public Throwable getThrownException() {
				return t;
			}

			public char getStatusChar() {
				return theStatusChar;
			}

		};
	}
	/**
	 * 
	 * @param state
	 * @return
	 */
	public static IServiceStatus createStatus(ProtocolState state){
		// Only an HTTPState supplies a code here; other protocol states, or a non-positive HTTP
		// code, fall through to the InvokeState overload.
		if (!v2)
			return null;

		int code = IServiceStatus.STATUS_UNKNOWN;
		char statusCh = IServiceStatus.STATUS_UNKNOWN_CHAR;
		Exception exc = null;
		// The HTTP response code becomes the status; below 400 counts as success, so 302 succeeds
		// and 404 fails.
		if( state != null && state instanceof HTTPState){
			code = ((HTTPState)state).getResponseCode();
			if( code < 400 ) statusCh = IServiceStatus.STATUS_SUCCESS_CHAR;
			else statusCh = IServiceStatus.STATUS_FAILURE_CHAR;
		}
		//if the code is still unknown or the protocol state did
		//not get populated (FTPState ) or the status is 
		//still unknown get the InvokeState level status
		if( code <= 0 )
			return createStatus( state != null ? state.getInvokeState() : null );

		// Reached only with a positive HTTP code. A null state is delegated with a null
		// InvokeState, which yields STATUS_UNKNOWN.
		final int statusCode = code;
		// exc is never assigned in this overload, so both exception getters return null for
		// HTTP-derived statuses.
		final Exception theException = exc;
		final char theStatusChar = statusCh;
		return new IServiceStatus() {

			public int getStatus() {
				return statusCode;
			}

			public Exception getException() {
				return theException;
			}

			public Throwable getThrownException() {
				return theException;
			}

			public char getStatusChar() {
				return theStatusChar;
			}

		};
	}
	
	/**
	 * Failure is decided by whether getErrorInfoFormatted returns an ErrorInfo, whose error dump
	 * is wrapped in a RuntimeException. No error means success, and a null state keeps the unknown
	 * code and char with no exception.
	 */
	public static IServiceStatus createStatus(InvokeState invokeState) {
		if( ! v2  )return null;
		
		int code = IServiceStatus.STATUS_UNKNOWN;
		char statusCh = IServiceStatus.STATUS_UNKNOWN_CHAR;
		Exception exc = null;
		if( invokeState != null ){
			ErrorInfo err = null;
			err = invokeState.getErrorInfoFormatted();
			if( err != null )
			{
				code = IServiceStatus.STATUS_FAIL;
				exc = new RuntimeException( err.getErrorDump() );
				statusCh = IServiceStatus.STATUS_FAILURE_CHAR;
			}else{
				code = IServiceStatus.STATUS_SUCCESS;
				statusCh = IServiceStatus.STATUS_SUCCESS_CHAR;
			}
		}

		final int statusCode = code;
		final Exception theException = exc;
		final char theStatusChar = statusCh;
		return new IServiceStatus() {

			public int getStatus() {
				return statusCode;
			}

			public Exception getException() {
				return theException;
			}

			public Throwable getThrownException() {
				return theException;
			}

			public char getStatusChar() {
				return theStatusChar;
			}

		};
	}

	/**
    * End statistics collection.
    * 
    * @see #init
    */
	public static void terminate()
	{
		// Zeroing lastInit makes the next checkMonitorStatisticsState report a change, so a later
		// run() rebuilds the collectors.
		lastInit = 0;
		StatisticsImpl.terminate();
		if( v2 ) stats.destroy();
    }

	@Override
	public void run(){
		if( !ranOnce ){
			//On first startup we do not want an immediate logrotate 
			ranOnce = true;
			return ;
		}
		// The timestamp is taken before locking. The interval test and rebuild run under the
		// Statistics.class monitor, which the static synchronized cache methods below also hold.
		final long now = System.currentTimeMillis();
		synchronized( Statistics.class ){
			// Example: with lastRun 100000 and now 130000 the gap of 30000 is not over 45000, so
			// the state check is skipped but v2 run and the checkpoint still happen.
			if( (now - lastRun) > MIN_RUN_INTERVAL ){
				//check on the state
				boolean changed = checkMonitorStatisticsState();
				//if changed check if we are enabled or not
				if( changed ){
					//The monitor stats initialization call will handle the case to disable Monitor stats, in that case the
					//the stats is enabled will return FALSE 
					StatisticsImpl.terminate();
					// The v2 singleton is destroyed on any state change, whether v2 is being
					// turned on or off, before v1 and then v2 are reinitialized.
					com.wm.app.b2b.server.stats.v2.StatisticsImpl.get().destroy();
					StatisticsImpl.init();
					if( v2 ) {
						stats = com.wm.app.b2b.server.stats.v2.StatisticsImpl.get();
						stats.init();
					}
				}
				// Updated only when the interval test passed, so skipped calls do not push the
				// next check further out.
				lastRun = now;
			}
			// Uses the cached stats field, which init, serviceSubscription or a reinit above
			// sets.
			if( v2 ) stats.run();
			// Runs on every call after the first, whether or not the interval passed.
			StatisticsImpl.checkPointStats();
		}
	}
	public static int getServiceRate() { return StatisticsImpl.getServiceRate(); }
	public static void addBrokerXportSent(long count) { StatisticsImpl.addBrokerXportSent(count);}
	public static void addBrokerXportRecv(long count) { StatisticsImpl.addBrokerXportRecv(count);}
	public static long getBrokerXportRecvCount() { return StatisticsImpl.getBrokerXportRecvCount(); }
	public static long  getBrokerXportSentCount() { return StatisticsImpl.getBrokerXportSentCount(); }
	public static void addDupeOrInDoubtDocInfo(String triggerName, HashMap docInfo){
		StatisticsImpl.addDupeOrInDoubtDocInfo(triggerName, docInfo);
	}
	public static Hashtable getDupeOrInDoubtDocsInfo(){
		return StatisticsImpl.getDupeOrInDoubtDocsInfo();
	}
	public static void clearDupeOrInDoubtDocsStat(){
		StatisticsImpl.clearDupeOrInDoubtDocsStat();
	}
	public static void clearTriggerDupeOrInDoubtDocsStat(String triggerName){
		StatisticsImpl.clearTriggerDupeOrInDoubtDocsStat(triggerName);
	}
	public static void clearSysErrors() { StatisticsImpl.clearSysErrors();	}
	public static void addUnknownError() {
		StatisticsImpl.addUnknownError();
		// Unknown errors and general service errors are also counted in v2, with no service
		// attached.
		if( v2 ) stats.addServiceError(null);
	}
	public static void addServiceError() {
		StatisticsImpl.addServiceError();
		if( v2 ) stats.addServiceError(null);
	}
	/**
	 * The per-service error, transient and retry counters below are kept only in v1.
	 */
	public static void addServiceError(NSName ns) { StatisticsImpl.addServiceError(ns); }
	public static long getNumServiceErrors(NSName ns) { return StatisticsImpl.getNumServiceErrors(ns);}
	public static void addTransientError(NSName ns) { StatisticsImpl.addTransientError(ns); }
	public static long getNumTransientErrors(NSName ns) { return StatisticsImpl.getNumServiceErrors(ns);}
	public static void addServiceRetries(NSName ns) { StatisticsImpl.addServiceRetries(ns); }
	public static long getNumServiceRetries(NSName ns) { return StatisticsImpl.getNumServiceRetries(ns);}
	public static long startSession() { return StatisticsImpl.startSession(); }
	public static long startStatefulSession() { return StatisticsImpl.startStatefulSession(); }
	public static long endSession(long start) { return StatisticsImpl.endSession(start); }
	public static long endStatefulSession(long start) { return StatisticsImpl.endStatefulSession(start); }
	/**
	 * v1 always records the start. While v2 is on, the returned timestamp is v2's, and the caller
	 * passes that value back as start to endInvoke for both collectors.
	 */
	public static long startInvoke(NSName ns) {
		long ts =  StatisticsImpl.startInvoke(ns);
		if( v2 ) {
			long alt = ts;
			ts = stats.startInvoke(toNSService(ns));
		}
		return ts;
	}
	@Deprecated
	public static long endInvoke(NSName ns, long start) {
		return endInvoke(ns,start,null);
	}

	public static long endInvoke(NSName ns, long start,IServiceStatus status) {
		// v1 always records the end. While v2 is on, the returned value is v2's result, which also
		// receives the status.
		long ts =  StatisticsImpl.endInvoke(ns, start);
		if( v2 ) {
			long alt = ts;
			ts = stats.endInvoke(toNSService(ns),start,status);
		}
		return ts;
	}
	/**
	 * Records only in v2 with explicit code, status char and sizes; it returns 0 and leaves v1
	 * untouched while v2 is off.
	 */
	public static long endInvoke(NSName ns, long start, int code, char status, long reqSize, long respSize) {
		long ts =  0;
		if( v2 ) ts = stats.endInvoke(toNSService(ns),start,code, status, reqSize, respSize);
		return ts;
	}
	public static void startServiceThreadCount( NSName ns ) { StatisticsImpl.startServiceThreadCount(ns); }
	public static void endServiceThreadCount(NSName ns, long start) { StatisticsImpl.endServiceThreadCount(ns, start); }
	/**
	 * Static synchronized, so these cache updates lock the same Statistics.class monitor that
	 * run() holds.
	 */
	public static synchronized void cacheHit(NSName ns) { StatisticsImpl.cacheHit(ns); }
	public static synchronized void prefetch(NSName ns) { StatisticsImpl.prefetch(ns); }
	public static synchronized void addCacheEntry(NSName ns) { StatisticsImpl.addCacheEntry(ns); }
	public static synchronized void delCacheEntry(NSName ns) { StatisticsImpl.delCacheEntry(ns); }
	public static synchronized void clearCacheEntry(NSName ns) { StatisticsImpl.clearCacheEntry(ns); }
	public static synchronized void setCacheParams(NSName ns, boolean isCached, boolean isPrefetched) { StatisticsImpl.setCacheParams(ns, isCached, isPrefetched); }
	public static long getCulmulativeRunTime(NSName ns) { return StatisticsImpl.getCulmulativeRunTime(ns); }
	public static long getPerProtocolCulmulativeRunTime(NSName ns, int protocolId) { return StatisticsImpl.getPerProtocolCulmulativeRunTime(ns, protocolId); }
	public static long getPerProtocolNumInvokes(NSName ns, int protocolId) { return StatisticsImpl.getPerProtocolNumInvokes(ns, protocolId); }
	public static Values getStatValues(){ return StatisticsImpl.getStatValues(); }
	public static Values getStatValues(Locale locale){ return StatisticsImpl.getStatValues(locale); }
	public static Values getCircuitBreakerValues() { return StatisticsImpl.getCircuitBreakerValues(); }
	public static Values getSvcStatValues(boolean stats){ return StatisticsImpl.getSvcStatValues(stats); }
	public static Values getSvcStatValues(boolean stats,boolean prometheus){ return StatisticsImpl.getSvcStatValues(stats,prometheus); }
	public static String toLong(long l) { return StatisticsImpl.toLong(l); }
	public static String toDate(long l) { return StatisticsImpl.toDate(l); }
	/**
	 * The service is resolved in order: the namespace node if it is an NSService, else the current
	 * thread's invoked service, else a StatsService built from the name with a null package, which
	 * is logged at debug level.
	 */
	public static NSService toNSService(NSName nsName){
		NSService nss = null;
		NSPackage nsPkg = null;
		NSNode node = Namespace.current().getNode(nsName);
		if( node instanceof NSService )
			nss = (NSService) node;
		if( nss == null ){
			InvokeState invokeState = InvokeState.getCurrentState();
			if( invokeState != null )
				nss = invokeState.getService(); 
		}
		if( nss == null ){
			nss = new StatsService(nsName, nsPkg);
			JournalLogger.logDebugPlus(7,8,109, nsName);
		}
        return nss;
	}
	
	public static long getFreeMem() { return StatisticsImpl.getFreeMem(); }
	public static long getTotalMem() { return StatisticsImpl.getTotalMem(); }
	public static long getMaxMem() { return StatisticsImpl.getMaxMem(); }
	public static long getNumThreads() { return StatisticsImpl.getNumThreads(); }
	public static long getConns() { return StatisticsImpl.getConns(); }
	public static long getConnsStateful() { return StatisticsImpl.getConnsStateful(); }
	public static long getReqBeg() { return StatisticsImpl.getReqBeg(); }
	public static long getReqEnd() { return StatisticsImpl.getReqEnd(); }
	public static long getServiceThreadsCount() { return StatisticsImpl.getServiceThreadsCount(); }
	public static synchronized void oldStatLogger(Values in) { StatisticsImpl.oldStatLogger(in); }
	public static long getServiceThreadPeak() { return StatisticsImpl.getServiceThreadPeak(); }
	public static long getServiceThreadCount() { return StatisticsImpl.getServiceThreadCount(); }
	public static int getServiceErrCountForLastMinute()  { return StatisticsImpl.getServiceErrCountForLastMinute(); }
	public static void addInFlightServiceCount(NSName ns) { StatisticsImpl.addInFlightServiceCount(ns); }
	public static void decrementInFlightServiceCount(NSName ns) { StatisticsImpl.decrementInFlightServiceCount(ns); }
	public static long getInFlightServiceCount(NSName ns)  { return StatisticsImpl.getInFlightServiceCount(ns); }
	public static List<NSName> getInFlightServices() { return StatisticsImpl.getInFlightServices();}
	public static boolean isServiceInFlight(NSName svcName) { return StatisticsImpl.isServiceInFlight(svcName);}

	public static void incrServiceCount() {StatisticsImpl.incrServiceCount(); }
	public static void incrServiceCount(long cnt){ StatisticsImpl.incrServiceCount(cnt); }
	public static void decrServiceCount(){ StatisticsImpl.decrServiceCount(); }
	public static void decrServiceCount(long cnt){ StatisticsImpl.decrServiceCount(cnt); }
	public static long getServiceCount(){return StatisticsImpl.getServiceCount(); }
	
	public static void incrAdapterCount() {StatisticsImpl.incrAdapterCount(); }
	public static void decrAdapterCount() {StatisticsImpl.decrAdapterCount(); }
	public static long getAdapterCount() {return StatisticsImpl.getAdapterCount(); }
	
	public static void incrPackageCount() {StatisticsImpl.incrPackageCount(); }
	public static void decrPackageCount() {StatisticsImpl.decrPackageCount(); }
	public static long getPackageCount() {return StatisticsImpl.getPackageCount(); }
	
	public static void incrSystemPackageCount() {StatisticsImpl.incrSystemPackageCount(); }
	public static void decrSystemPackageCount() {StatisticsImpl.decrSystemPackageCount(); }
	public static long getSystemPackageCount() {return StatisticsImpl.getSystemPackageCount(); }
	
	public static void incrCloudStreamCount() {StatisticsImpl.incrCloudStreamCount(); }
	public static void decrCloudStreamCount() {StatisticsImpl.decrCloudStreamCount(); }
	public static long getCloudStreamCount() {return StatisticsImpl.getCloudStreamCount(); }
	/**
	 * Counts threads in the current thread's group and its subgroups. Because enumerate drops
	 * threads that do not fit the array, the buffer starts at twice activeCount and doubles until
	 * the count comes back below its size. Example: activeCount 10 gives a buffer of 20; if all 20
	 * slots fill, it retries with 40.
	 */
	public static int countThreads(){
		// get the thread group for the current thread, and its max number of threads
		ThreadGroup tGroup = Thread.currentThread().getThreadGroup();
		boolean maxTooLow = true;
		int maxThreadCount = tGroup.activeCount() * 2;
		int returnCount = 0;
	
		while ( maxTooLow )
		{
			returnCount = countThreadsInGroup(tGroup, maxThreadCount);
			if ( returnCount < maxThreadCount )
			{
				// all threads were retrieved
				maxTooLow = false;
			}
			else
			{
				// the array was filled, so retry with a larger one to see if there were more
				maxThreadCount *= 2;
			}
		}
		return returnCount;
	}
	
	/**
	 * enumerate fills the array from index 0, so counting non-null slots gives the number of
	 * threads copied, capped at inMaxCount.
	 */
	public static int countThreadsInGroup(ThreadGroup inGroup, int inMaxCount){
		// enumerate up to the max number of threads requested
		Thread[] enumResults = new Thread[inMaxCount];
		inGroup.enumerate(enumResults, true);
	
		int returnCount = 0;
		for ( int ndx=0; ndx < enumResults.length; ndx++ )
		{
			if ( enumResults[ndx] != null )
			{
				returnCount++;
			}
		}
		return returnCount;
	}
	
	/**
	 * The Git connection and error counters are kept only in v1.
	 */
	public static void incrGitConnectionCount() { StatisticsImpl.incrGitConnectionCount(); }
	public static void decrGitConnectionCount() { StatisticsImpl.decrGitConnectionCount(); }
	public static long getGitConnectionCount() { return StatisticsImpl.getGitConnectionCount(); }	
	public static long getGitConnectionErrorCount() { return StatisticsImpl.getGitConnectionErrorCount(); }
	public static void incrGitConnectionErrorCount() { StatisticsImpl.incrGitConnectionErrorCount(); }
	public static void decrGitConnectionErrorCount() { StatisticsImpl.decrGitConnectionErrorCount(); }
}
