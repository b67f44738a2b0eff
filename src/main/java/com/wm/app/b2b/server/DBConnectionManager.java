package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCConnectionPoolMgr;
import com.wm.app.b2b.server.jdbc.JDBCLifecycleListener;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.Properties;
import java.util.Vector;

/**
 * Hands out JDBC connections in one of two modes chosen once by init(): per-session caching, where
 * gConnectionPool holds one subpool per session ID, or a server-wide pool, where globalPool is
 * set. At most one of the two is non-null.
 */
public class DBConnectionManager
{
    /** Debug mode */
    protected final static boolean debug = false;

    /** Initialized flag */
    protected static boolean initialized = false;

    /** Alternate DB connection factory */
    protected static DBConnectionFactoryIf gAlternateFactory;
    
    /** Server-wide connection pool manager, null when session caching is used */
    protected static JDBCConnectionPoolMgr globalPool;

    /*
     * DB Connection Handling
     */

    /** Initialize the DBConnectionManager.
     * Selects session or server connection caching and loads the
     * configured alternate connection factory, if any.
     */

    public static void init()
    {
        // Repeat calls are no-ops, so a changed connectionCache or provider property has no effect
        // until the flag is cleared.
        if(initialized)
            return;

        String connectionCache = Config.getProperty("watt.server.db.connectionCache");

        // An unset property, "true" or "session" all select session caching. The match ignores
        // case.
        if (connectionCache == null || connectionCache.equalsIgnoreCase("true") ||
            connectionCache.equalsIgnoreCase("session")) 
        {
            gConnectionPool = new Values();
            globalPool = null;
        }
        else if (connectionCache.equalsIgnoreCase("server")) 
        {
            globalPool = JDBCConnectionPoolMgr.create();
            gConnectionPool = null;
        }
        else 
        {
            // Any other value turns off both caches, so every request builds a fresh connection
            // and no Reaper is started.
            gConnectionPool = null;
            globalPool = null;
        }
        
        
        // Cleared before the provider lookup so that a failed load or a failed factory init()
        // leaves no factory in place.
        gAlternateFactory = null;

        String className = Config.getProperty("watt.server.db.provider");

        // A blank or whitespace-only provider name is treated as no provider.
        if (className != null && className.trim().length() > 0)
        {
            try
            {
                JournalLogger.logDebugPlus(1, 5, 3, className);

                // Load the provider connection factory
                Class<?> impl = ServerClassLoader.getCurrent().forName(className);
                Class<?> intf = DBConnectionFactoryIf.class;

                // Verify the factory implements the DBConnectionFactoryIf and instantiate it
                if (intf.isAssignableFrom(impl))
                {
                    // A class that does not implement DBConnectionFactoryIf is skipped without any
                    // log entry.
                    gAlternateFactory = (DBConnectionFactoryIf)impl.newInstance();
                    // A factory whose init() returns false is dropped, and connections fall back
                    // to plain JDBCConnection.
                    if(gAlternateFactory.init() == false)
                    {
                        // Factory initialization failed
                        gAlternateFactory = null;
                    }
                }
            }
            catch (ClassNotFoundException e)
            {
                JournalLogger.logDebugPlus(1, 7, 3, className);
            }
            catch (InstantiationException e)
            {
                JournalLogger.logDebugPlus(1, 6, 3, e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                JournalLogger.logDebugPlus(1, 6, 3, e.getMessage());

            }

        }


        // The Reaper only sweeps session subpools, so it is started only in session mode.
        if(gConnectionPool!=null)
            Reaper.init();

        // Set only at the end, so a throwable not caught above leaves the manager uninitialized
        // and the next call retries init().
        initialized = true;
    }


    /**
     * Returns the subpool for sid and creates it on first use. Returns null when session caching
     * is off or sid is null.
     */
    private static Values getSessionSubPool(String sid)
    {
        Values pool = null;

        if(gConnectionPool!=null && sid!=null)
        {
            pool = (Values)gConnectionPool.get(sid);
            if(pool == null)
            {
                pool = new Values();
                gConnectionPool.put(sid, pool);
            }
        }

        return pool;
    }

    /**
     * Builds the cache key for one URL and user pair. For url "jdbc:x" and user "bob" it gives
     * "{url}jdbc:x;{user}bob". A null user leaves off the user part, so it can never match a keyed
     * user.
     */
    private static String getSessionPoolKey(String url, String user)
    {
        StringBuffer key = new StringBuffer("{url}");
        key.append(url);
        if (user!=null){
            key.append(";{user}");
            key.append(user);
        }
        return key.toString();
    }

    /**
     *  Obtain a database connection from the pool, or create it
     *  if no cached connection exists.  The alternate DBConnectionFactoryIf
     *  method is called first, and if no connection is returned then
     *  a new JDBCConnection is created.  See JDBCConnection for details
     *  on connection creation and properties needed by the driver.
     *
     *  @param url        a valid JDBC connection URL
     *  @param user       a user id to gain connection (may be null)
     *  @param adata      Object containing additional data, typically the driver class name
     *
     *  @throws DBConnectionException
     *      Database connection properties were not supplied
     *
     *  @see JDBCConnection
     */

    public static DBConnection getConnection(String url, String user, String pass, Object adata)
    throws DBConnectionException
    {
        return getConnection(url,user,pass,adata,null);
    }

    /**
     *  Obtain a database connection from the specified session subpool, or create it
     *  if no cached connection exists.  The alternate DBConnectionFactoryIf
     *  method is called first, and if no connection is returned then
     *  a new JDBCConnection is created.  See JDBCConnection for details
     *  on connection creation and properties needed by the driver.
     *
     *  @param url
     *      A valid JDBC connection URL
     *  @param user
     *      A user id to gain connection, may be null
     *  @param adata
     *      Object containing additional data, typically the driver class name
     *  @param sid
     *      Session ID
     *
     *  @throws DBConnectionException
     *      if database connection properties were not supplied
     *
     *  @see JDBCConnection
     */

    public static DBConnection getConnection(String url, String user, String pass, Object adata, String sid)
    throws DBConnectionException
    {
        return getConnection(url, user, pass, adata, sid, 0, 1, 0);
    }
    
    /**
     *  Obtain a database connection from the specified session subpool, or create it
     *  if no cached connection exists.
     *  
     *  @param url
     *      A valid JDBC connection URL
     *  @param user
     *      A user id to gain connection, may be null
     *  @param adata
     *      Object containing additional data, typically the driver class name
     *  @param sid
     *      Session ID
     *  @param minconns
     *      minimum number of concurrent active db connections to allow (ignored if pooling disabled)
     *  @param maxconns
     *      maximum number of concurrent active db connections to allow (ignored if pooling disabled)
     *  @param expiretime
     *      time in seconds to allow idle connections to remain active
     *
     *  @throws DBConnectionException
     *      If connectivity specified, but connection creation failed
     */
    public static DBConnection getConnection(String url,
                                             String user,
                                             String pass,
                                             Object adata,
                                             String sid,
                                             int minconns,
                                             int maxconns,
                                             int expiretime)
    throws DBConnectionException
    {
        // The password and adata are used only when a new pool is created. A missing class name or
        // URL yields null here rather than an exception.
        if(globalPool != null) {
            int hpool = getConnectionHandle(url, user, pass, adata, minconns, maxconns, expiretime);
            if (hpool < 0) {
                return null;
            }

            // In server mode sid is ignored and the connection is tied to the pool, not to a
            // session.
            return globalPool.getConnection(hpool);
        } else {
            return getConnection_Session(url, user, pass, adata, sid);
        }
    }


    /**
     * Obtain a db connection using a Properties object instead of a password String.
     *
     */
    public static DBConnection getConnection(String url,
                                             Properties props,
                                             Object adata,
                                             String sid,
                                             int minconns,
                                             int maxconns,
                                             int expiretime)
    throws DBConnectionException
    {
        if(globalPool != null) {
            int hpool = getConnectionHandle(url, props, adata, minconns, maxconns, expiretime);
            if (hpool < 0) {
                return null;
            }

            return globalPool.getConnection(hpool);
        } else {
            return getConnection_Session(url, props, adata, sid);
        }
    }

    /**
     * Finds the pool handle for this driver, URL and property set, creating the pool on first use.
     * Returns -1 when adata is not a non-empty String or the URL is empty.
     */
    private static int getConnectionHandle(String url,
                                           Properties props,
                                           Object adata,
                                           int minconns,
                                           int maxconns,
                                           int expiretime)
        throws DBConnectionException
        {
            int hpool = -1;
            // adata is taken as the driver class name only if it is a String. Any other object
            // yields -1, even when an alternate factory would accept it.
            String className = adata instanceof String ? (String)adata : null;
            
            if(className == null || className.length() == 0)
            {
                return -1;
            }
            
            if(url == null || url.length() == 0)
            {
                return -1;
            }

            // The lookup key does not include min, max or expire, so a later call with different
            // limits reuses the existing pool unchanged.
            hpool = globalPool.getConnPoolHandle(className, url, props);

            if (hpool > -1) {
                return hpool;
            }
            if (gAlternateFactory != null) {
                hpool = globalPool.createConnectionPool(gAlternateFactory, adata, url, props, minconns, maxconns, expiretime);
            } else {
                hpool = globalPool.createConnectionPool(className, url, props, minconns, maxconns, expiretime);
            }
            
            return hpool;
        }
    
       /**
        * Same as the Properties form, but the pool is identified by user and password instead.
        */
       private static int getConnectionHandle(String url,
                                          String user,
                                          String pass,
                                          Object adata,
                                          int minconns,
                                          int maxconns,
                                          int expiretime)
       throws DBConnectionException
       {
           int hpool = -1;
           String className = adata instanceof String ? (String)adata : null;
           
           if(className == null || className.length() == 0)
           {
               return -1;
           }
           
           if(url == null || url.length() == 0)
           {
               return -1;
           }

           hpool = globalPool.getConnPoolHandle(className, url, user, pass);

           if (hpool > -1) {
               return hpool;
           }
           if (gAlternateFactory != null) {
               hpool = globalPool.createConnectionPool(gAlternateFactory, adata, url, user, pass, minconns, maxconns, expiretime);
           } else {
               hpool = globalPool.createConnectionPool(className, url, user, pass, minconns, maxconns, expiretime);
           }
           
           return hpool;
       }

    
    /**
     * Obtain a database connection
     *  
     *  @param url
     *      A valid JDBC connection URL
     *  @param user
     *      A user id to gain connection, may be null
     *  @param adata
     *      Object containing additional data, typically the driver class name
     *  @param sid
     *      Session ID
     *
     *  @throws DBConnectionException   
     *      if database connection properties were not supplied
     *
     */
    private static DBConnection getConnection_Session(String url, String user, String pass, Object adata, String sid)
    throws DBConnectionException
    {
        DBConnection conn = null;
        boolean newConn = false;
        Values subpool = null;
        String key = null;

        // Counts every call, including ones that fail below, so poolDrawAttempt minus poolDrawOk
        // gives the failed draws.
        poolDrawAttempt++;

        if(url == null)
            throw new DBConnectionException("No DB URL specified");

        // Lazy init covers callers that never called init(). This is reached only in session mode,
        // or when init() has not yet run, because globalPool is still null then.
        if(initialized == false)
            init();


        if(sid!=null)
        {
            subpool = getSessionSubPool(sid);
            key = getSessionPoolKey(url, user);
            // No subpool exists when session caching is disabled
            conn = (subpool != null) ? (DBConnection)subpool.get(key) : null;

            // Only JDBCConnection can report closure. A dead connection from the alternate factory
            // is returned as is.
            if(conn instanceof JDBCConnection)
            {
                if(((JDBCConnection)conn).isClosed())
                {
                    // The stale entry is dropped and its listener unregistered, so a fresh
                    // connection replaces it under the same key.
                    subpool.remove(key);
                    LifecycleListener listener = new JDBCLifecycleListener(conn);
                    LifecycleManager.unregisterLifecycleListener(listener);
                    conn = null;
                }                
            }

            if(conn != null)
                cacheHit++;
        }

        // Get a new connection
        if(conn == null && gAlternateFactory != null)
        {
            conn = gAlternateFactory.getConnection(url, user, pass, adata);
            if(conn != null)
            {
                newConn = true;
                totalAlternate++;
            }
        }

        if(conn == null)
        {
            // Throws ClassCastException if adata is a non-String object that the alternate factory
            // did not handle.
            String className = (String)adata;
            conn = new JDBCConnection(url, user, pass, className);
            newConn = true;
            totalJDBC++;
        }

        // Add new connections to session pool
        if(subpool!=null && newConn == true)
        {
            subpool.put(key, conn);
        }

        poolDrawOk++;

        // Add the session as a life cycle listener, so we cleanup connections at the session end
        LifecycleListener listener = new JDBCLifecycleListener(conn);
        // Registers on every draw, cache hits included. Other code unregisters by building a new
        // listener for the same connection, which assumes JDBCLifecycleListener instances for one
        // connection are treated as equal.
        LifecycleManager.registerLifecycleListener(listener);

        return conn;
    }


    /**
     * Get Connection using a Properties object;
     */
    private static DBConnection getConnection_Session(String url, Properties props, Object adata, String sid)
        throws DBConnectionException
        {
             DBConnection conn = null;
             boolean newConn = false;
             Values subpool = null;
             String key = null;
             String className = null;
             // A null props throws NullPointerException here, before the URL check.
             String user = (String)props.get("user");
             String pass = (String)props.get("password");
        
             poolDrawAttempt++;

             if(url == null)
                 throw new DBConnectionException("No DB URL specified");

             if(initialized == false)
                 init();


             if(sid!=null)
             {
                 subpool = getSessionSubPool(sid);
                 key = getSessionPoolKey(url, user);
                 // No subpool exists when session caching is disabled
                 conn = (subpool != null) ? (DBConnection)subpool.get(key) : null;

                 if(conn instanceof JDBCConnection)
                 {
                     if(((JDBCConnection)conn).isClosed())
                     {
                         subpool.remove(key);
                         LifecycleListener listener = new JDBCLifecycleListener(conn);
                         LifecycleManager.unregisterLifecycleListener(listener);
                         conn = null;
                     }                
                 }

                 if(conn != null)
                     cacheHit++;
             }

             // Get a new connection
             if(conn == null && gAlternateFactory != null)
             {
                 conn = gAlternateFactory.getConnection(url, props, adata);
                 if(conn != null)
                 {
                     newConn = true;
                     totalAlternate++;
                 }
             }

             if(conn == null)
             {
                 className = (String)adata;
                 conn = new JDBCConnection(url, props, className);
                 newConn = true;
                 totalJDBC++;
             }

             // Add new connections to session pool
             if(subpool!=null && newConn == true)
             {
                 subpool.put(key, conn);
             }

             poolDrawOk++;

             // Add the session as a life cycle listener, so we cleanup connections at the session end
             LifecycleListener listener = new JDBCLifecycleListener(conn);
             LifecycleManager.registerLifecycleListener(listener);

             return conn;
        }

    
    /**
     *  Return a connection for reuse.
     *
     *  @param conn
     *      The connection to return
     */

    public static void returnConnection(DBConnection conn)
    {
        DBConnectionManager.returnConnection(conn, false);
    }
    
    /**
     * Return a connection for reuse
     * @param conn
     *      The connection to return
     * @param failed
     *      True if the connection failed
     */
    
    public static void returnConnection(DBConnection conn, boolean failed)
    {
        if ((globalPool != null) && (conn != null)) {
            conn.releaseConnection(failed);
        } else {
            returnConnection_Session(conn);
        }
    }

    /**
     *  Return a connection for reuse
     *  We don't actually return connections for reuse,
     *  so this method simply removes the connection from
     *  the pool.  So this is truly a misnomer.
     *
     *  @param conn
     *      The connection to return
     */

    private static void returnConnection_Session(DBConnection conn)
    {
        String url = conn.getUrl();
        String user = conn.getUser();
        String key = getSessionPoolKey(url, user);

        // Attempt to delete it from session cache
        Session sess = Service.getSession();
        String sid = (sess!=null) ? sess.getSessionID() : null;
        Values subpool = (sid!=null) ? getSessionSubPool(sid) : null;

        if (subpool != null)
        {
            subpool.remove(key);
        }

        LifecycleListener listener = new JDBCLifecycleListener(conn);
        LifecycleManager.unregisterLifecycleListener(listener);

        conn.close();
    }



    /** Close All Connections */
    public static int returnAllConnections(String sid)
    {
        int count = -1;

        Values subpool = (sid!=null) ? getSessionSubPool(sid) : null;
        if(subpool != null)
        {
            count = 0;
            String[] keys = subpool.getValueKeys();
            if(keys != null)
                for (int i = 0; i < keys.length; i++) {
                    DBConnection conn = (DBConnection)subpool.remove(keys[i]);
                    LifecycleListener listener = new JDBCLifecycleListener(conn);
                    LifecycleManager.unregisterLifecycleListener(listener);
                    conn.close();
                    count ++;
                }
        }

        return count;
    }


    /**
     *  Diagnostic information.
     */
    protected static int poolDrawAttempt = 0;
    protected static int poolDrawOk = 0;
    protected static int cacheHit = 0;
    protected static int totalJDBC = 0;
    protected static int totalAlternate = 0;

    /**
     * Server mode reports the pool manager's statistics. The session counters are reported only in
     * session mode.
     */
    public static void getConnectionInfo(Values v) {
        if (globalPool != null) {
            globalPool.getConnectionInfo(v);
        } else {
            getConnectionInfo_session(v);
        }
    }

    /**
     *  Returns diagnostic statistics for the DBConnectionManager.
     */
    public static void getConnectionInfo_session(Values v)
    {
        if(gAlternateFactory != null)
            v.put("$dbAlternateFactory",gAlternateFactory.getClass().getName());

        v.put("$dbPoolDrawAttempt",Integer.toString(poolDrawAttempt));
        v.put("$dbPoolDrawOK",Integer.toString(poolDrawOk));
        v.put("$dbCacheHit",Integer.toString(cacheHit));
        v.put("$dbTotalJDBC",Integer.toString(totalJDBC));
        v.put("$dbTotalAlternate",Integer.toString(totalAlternate));

        if(gConnectionPool!=null)
        {
            String[] keys = gConnectionPool.getValueKeys();
            Values connections = new Values();
            if(keys != null)
                for (int i = 0; i < keys.length; i++) {
                    Values pool = (Values)gConnectionPool.get(keys[i]);							// connection pool for the current session
                    Vector<Values> connlist = new Vector<Values>();
                    String[] conns = pool.getValueKeys();
                    if(conns != null)
                        for(int j = 0; j < conns.length; j++) {
                            DBConnection c = (DBConnection)pool.get(conns[j]);                  // connection in the current pool
                            Values v2 = new Values();
                        v2.put("url",c.getUrl());
                        v2.put("user",c.getUser());
                        v2.put("class",c.getClass().getName());
                              connlist.addElement(v2);
                        }
                    Values[] list = new Values[connlist.size()];
                    connlist.copyInto(list);
                    connections.put(keys[i],list);
                }
            v.put("$dbConnections",connections);
        }
    }

    /**
     *  Removes all DB connections from the pool associated with
     *  the universal URL, user ID, and driver name.
     */

    public void removeAllConnection(String url,
                                      String user,
                                      String pass,
                                      String driver)
                                 throws DBConnectionException
    {
        // Acts only in server mode. The handle from the lookup is passed on unchecked, even when
        // it is negative.
        if(globalPool != null) {
            int hpool = globalPool.getConnPoolHandle(driver, url, user, pass);
            globalPool.removeConnPool(hpool);
        }
    }
    
    
    /**
     * Release a database connection to be used by other threads
     * @param conn
     * @throws DBConnectionException
     */
    public void releaseConnection(DBConnection conn)
        throws DBConnectionException
    {
        if ((globalPool != null) && (conn != null)) {
            conn.releaseConnection(false);
        }
    }

    /**
     *  Reaper task for cleaning up connections associated with
     *  session state that is no longer current.
     */
    private static class Reaper implements Runnable
    {
        protected static Runnable instance = null;

        /**
         * The sweep period in milliseconds is clientTimeout × 120 × 1000. For a timeout of 10 this
         * gives 1,200,000 ms. A missing or non-numeric timeout throws here, and Reaper.init() then
         * logs the error and leaves no instance.
         */
        protected Reaper()
        {
            // The sweep interval is derived from the client timeout
            String timeout = Config.getProperty("watt.server.clientTimeout");
            long toms = Long.parseLong(timeout);
            int intervalSeconds = 5 * 12 * 2;
            Scheduler.scheduleTask("DB Session Sweeper",this,0L,toms*intervalSeconds*1000L);
        }

        @Override
        public synchronized void run()
        {
            /*
             *  Go through all the sessions and close any open DB connections
             *  from defunct sessions
             */
            JournalLogger.logDebugPlus(5, 2, 3);
            String[] keys = gConnectionPool.getValueKeys();
            for(int i = 0; i < keys.length; i++)
                if(!StateManager.isCurrent(keys[i]))
                {
                    JournalLogger.logDebugPlus(3, 1, 3, keys[i]);

                    // All connections are closed before the subpool itself is dropped. Otherwise
                    // they would stay open with nothing left that refers to them.
                    DBConnectionManager.returnAllConnections(keys[i]);
                    gConnectionPool.remove(keys[i]);
                }
        }


        protected static void init()
        {
            try
            {
                instance = new Reaper();
            }
            catch (Exception e)
            {
                instance = null;
                JournalLogger.logError(3, 3, e.getMessage());
            }
        }
    }

    protected static Values gConnectionPool;
    
    
    /**
     * Run the Reaper task
     */

    public static void reapConnections()
    {
        // If Reaper construction failed, instance is null and this throws NullPointerException.
        if(gConnectionPool != null)
            Reaper.instance.run();
    }
    
    public static boolean useGlobalPool()
    {
        return (globalPool != null);
    }

}
