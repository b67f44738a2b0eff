package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * 
 * Log4j2 Appender that introduces ability to dynamically create a new
 * <code>AsyncAppender</code>. This provides a robust framework to 
 * refresh an async appender whenever a deadlock or dispather taking much
 * longer than expected has been detected. 
 *
 */
public class DurableServerLogAppender extends AbstractAppender {
    
    private boolean debug = false;
    private static AtomicInteger createCount = new AtomicInteger();
    long tuningRate = 0;
    
    // configuration parameters:
    /*
     * set to true to enable the durable appender
     */
    public static final String WATT_LOG_APPENDER_DURABLE_ENABLED        = "watt.server.logAppender.enableDurableAppender";
    
    /*
     * how often (in milliseconds) to check the config for changes
     */
    public static final String WATT_LOG_APPENDER_TUNING_RATE            = "watt.server.logAppender.dynamicTuningRate";
    
    /*
     * if the appender exceeds this value, we consider it temporarily stuck
     */
    public static final String WATT_LOG_MAXTIME                         = "watt.server.logAppender.logMaxTime";
    
    /*
     * how frequently we allow recreation of appender (when we get consecutive slow times)
     */
    public static final String WATT_LOG_MIN_REFRESH_RATE                = "watt.server.logAppender.logMinRefreshRate";
    
    /*
     * legacy async log appender setting; not supported and ignored
     */
    public static final String WATT_LEGACY_CONFIG                       = "watt.server.serverlog.queueFullThrowError";
    
    /*
     * if we see more than this number of consecutive slow times, the appender is recreated.
     */
    public static final String WATT_TOO_SLOW_THRESHOLD                  = "watt.server.logAppender.tooSlowCount";
    
    /*
     * (approximate) number of milliseconds to pause waiting for the async appender queue
     * to drain before a new appender is created.
     */
    public static final String WATT_SYNC_TIME                           = "watt.server.logAppender.syncTime";
    
    /*
     * log debug info to the out stream
     */
    public static final String WATT_LOG_APPENDER_DEBUG                  = "watt.server.logAppender.debug";
    
    /*
     * reserve this much capacity for the event queue
     */
    public static final String WATT_LOG_APPENDER_QUEUE_SIZE             = "watt.server.logAppender.queueSize";
    
    /*
     * how long (in milliseconds) to wait for the reentrant lock
     */
    public static final String WATT_LOG_APPENDER_LOCK_TIMEOUT           = "watt.server.logAppender.lockTimeout";
    
    
    // defaults
    public static final long   MIN_REFRESH_RATE_DEFAULT                 = 5000;
    public static final int    LOG_APPENDER_QUEUE_SIZE_DEFAULT          = 8192;
    public static final int    MIN_CONSECUTIVE_OCCURRENCES_DEFAULT      = 10;
    public static final int    MIN_ALLOWED_LOG_TIME_DEFAULT             = 50;
    public static final long   CHECK_FOR_CONFIG_CHANGE_MIN              = 30000L; // dynamic config refresh (in milliseconds)
    public static final long   SYNC_TIME_DEFAULT                        = MIN_REFRESH_RATE_DEFAULT;
    public static final int    LOCK_TIMEOUT_DEFAULT                     = 15000;
    
    private int threshold                       = MIN_ALLOWED_LOG_TIME_DEFAULT;
    private long refreshRate                    = MIN_REFRESH_RATE_DEFAULT;
    private int tooSlowCountMax                 = MIN_CONSECUTIVE_OCCURRENCES_DEFAULT;
    private AsyncAppender appenderWrapper       = null;
    private Appender appender                   = null;
    private long lastCreated                    = 0;
    private long lastConfigCheck                = 0; // when was the last time we checked for updated config parms
    private int tooSlowCount                    = 0;
    private int aggSampleTimes                  = 0;
    Thread lockOwner                            = null;
    long  lockOwnedAt                           = 0;
    ReentrantLock lock                          = null; // to prevent deadlocks we use reentrant lock with time out feature...
    private int lockTimeout                     = LOCK_TIMEOUT_DEFAULT; // how long to wait for reentrant lock
    private long syncTime                       = SYNC_TIME_DEFAULT;
    PrintStream out                             = null; // where to send "out of band"/debug messages.
    
    /**
     * Wrap a log4j2 appender. Layout and exception handling are taken from the underlying appender.
     * Debug messages go to System.err.
     * @param appender the appender to wrap
     */
    public DurableServerLogAppender(Appender appender) {
        this(appender, System.err);
    }
    
    int getLocktimeout() {
        return lockTimeout;
    }
    
    /*
     * wrap a log4j2 appender. Layout and exception handling are taken from the underlying appender.
     */
    public DurableServerLogAppender(Appender appender, PrintStream stream) {
        // The name comes from the shared counter before any wrapper exists; the getName() override
        // later reports the current wrapper's name instead.
        super(getUniqueAppenderName(), null, appender.getLayout(), appender.ignoreExceptions());
        
        this.lock = new ReentrantLock();
        this.out = stream;
        this.appender = appender;
        Configuration configuration = getConfiguration();
        
        // check that appender is valid:
        String aName = appender.getName();
        // The wrapped appender must already be in the active log4j2 configuration, because the
        // async wrapper refers to it by name.
        if (configuration.getAppender(aName) == null) {
            throw new IllegalStateException(String.format("Appender %s is not defined in log4j2 configuration", aName));
        }
        
        // create the appender
        createAsyncAppender();
        // The tuning rate is read once, here. The default is six times MIN_REFRESH_RATE_DEFAULT,
        // which is 30000 ms. A value of 0 or less turns off the periodic config comparison in
        // timeToChange(). A non-numeric value throws at construction.
        this.tuningRate = Integer.parseInt(Config.getProperty(Long.toString(MIN_REFRESH_RATE_DEFAULT*6), WATT_LOG_APPENDER_TUNING_RATE));
    }
    
    /**
     * Rebuilds the async wrapper only when more than refreshRate ms have passed since the last
     * build; otherwise the call does nothing. With refreshRate 5000 and lastCreated at 10000, a
     * call at 14000 is skipped and one at 15001 builds.
     */
    private synchronized void createAsyncAppender() {
        
        long now = System.currentTimeMillis();
        if (now - this.refreshRate > this.lastCreated) {
        
            AsyncAppender previous = this.appenderWrapper;
            this.appenderWrapper = null;
            this.debug = Boolean.parseBoolean(Config.getProperty("false", DurableServerLogAppender.WATT_LOG_APPENDER_DEBUG));
            AsyncAppender.Builder builder = org.apache.logging.log4j.core.appender.AsyncAppender.newBuilder();
            int queueSize = parseIntConfig(DurableServerLogAppender.WATT_LOG_APPENDER_QUEUE_SIZE, LOG_APPENDER_QUEUE_SIZE_DEFAULT );
            builder.setBufferSize(queueSize ); // set size of outgoing queue.
            Configuration configuration = getConfiguration();
            builder.setConfiguration(configuration);
            builder.setName(createUniqueAppenderName());
            AppenderRef ref = AppenderRef.createAppenderRef(this.appender.getName(), null, null);
            builder.setAppenderRefs(new AppenderRef[] {ref});
            
            this.lockTimeout = parseIntConfig(WATT_LOG_APPENDER_LOCK_TIMEOUT, LOCK_TIMEOUT_DEFAULT);
            this.threshold = parseIntConfig(WATT_LOG_MAXTIME, MIN_ALLOWED_LOG_TIME_DEFAULT);
            this.tooSlowCountMax = parseIntConfig(WATT_TOO_SLOW_THRESHOLD, MIN_CONSECUTIVE_OCCURRENCES_DEFAULT);
            this.refreshRate = parseLongConfig(WATT_LOG_MIN_REFRESH_RATE, MIN_REFRESH_RATE_DEFAULT);
            if (this.refreshRate < MIN_REFRESH_RATE_DEFAULT && debug) {
                logMsg(String.format("Warning: %s - refresh rate lower than default. Consider increasing to minimum allowed value (%s) for improved performance", this.refreshRate, MIN_REFRESH_RATE_DEFAULT));
            }
            this.syncTime = parseLongConfig(WATT_SYNC_TIME, SYNC_TIME_DEFAULT);
            if (debug)logMsg(String.format("\"%s\" property setting implies log writes will pause for %s ms when a new appender is created.", WATT_SYNC_TIME, this.syncTime));
            boolean legacyConfigEnabled = false;
            String val = Config.getProperty(WATT_LEGACY_CONFIG); // NOTE: do not add a default when getting this parameter, since we want to know if it is present or not... 
            if (val != null) legacyConfigEnabled = Boolean.parseBoolean(val);
            if (debug && legacyConfigEnabled)logMsg( String.format("Ignoring unsupported \"%s\" setting.", WATT_LEGACY_CONFIG));
            org.apache.logging.log4j.core.appender.AsyncAppender app = builder.build();
            
            // Average time of the current slow streak, read before the counters are reset below; a
            // zero count gives 0 instead of dividing by zero.
            int rate = this.tooSlowCount == 0 ? 0 : this.aggSampleTimes / this.tooSlowCount;
            if (debug) {
                logMsg(String.format("Creating new appender: %s. Last created: %s, consecutive slow count:%s", this.getName(), this.lastCreated > 0 ? millisToString(now - this.lastCreated) : "never", this.tooSlowCount ));
                if (rate > 0) logMsg(String.format("Average displatch rate for slow logs: %s ms", rate));
                logMsg(String.format("\"%s\": %s ms", WATT_LOG_APPENDER_LOCK_TIMEOUT, this.lockTimeout));
                logMsg(String.format("\"%s\": %s ms", WATT_LOG_MAXTIME, this.threshold));
                logMsg(String.format("\"%s\": %s", WATT_TOO_SLOW_THRESHOLD, this.tooSlowCountMax)); 
                logMsg(String.format("\"%s\": %s ms", WATT_LOG_MIN_REFRESH_RATE, this.refreshRate));
                logMsg(String.format("\"%s\": %s", WATT_LOG_APPENDER_QUEUE_SIZE, queueSize));
                logMsg(String.format("\"%s\": %s", WATT_SYNC_TIME, this.syncTime));
            }
            
            // The new wrapper must be registered in the configuration before it starts, since it
            // resolves its single AppenderRef by the wrapped appender's name.
            configuration.addAppender(app);
            
            if (this.appender.isStarted() == false) {
                if (debug) logMsg(String.format("Starting sync Appender: %s", this.appender));
                this.appender.start();
            }
            app.start();
            if (debug) {
                logMsg(String.format("Wrapper appender (%s) state: %s", app, app.getState()));
                logMsg(String.format("Containing appender (%s) state: %s", this.appender, this.appender.getState()));
            }
            // Published only after app.start(), so callers never get a wrapper that has not
            // started. Until this line getCurrentAppender() returns the wrapped appender, because
            // appenderWrapper was nulled at the start.
            appenderWrapper = app; // the wrapper is the one we actually use to log msgs
            if (previous != null) {
                if (configuration instanceof AbstractConfiguration) ((AbstractConfiguration) configuration).removeAppender(previous.getName());
                previous.stop(this.syncTime, TimeUnit.MILLISECONDS);
            }
            this.lastCreated = now;
            // Building counts as a config check, and the slow-streak counters start over for the
            // new wrapper.
            this.lastConfigCheck = this.lastCreated;
            this.aggSampleTimes = 0;
            this.tooSlowCount = 0;
            
        }
    }
    
    public static  Configuration getConfiguration() {
        LoggerContext context = (LoggerContext)LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        return configuration;
    }
    
    private int parseIntConfig(String property, int defaultValue) {
        int iVal = defaultValue;
        String sVal = null;
        try {
            sVal = Config.getProperty("" + defaultValue, property);
            if (sVal != null) iVal = Integer.parseInt(sVal);
        } catch (NumberFormatException nfe) {
            if (debug)logMsg(String.format("\"%s\" value is not a valid number for %s... Using default value (%s)", sVal, property, defaultValue));
        }
        return iVal;
    }
    
    private long parseLongConfig(String property, long defaultValue) {
        long lVal = defaultValue;
        String sVal = null;
        try {
            sVal = Config.getProperty("" + defaultValue, property);
            if (sVal != null) lVal = Long.parseLong(sVal);
        } catch (NumberFormatException nfe) {
            if (debug) logMsg(String.format("\"%s\" value is not a valid number for %s... Using default value (%s)", sVal, property, defaultValue));
        }
        return lVal;
    }
    /**
     * Returns true at the first setting that differs from the value in use, so later settings are
     * not compared. It always moves lastConfigCheck forward, so the next check waits another
     * tuningRate. A non-numeric value is read as its default, as when the wrapper is built.
     */
    private boolean configChanged() {
        boolean refresh = false;
        
        // <b>LOG_MAXTIME</b>
        int val = parseIntConfig(DurableServerLogAppender.WATT_LOG_MAXTIME, MIN_ALLOWED_LOG_TIME_DEFAULT);
        refresh = val != this.threshold;
        
        // WATT_LOG_APPENDER_LOCK_TIMEOUT
        if (!refresh) {
            val = parseIntConfig(DurableServerLogAppender.WATT_LOG_APPENDER_LOCK_TIMEOUT, LOCK_TIMEOUT_DEFAULT);
            refresh = val != this.lockTimeout;
        }
        // MIN_CONSECUTIVE_OCCURRENCES
        if (!refresh) {
            val = parseIntConfig(DurableServerLogAppender.WATT_TOO_SLOW_THRESHOLD, MIN_CONSECUTIVE_OCCURRENCES_DEFAULT);
            refresh = val != this.tooSlowCountMax;
        }
        
        // <b>LOG_MIN_REFRESH_RATE</b>
        if (!refresh) {
            long refreshValue = parseLongConfig(DurableServerLogAppender.WATT_LOG_MIN_REFRESH_RATE, MIN_REFRESH_RATE_DEFAULT);
            refresh = refreshValue != this.refreshRate;
        }
        
        // LOG_APPENDER_QUEUE_SIZE
        if (!refresh) {
            val = parseIntConfig(DurableServerLogAppender.WATT_LOG_APPENDER_QUEUE_SIZE, LOG_APPENDER_QUEUE_SIZE_DEFAULT);
            refresh = val != this.appenderWrapper.getQueueCapacity();
        }
        
        // WATT_LOG_APPENDER_DEBUG
        if (!refresh) {
            boolean enabled = Boolean.parseBoolean(Config.getProperty("false", DurableServerLogAppender.WATT_LOG_APPENDER_DEBUG));
            refresh = this.debug != enabled;
        }
        
        // SYNC_TIME
        if (!refresh) {
            long syncTimeValue = parseLongConfig(DurableServerLogAppender.WATT_SYNC_TIME, SYNC_TIME_DEFAULT);
            refresh = syncTimeValue != this.syncTime;
        }
        
        if (debug && refresh) {
            logMsg("One or more watt.server.logAppender.* configuration parameters have been updated. Reloading appender");
        }
        this.lastConfigCheck = System.currentTimeMillis();
        return refresh;
    }
    private void logMsg(String logMsg) {
        this.out.println(String.format("### DurableServerLogAppender: %s (%s) %s ###", new Date(), Thread.currentThread().getName(), logMsg));
    }
    private String millisToString(long millis) {
        // The long is cast to int before dividing, so durations above Integer.MAX_VALUE ms wrap
        // around. For example, 125000 ms gives "2m 5s".
        int m = (int)millis/60000;
        int s = (int)millis%60000/1000;
        return (String.format("%sm %ss", m, s));
    }
    
    /*
     * log a msg to the current appender, recreating the async appender first when needed
     * @see org.apache.logging.log4j.core.Appender#append(org.apache.logging.log4j.core.LogEvent)
     */
    public void append(LogEvent event) {
    	
        // A null event is dropped; it is not counted toward the slow-streak statistics.
        if (event == null) return;
        
        long now = System.currentTimeMillis();
        // The recreate path calls stop(), which waits for the queue to drain and then rebuilds.
        // createAsyncAppender() is called again after that, but the refreshRate gate normally
        // makes the second call do nothing.
        if( timeToChange(now) ) {
            int tryCount = 0;
            boolean keepTrying = true;
            try {
                String appenderName = getCurrentAppender().getName();
                do {   
                    // The lock is re-entrant, so stop() can take it again on this same thread.
                    if (lock.tryLock((int)this.lockTimeout, TimeUnit.MILLISECONDS)) {
                        this.lockOwner = Thread.currentThread();
                        this.lockOwnedAt = System.currentTimeMillis();
                        this.stop();
                        createAsyncAppender();
                        lock.unlock();
                        this.lockOwner  = null;
                        this.lockOwnedAt = 0;
                        keepTrying = false;
                    }
                    else {// clueless: check if appender is still available...
                        tryCount++;
                        // The name captured before the loop lets recoverFromDeadlock rebuild only
                        // if no other thread has already replaced the wrapper. At most 3 attempts
                        // are made here, against 6 for append.
                        keepTrying = recoverFromDeadlock("recreate", appenderName) ? false : true;
                    }
                } while (keepTrying && tryCount < 3);
                
                if (keepTrying && debug){
                    logMsg("Warning... unable to recover from deadlock");
                }
            } catch (InterruptedException e) {
                if (debug) {
                    logMsg("Unable to acquire reentrant lock to recreate appender. Appender is now in synchronous mode.");
                }
            }
        }
        
    	// it may have become stopped between the time it was created and now... (e.g. due to a call to stop() above)
        Appender appender = getCurrentAppender();
        // The appender can be caught stopped between the recreate above and this point.
        if (appender.isStopped()) {
            if (debug) logMsg(String.format("Starting stopped appender %s", appender));
    		appender.start();
    	}
    	long start = System.currentTimeMillis();
    	try {
    	    int tryCount = 0;
    	    boolean keepTrying = true;
    	    
    	    do{
        		String appenderName = getCurrentAppender().getName();
        	    if ( lock.tryLock( (int)this.lockTimeout, TimeUnit.MILLISECONDS) ) {
        	        this.lockOwner = Thread.currentThread();
                    this.lockOwnedAt = System.currentTimeMillis();
                    // A wrapper rebuilt while this thread waited has stopped the old one.
                    appender = getCurrentAppender();
                    // The event is written only while this object's current name is still
                    // registered in the configuration. Otherwise it is dropped, but still timed.
                    try {
                    if (this.getConfiguration().getAppender(getName()) != null) {
            	        if (debug) logMsg(String.format("Appending the event to %s", appender));
            	        appender.append(event);
                    }
                    } finally {
        	        lock.unlock();
        	        this.lockOwner = null;
        	        this.lockOwnedAt = 0;
                    }
        	        keepTrying = false;
        	    }
        	    else {// clueless: check if appender is still available...
        	        tryCount++;
        	        keepTrying = recoverFromDeadlock("append", appenderName) ? false : true;
        	    }
        	} while (keepTrying && tryCount < 6);
    	    
    	    if (keepTrying && debug) {
    	        logMsg("Warning... unable to recover from deadlock");
    	    }
    	} catch (InterruptedException e) {
    	    if (debug) logMsg(String.format("Unable to acquire reentrant lock to send event to the sync appender: %s", event.getMessage()));
    	} finally {
            // Runs on every path, including lock timeouts, so a blocked append counts as a slow
            // sample. The streak has to be unbroken: one fast write resets both the count and the
            // total.
            now = System.currentTimeMillis();
            long sampleTime = now - start; 
            // we need to demonstrate that we have seen tooSlowCount max consecutive occurrences of log msgs each taking, on average, greater than LOG_MAXTIME ms.
            if (sampleTime  > this.threshold) {
                this.tooSlowCount++;
                this.aggSampleTimes += sampleTime;
            }
            else { // reset the count if any log msg is fast enough
                this.tooSlowCount = 0;
                this.aggSampleTimes = 0;
            }
        }
    }

    /*
     * let the underlying AsyncAppender drain its queue, then create a new one
     * @see org.apache.logging.log4j.core.AbstractLifeCycle#stop()
     */
    public void stop(){

		// Before the first wrapper exists, stop() does nothing. Otherwise it drains and then
		// rebuilds, so this stop() is really a restart, not a shutdown.
		if (this.appenderWrapper != null ) {
	        int tryCount        = 0;
	        boolean keepTrying  = true;
		    try {
                String appenderName = getCurrentAppender().getName();
		        do { // we loop in order to check if we are deadlocked on this.lock

		            if (lock.tryLock( (int)this.lockTimeout, TimeUnit.MILLISECONDS)) {
		                this.lockOwner = Thread.currentThread();
		                this.lockOwnedAt = System.currentTimeMillis();
		                this.quiesceMe();
		                this.createAsyncAppender();
		                lock.unlock();
		                this.lockOwnedAt = 0;
		                this.lockOwner = null;
		                keepTrying = false;
		            }
                    else {// clueless: check if appender is stuck in createAsyncAppender() queue draining
                        tryCount++;
                        keepTrying = recoverFromDeadlock("stop", appenderName) ? false : true;
                    }
		        } while (tryCount < 3 && keepTrying);
		        
            if (keepTrying && debug){
                logMsg("Warning... unable to recover from deadlock");
            }
		    } catch (InterruptedException e) {
		        
		    }
	    }
	}
    
    /**
     * Someone was holding the lock for too long... interrupt the owner if it held the lock longer than this.refreshRate
     * and create a new async appender if allowed.
     * @return true if a new async appender was created
     */
    private synchronized boolean recoverFromDeadlock(String action, String appenderName) {
        boolean changed             = false;
        String cName                = getCurrentAppender().getName();
        long now                    = System.currentTimeMillis();
        if (debug) {
            logMsg(String.format("@@@@ entering recoverFromDeadlock(%s, %s)" , action,  appenderName));
            // lockOwner may already be null if the holder has just released the lock. With debug
            // enabled this line would then throw.
            logMsg(String.format("lock owner %s is blocking %s threads", this.lockOwner.getName(), this.lock.getQueueLength() ));
            logMsg(String.format("lastCreated: %s, refeshRate: %s, delta: %s", new Date(lastCreated), this.refreshRate, now - this.lastCreated));
        }
        // The holder is interrupted only if it has held the lock longer than refreshRate ms.
        // lockOwnedAt 0 means the lock is not held.
        if (this.lockOwnedAt > 0 && now - this.lockOwnedAt > this.refreshRate) {
            if (debug ) logMsg(String.format("lock owner %s has held lock too long (%s). Interrupting...",  this.lockOwner.getName(), millisToString(now - this.lockOwnedAt)));
            lockOwner.interrupt();
        }
        
        if (now - this.refreshRate > this.lastCreated) {// we really have been away a long time...
            // The rebuild happens only if the wrapper is still the one the caller saw. This way
            // concurrent recoveries do not rebuild it twice.
            if (cName.equals(appenderName)) {
                if (debug) {
                    logMsg(String.format("recoverFromDeadlock(%s) is going to create a new async appender now", appenderName));
                }
                createAsyncAppender();
                changed = true;
            }
        }
        
        return changed;
    }
    
    private boolean timeToChange(long timestamp) {
        boolean change = false;
        // With no wrapper yet, a rebuild is always wanted.
        if (this.appenderWrapper == null) {
            return true;
        } else if (timestamp > 0) {
            if (this.tuningRate > 0 && timestamp -  this.lastConfigCheck > this.tuningRate){
                if (configChanged()){
                    change = true;
                    if (debug) logMsg(String.format("Configuration update detected. %s: %s, time since last config check: %s", DurableServerLogAppender.WATT_LOG_MIN_REFRESH_RATE, this.tuningRate, millisToString(timestamp - this.lastConfigCheck)));
                }
            }
            // Slow writes cause a rebuild only when the count strictly exceeds the maximum and the
            // wrapper is older than refreshRate. With the defaults, the 11th consecutive write
            // over 50 ms, on a wrapper older than 5000 ms, triggers it.
            if (tooSlowCount  > tooSlowCountMax && timestamp - this.lastCreated > this.refreshRate) {
                change = true;
                if (debug) {
                    logMsg(String.format("Detected %s consecutive log event dispatches taking longer than %s ms.", this.tooSlowCount, this.tooSlowCountMax));
                    logMsg(String.format("Time since last duable appender created: %s", millisToString(timestamp - this. lastCreated)));
                }
            }
        }
        if (debug && change) {
            logMsg(String.format("It's time to recreate %s", this.appenderWrapper));
        }
        return change;
    }
    /**
     * pause for outbound queue to drain.
     */
    private void quiesceMe() {
        if (appenderWrapper != null) {
            if (debug) logMsg(String.format("About to close this %s appender, so waiting for messages to drain from log4j2 queue.", this.appenderWrapper.getState()));// pause for queue to drain
            long now = System.currentTimeMillis();
            long start = now;
            int queueSize = appenderWrapper.getQueueSize();
            // The queue is polled at most every 500 ms. The total wait stops once the queue is
            // empty or after about syncTime, which can be overshot by one sleep. A syncTime of 0
            // or less skips the wait.
            long sleepTime = Math.min(this.syncTime,  500);
            if (sleepTime > 0) {
                do {
                    try {
                        // An interrupt, for example from recoverFromDeadlock, cuts only the
                        // current sleep short; polling goes on.
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                    finally {
                        // we are just concerned that the queue will eventually empty...
                        now = System.currentTimeMillis();
                        queueSize = appenderWrapper.getQueueSize();
                        if (debug)logMsg(String.format("... %s messages in queue", queueSize));
                    }
                } while (queueSize > 0 && now - start < this.syncTime);
            }
            if (debug && queueSize > 0) {
                logMsg(String.format("%s messages still remain in queue after pausing for %s.", queueSize, millisToString(now - start)));
                logMsg(String.format("(Consider increasing \"%s\" property to ensure all messages are logged)", WATT_SYNC_TIME));
            }
        }
    }
    
    private Appender getCurrentAppender(){
        return this.appenderWrapper == null ? this.appender : this.appenderWrapper;
    }
    private static String createUniqueAppenderName(){
        // Every build gets a new number, so an old wrapper and its replacement never have the same
        // name in the configuration.
        createCount.incrementAndGet();
        return getUniqueAppenderName();
    }
    private static String getUniqueAppenderName(){
        return String.format("%s-%s", DurableServerLogAppender.class, createCount.get());
    }

	@Override
	public String getName() {
		String name = null;
		if (this.appenderWrapper == null) name = this.appender.getName();
		else name = this.appenderWrapper.getName();
		
		return name;
	}
}
