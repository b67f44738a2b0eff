package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.ClasspathUtils;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.PooledObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * A pooled LDAP context belonging to a ConfiguredServer pool.
 */
public class PooledContext extends PooledObject
{
	/*
	 * JNDI LDAP Provider Properties
	 */

	/***
	 * JNDI LDAP Connection Timeout Setting.
	 * Delay in milliseconds, otherwise causes the context creation to defer to
	 * the network timeout.
	 * com.sun.jndi.ldap.connect.timeout
	 */
	static final String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

	/***
	 * JNDI LDAP Factory Connection Pool Timeout Setting.
	 * Delay in milliseconds for connection pooled objects to relinquish.
	 * com.sun.jndi.ldap.connect.pool.timeout
	 */

	static final String LDAP_CONNECT_POOL_TIMEOUT = "com.sun.jndi.ldap.connect.pool.timeout";

	/***
	 * JNDI LDAP Read Timeout Setting.
	 * Delay in milliseconds, otherwise causes the network read operations
	 * to defer to the network timeout.
	 * com.sun.jndi.ldap.read.timeout
	 */
	static final String LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";

	/***
	 * LDAP Extended Property Configuration
	 * ----------------------------------------------------------------------------------
	 * Defined in the style of:
	 * watt.server.ldap.extendedProps=prop=value;prop1=value1;prop2=value2
	 * Each property is added to the environment used to create the ldap context.
	 */
	static final String LDAP_EXTENDED_PROP = "watt.server.ldap.extendedProps";

	/* LDAP retry count - int default 0 not used if Config value is not integer. */
	static final String LDAP_RETRY_COUNT = "watt.server.ldap.retryCount";

	/* LDAP wait period between retries.  Time in millis, default 0 (zero) if Config has no value. */
	static final String LDAP_RETRY_WAIT = "watt.server.ldap.retryWait";

	/**
	 * Null until poolInit succeeds and again after poolFree or a failed retry;
	 * getCtxWithTransientFailures returns null while it is null.
	 */
	private LdapContext gContext;
	
	private ConfiguredServer gPool;
       
    /**
     * Constructor.
     */
    public PooledContext(ConfiguredServer pool)
    {
    	super(pool);
		gContext = null;
		gPool = pool;
		LDAPUserManagerV2.debug("PooledContext create: " + pool);
    }
    
    // Marker returned when a connection failure may be recovered by retrying.
    private final static Object TRANSIENT_FAILURE = new Object();
    
    private LdapsConnector ldapsConnector;

    /**
     * Get the context, retrying after transient failures as configured.
     */
    public LdapContext getContext(String prin, String cred)
    {
    	// A non-marker result, including null for bad credentials or a non-transient error, is
    	// returned at once without retrying.
    	Object ret = getCtxWithTransientFailures(prin, cred);

    	if (ret != TRANSIENT_FAILURE)
    	{
    		return (LdapContext) ret;
    	}
    	
    	// A missing or non-numeric retry count leaves retries at 0, so a transient failure then
    	// yields null with no retry.
    	String temp = com.wm.util.Config.getProperty("0", LDAP_RETRY_COUNT);
    	
    	int retries = 0;
    	
    	try 
    	{
    		retries = Integer.parseInt(temp);
    	} 
    	catch (NumberFormatException e) { /* ignore the bogus format */ }
    	
    	temp = com.wm.util.Config.getProperty("0", LDAP_RETRY_WAIT);
    	
    	long retryWait = 0;
    	
    	try 
    	{
    		// Parsed as int, so a wait above Integer.MAX_VALUE milliseconds fails to parse and
    		// falls back to no wait.
    		retryWait = Integer.parseInt(temp);
    	} 
    	catch (NumberFormatException e) { /* ignore the bogus format */ }
    	
    	for (int i = 0 ; i < retries; i++)
    	{
    		if (retryWait > 0)
    		{
    			try { Thread.sleep(retryWait); } catch (Exception e) { }
    		}
    		
    		// Dropping the context forces poolInit to build a fresh connection instead of reusing
    		// the failed one.
    		gContext = null;
    		
    		poolInit();
    		
    		ret = getCtxWithTransientFailures(prin, cred);
    		
    		if (ret != TRANSIENT_FAILURE)
    		{
    			return (LdapContext) ret;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns an LdapContext, null for a non-recoverable failure, or TRANSIENT_FAILURE when the
     * server connection failed and the pool was reset.
     */
    protected Object getCtxWithTransientFailures(String prin, String cred)
    {
    	boolean db = LDAPUserManagerV2.debugEnabled();
		if (db) LDAPUserManagerV2.debug("PooledContext.getContext: prin=" + prin + ", cred" + (cred == null ? "=null" : ".length=" + cred.length()) + ", gContext=" + gContext + ", this=" + this);

		if (gContext == null) return null;
		
		try
		{
			//If this a ldap connection then add the timeout.
			if (!gPool.getURL().startsWith("ldaps"))
			  gContext.addToEnvironment(LDAP_CONNECT_TIMEOUT, String.valueOf(gPool.getTimeout()));
			gContext.addToEnvironment(LDAP_CONNECT_POOL_TIMEOUT, String.valueOf(gPool.getPoolTimeout()));
			gContext.addToEnvironment(LDAP_READ_TIMEOUT, String.valueOf(gPool.getRTimeout()));
			
			// A non-empty principal selects simple bind; an empty or null one drops the principal
			// and binds anonymously.
			if (prin != null && prin.length() > 0)
			{
				gContext.addToEnvironment(Context.SECURITY_PRINCIPAL, prin);
				// A principal with an empty password is refused here, as such a bind would not
				// authenticate the principal.
				if (cred == null || cred.length() <= 0)
				{
					if (db) LDAPUserManagerV2.debug("PooledContext.getContext: Can't specify a zero length or null password for DN=" + prin);
					return null; // null password, no context
				}
			
				gContext.addToEnvironment(Context.SECURITY_CREDENTIALS, cred);
				gContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
			}
			else
			{
				gContext.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
				gContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "none");
			}
			// For ldaps the reconnect runs on a separate thread so the pool timeout bounds it; a
			// timeout returns null, or TRANSIENT_FAILURE when the reconnect was still pending.
			if (gPool.getURL().startsWith("ldaps")) {
			  ldapsConnector.setTimeout(gPool.getTimeout());
			  Object ctx = ldapsConnector.getLdapsContext(prin);
			  return ctx;
			} else {
			  gContext.reconnect(null);
			  return gContext;
			}
		}
	    catch (AuthenticationException ae)
	    {
	      String expl = ae.getExplanation();
	      if (expl != null && LDAPUtil.extendedMessages())
		JournalLogger.logError(35, 2, new Object[] { gPool.getURL(), prin, expl });
			else
				JournalLogger.logError(34, 2, new Object[] { gPool.getURL(), prin });
	    }
	    catch (CommunicationException ce)
	    {
			if(db)
				LDAPUserManagerV2.debug("PooledContext.getContext: CommunicationException: " + ce.getMessage() + ", therefore scheduling all the contexts in this pool for reinitialization.");

			// If the server goes away, we need to reset this pool
			gPool.resetPool();
			JournalLogger.log(22, 2, 5, new Object[] { gPool.getURL(), ce.getLocalizedMessage() });
			
			return TRANSIENT_FAILURE;
	    }
	    catch (ServiceUnavailableException se)
	    {
	    	if(db)
	    		LDAPUserManagerV2.debug("PooledContext.getContext: ServiceUnavailableException: " + se.getMessage() + ", therefore scheduling all the contexts in this pool for reinitialization.");

	    	if(db)
	    		LDAPUserManagerV2.debug(se);

	    	// If the server goes away, we need to reset this pool
			gPool.resetPool();
			JournalLogger.log(25, 2, 5, new Object[] { gPool.getURL(), se.getLocalizedMessage() });

			return TRANSIENT_FAILURE;
	    }
	    catch (NamingException e)
	    {
			JournalLogger.log(22, 2, 5, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
			if(db)
				LDAPUserManagerV2.debug(e);
	    }
	    catch (NullPointerException npe)
	    {
	    	// Logged even when debug is off, unlike the other failure branches.
	    	LDAPUserManagerV2.debug("PooledContext.getContext: NullPointerException: " + npe.getMessage() + ", therefore scheduling all the contexts in this pool for reinitialization.");
			if(db)
				LDAPUserManagerV2.debug(npe);

	    	// If the server goes away, we need to reset this pool
			gPool.resetPool();
			JournalLogger.log(22, 2, 5, new Object[] { gPool.getURL(), npe.getLocalizedMessage() });

			return TRANSIENT_FAILURE;
	    }
		
		return null;
    }

	/**
	 * Get the context with the pool's default credentials.
	 */
	public LdapContext getContext() 
	{
		return getContext(gPool.getPrincipal(), gPool.getCredentials());
	}

    /**
     * Parse the Classpath
     */
    private static String[] parseClasspath(String aClasspath)
    {
	// Splits on ';' when present, otherwise on the platform path separator; empty tokens are
	// dropped by StringTokenizer.
	ArrayList pathElementList = new ArrayList();

	StringTokenizer sTknzr = null;
	// classpaths are delimited by ";" or by the platform path separator
	if(aClasspath.indexOf(";") != -1)
	    sTknzr = new StringTokenizer(aClasspath, ";");
	else
	    sTknzr = new StringTokenizer(aClasspath, System.getProperty("path.separator"));

	while (sTknzr.hasMoreTokens())
	{
	    pathElementList.add(sTknzr.nextToken());
	}
	return (String[])pathElementList.toArray(new String[0]);
    }

    /**
     * Initialize the context if it is not connected yet.
     */
    public synchronized void poolInit()
    {
	    	boolean db = LDAPUserManagerV2.debugEnabled();
    		if(db)
    			LDAPUserManagerV2.debug("PooledContext.poolInit: gContext=" + gContext + ", this=" + this);
		if (gContext == null)
		{
		    try
		    {
				String url = gPool.getURL();
				Hashtable env = new Hashtable();
				//populate the extended properties by getting config setting.
				addExtendedProperties(env);

				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.REFERRAL, "ignore");
				env.put("java.naming.ldap.version", "3");
			        if (url.startsWith("ldaps")) {
				  // For LDAPS connections (ldap over SSL) the url is normalized and
				  // the security protocol is set to ssl
				  env.put(Context.PROVIDER_URL, LDAPUtil.fixLdapsUrl(url));
				  env.put(Context.SECURITY_PROTOCOL, "ssl");
				  env.put("java.naming.ldap.factory.socket", "com.wm.app.b2b.server.ldap.SecureSocketFactory");
				  long timeout = 0L;
				  // Hashtable.contains checks values, not keys, so this branch is taken only when
				  // some value equals the key name; otherwise the pool timeout is used.
				  if (env.contains(LDAP_CONNECT_TIMEOUT))
				    timeout = Long.parseLong((String)env.get(LDAP_CONNECT_TIMEOUT));
				  else
				    timeout = gPool.getTimeout();
				// remove LDAP_CONNECT_TIMEOUT, it should not be passed in;
				// the connector applies the timeout itself.
				  env.remove(LDAP_CONNECT_TIMEOUT);
				  ldapsConnector = new LdapsConnector(env, timeout);
				} else {
				  env.put(Context.PROVIDER_URL, url);
				  env.put(LDAP_CONNECT_TIMEOUT, String.valueOf(gPool.getTimeout()));
				  env.put(LDAP_READ_TIMEOUT, String.valueOf(gPool.getRTimeout()));
				}

				if (db) LDAPUserManagerV2.debug("PooledContext.poolInit: connect: " + url);

				ClassLoader save = Thread.currentThread().getContextClassLoader();
				// The server class loader is installed so JNDI can load the provider and the
				// socket factory class named above; the finally restores the caller's loader.
				Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
				try
				{
					//handle ldaps differently
				    if (url.startsWith("ldaps")) {
				      gContext = (LdapContext) ldapsConnector.getLdapsContext();
				    } else {
				      gContext = new InitialLdapContext(env, null);
					}
				}
				finally
				{
					Thread.currentThread().setContextClassLoader(save);
				}
			}
			catch (NamingException e)
			{
				JournalLogger.logError(23, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
				if (db)
					LDAPUserManagerV2.debug(e);
			}
		}
    }
	
    /**
	 * Add any extended properties to the list of properties that will be used to contruct the ldap context.
	 * @param env the environment the properties are added to.
	 */
	private void addExtendedProperties(Hashtable env)
	{
 		boolean db = LDAPUserManagerV2.debugEnabled();
		String eProp = com.wm.util.Config.getProperty(LDAP_EXTENDED_PROP);
		if (eProp == null || eProp.trim().length() == 0) return;
		
		// Entries are split like a classpath, on ';' or the path separator; each "key=value" is
		// split at the first '='.
		String[] props = ClasspathUtils.parseClasspath(eProp);
		for (int i = 0; i < props.length; i++)
		{
			int idx = props[i].indexOf('=');
			// An entry without '=' gives idx -1 and is skipped.
			if (idx < 0) continue;
			String key = props[i].substring(0, idx);
			String val = props[i].substring(idx + 1);
			// An entry such as "=x" has an empty key and is skipped.
			if (key == null || key.length() == 0) continue;
			env.put(key, val);
			if (db) LDAPUserManagerV2.debug("PooledContext.addExtendedProperties: " + key + "='" + val + "'");
		}
	}

    /**
     * Close the context and release the pool reference.
     */
    public void poolFree()
    {
		try
		{
			if (gContext != null)
			{  
				gContext.close();
			}
		}
		catch (NamingException e)
		{
			JournalLogger.logWarning(24, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() });

			if (LDAPUserManagerV2.debugEnabled())
				LDAPUserManagerV2.debug(e);
		}
		finally
		{
			gContext = null;
			gPool = null;
		}
    }

   /***
	 * inner class that handles the connection timeouts for either unique connections
	* or simply requests made to our ldap server pool that has only one open connection.
	* This makes it possible for both requests for a new connection as well as an internal
	* request to go through a timeout to make a new connection if necessary.
	 * Use with caution: always destroy your context whenever passing into this class if you
	* want or expect a new connection to be created. 
	*/
	private class LdapsConnector {
	  /*
	    Constructor
	    */
	  LdapsConnector(Hashtable env, long timeout) {
	    this.env = env;
	    this.timeout = timeout;
	  }

	  void setTimeout(long timeout) {
	    this.timeout = timeout;
	  }

	  Object getLdapsContext() {
	    return getLdapsContext(null);
	  }
	  
	  /**
	   * Runs the connect or reconnect on a worker thread and waits at most timeout ms; a result
	   * arriving later is closed, and null is returned instead.
	   */
	  Object getLdapsContext(final String prin) {
	    state = null;
	    class Connector extends Thread {
	      Object localState = null;
	      boolean timedout = false;
	      
	      @Override
	      public void run() {
		if (gContext == null) {
		  try {
		    localState =
		      new InitialLdapContext(env, null);
		    // A string literal is interned, so this lock is shared JVM-wide by every connector and
		    // any other code synchronizing on that literal.
		    synchronized ("watt.server.ldap.extendedProps") {
		      // If the caller has already stopped waiting, the new context is closed rather than
		      // leaked.
		      if (timedout) {
			try {
			  ((LdapContext)localState).close();
			  localState = null;
			} catch (Exception e) {
			  JournalLogger.logError(8, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
			}
		      } else {
			synchronized (lock) {
			  state = localState;
			}
		      }
		    }
		  } catch (Exception e) {
		    JournalLogger.logError(23, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
		    if (db)
		      LDAPUserManagerV2.debug(e);
		  }
		} else  {
		  LdapContext cntx = null;
		  try {
		    // Stays the marker if reconnect throws a communication or service error, so the caller
		    // sees a transient failure.
		    state = TRANSIENT_FAILURE;
		    cntx = gContext;
		    gContext.reconnect(null);
		    if (timedout) {
		      try {
			cntx.close();
			cntx = null;
		      } catch (Exception e) {
			JournalLogger.logError(8, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
		      }
		    } else {
		      synchronized (lock) {
			state = cntx;
		      }
		    }
		  } catch (AuthenticationException ae) {
		    state = null;
		    if (timedout) return;
		    String expl = ae.getExplanation();
		    if (expl != null && LDAPUtil.extendedMessages())
		      JournalLogger.logError(35, 2, new Object[] { gPool.getURL(), prin, expl });
		    else
		      JournalLogger.logError(34, 2, new Object[] { gPool.getURL(), prin });
		  } catch (CommunicationException ce) {
		    if(db) LDAPUserManagerV2.debug("PooledContext.getContext: CommunicationException: " + ce.getMessage() + ", therefore scheduling all the contexts in this pool for reinitialization.");
		    if (timedout) return;
		    if(db) LDAPUserManagerV2.debug(ce);
		    // If the server goes away, we need to reset this pool
		    gPool.resetPool();
		    JournalLogger.log(22, 2, 5, new Object[] { gPool.getURL(), ce.getLocalizedMessage() });
		  } catch (ServiceUnavailableException se) {
		    if(db) LDAPUserManagerV2.debug("PooledContext.getContext: ServiceUnavailableException: " + se.getMessage() + ", therefore scheduling all the contexts in this pool for reinitialization.");
		    if (timedout) return;
		    if(db) LDAPUserManagerV2.debug(se);
		    // If the server goes away, we need to reset this pool
		    gPool.resetPool();
		    JournalLogger.log(25, 2, 5, new Object[] { gPool.getURL(), se.getLocalizedMessage() });
		  } catch (NamingException e) {
		    state = null;
		    if (timedout) return;
		    JournalLogger.log(22, 2, 5, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
		    if(db) LDAPUserManagerV2.debug(e);
		  } catch (NullPointerException npe) {
		    LDAPUserManagerV2.debug("PooledContext.getContext: NullPointerException: " + npe.getMessage() + ", therefore scheduling all the contexts in this pool for reinitialization.");
		    if (timedout) return;
		    if(db) LDAPUserManagerV2.debug(npe);
		    // If the server goes away, we need to reset this pool
		    gPool.resetPool();
		    JournalLogger.log(22, 2, 5, new Object[] { gPool.getURL(), npe.getLocalizedMessage() });
		  }
		}
	      }
	    }
	    Connector t = new Connector();
	    t.start();
	    try {
	      // A timeout of 0 makes join wait until the worker finishes.
	      t.join(timeout);
	      // A different lock from the one the worker uses when checking timedout, so the flag and
	      // state updates are not made atomic with each other.
	      synchronized (ldapsConnector) {
		t.timedout = true;
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    // return the state set by the connector thread, if any
	    return state;                                                
	  }
	  
	  private Object state;
	  private boolean db = LDAPUserManagerV2.debugEnabled();
	  private Hashtable env              = null;
	  private long timeout               = 0L; 
	  private Object lock = new Object();  
	}
}
