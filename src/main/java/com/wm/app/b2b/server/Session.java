package com.wm.app.b2b.server;

import com.zallador.g11n.util.JavaLocale;
import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;

/**
  * The class <code>Session</code> implements server session semantics
  * like time outs, and user contexts. 
  */
public class Session extends Values implements Cloneable {
  
  public static final String STATEFUL_SESSIONS_CURRENT = "connStatefulSessionsCurrent";
   
  public static final String STATEFUL_SESSIONS_PEAK = "connStatefulSessionsPeak";
   
  public static final String STATEFUL_SESSIONS_LIMIT = "connStatefulSessionsLimit";


	  /**
	   * Determines if a de-serialized file is compatible with this class.
	   *
	   * Maintainers must change this value if and only if the new version
	   * of this class is not compatible with old versions.
	   */
	static final long serialVersionUID = 1L;

	/**
	* The server could not find an existing session matching the sessionID
	* presented by the client and the server opted NOT to create a new 
   * session (i.e., don't send a new sessionID to the client).
    */
    public static final int FATE_NO_SESSION		    =  -1;

	/**
	* The server could not find an existing session matching the sessionID
	* presented by the client and the server created a new session and so
   * sent a new sessionID to the client.
	*/
    public static final int FATE_NEW_NO_SID	    	=   0;

	/**
	* Client presented a bogus sessionID to the server and the server opted 
  * NOT to re-initialize session with the bogus sid (i.e., don't send a 
  * new sessionID to the client).
	*/
    public static final int FATE_NEW_BAD_SID    	=  10;

	/**
	* The server found an existing session matching the sessionID presented
   * by the client.
	*/
    public static final int FATE_EXISTING      	=  20;

	/**
	* The server could not find an existing session matching the sessionID
	* presented by the client but opted to create a new session for the client.
	*/
    public static final int FATE_RESTORED       =  30;


	public static final String ENVELOPE_LOCALE_KEY = "locale";
	public static Locale locale = null;
	  
	private static boolean preemptivelyCloseSocket = false;
	
	String   name;
	String   ssnid;
	Date     start;
	User     user;
	long     lastCall;  //time in millis of the last call,
	long 	 timeout;   //for expiring session
	private long clusterUpdate; // Next time the cluster will be updated
	int      calls;	    //how many calls from this user?
	int      version;   //version for ClusterAware sessions
	public enum TriggerSessionType {NotForTrigger, Reusable, PerExecution};
	
	/**
	 * Read once per instance at construction, so a later change in cluster state does not affect
	 * existing sessions.
	 */
	boolean clusterAware = ClusterManager.isClusterAware();

	// Whether or not client authentication is requested or required on
	// the SSL connection.
	String clientAuth;
  
	Socket socket;  //need socket to check if ssl is being used
	
	/* whether userName/password authentication failed most recently
	 * (if applicable)
	 */
	boolean lastAuthFailed = false; 
	
	Subject jaasSubject;
	
	// flag to indicate that the invocation is coming from a virtual node
	boolean fromReverseInvoke = false;

	// flag to indicate stateful session
	boolean isStateful = false;

	// flag to indicate diagnostic session
	boolean isDiagnostic = false;
	
	private iContext ic;       //session iContext parameters

	//flag indicating whether the session is used for the first time in this JVM
	private boolean firstTimeUsed = true;

	private boolean inSharedCache = false;
	
	private boolean isUsingLicenseSeat = false;
	
	private String authorizationData;
	
	private TriggerSessionType triggerSessionType = TriggerSessionType.NotForTrigger;

	private String ssoLoginURL = null;
		
	private boolean dirty;
	private int allowRedir;
  
	/**
	 * Set to <tt>true</tt> when the session is restored.
	 */
	boolean restored;

	/*
	* if session is new (i.e., restored or bad sid presented), then
	* this should be one of the FATE_XX enums (and available thru getSessionFate).
	* for existing sessions, this will be FATE_EXISTING.
	*/
	private int sessionFate;
	
	/**
	* flag to tell if this session needs to be kept (because SSL and client auth)
	* for the current socket connection, even "closeSession" directions on the 
	* envelope remain valid. Note that this must be restored as false for each
	* request.
	*/
	private boolean keepSession;

	/**
	  * static initializer block
	  */
	static {
		Properties p = System.getProperties();
		
		// A default locale is built only when the language property is set. The country then
		// defaults to "US".
		if (p.getProperty("watt.server.defaultLanguage") != null) {
			locale = new Locale(p.getProperty("watt.server.defaultLanguage", "en"),
								p.getProperty("watt.server.defaultCountry","US"));
		}
		
		preemptivelyCloseSocket = Config.getBooleanProperty(
				// Default value
				false,
				// Config property
				"watt.net.ssl.server.preemptivelyCloseSocket"
			);
	}

	
  /**
    * The constructor creates a session with the specified name, no ID
    * and no timeout.
    *
    * @param sess_name - the name to give the session
    */
  public Session(String sess_name) {
	  this(null, 0L, sess_name);
  }


  /**
    * The constructor creates a session with the specified parameters.
    *
    * @param {session id}  the session id
	* @param {timeout}	current session time out
	* @param {session name} the session name
	* @param {socket} the client-server socket
	* @param {clientAuth} client auth mode
    */
  public Session(String ssid, long stimeout, String sess_name, Socket socket, 
					String clientAuth){
    user = InvokeState.getCurrentUser();
	ssnid = ssid;
	timeout = stimeout;
	name = sess_name;
	this.socket = socket;
	this.clientAuth = clientAuth;
    
    Date now = new Date();
	start = now;
	lastCall = now.getTime();
	calls = 0;
	
	//every session has iContext parameters
	ic = (locale == null) ? new iContext() : new iContext(locale);
	restored = false;
	keepSession = false;
	allowRedir = 2;
	version = 0;
	
	if (clusterAware) {
		// Calculate the next time a timeout will occur
		setNextClusterUpdate();
	}
	// A new session starts dirty, so its first save() pushes it to the cluster.
	setModified();
  }
  
  /**
    * The constructor creates a session with the specified parameters.
    *
    * @param {session id}  the session id
	* @param {timeout}	current session time out
	* @param {session name} the session name
    */
  public Session(String ssid, long stimeout, String sess_name) {
	  this(ssid, stimeout, sess_name, null, null);
  }  
  
  /**
   * The method returns the session's locale. 
   */
  public Locale getLocale() {
	  return ic.getJavaLocale(true);
  }
  
  private void setNextClusterUpdate() {
	  	  
	  // Both properties are in minutes. With the defaults (60 and 10), updates come every 50
	  // minutes (3,000,000 ms), so the cluster copy is refreshed before a client-side timeout.
	  long sessTimeout = 60000 * Long.getLong("watt.server.cluster.SessTimeout", 60);
	  long clientTimeout = 60000 * Long.getLong("watt.server.clientTimeout", 10);	  

	  long timeBetweenUpdates;
	  
      if (sessTimeout > clientTimeout)  
    	  timeBetweenUpdates = sessTimeout - clientTimeout;
      else
      {
    	  // If the session timeout does not exceed the client timeout, push one minute early
    	  // instead. For example, 5 min gives 4 min, and anything up to 1 min gives 1 min, so the
    	  // interval never drops below 60000 ms.
    	  if (sessTimeout > 60000)
    		  timeBetweenUpdates = sessTimeout - 60000;
    	  else 
    		  timeBetweenUpdates = 60000;
      }
      
      clusterUpdate = System.currentTimeMillis() + timeBetweenUpdates;

  }
  
  /**
   * The method sets the session's locale. 
   */
  public void setLocale(Locale l){
	  iContext tmp = JavaLocale.toIContext(l);
	  // The context is replaced and marked dirty only when the locale actually differs.
	  if (!ic.matches(tmp)) {  //local changed
		  dirty = true;
		  ic = tmp;
	  }
  }
  
  
  /**
   * The method returns the session's iContext parameters. 
   */
  public iContext getIContext(){
	  return ic;
  }
  
  /**
   * The method sets the session's iContext parameters. 
   */
  public void setIContext(iContext change) {
	  // Never marks the session dirty. null resets to a plain iContext, not one built from the
	  // configured locale.
	  if (change == null)
		  this.ic = new iContext();
	  else
		  this.ic	= change;
  }

  /**
   * The method sets the session's language with the given RFC3066 langauge tag. 
   */
  public void setIContext(String lang){
	  iContext tmp  = new iContext(lang);
    // Always replaces the context, but marks dirty only when it differs.
    if (!tmp.matches(ic))
		dirty = true;

	  ic = tmp;
  }

  /**
    * The method returns the session name.
    *
    * @return String the session name
    */
  public String getName(){
    return name;
  }


	/**
	 * Return the actual session identifier.
	 */
	public String getSessionID() {
		return ssnid;
	}


  /**
    * The method returns the startup time of this session.
    *
    * @return Date the start time
    */
  public Date getStart() {
    return start;
  }


  public long getAge() {
    return (System.currentTimeMillis()-start.getTime());
  }


  /**
    * The method sets startup time of the session
    */
  public void setStart(Date val) {
    start = val;
  }

  /**
    * The method returns the session's owner.
    *
    * @return User the business object <code>User</code> */
  public User getUser() {
    return user;
  }

  
  /**
    * The method sets the user of session. N.B. could be an inner context
	* with nested users. A null user is only taken if the session has no user yet.
    *
    * @param {User Object}	the user
    */
  public void setUser(User user){
	// A null user is ignored once a user is set. A non-null user replaces the current one only if
	// the names differ ignoring case, so re-setting the same user does not dirty the session.
	if (this.user == null || (user != null &&
		!user.getName().equalsIgnoreCase(this.user.getName()))) {	
      this.user = user;
	  dirty = true;
	}
  }
  

  /**
    * The method returns time of the last call by the client
    *
    * @return long the time in ms since January 1, 1970, 00:00:00 GMT)
    */
  public long getLast() {
    return lastCall;
  }


  /**
    * The method sets the last time of call
    */
  public void setLast(long val){
    // Unlike setTimeout, this never marks the session dirty.
    if (val != lastCall)
      lastCall = val;
  }


  /**
    * The method returns the current session time out in
    * milliseconds. -1 means the session if forever alive.
    *
    * @return long current session time out in ms
    */
  public long getTimeout(){
    return timeout;
  }


  /**
    * The method sets the current session time out.
	* Specify -1 for forever.
    *
    * @param tmout current session time out in ms
    */
  public void setTimeout(long tmout) {
    // Marks dirty only on an actual change.
    if (tmout != timeout)
      dirty = true;
	  
    timeout = tmout;
  }


  /**
    * The method returns the number of calls (invocations) made within this
	* session so far
    *
    * @return int no of calls
    */
  public int getCalls(){
    return calls;
  }


  /**
    * The method sets the number of calls made by the client
    *
    * @param val int no of calls set
    */
  public void setCalls(int val){
    // Does not mark the session dirty.
    if (calls != val)
      calls = val;
  }
  
  /**
  * returns true if the given session is stateful
  */
  public boolean isStateful() {
	  return isStateful;
  }
  
  /**
  * returns true if the given session is a diagnostic session
  */
  public boolean isDiagnostic() {
	  return isDiagnostic;
  }
  /**
  * sets the flag for a given session indicating
  * whether the session is a stateful session or not
  */
  public void setStateful(boolean stateful) {
	  isStateful = stateful;
  }
  /**
  * sets the flag for a given session indicating
  * whether the session is a diagnostic session or not
  */
  public void setDiagnostic(boolean diagnostic) {
	  isDiagnostic = diagnostic;
  }
  
  /**
    * in the case of a clustered server, this flag will indicate if the
    * Session is contained in a local, or a shared cache
    */
  public boolean isInSharedCache() {
    return inSharedCache;
  }
  
  public void setInSharedCache(boolean shared) {
    inSharedCache = shared;
  }

  public boolean isUsingLicenseSeat() {
	  return isUsingLicenseSeat;
  }

  public void setUsingLicenseSeat(boolean isUsingLicenseSeat) {
	  this.isUsingLicenseSeat = isUsingLicenseSeat;
  }

  /**
    * The method updates the context (time of call and calls).
    * N.B. the <code>set</code> methods don't do this.
    */
  public void update(){
    // Call count and last-call time never mark the session dirty on their own. Once the scheduled
    // cluster update time passes, it is marked modified so the next save() refreshes the shared
    // copy.
    calls++;
	long now = System.currentTimeMillis();
    lastCall = now;

	if (clusterAware && (now > clusterUpdate))  
	  setModified();
  }


  /**
    * The method clones the session along with all subsessions
    */
  public synchronized Object clone(){
    // The constructor picks up InvokeState's current user, which is overwritten below. Nested
    // Session and Values entries are cloned, and other values are shared. socket, clientAuth,
    // version, sessionFate, keepSession and the flag fields are not copied.
    Session copy = new Session(name);
	// copy the values from any session in my mem cache as well
	Enumeration e = keys();
	while (e.hasMoreElements()) {
	    String k = (String)e.nextElement();
	    Object o = get(k);
	    if (o instanceof Session)
		copy.put(k, ((Session)o).clone() );
	    else if (o instanceof Values)
		copy.put(k, ((Values)o).clone() );
	    else
		copy.put(k, o);
	}
    copy.ssnid	= ssnid;
    copy.start = start;
    copy.user	= user;
    copy.lastCall = lastCall;
    copy.timeout = timeout;
    copy.calls	= calls;
	copy.ic = ic;
	copy.jaasSubject = jaasSubject;
    return copy;
  }

  public final boolean isKeepSession() {
      return keepSession;
  }

  public final void setKeepSession() {
      keepSession = true;
  }
  
  public final void setKeepSession(boolean b) {
      keepSession = b;
  }  

  /**
    * Returns true if this is a new session that was not restored
    * (no sid or a bad sid was presented).
    */
  public final boolean isNewSession() {
      // The unset fate is 0, which equals FATE_NEW_NO_SID, so a session whose fate was never set
      // reports as new. FATE_RESTORED counts as a bad sid but not as new.
      return ((sessionFate == FATE_NEW_NO_SID) || (sessionFate == FATE_NEW_BAD_SID));
  }

  /**
   * return true if a bad sid was presented by the client
   */
  public final boolean badSidPresented() {
      // True for both FATE_NEW_BAD_SID and FATE_RESTORED.
      return ((sessionFate == FATE_NEW_BAD_SID) || (sessionFate == FATE_RESTORED));
  }
  
  public final boolean isRestoredSession() {
	  return (sessionFate == FATE_RESTORED);
  }
  
  /**
   * Returns the session fate associated with the current session.
   */
  public int getSessionFate() {
      return sessionFate;
  }
  
  /**
   * Sets the kind of trigger context this session is used for.
   * @param type the trigger session type
   */
  public void setTriggerSessionType(TriggerSessionType type) {
  	triggerSessionType = type;
  }
  
  /**
   * 
   * @return the trigger session type of this session
   */
  public TriggerSessionType getTriggerSessionType() {
  	return triggerSessionType;
  }

  /**
   * Should never be setting this method, unless you know what you are doing.
   * The correctness of this information is critical to the webClient Sessions.
   */
  public void setSessionFate(int fate) {
      sessionFate = fate;
  }

  /**
   * Override "toString" to print meaningful feedback
   * for a debug trace. 
   */
  @Override
  public String toString() {
	try {
	  // Any exception while building the text yields an empty string.
	  String buff  = "Name: " + name +
		" ID: " + ssnid +
		" Date: " + start +
		" User: " + (user!=null?user.toString():"<none>") +
		" lastCall: " + lastCall +
		" timeout: " + timeout +
		" Calls: " + calls +
		" iContext(Locale): " + ic.getRfc3066()+
	  	"Values: "	  +   super.toString() +
        " Session fate: " + getSessionFate();

      return buff;
	  } catch (Exception e) {
		return "";
	  }
	
   }

  /*
	* override for dirty flag
	*/
  public synchronized Object put(Object value) {
    dirty = true;
	return super.put(value);
  }

  /*
	* override for dirty flag
	*/
  public synchronized Object put(String k, Object value) {
      dirty = true;
      return super.put(k, value);
  }

  /**
   * Stores without marking the session dirty, so the change alone triggers no cluster save.
   */
  public synchronized Object putClean(String k, Object value) {
      return super.put(k, value);
  }


  /*
	* override for dirty flag
	*/
  public Object put(String key, int value) {
    dirty = true;
	return super.put(key, value);
  }

  /*
	* override for dirty flag
	*/
  public Object put(String key, long value) {
    dirty = true;
	return super.put(key, value);
  }

  /*
	* override for dirty flag
	*/
  public synchronized Object remove(String key) {
    dirty = true;
	return super.remove(key);
  }
  
  /*
	* override for dirty flag
	*/
  public synchronized void renameKey(String oldKey, String newKey) {
    dirty = true;
    super.renameKey(oldKey, newKey);
 }

  /*
	* override for dirty flag
	*/
  public Values copyFrom(Values v) {
    dirty = true;
	return super.copyFrom(v);
  }

  /*
	* override for dirty flag
	*/
  public Values copyFrom(Hashtable v) {
      dirty = true;
      return super.copyFrom(v);
  }    

  /**
    * Ask client for (re)authentication
   * @exception java.io.IOException.
    */
  protected void requestReauthentication() throws IOException {
	  
	  // Reverse invocations never request closing the socket.
	  if (fromReverseInvoke)
		  return;
	  
	  boolean closeSocket = false;
	  	
	  if (socket != null && (socket instanceof SSLSocket)) {
	      // Closing applies only on SSL with the preemptive setting on, and only when client auth
	      // is "require", or "request" with a user other than the default user. The close itself
	      // is left to the invoke state, and nothing happens without one.
	      if (preemptivelyCloseSocket && 
	    		  ("require".equals(clientAuth) || 
	    				  ("request".equals(clientAuth) && UserManager.getDefaultUser() != getUser())) )
	      {
	    	  closeSocket = true;
	      }
	  }
	  
	  if (closeSocket) {
		  // have the underlying socket closed
		  InvokeState state = InvokeState.getCurrentState();
		  if (state != null)
			  state.setCloseSocket(true);
	  }
  }

  public boolean shouldSocketConnectionBeClosed() 
  {
	  // Same test as requestReauthentication, but without the preemptive setting or the
	  // reverse-invoke check.
	  if (socket != null && (socket instanceof SSLSocket)) {
	      if ("require".equals(clientAuth) || 
	    		  ("request".equals(clientAuth) && UserManager.getDefaultUser() != getUser()) )
	      {
	    	  return true;
	      }
	  }	  
	  return false;
  }

  /**
  * "dirty" means that this Values instance has been modified
  * by someone.  This method returns it to "not modified"
  * state.
  */
  public synchronized void clearModified() {
      dirty = false;
  }

  /**
  * returns "dirty" status
  */
  public synchronized boolean isModified() {
      return dirty;
  }

  /**
  * marks this session as modified
  */
  public synchronized void setModified() {
	  dirty = true;
  }

  public synchronized void save() {
	// Saves only cluster-aware, modified sessions. The dirty flag is cleared last, so if
	// saveContext throws, the session stays dirty for a later save.
	if (clusterAware && isModified()) {
		StateManager.saveContext(this);
		setNextClusterUpdate();
		clearModified();
	}
    
  }

  public boolean isMoreCurrent(Session oldsession) {
	  // Strictly greater, so equal versions are not more current.
	  return (this.version > oldsession.getVersion());

  }

  public int getVersion() {
	  return version;
  }

  public void setVersion(int vers) {
	  this.version = vers;
  }
  
  public synchronized void incrVersion() {
	  this.version ++;
  }
  
  public boolean getRestored() {
	  return this.restored;
  }

  public void setRestored(boolean isRestored) {
	  this.restored = isRestored;
  }

    /**
     * Returns true if this session has expired.
     */
    public boolean hasExpired() {
        long last = getLast();
        long tmout = getTimeout();
        // A timeout of 0 or below (e.g. -1) never expires. With timeout 60000, a last call exactly
        // 60000 ms ago already counts as expired.
        return (tmout > 0L &&
            System.currentTimeMillis() - last >= tmout);
    }


   /**
    * Get number of shadow servers this session is allowed to fail over to.
    */
    
   public int getAllowRedir() { 
       return allowRedir;
   }

   /**
    * Set number of shadow servers this session is allowed to fail over to.
    */
    public void setAllowRedir(int level) {
        allowRedir = level;
        // Level 1 stores null under "$CMSTICKY" without marking the session dirty.
        if (level == 1)
            putClean("$CMSTICKY", null);
    }
   
    /**
     * Allow/disallow session fail over: whether this session can be 
     * redirected to a shadow server
     */
    public void setAllowRedir(boolean allow) {
        // true maps to 2, the constructor's default, and false to 0. Level 1 is reachable only
        // through the int setter.
        allowRedir = allow ? 2 : 0;
    }


   /**
    * Determines if the client is using SSL
	* @return true if the session's socket is an SSL socket
    */
	public boolean usingSSL() {
		// A null socket gives false.
		boolean ssl =  (socket instanceof SSLSocket);
		return ssl;
 	}


   /** 
    * Set whether the most recent username/password authentication failed.
	* @param true if authentication failed; false is authentication okay
    */
	public void setLastAuthFailed(boolean flag) {
		lastAuthFailed = flag;
	}


   /**
	* @return true if the most recent username/password authentication failed
	*/
	public boolean lastAuthFailed() {
		return lastAuthFailed;
	}

   
       /**
	 * Associate a Subject with this Session. A Session may not have
	 * a Subject (null).
 	 */
	public void setJaasSubject(Subject subject) {
	    jaasSubject = subject;
	}

	/**
	 * Return the Subject associated with this Session, creating one
	 * from the user if needed, or null if there is no user.
	 */
	public Subject getJaasSubject() {
	    // Created lazily and cached. A later setUser does not replace a cached subject.
	    if (jaasSubject == null && getUser() != null)
		    jaasSubject = AuthenticationManager.createJaasSubject(getUser());
	    return jaasSubject;
	}

	
	public void setAuthorizationData(String authData) {
		authorizationData = authData;
	}
	
	
	public String getAuthorizationData() {
		return authorizationData;
	}


	/**
	 * invokes a service in this session as a user that may differ
	 * from InvokeState's current user
	 */
	public Values invoke(User user, NSName svcName, Values in)
		throws Exception {

	    SessionInvoke t = new SessionInvoke(this, user, svcName, in, false);
	    return invoke(t);
	}

	/**
	 * runs the given invocation on a server thread and waits for its result
	 */
	public  Values invoke(SessionInvoke sessInv) throws Exception {
		// The lock is taken before the target is started. The worker's notify in its finally block
		// must acquire the same lock, so it cannot fire before wait() releases it.
		synchronized (sessInv) {
			ThreadManager.runTarget(sessInv);
			try {
				// If the wait ends with an exception, it is only logged. error and out are then
				// read as they stand.
				sessInv.wait();
			} catch (Exception ne) {
				Server.logError(ne);
			}
		}
	    if (sessInv.error != null)
		throw sessInv.error;
	    return sessInv.out;
	}
	
	/*
	 * Mark the session that it is used for the first time in this JVM.
	 */
	public void setFirstTimeUsed (boolean firstTimeUsed) {
	    this.firstTimeUsed = firstTimeUsed;
	}
	
	/**
	 * This method will return true if the session is used for the first
	 * time in this JVM.
	 */
	public boolean isFirstTimeUsed () {
	    return firstTimeUsed;
	}

	/** 
	 * return true if this session comes from a reverse invocation
	 * false otherwise
	 */
	public boolean isFromReverseInvoke() {
		return fromReverseInvoke;
	}
	
	public void setFromReverseInvoke(boolean flag) {
		fromReverseInvoke = flag;
	}

	/**
	 * Returns a copy of the HttpContext stored in the current session (or a
	 * newly created one), storing it back in that session. A new session is
	 * created if newContext is set or there is no current session.
	 */
	public static HttpContext getHttpContext(boolean newContext, String name) {
	    Session ssn = null;

	    boolean newlyCreatedSession = false;
	    if (!newContext)
		ssn = InvokeState.getCurrentSession();
	    if (ssn == null) {
			ssn = StateManager.createContext(name);
		newlyCreatedSession = true;
		}

	    HttpContext ctx = null;
	    // The get and put are done under the session lock. The caller gets a fresh clone that is
	    // also the stored instance, so earlier holders keep their old copy.
	    synchronized (ssn) {
		ctx = (HttpContext)ssn.get("http-ctx");
		if (ctx == null) {
		    ctx = new HttpContext();
		}
		else {
		    ctx = ctx.getClone();
		}
		ssn.put("http-ctx", ctx);
	    }

	    // Set after the lock is released. It applies only to the returned context.
	    ctx.setNewlyCreatedSession(newlyCreatedSession);

	    return ctx;
	}

	/**
	 * Set the timeout used for an idle client
         * Can be called before or after request is processed
         * If called after HttpClient is finished with connection, make sure to pass in the session
         * taken from the HttpContext. InvokeState no longer has the session
	 */
	public static void setIdleTimeoutForHttpClientSession(Session session) {
           if (session == null)
             // get current session. Assumes timeout value is being set before the session is cleared out
             session = InvokeState.getCurrentSession();
           if (session == null)
             return;
           // Defaults to 20000 ms. Zero or negative leaves the session untouched.
           int idleTimeout = 
             Config.getIntProperty(20000,
             "watt.net.http.clientSession.idleTimeout");
           if (idleTimeout > 0) {
             session.setLast ( System.currentTimeMillis() );
             session.setTimeout((long)idleTimeout);
           }
	}

       /**
         * Set the socket
         */
        public void setSocket(Socket socket) {
            this.socket = socket;
        }


    /**
     * Set dirty variable to true/false 
     */
    public void setDirty(boolean isDirty) {
   	 dirty = isDirty;
    }
    
    /**
     * Get SSO Login URL from the session 
     */
    public String getSsoLoginURL() {
		return ssoLoginURL;
	}

    /**
     * Set SSO Login URL to the session 
     */
	public void setSsoLoginURL(String ssoLoginURL) {
		this.ssoLoginURL = ssoLoginURL;
	}
}
