package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SessionEndEvent;
import com.wm.app.b2b.server.event.SessionEvent;
import com.wm.app.b2b.server.event.SessionExpireEvent;
import com.wm.app.b2b.server.event.SessionStartEvent;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.SessionUtil;
import com.wm.util.TimedMap;
import com.wm.util.Values;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

import org.ehcache.Cache;

/**
 * Manages communications sessions that exist between the server and its clients.
 */
public final class SessionManager implements Runnable {

    
    // Cache name "SessionStore"
    private static final String SSN_CACHE_NAME = "SessionStore";

    // Key holding the name of the cluster node that wrote a cached session
    private static final String SERVER_NAME_KEY = "OriginatingServer";

    // log message types
    private static final int
        SAVED_SESS = 118,
        GOT_SESS = 120,
        LOCAL_SESSION_TABLE = 140,
        CANT_SAVE_SESS = 154,
        CANT_FORMAT_SESS = 155,
        CANT_OPEN_SESS = 103;

    // Constants
    private static final int MINUTE = 60000;
    private static final String
        REMOVED_FROM = "Removed from",
        ADDED_TO = "Added to",
        CREATED_IN = "Created in",
        UPDATED_IN = "Updated in";
    
    // Singleton instance
    private static SessionManager gInstance = null;

    // List of all sessions
    private Map<String, Session> contexts = new ConcurrentHashMap<>();

    // Default timeout to use for new sessions
    private long timeout = 10 * MINUTE;

    // Time to idle (seconds) for sessions in the shared cache.
    private int clusterTimeToIdle = 3600;

    // Cron job to handle session sweeping.
    private CronJob sweepSessionJob;

    // Whether the manager processes requests
    private boolean gEnabled;

    // Default quiesced state
    private boolean quiesced = false;
    
    // Ehcache 2 session store
    private Ehcache _ehSessionCache;
    
    // Ehcache 3 session store
    private Cache<String, Values> _v3SessionCache;

	// map of session ids we've seen
	private final TimedMap<String, String> _ids;

    /**
     * The nextSessionThrottleLogTime is an AtomicLong that is used to track when
     * the next log message should occur when we are approaching the "watt.server.session.stateful.max"
     * threshold for stateful sessions. The value of this variable is interpreted as
     * the number of milliseconds since the Unix Epoch (midnight January 1 Coordinated Universal Time 1970).
     */  
    private AtomicLong nextSessionThrottleLogTime = new AtomicLong(System.currentTimeMillis());

    // One minute in milliseconds
    private static final long ONE_MINUTE=60000;

    public static final String KEY_SERVER_SESSION_LOCALE_IGNORE =  "watt.server.session.locale.ignore";

    /**
     *  Create and/or retrieve the global instance of the Session Manager.
     *
     *  @return A reference to the Singleton Session Manager.
     */
    public static SessionManager create() throws Exception {
        // The instance is created without synchronisation, so two threads making the first call at
        // the same time can each build a manager.
        if ( gInstance == null ) {
            try {
                gInstance = new SessionManager();
            } catch ( Exception e) {
                // A failed construction leaves no half-built singleton, so a later call tries
                // again.
                gInstance = null;
                throw e;
            }
        }
        return gInstance;
    }


    /**
     * Determines how Session objects are cached for Terracotta.
     *
     *  @throws Exception
     */
    public void setSessionCache() throws Exception {
        try {
            if( ClusterManager.isClusterAware() ) {
                // Get caches
                final String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
                // The Terracotta DB setting picks the Ehcache 3 store. Otherwise the Ehcache 2
                // store is used. Only one of the two cache fields is set.
                if( CacheManagerConfig.isTCDB() ) {
                    final org.ehcache.CacheManager cm = SAGCMManager.getInstance().getCacheManager(cacheMgrName);
                    if (cm != null) {
                        _v3SessionCache = cm.getCache("SessionStore", String.class, Values.class);
                    } else {
                        // A missing Ehcache 3 manager disables the manager without throwing. The
                        // constructor enables the manager before this call, so it stays disabled.
                        this.setEnabled(false);
                        Object[] args = { SSN_CACHE_NAME };
                        JournalLogger.logError( CANT_OPEN_SESS, 33, args );
                    }
                } else {
                    final net.sf.ehcache.CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
                    _ehSessionCache = cm.getEhcache("SessionStore");
                    // If the Ehcache 2 cache is not found, no listeners are registered and both
                    // cache fields stay null.
                    if (_ehSessionCache != null) {
                        // Replicate cache events across the cluster
                        _ehSessionCache.getCacheEventNotificationService().registerListener(new TerracottaCacheEventReplication());
                        // Enable remote listening
                        _ehSessionCache.getCacheEventNotificationService().registerListener(new SessionCacheEventListener(), NotificationScope.REMOTE);
                    }
                }
            }
        } catch ( Exception e ) {
            this.setEnabled(false);
            throw e;
        }
    }

    /**
     * Constructs the Session Manager, reads configuration to initialize settings, and
     * attempts to open the Cluster Session Cache.
     *
     *  @throws Exception
     */
    private SessionManager() throws Exception {
    	// Entries in the ID map expire after 3600000 ms, which is one hour, so findSession stops
    	// resolving old IDs after that.
    	_ids = new TimedMap(Scheduler.getCron(), 3600000);
        // The cache is opened before the sweeper is scheduled. If setSessionCache throws, no
        // sweeper job is created.
        this.setEnabled(true);
        setSessionCache();
        init();
        scheduleSessionSweeper();
        // The property is given in minutes and converted to seconds. The default of 60 gives 3600.
        this.clusterTimeToIdle = 60 * Integer.getInteger( "watt.server.cluster.SessTimeout", 60 ).intValue();
    }

    /**
     * Initializes session warning percentage.
     */
    private void init() {
        // The resolved value is not stored anywhere. The warning percentage is read again in
        // getStatefulSessionWarningPercentage.
        String warningStr = Config.getProperty("25", "watt.server.session.stateful.warning");
        if(warningStr == null || warningStr.trim().length() == 0) { 
            warningStr = "25";
        }
    }

    /**
     * Writes a new or changed session object to the shared cache.
     * 
     * @param sess
     * @return true if the session was written to the cache
     */
    private boolean cacheSession(Session sess) {
        // Only sessions with a user and the keep flag are written. Anonymous or throwaway sessions
        // never reach the shared cache, and the method returns false for them.
        if ((!this.isDisabled() && (sess != null)) && (sess.getUser() != null) && sess.isKeepSession()) {
            if( _ehSessionCache == null && _v3SessionCache == null ) { // Not initialized
                throw new IllegalStateException( "Session cache has not been initialized." );
            }
            try {
                // The version is raised before serialisation so that the stored copy carries the
                // new number. Other nodes then use isMoreCurrent to compare against it.
                sess.incrVersion();                                     // update a version number associated with the session
                final SessionValues ssnVals = new SessionValues( sess );// create wrapper for contained object
                final Values vals = ssnVals.getValuesPreCoded();        // get Values (contained object)
                // A RemoteConnection object is swapped for its IData form before storage, and
                // sessionFromValues swaps it back after reading.
                if ( vals.containsKey( "$rcSession" ) ) {               // session has RemoteConnection object?
                    this.remoteConnectionToIData( vals );               // serialize the RemoteConnection object
                }
                // The writer's node name is stored with the entry so that entryUpdated can ignore
                // the echo of its own writes.
                vals.put( SERVER_NAME_KEY, ClusterManager.getNodeName() );
                final String ssnid = sess.getSessionID();
                if( CacheManagerConfig.isTCDB() ) { // v3
                    _v3SessionCache.put(ssnid, vals);
                } else { // v2 or native
                    final Element elmnt = new Element( ssnid, vals );// create an ehcache Element 
                    // The Ehcache 2 entry expires after clusterTimeToIdle seconds without access.
                    // With the default 60 minutes this is 3600 seconds. The Ehcache 3 path sets no
                    // per-entry idle time here.
                    elmnt.setTimeToIdle( this.clusterTimeToIdle );  // set the time to idle before deletion
                    _ehSessionCache.put( elmnt );                   // put the session into Terracotta
                }    
                // This flag lets killContext(Session) skip the cache removal for sessions that
                // were never written.
                sess.setInSharedCache(true);
                if( SessionUtil.getSessionMaskingProperty() == 1) {
                    JournalLogger.logDebugPlus(
                            5,
                            SAVED_SESS,
                            33,
                            SessionUtil.getMaskedSessionID(sess.getSessionID())
                        );
                } else {
                    JournalLogger.logDebugPlus(
                            5,
                            SAVED_SESS,
                            33,
                            sess.getSessionID() 
                        );
                }
                return true;
            } catch ( Exception e ) {
                Object[] args = { sess.getSessionID(), Server.getErrorText( e ) };
                JournalLogger.logError( CANT_SAVE_SESS, 33, args );
            }
        }  
        return false;
    }

    /**
     * Retrieve a single session from the shared cache and return it. The session
     * may have been created on a different remote server.
     * 
     * @param sessionId - the session ID to retrieve
     * @return the wM server session
     */
    private Session getCachedSession(String sessionId) {
        if( this.isDisabled() || sessionId == null ) {
            return null; // Quick return; session manager is disabled or session ID is null
        }
        // The null check runs after the disabled check, so a disabled manager returns null instead
        // of throwing.
        if( _ehSessionCache == null && _v3SessionCache == null) {
            throw new IllegalStateException( "Session cache has not been initialized." );
        }
        Values val = null;
        try {
            if( CacheManagerConfig.isTCDB() ) { // v3
                val = _v3SessionCache.get(sessionId);
            } else { // native or v2
                final Element elmnt = _ehSessionCache.get(sessionId);
                if (elmnt != null) {
                    val = (Values) elmnt.getObjectValue();
                }
            }
        } catch ( Exception ex ) {
            Object[] args = { sessionId, ex.getMessage() };
            JournalLogger.logError( CANT_FORMAT_SESS, 33, args );
            return null;
        }
        try {
            final Session ssn = sessionFromValues( val );
            if ( ssn != null ) {
                if( SessionUtil.getSessionMaskingProperty() == 1) {
                    JournalLogger.logDebugPlus(
                            5,
                            GOT_SESS,
                            33,
                            SessionUtil.getMaskedSessionID (sessionId)
                        );
                } else {
                    JournalLogger.logDebugPlus(
                            5,
                            GOT_SESS,
                            33,
                            sessionId 
                        );
                }
            }    
            return ssn;
        } catch ( Exception e ) {
            Object[] args = { sessionId, e.getMessage() };
            JournalLogger.logError( CANT_FORMAT_SESS, 33, args );
        }
        return null;
    }


    /** 
     * Convert a simple Java Values object into a Session.
     * This also "clears" the modified state of the session, since the construction of
     * the session from Values is considered the same state as the stored session.
     * 
     * @param val - Refer {@link com.wm.util.Values}
     * @return the converted wM server session, or null if there is none or it has timed out
     */
    private Session sessionFromValues(Values val) throws Exception {

        // Sanity
        if ( val == null ) {
            return null;                            // nothing to do
        }

        if ( val.containsKey( "$rcSession" ) ) {
            this.idataToRemoteConnection(val);      // convert remote connection back to Java Object
        }
        final SessionValues sessVals = new SessionValues(val);// create wrapper for contained object
        // Timed-out cached sessions are treated as absent. The stored entry is not removed here.
        if ( sessVals.hasTimedOut() ) {
            return null;
        }
        final Session retSess = sessVals.getSession();
        // The modified flag is cleared because a freshly rebuilt session is by definition
        // identical to the stored one.
        retSess.clearModified();
        return retSess;
    }

    /**
     * Convert remote connection to IData.
     * 
     * @param val
     * @throws Exception
     */
    private void remoteConnectionToIData( Values val ) throws Exception {

        RemoteConnection rc = null;
        String alias = null;
        Values rcVals = val.getValues( "$rcSession" );
        final Enumeration<String> e = rcVals.keys();
        // Only the first alias in the map is converted. If no entry is a RemoteConnection, val is
        // left unchanged.
        if ( e.hasMoreElements() ) {
            alias = e.nextElement();
            rc = (RemoteConnection)rcVals.get( alias );
        }

        if ( rc != null ) {                                                     
            IData data = rc.getIData();                 // retrieve IData equivalent of the Object
            val.put( "$rcSession", new Values( new Object[][] {{ alias, data }} ) ); // replace the connection with its IData, under its alias
        }
    }


    /**
     * Convert IData to remote connection.
     * 
     * @param val
     */
    private void idataToRemoteConnection( Values val ) {

        Values data = val.getValues( "$rcSession" );// retrieve the alias and the Values equivalent of the IData
        String alias = data.keys().nextElement();
        RemoteConnection rc = new RemoteConnection();// create remote connection
        // The IData is copied, so the connection does not share the Values map that is stored in
        // the cache.
        rc.setIData( data.getValues( alias ).copy() ); // set the IData
        val.put( "$rcSession", new Values( new Object[][] {{ alias, rc }} ) ); // replace the IData with the connection, under its alias
    }

    
    /**
     * Closes and releases resources associated with the session store.
     */
    public void closeSessionStore() {
        // Once disabled, the store is not released a second time. Clearing gInstance lets the next
        // create() build a fresh manager.
        if ( this.isDisabled() ) {
            return;
        }
        _ehSessionCache = null;
        _v3SessionCache = null;
        gInstance = null; 
        this.setEnabled(false);
    }

    
    /**
     * Returns whether the session store has been initialized and is available for use.
     *
     * @return a boolean indicating if the session store is available
     */
    public boolean isSessionStoreAvailable() {
        return ((_ehSessionCache != null) && (!_ehSessionCache.isDisabled())) || (_v3SessionCache != null);
    }

    
    /**
     * Returns a flag indicating whether or not the Manager should process requests.
     * 
     * @return a boolean value indicating whether the manager should process requests
     */
    private boolean isDisabled() {
        return !this.gEnabled;
    }

    /**
     * Sets the flag indicating whether the Manager should process requests.
     * 
     * @param val - boolean value indicating whether manager is enabled
     */
    private void setEnabled(boolean val) {
        gEnabled = val;
    }

    /**
     * Shuts down the session manager. Specifically, this cancels the session sweeper
     * job and closes the cache.
     */
    public void shutdown() {
        Scheduler.cancelTask(this.sweepSessionJob);
        this.closeSessionStore();
    }

    /**
     * Returns the timeout value for sessions.
     * @return the timeout for sessions
     */
    public long getTimeout() {
	    return timeout;
    }

    /**
     * Sets the timeout value for new sessions. The default is 10 minutes.
     * @param tm the number of minutes used for session timeout
     */
    public void setTimeout(long tm) {
	    // tm is taken in minutes. For example, 30 gives 1800000 ms. The sweep interval is set to
	    // the same value, which replaces any shorter configured interval.
	    timeout = tm * MINUTE;
        if (this.sweepSessionJob != null) {
            this.sweepSessionJob.setInterval(timeout);
        }
    }


    /**
     * Set the quiescent mode for sessions: determines whether or not new 
     * sessions are allowed.
     * @param b - boolean flag indicating quiescent mode.
     */
    public void setQuiesced(boolean b) {
        this.quiesced = b;
    }

    
    /**
     * Return indicator that session manager is in "quiescent" mode, in which
     * new sessions are not accepted.
     * @return true if sessions are to be quiesced
     */
    public boolean isQuiesced() {
        return this.quiesced;
    }

    
    /**
     * Returns the number of contexts maintained by the Session Manager.
     * @return the number of contexts
     **/
    public int getNumContexts() {
        return this.contexts.size();
    }
    
    
    /**
     * Retrieves an existing session based on its session id.
     * @param ssnid the session id; treated as a string
     * @return the associated wM server session, or null if it was not found
     */
    public Session getSession(String ssnid) {
        if ( ssnid == null || ssnid.length() == 0 ) {
            return null;
        }
        Session session = null;
        // With the Terracotta DB cache in a cluster, the shared cache is
        // consulted first; otherwise the local session table is checked first.
        if (!CacheManagerConfig.isTCDB() || !ClusterManager.isCurrentlyClustered() ) {
            session = this.contexts.get( ssnid );
        }
        // On a non-clustered server the local lookup is the only lookup.
        if ( session == null && ClusterManager.isCurrentlyClustered() ) {
            session = this.getCachedSession(ssnid);
            if ( session != null ) {
                // Flag the session as a restored session, i.e. one
                // taken from the shared cache.
                session.setRestored(true);
                // Add the session to the local session/context cache
                final boolean alreadyLocal = this.contexts.containsKey( ssnid );
                this.contexts.put( ssnid, session);
                if (SessionUtil.getSessionMaskingProperty() == 1) {
                    JournalLogger.logDebugPlus(
                        5,
                        LOCAL_SESSION_TABLE,
                        33,
                        SessionUtil.getMaskedSessionID(ssnid),
                        ADDED_TO
                    );
                } else {
                    JournalLogger.logDebugPlus(
                            5,
                            LOCAL_SESSION_TABLE,
                            33,
                            ssnid, 
                            ADDED_TO
                        );                                   
                }
                // Reserve a license seat for the session unless it already
                // has one or belongs to an administrator.
                final User user = session.getUser();
                // The user == null case still takes a seat. This mirrors createContext, where only
                // administrators are exempt.
                if ( !session.isUsingLicenseSeat() && ( user == null || ( user != null && !user.isAdministrator() ) ) ) {
                    LicenseManager.addSeat();
                    session.setUsingLicenseSeat(true);
                }
                // A session first restored from the shared cache is counted, audited and announced
                // as a new start on this node, under the current invoke user rather than the
                // session's own user.
                if ( !alreadyLocal ) {
                    beginStatsForContext(ssnid, session.getName());
                }
                //Update the session's time stamp to the latest
                session.update();

            // Not in the shared cache: fall back to the local session table.
            } else if ( CacheManagerConfig.isTCDB() ) {
                session = this.contexts.get( ssnid ); 
            }
        }
        return session;
    }
    
   
    /**
     * Retrieves all session ids that are currently registered with the server.
     * @return an enumeration of session ids
     */
    public Enumeration<String> getSessionIDs() {
        return Collections.enumeration(this.contexts.keySet());
    }
    
    
    /**
     * Returns a flag indicating whether the application server is idle, i.e., that
     * there are no sessions registered that don't correspond to admin-level users.
     * @return boolean indicating whether the server is "idle"
     */
    public boolean isIdle() {
        /* there may be registered sessions associated with server
        administrative users. The server should be considered idle if
        these are the only sessions registered. */
        boolean idle = true;
        
        // get admin group
        UGClass adminGroup = UserManager.getGroup("Administrators");
        
        // iterate each session context looking for an expirable non-admin session
        Set<String> keySet = this.contexts.keySet();
        for(String ssnid : keySet) {
                Session next = this.contexts.get(ssnid);
                User user = next.getUser();
                // if non admin, expirable session found, server is not idle
                if (!adminGroup.hasMember(user) && next.getTimeout() > 0L) {
                        idle = false;
                        break;
                }
        }
        
        return idle;        
    }


    /**
     * Schedules the cron job to run the session sweeper task
     */
    public void scheduleSessionSweeper() {
        // Cancel a currently scheduled session sweeper cron job, if any.
        final String sweeperName = "Session Sweeper";
        if( this.sweepSessionJob != null ) {
            final CronJob[] jobs = Scheduler.getTaskList();
            for( int i = 0; i < jobs.length; i++ ) {
                // Only a job named "Session Sweeper" leads to cancellation, so the old job is
                // cancelled before the new one replaces the field.
                if( sweeperName.equals( jobs[i].getName() ) ) {
                    Scheduler.cancelTask(this.sweepSessionJob);
                }
            }
        }

        long sweeperInterval = this.timeout;
        try {
            // This defaults to 120000 ms, which is two minutes, when the property is unset.
            sweeperInterval = Long.parseLong( Config.getProperty( "120000", "watt.server.session.sweeperInterval" ) );
            // If there is no client timeout, parsing throws. The sweep interval stays at the
            // parsed value and the session timeout stays unchanged.
            long clientTimeout = Long.parseLong( Config.getProperty( "watt.server.clientTimeout" ) );
            this.setTimeout(clientTimeout);
            // The sweeper runs at least once per client timeout. For example, a 1-minute client
            // timeout with a 120000 ms interval gives 60000 ms.
            sweeperInterval = Long.min( sweeperInterval, (clientTimeout*MINUTE) );
        } catch( Exception ex ) {
            // keep the values determined so far
        }
        sweepSessionJob = new CronJob( sweeperName, this, 0, sweeperInterval );
        Scheduler.scheduleTask(this.sweepSessionJob);
    }

    /**
     * Task that runs periodically to remove expired sessions from cache.
     */
    @Override
    public void run() {
        Set<String> keySet = this.contexts.keySet();
        JournalLogger.logDebugPlus( 9999, 33, "Running session sweeper, number of sessions in cache = " + this.contexts.size() );
        int expired = 0;
        // The ConcurrentHashMap key view allows deleteContext to remove entries while the loop is
        // running.
        for(String ssnid : keySet) {
            try {
                Session next = this.contexts.get(ssnid);
                // The entry may already have been removed by another thread since the key was
                // read.
                if(null != next){
                    String username = null;
                    User user = next.getUser();
                    if ( user != null ) {
                        username = user.getName();
                    }

                    if( next.hasExpired() ) {
                        ++expired;
                        AuditLogManager.sessionLog(
                                64,
                                ssnid,
                                username,
                                next.getName(),
                                next.getCalls(),
                                next.getAge()
                                );
                        if ( EventManager.hasSubscribers( "com.wm.app.b2b.server.event.SessionExpireEvent" ) ) {
                            SessionExpireEvent exevent = new SessionExpireEvent( ssnid, next.getCalls(), next.getAge() );
                            EventManager.sendEvent( exevent );
                        }
                        if(ClusterManager.isCurrentlyClustered()){ // Cluster mode
                            // The expired state is written to the shared cache before the local
                            // delete, so other nodes see the expiry.
                            this.cacheSession(next); // Store updated session in cluster caches
                        }
                        ILiveUserManager.removeUser(user);
                        this.deleteContext(ssnid);
                    }
                }
            } catch ( Exception e ) {
                Server.logError(e, "Error in removing sessions from cache.");    
            }
        }
        JournalLogger.logDebugPlus( 9999, 33, "Exiting session sweeper, number of sessions in cache = " + this.contexts.size() + ", number of expired sessions found =" + expired );
    }

    /**
     * Determines whether a session id is registered in the local session table.
     * @param ssnid - the session id
     * @return true if the session id is associated with a current session
     */
    public boolean isCurrent(String ssnid){
        return null != ssnid && ssnid.length() != 0 && contexts.containsKey(ssnid);
    }

    /**
     * Replace the local session with the cached session, if the cached 
     * session is more current.
     * 
     * @param cachedSsn
     * @return the session now held in the local session table, or null if there is none
     */
    private Session refreshSession(final Session cachedSsn) {
        Session localSsn = this.contexts.get(cachedSsn.getSessionID());
        // Only an entry that already exists locally is replaced. Sessions this node has never seen
        // are not added from remote cache events.
        if (localSsn != null && cachedSsn.isMoreCurrent(localSsn)) {
            localSsn = cachedSsn;
            // The rebuilt session object takes the place of the local one, so callers holding the
            // old reference keep the stale copy.
            this.contexts.put(localSsn.getSessionID(), localSsn);
            if (SessionUtil.getSessionMaskingProperty() == 1) {
                JournalLogger.logDebugPlus(
                        5,
                        LOCAL_SESSION_TABLE,
                        33,
                        SessionUtil.getMaskedSessionID(localSsn.getSessionID()), 
                        UPDATED_IN
                    );
            } else {
                JournalLogger.logDebugPlus(
                        5,
                        LOCAL_SESSION_TABLE,
                        33,
                        localSsn.getSessionID(), 
                        UPDATED_IN
                    );
            }
        }
        return localSsn;
    }
    
    public void saveSession( Session session ) {
        if(ClusterManager.isCurrentlyClustered()){
            cacheSession( session );
        }
    }

    public void saveSession( String ssnid ) {
        if(ClusterManager.isCurrentlyClustered()){
            final Session sess = this.contexts.get( ssnid );
            if ( sess != null ) {
                this.cacheSession( sess );
            }
        }
    }
    
    /**
     * Returns the session associated with an original (unmapped) session id, if currently mapped.
     * @param oldSsnID - the unmapped session ID
     * @return the session, if the ID can be mapped
     */
    public Session findSession(String oldSsnID) {
        if (oldSsnID == null) {
            return null;
        }
        // retrieve the mapped session id
        String newSsnID = (String) this._ids.get(oldSsnID);
        if (newSsnID == null) {
            return null;
        }
        // return the session associated with the remapped ID
        return this.contexts.get(newSsnID);
    }

    /**
     * Maps from a session ID to be "replaced" by another session ID.
     * @param oldSsnID - original session ID
     * @param newSsnID - mapped session ID
     */
    public void mapSessionIDs(String oldSsnID, String newSsnID) {
        this._ids.put(oldSsnID, newSsnID);
    }
    
    /**
     * Creates a context (wM session) and register it with the server. The context will expire
     * according to the session configuration properties.
     * @param name - session name
     * @return the new wM server session.
     */
    public Session createContext(String name) {
        return createContext(this.timeout, name, null);
    }
    
    /**
     * Creates a context (wM session) and register it with the server, with the provided socket and client auth.
     * The context will expire according to the session configuration properties.
     * @param name - session name
     * @return the new wM server session.
     */
    public Session createContext(String name, Socket socket, String clientAuth) {
        return createContext(this.timeout, name, null, socket, clientAuth);
    }

    /**
     * Creates a context (wM session) and register it with the server.
     * @param name - the session name
     * @param sessionUser - the user associated with the session
     * @return the new wM server session
     */
    public Session createContext(String name, User sessionUser) {
        return createContext(this.timeout, name, sessionUser);
    }

    /**
     * Create a session and register it with the server. The session will last for the
     * specified amount of time.
     * @param timeout - the timeout for the session
     * @param name - the session name
     * @return the context (wM session)
     */
    public Session createContext(long timeout, String name) {
        return createContext(timeout, name, null);
    }

    /**
     * Create a session and register it with the server. The session will last for the
     * specified amount of time, and may include an optional Socket reference.
     * @param timeout - lifetime of the session
     * @param name - name associated with the session
     * @param sessionUser - optional user associated with the session
     * @param socket - optional reference to an associated socket
     * @param clientAuth - client authentication (for HTTPS sessions)
     * @return a new wM server session
     */
    public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth) {
    	return createContext(timeout, name, sessionUser, socket, clientAuth, true);
    }
    
    public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth, boolean generateEvent) {
        // Prefer given session user, then current user, then anonymous user
        User user = null != sessionUser ? sessionUser : InvokeState.getCurrentUser();
        
        if (user == null) {
            // Last attempt. User did not login. Get anonymous user
            user = UserManager.getUser(null);
        }
        boolean isUsingLicenseSeat = false;
        // Administrators never take a license seat and are admitted even while quiesced.
        if (!user.isAdministrator()) {
            // Don't bother apportioning an Admin user a license seat
            if (isQuiesced()) {
                JournalLogger.logCritical(57, 14);
                return null;
            }
            // does capacity exist to add another seat?
            if (!LicenseManager.addSeat()) {
                JournalLogger.logCritical(58, 14);
                return null;
            }
            isUsingLicenseSeat = true;
        }
        // create new session
        String ssnid = UUID.generate();
        Session newContext = new Session(ssnid, timeout, name, socket, clientAuth);
        newContext.setUsingLicenseSeat(isUsingLicenseSeat);
        // The session is put in the local table only. It reaches the shared cache when it is next
        // saved.
        this.contexts.put(ssnid, newContext);
        if (SessionUtil.getSessionMaskingProperty() == 1) {
            JournalLogger.logDebugPlus(
                    5,
                    LOCAL_SESSION_TABLE,
                    33,
                    SessionUtil.getMaskedSessionID(ssnid),
                    CREATED_IN
                );
        } else {
            JournalLogger.logDebugPlus(
                    5,
                    LOCAL_SESSION_TABLE,
                    33,
                    ssnid, 
                    CREATED_IN
                );
        }
        // register audit log and stats
        Statistics.startSession();
        AuditLogManager.sessionLog(1, ssnid, user.getName(), name, 0, 0);
        if ( generateEvent && EventManager.hasSubscribers( "com.wm.app.b2b.server.event.SessionStartEvent" ) ) {
            SessionStartEvent sevent = new SessionStartEvent( ssnid, user.toString(), name );
            EventManager.sendEvent( sevent );
        }
        // make it the current session
        InvokeState.setCurrentSession(newContext);
        
        return newContext;
    }
    
    /**
     * Creates a session and registers it with the server. The session will last for the specified
     * timeout, and be associated with a given user. If no user is provided, the current
     * user will be used. If there is no current user, the "anonymous" user will be used.
     * @param timeout
     * @param name
     * @param sessionUser
     * @return the context (wM session)
     */
    public Session createContext(long timeout, String name, User sessionUser) {
    	return createContext(timeout, name, sessionUser, true);
    }
    
    public Session createContext(long timeout, String name, User sessionUser, boolean generateEvent) {
    	return createContext(timeout, name, sessionUser, null, null, generateEvent);
    }
    
    /**
     * Delete a session context (wM session) from the server. The session will be removed
     * and the license seat will be released.
     * @param ssnid - a session id; treated as a string
     */
    public void deleteContext(String ssnid) {
        if (ssnid == null) {
            return;
        }
        Session sess = this.contexts.get(ssnid);
        // Sessions with a timeout of 0 are never deleted here, so killContext has no effect on the
        // local entry of such a session.
        if(sess == null || (sess != null && sess.getTimeout() == 0)) {
            return;
        }
        // Only the thread whose remove succeeds goes on to release the seat and log. A concurrent
        // delete returns early after the event.
        Session deletedSess = this.contexts.remove(ssnid);
        // This event is sent even when another thread has already removed the entry.
        EventManager.sendEvent( new SessionEvent ( sess, 3 ) );
        if (deletedSess == null) {
            return;
        }
        if (SessionUtil.getSessionMaskingProperty() == 1) {
            JournalLogger.logDebugPlus(
                    5,
                    LOCAL_SESSION_TABLE,
                    33,
                    SessionUtil.getMaskedSessionID(ssnid), 
                    REMOVED_FROM
                );
        } else {
            JournalLogger.logDebugPlus(
                    5,
                    LOCAL_SESSION_TABLE,
                    33,
                    ssnid, 
                    REMOVED_FROM
                );
        }

        User user = sess.getUser();
        // The seat is released only once, because the flag is cleared.
        if ( sess.isUsingLicenseSeat() ) {
            LicenseManager.releaseSeat();
            sess.setUsingLicenseSeat(false);
        }
        /* Clean up session entries in ILiveContainerUserManager */
        ILiveContainerUserManager.removeUser(user);
        
        //clean up the session vars of the rc object 
        try {
            sess.requestReauthentication();
        } catch ( IOException ioe ) {
            JournalLogger.log(9998, 33, ioe);
        }
        Statistics.endSession(sess.getStart().getTime());
        if ( sess.isStateful() && !sess.isDiagnostic() ) {
            Statistics.endStatefulSession( sess.getStart().getTime() );
        }
        String username = null;
        if ( user != null ) {
            username = user.getName();
        }
        AuditLogManager.sessionLog(
                2,
                ssnid,
                username,
                sess.getName(),
                sess.getCalls(),
                sess.getAge()
            );
        // send session end event
        if ( EventManager.hasSubscribers( "com.wm.app.b2b.server.event.SessionEndEvent" ) ) {
            SessionEndEvent eevent = new SessionEndEvent ( sess, ssnid, sess.getCalls(), sess.getAge() );
            EventManager.sendEvent( eevent );
        }
        if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.ShutDownEvent")) {
            HTTPMessageHandler.getRemoteHTTPEventHandler().unregisterShutdownEvent(ssnid);
        }
    }
    
    /**
     * Kill a session (this logs the session off), remove session contexts, and clear cache entry. 
     * @param ssnid
     */
    public void killContext(String ssnid) {
        if(ssnid != null && !ssnid.isEmpty()){
            // Remove session state from sessionManagers contexts map, 
            // and release seat
            this.deleteContext(ssnid);

            // Remove any shared cache entry
            removeFromCache(ssnid);
        }
    }

    /**
     * Kill a session (this logs the session off) and remove session contexts and clear cache entries. 
     * The shared cache entry is only removed if the session was put in the shared cache.
     * 
     * @param ssn
     */
    public void killContext(Session ssn) {
        if ( ssn != null ) {
            String ssnid = ssn.getSessionID();
            // Remove session state from sessionManagers contexts map, 
            // and release seat
            this.deleteContext(ssnid);

            // If shared caching has occurred
            if (ssn.isInSharedCache()) {
                removeFromCache(ssnid);
            }
        }
    }
    
    private void removeFromCache(final String ssnid) {
        try {
            if (this._ehSessionCache != null) {
                this._ehSessionCache.remove(ssnid);
            }
            if (this._v3SessionCache != null) {
                this._v3SessionCache.remove(ssnid);
            }
        } catch (Exception ex) {
            JournalLogger.log(9998, 33, ex);
        }
    }
    
    /**
     * sets up the statistics and audit logging information so that the server can track a client's session once they have connected back to the server. 
     * @param ssnid
     * @param sessionName
     */
    private void beginStatsForContext(String ssnid, String sessionName) {
        // Prefer current user, then anonymous user
        User user = InvokeState.getCurrentUser();
        
        if (user == null) {
            // Last attempt. User did not login. Get anonymous user
            user = UserManager.getUser(null);
        }
        // register audit log and stats
        Statistics.startSession();
        AuditLogManager.sessionLog(1, ssnid, user.getName(), sessionName, 0, 0);
        if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionStartEvent")) {
            SessionStartEvent sevent = new SessionStartEvent(ssnid, user.getName(), sessionName);
            EventManager.sendEvent(sevent);
        }
    }
    
    /** 
     * Get the percentage that signals the warning percentage for stateful sessions.
     */
    private int getStatefulSessionWarningPercentage() {
        return Integer.getInteger("watt.server.session.stateful.warning", 25);
    }
        
    /** Get the number of stateful sessions at which the server is considered to be at the warning capacity
     */ 
    private long getStatefulSessionWarning() {
        long max = getStatefulSessionMax();
        
        float percentage = this.getStatefulSessionWarningPercentage() / 100.0f;
        // The warning level is max minus the warning share of max. For example, max 200 at 25%
        // gives 150.
        return Math.round( max - ( max * percentage ) );
    }

    /**
     * Returns the value of the upper limit on the number of stateful sessions allowed on a server.
     * The value of the "watt.server.session.stateful.max" system property is used if it has
     * been set to a non-zero value and the "watt.server.session.stateful.enableLimit" 
     * property has been set to "true"; otherwise the number of licensed sessions is used.
     * @see com.wm.app.b2b.server.stats.Statistics#getConnsStateful()
     * @see com.wm.app.b2b.server.lic.KeyInfo#getLicenses()
     * @return maximum number of stateful sessions allowed on server
     */ 
    public static long getStatefulSessionMax() {
        long limit = Long.getLong("watt.server.session.stateful.max", 0);
        boolean limitEnabled = Boolean.getBoolean("watt.server.session.stateful.enableLimit");
        // The configured maximum counts only when it is non-zero and enableLimit is true.
        // Otherwise the licensed count is the limit.
        if ((limit == 0) || (!limitEnabled)) {
            limit = KeyInfo.getLicenses();
        }
        return limit;
    }

    /**
     * Verify that the server can process one more stateful request. This operation
     * will log a warning message when we approach the warning or critical limits, 
     * and throw an AccessException when we have reached the limit.
     * @throws AccessException when we have reached the maximum limit. 
     * Refer {@link #getStatefulSessionMax()}
     */
    public void validateNumberOfStatefulSessions(boolean serviceIsStateful) throws AccessException {
        if (serviceIsStateful) {
            long runningStatefulSessions = Statistics.getConnsStateful();

            //should we log warning messages? 
            boolean statefulThrottleEnabled = Config.getBooleanProperty(true,
                        "watt.server.session.stateful.enableLimit");
                // The warning branch defaults to enabled even when enableLimit is unset, while
                // getStatefulSessionMax treats an unset enableLimit as false.
                if(statefulThrottleEnabled) {
                    long warningLevel = getStatefulSessionWarning();
                    
                    if(runningStatefulSessions >= warningLevel) {
                        //write a message. 
                        long availableSessions = getStatefulSessionMax() - runningStatefulSessions - 1;
                        if(availableSessions<0) {
                            availableSessions=0;
                        }
                        
                        Object[] args = new Object[] {100 - getStatefulSessionWarningPercentage(), availableSessions };
                        if(JournalLogger.isLogEnabled(12, 5)) {
                            JournalLogger.log(27,12,5 ,args);
                        }  else {
                            // The log runs at level 1 when no seats are left and at level 2
                            // otherwise.
                            int logLevel = (availableSessions < 1 ) ? 1 : 2;
                                
                            //write the message to JL, or throttle it.
                            final long currentTime = System.currentTimeMillis();
                            // Warnings are limited to one per minute. If two threads read the time
                            // at once, both may log.
                            if(currentTime > this.nextSessionThrottleLogTime.get() ) {
                                this.nextSessionThrottleLogTime.set(currentTime+ONE_MINUTE);
                                JournalLogger.log(27,12,logLevel ,args);
                            }
                        }
                    }
                }

            // if we've reached the stateful max, deny connection
            if (runningStatefulSessions >= getStatefulSessionMax()) {
                JournalLogger.log(26, 12, 5);
                throw new AccessException( AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, "" );
            }
       }
    }

    /**
     *  Callback received from cache on entry update
     */
    public void entryUpdated( final Values ssnVals ) {
        // If update originated within current node, ignore this event.
        final String originatingServer = ssnVals.getString( SERVER_NAME_KEY );
        // Events this node wrote itself are dropped, because the local session table already holds
        // that state and rebuilding it would only replace the live object with a copy.
        if ( originatingServer != null && originatingServer.equals( ClusterManager.getNodeName() ) ) {
            return;
        }
        Session ssn = null;
        try {
            // Reconstitute the session from the serialized Values that came from cache
            ssn = sessionFromValues( ssnVals );
            // If this version is more recent replace the session in the local session table
            this.refreshSession(ssn);
        } catch( Exception e ) {
            // A failure before the session is rebuilt leaves ssn null, so such an update is
            // dropped without a log entry.
            if ( ssn != null ) {
                Object[] args = { ssn.getSessionID(), e.getMessage() };
                JournalLogger.logError( CANT_FORMAT_SESS, 33, args );
            }
        }
    }

}
