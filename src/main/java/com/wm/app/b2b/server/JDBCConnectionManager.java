/*
 * Holds the server's JDBC pool manager and pool administration object in static fields and exposes
 * them through static helpers. init builds both and loads driver, pool and function alias
 * definitions from XML files under the server home. It then creates a pool for each function alias
 * whose pool and driver chain resolves, sets up embedded Derby storage for certain named aliases,
 * starts the manager and binds a data source for each working pool into JNDI. The connection,
 * statement and pool methods delegate to the manager and return null or do nothing while it is
 * unset. Other helpers read single configs from the same files, convert between alias and data
 * source names, and write a pool's status into a pipeline.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.jdbc.JDBCConnPoolAdmin;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnPoolMgr;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;

public class JDBCConnectionManager
{
    private static final String SYSTEM_DIR = "System";

    private static final String CONN_POOL_DIR = "JDBCConnectionServices";

    /**
     * Set by init and cleared by close. Every delegating method below except close checks it for
     * null, so before init or after close the getters return null and the void calls silently do
     * nothing.
     */
    private static IJDBCConnPoolMgr _jdbcPoolMgr = null;

    /**
     * Created together with the manager in init and not cleared by close; it holds the loaded
     * driver, pool and function configs. getJDBCConnPoolConfigFromFile and getPoolInfo dereference
     * it, so they need init to have run.
     */
    private static IJDBCConnPoolAdmin _jdbcPoolAdmin = null;

    /**
     * Prefix shared by composeDataSourceName and getFunctionalAliasName, which add or strip it
     * together with one separator character.
     */
    public static final String JDBC_JNDI_CONTEXT = "java:webmethods/jdbc";

    public static IJDBCConnPoolMgr getConnPoolMgr()
    {
        return _jdbcPoolMgr;
    }

    public static IJDBCConnPoolAdmin getConnPoolAdmin()
    {
        return _jdbcPoolAdmin;
    }

    /**
     * Declares Exception rather than SQLException because the manager's lookup may throw more
     * broadly; init and getPoolInfo both use it to test whether an alias ended up with a live
     * pool.
     */
    public static IJDBCConnPool getConnPool(String alias) throws Exception
    {
        if (_jdbcPoolMgr == null)
            return null;

        return _jdbcPoolMgr.getConnPool(alias);
    }

    public static Connection getConnection(String alias) throws SQLException
    {
        if (_jdbcPoolMgr == null)
            return null;

        return (_jdbcPoolMgr.getConnection(alias));
    }

    public static Connection getConnection(String alias, int t) throws SQLException
    {
        if (_jdbcPoolMgr == null)
            return null;

        return (_jdbcPoolMgr.getConnection(alias, t));
    }

    public static void releaseConnection(String alias, Connection conn) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.releaseConnection(alias, conn);
    }

    public static void removeConnection(String alias, Connection conn) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.removeConnection(alias, conn);
    }

    public static void addCacheStatement(String alias, String handle, Connection conn, Statement stmt) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.addCacheStatement(alias, handle, conn, stmt);
    }

    public static Statement getCacheStatement(String alias, String handle, Connection conn) throws SQLException
    {
        if (_jdbcPoolMgr == null)
            return null;

        return (_jdbcPoolMgr.getCacheStatement(alias, handle, conn));
    }

    public static void removeCacheStatement(String alias, String handle, Connection conn) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.removeCacheStatement(alias, handle, conn);
    }

    /**
     * Closes the manager and drops it, so later delegate calls become no-ops. A following init
     * sees the null field and builds a fresh manager and admin instead of reusing the old ones.
     */
    public static void close() throws SQLException
    {
        _jdbcPoolMgr.close();

        _jdbcPoolMgr = null;
    }

    public static void removeConnPool(String alias) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.removeConnPool(alias);
    }

    public static void reinitAllPools() throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.reinitAllPools();
    }

    public static void reinitPool(String alias) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.reinitPool(alias);
    }

    /**
     * The false flag marks a real pool; testConnPool passes true for the same call.
     */
    public static void createConnPool(IJDBCDriverConfig driverCfg, IJDBCConnPoolConfig poolCfg, IJDBCFunctionConfig funcCfg) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.createConnPool(driverCfg, poolCfg, funcCfg, false);
    }

    // creates the pool with the test flag set
    public static void testConnPool(IJDBCDriverConfig driverCfg, IJDBCConnPoolConfig poolCfg, IJDBCFunctionConfig funcCfg) throws SQLException
    {
        if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.createConnPool(driverCfg, poolCfg, funcCfg, true);
    }

    /**
     * Order matters: configs are loaded and pools created before the admin is committed and the
     * manager started, and data sources are bound only after start. Any exception falls into the
     * catch, which still starts whatever pools exist and returns without logging the success
     * message.
     */
    public static void init() throws Exception
    {
        // Set only by the branch for aliases without a pool; it also decides whether distributed
        // locking tables are registered at the end.
        boolean createdDerbyTables = false;
        // Guards the Derby setup in the branch for aliases that do have a pool. The two flags are
        // independent, so one run can initialize the embedded database once from each branch.
        boolean embeddedInitialized = false;

        try
        {
            // create the offline JDBC pool alias for this IS instance
            JDBCOfflineConnectionMgr.createJDBCPoolAliasForISInstance( Server.getHomeDir().getAbsolutePath() );
            // Only the first call, or a call after close, builds the admin and manager. A repeated
            // init keeps them and reloads the configuration files into the existing admin.
            if (_jdbcPoolMgr == null)
            {
                JNDIContextHelper.init();
                _jdbcPoolAdmin = new JDBCConnPoolAdmin(Server.getConfDir());

                _jdbcPoolAdmin.setPasswordManager(OutboundPasswordManager.getPasswordManager());

                _jdbcPoolMgr = new JDBCConnPoolMgr();

                // Default login timeout in seconds, replaced only by a non-empty numeric property.
                // For example "45" gives 45, while "" or "abc" leaves 30.
                int timeout = 30;

                try
                {
                    String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
                    if (sTimeout != null && sTimeout.length() > 0)
                        timeout = Integer.parseInt(sTimeout);

                }
                catch (NumberFormatException e)
                {
                    // ignore, use default login timeout
                }

                // DriverManager's login timeout is JVM-wide, so it applies to every driver, not
                // only these pools.
                DriverManager.setLoginTimeout(timeout);
            }

            // Returns every function alias the admin holds after loading the files, including
            // those whose pool alias was reset to null during loading.
            IJDBCFunctionConfig[] funcalias = initJDBCConnConfig(_jdbcPoolAdmin);

            // Create JDBC pools
            boolean isSafeBoot = Server.isSafeBoot();

            for (int i = 0; i < funcalias.length; i++)
            {
                boolean funcRc = false;

                String poolalias = funcalias[i].getConnPoolAlias();
                // In safe boot the pool alias is discarded, so every function takes the else
                // branch below: it counts as a success and gets no pool or embedded database.
                if (isSafeBoot)
                {
                    poolalias = null;
                }
                IJDBCConnPoolConfig pconfig = null;

                if (poolalias != null && poolalias.length() > 0)
                {
                    try
                    {
                        // A pool alias the admin cannot resolve is cleared on the function.
                        // pconfig stays null, funcRc stays false and a critical error is logged
                        // below.
                        pconfig = _jdbcPoolAdmin.getConnPoolConfig(poolalias);
                    }
                    catch (Exception e)
                    {
                        funcalias[i].setConnPoolAlias(null);  // reset
                        pconfig = null;
                    }

                    if (pconfig != null)
                    {
                        String driveralias = pconfig.getDriverAlias();
                        if (driveralias != null && driveralias.length() > 0)
                        {
                            IJDBCDriverConfig dconfig = null;

                            try
                            {
                                dconfig = _jdbcPoolAdmin.getDriverConfig(driveralias);
                            }
                            catch (Exception e)
                            {
                                // Same handling one level down: an unknown driver is cleared from
                                // the pool config, no pool is created and the alias is logged as
                                // failed.
                                pconfig.setDriverAlias(null);  // reset
                                dconfig = null;
                            }

                            // The embedded database is initialized at most once here, and only
                            // when one of the three named aliases points at a pool whose driver
                            // class is the Derby embedded driver.
                            if (dconfig != null)
                            {
                                // create Derby Embedded DBMS, if necessary
                                if (((!isSafeBoot && "ISInternal".equals(funcalias[i].getName())) ||
                                     "Xref".equals(funcalias[i].getName()) ||
                                     "ISDashboardStats".equals(funcalias[i].getName()) ) &&
                                    "org.apache.derby.jdbc.EmbeddedDriver".equals(dconfig.getDriverClass()) &&
                                    embeddedInitialized == false)
                                {
                                    // initialize embedded database
                                    EmbeddedDBCreator.initializeEmbeddedDatabase(null);
                                    embeddedInitialized = true;
                                }
                                try
                                {
                                    // A failure here is swallowed; funcRc stays false, so the
                                    // alias is still reported as a critical error below instead of
                                    // aborting the other aliases.
                                    _jdbcPoolMgr.createConnPool(dconfig, pconfig, funcalias[i], false);
                                    funcRc = true;
                                }

                                catch (Exception e)
                                {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                else
                {
                    // An alias with no pool configured is not treated as a failure.
                    funcRc = true;

                    // Outside safe boot, the three named aliases with no pool get a warning and a
                    // Derby-backed pool of their own. The database itself is initialized only for
                    // the first of them.
                    if (isSafeBoot == false &&
                        ("ISInternal".equals(funcalias[i].getName()) ||
                         "Xref".equals(funcalias[i].getName()) ||
                         "ISDashboardStats".equals(funcalias[i].getName())) )
                    {
                        if (createdDerbyTables == false)
                        {
                            // create embedded derby database for ISInternal, Xref and ISDashboardStats function aliases
                            EmbeddedDBCreator.initializeEmbeddedDatabase(null);
                            createdDerbyTables = true;
                        }

                        JournalLogger.logWarning(2, 96, funcalias[i].getName());

                        EmbeddedDBCreator.createEmbeddedPool(funcalias[i].getName());
                    }
                }

                if (!funcRc)
                {
                    // Log critical error
                    JournalLogger.logCritical(1, 96, funcalias[i].getName());
                }
            }

            // Runs after every createConnPool attempt, so the manager starts with all pools that
            // could be built.
            _jdbcPoolAdmin.commit();
            _jdbcPoolMgr.start();

            // upgrade embedded derby database if necessary
            EmbeddedDBCreator.upgradeDerbyDatabase();

            // Only aliases that ended up with a pool get a data source in JNDI. An alias that
            // failed above is skipped, leaving no name bound for it.
            for (int i = 0; i < funcalias.length; i++)
            {
                String aliasNm = funcalias[i].getName();
                IJDBCConnPool pool = getConnPool(aliasNm);
                if (pool != null)
                {
                    JDBCConnDataSource ds = new JDBCConnDataSource(aliasNm);

                    bindToJNDIContext(aliasNm, ds);

                    // Log debug message
                    JournalLogger.logDebugPlus(6, 9999, 96, funcalias[i].getName());
                }
            }

            // register tables needed for distributed locking support
            if (createdDerbyTables == true)
            {
                // Runs only when the no-pool branch created the embedded database, not when a
                // configured pool already used Derby.
                DataStore.createDistributedLockingTables();
            }
        }
        catch (Exception ex)
        {
            // Log critical error
            JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
            // Undoes the admin's uncommitted changes. A failure during rollback is ignored so the
            // recovery below still runs.
            try
            {
                if (_jdbcPoolAdmin != null)
                {
                    _jdbcPoolAdmin.rollback();
                }
            }
            catch (Exception e)
            {
                // ignore
            }
            // Even after an error the manager is started, so pools created before the failure stay
            // usable. Each function alias still lacking a pool is logged individually.
            if (_jdbcPoolMgr != null)
            {
                _jdbcPoolMgr.start();
                if (_jdbcPoolAdmin != null)
                {
                    String[] aliases = _jdbcPoolAdmin.getAllFunctionAliases();

                    // some pools were not created successfully
                    for (int i = 0; i < aliases.length; i++)
                    {
                        if (_jdbcPoolMgr.getConnPool(aliases[i]) == null)
                        {
                            JournalLogger.logCritical(1, 96, aliases[i]);
                        }
                    }
                    _jdbcPoolAdmin.commit();
                }
            }
            else
            {
                // all pools failed to start
                JournalLogger.logCritical(1, 96, "All");
            }
            return;
        }

        // only log JDBC init message if we had no exceptions
        JournalLogger.logInfo(24, 25);
    }


    public static Hashtable<String, String> getJNDIEnvironment()
    {
        return JNDIContextHelper.getJNDIEnvironment();
    }

    /**
     * Builds the JNDI name for an alias; for example "ISInternal" gives
     * "java:webmethods/jdbc/ISInternal". getFunctionalAliasName reverses it.
     */
    public static String composeDataSourceName(String alias)
    {
        StringBuffer sb = new StringBuffer(JDBC_JNDI_CONTEXT);
        sb.append('/');
        sb.append(alias);

        return sb.toString();
    }

    /**
     * Strips the context and the character after it. For example "java:webmethods/jdbc/ISInternal"
     * is 20 prefix characters plus the slash, so substring(21) yields "ISInternal". Null or any
     * other string is returned unchanged.
     */
    public static String getFunctionalAliasName(String uri)
    {
        if (uri != null && uri.startsWith(JDBC_JNDI_CONTEXT))
            return uri.substring(JDBC_JNDI_CONTEXT.length()+1);
        else
            return uri;
     }

    /**
     * Loads three directories in a fixed order: drivers, then pools checked against drivers, then
     * functions checked against pools and drivers. Each stage is committed before the next reads
     * it back through getDriverConfig or getConnPoolConfig. An IOException from reading a file
     * propagates and stops the whole load.
     */
    private static IJDBCFunctionConfig[] initJDBCConnConfig(IJDBCConnPoolAdmin admin) throws SQLException, IOException
    {
        // Create all connection configuration
        String path = "./config/jdbc/driver" ;
        path = path.replace('/',File.separatorChar);
        File sdir = new File(Server.getHomeDir(), path) ;

        if(!sdir.exists())
        {
            // Missing directories are created, so a fresh installation loads nothing instead of
            // failing.
            sdir.mkdirs();
        }

        File f[] = sdir.listFiles();

        if(f != null)
        {
            for(int i=0; i<f.length; i++)
            {
                // Accepts any name containing ".xml", not only names ending with it, so
                // "a.xml.bak" is also read.
                if(f[i].getName().indexOf(".xml") >= 0 )
                {
                    // Read the configuration file
                    IDataXMLCoder coder = new IDataXMLCoder();
                    IData data = coder.readFromFile(f[i]);

                    // Create JDBC driver configuration
                    IJDBCDriverConfig driver = new JDBCDriverConfig();
                    driver.setFromData(data);

                    // Add driver
                    try
                    {
                        // A rejected driver is logged and skipped; loading continues with the next
                        // file.
                        admin.addDriverConfig(driver);
                    }
                    catch (Exception ex)
                    {
                        // Log critical error
                        JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
                    }
                }
            }
        }

        admin.commit();

        // Create all pool configuration
        path = "./config/jdbc/pool" ;
        path = path.replace('/',File.separatorChar);
        sdir = new File(Server.getHomeDir(), path) ;

        if(!sdir.exists())
        {
            sdir.mkdirs();
        }

        f = sdir.listFiles();
        PasswordManager pwMgr = admin.getPasswordManager();

        if(f != null)
        {
            for(int i=0; i<f.length; i++)
            {
                if(f[i].getName().indexOf(".xml") >= 0 )
                {
                    // Read the configuration file
                    IDataXMLCoder coder = new IDataXMLCoder();
                    IData data = coder.readFromFile(f[i]);

                    // Create connection pool configuration
                    IJDBCConnPoolConfig pool = new JDBCConnPoolConfig();
                    IJDBCDriverConfig   dvrcfg = null;

                    // Same order as getJDBCConnPoolConfigFromFile: the password manager is set
                    // before the data is applied.
                    pool.setPasswordManager(pwMgr);
                    pool.setFromData(data);

                    String dvralias = pool.getDriverAlias();

                    if (dvralias != null && dvralias.length() > 0)
                    {
                        try
                        {
                            // check the existence of driver
                            dvrcfg = admin.getDriverConfig(dvralias);
                        }
                        catch (Exception e)
                        {
                            // reset both driver and pool
                            pool.setDriverAlias(null);
                            dvrcfg = null;
                        }
                    }

                    // Add connection pool
                    try
                    {
                        admin.addConnPoolConfig(pool);

                        // create pool-driver association
                        if (dvrcfg != null)
                        {
                            admin.associateConnPool(pool, dvrcfg);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Log critical error
                        JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
                    }
                }
            }
        }

        admin.commit();

        // add all functional rules
        path = "./config/jdbc/function" ;
        path = path.replace('/',File.separatorChar);
        sdir = new File(Server.getHomeDir(), path) ;

        if(!sdir.exists())
        {
            sdir.mkdirs();
        }

        f = sdir.listFiles();

        if(f != null)
        {
            for(int i=0; i<f.length; i++)
            {
                if(f[i].getName().indexOf(".xml") >= 0 )
                {
                    // Read the configuration file
                    IDataXMLCoder coder = new IDataXMLCoder();
                    IData data = coder.readFromFile(f[i]);

                    // Create function alias configuration
                    IJDBCFunctionConfig function = new JDBCFunctionConfig();
                    IJDBCConnPoolConfig poolcfg = null;

                    function.setFromData(data);
                    String falias = function.getConnPoolAlias();

                    if (falias != null && falias.length() > 0)
                    {
                        String dvralias = null;

                        // One try covers both lookups, so a missing pool, a missing driver or a
                        // null driver alias all clear the function's pool alias. The function is
                        // still added without a pool association.
                        try
                        {
                            // check the existence of connection pool
                            poolcfg = admin.getConnPoolConfig(falias);
                            dvralias = poolcfg.getDriverAlias();
                            // also check the existence of driver
                            admin.getDriverConfig(dvralias);
                        }
                        catch (Exception e)
                        {
                            // reset both connection pool and function
                            function.setConnPoolAlias(null);
                            poolcfg = null;
                        }
                    }

                    // Add function alias
                    try
                    {
                        admin.addFunctionConfig(function);

                        // create function alias - connection pool association
                        if (poolcfg != null)
                        {
                            admin.associateFunction(function, poolcfg);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Log critical error
                        JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
                    }
                }
            }
        }

        // Read before the final commit, so the array includes the functions added by this call.
        IJDBCFunctionConfig[] functions = admin.getAllFunctionConfig();

        admin.commit();  // Really commit it.

        return functions;
    }

    /**
     * Like initJDBCConnConfig, the path is resolved against the server home directory. Only the
     * function directory is read here, and no pool or driver is checked.
     */
    public static IJDBCFunctionConfig[] getAllJDBCFunctionConfigFromFile() throws SQLException, IOException
    {
    	String path = "./config/jdbc/function";
    	path = path.replace('/', File.separatorChar);
    	File sdir = new File(Server.getHomeDir(), path);

    	if (!sdir.exists())
    		sdir.mkdirs();

    	File f[] = sdir.listFiles(new OnlyExt("xml"));

    	// Sized to the filtered file list, or to zero when listFiles returns null, so callers
    	// always get a non-null array.
    	IJDBCFunctionConfig[] functions = new IJDBCFunctionConfig[f != null ? f.length : 0];

    	if (f != null)
    	{
    		for (int i = 0; i < f.length; i++)
    		{
    			IDataXMLCoder coder = new IDataXMLCoder();
    			IData data = coder.readFromFile(f[i]);
    			IJDBCFunctionConfig function = new JDBCFunctionConfig();
    			IJDBCConnPoolConfig poolcfg = null;
    			function.setFromData(data);
    			function.getConnPoolAlias();

    			// The configs are only built from the files; nothing here adds them to the admin
    			// or checks their pool alias.
    			functions[i] = function;
    		}
    	}

    	return functions;
    }

    /**
     * The alias is used as the file name, "<alias>.xml", under the server home directory.
     */
    public static IJDBCFunctionConfig getJDBCFunctionConfigFromFile(String functionAlias) throws SQLException, IOException
    {
    	String path = "./config/jdbc/function";
    	path = path.replace('/', File.separatorChar);
    	// The file is always a fresh File object for "<alias>.xml", so the result depends only on
    	// reading that file.
    	File f = new File(new File(Server.getHomeDir(), path), functionAlias+".xml");

    	IJDBCFunctionConfig function =null;
    	if (f != null)
    	{
    		IDataXMLCoder coder = new IDataXMLCoder();
    		IData data = coder.readFromFile(f);

    		function = new JDBCFunctionConfig();
    		function.setFromData(data);
    	}

    	return function;
    }

    public static IJDBCConnPoolConfig getJDBCConnPoolConfigFromFile(String poolAlias) throws SQLException, IOException
    {
    	// Needs init to have created the admin.
    	PasswordManager pwMgr = _jdbcPoolAdmin.getPasswordManager();

    	String path = "./config/jdbc/pool";
    	path = path.replace('/', File.separatorChar);
    	// Like the other FromFile readers, the result is a standalone config built from
    	// "<alias>.xml" and is not registered with the admin.
    	File f = new File(new File(Server.getHomeDir(), path), poolAlias+".xml");

    	IJDBCConnPoolConfig connpool =null;
    	if (f != null) {
    		IDataXMLCoder coder = new IDataXMLCoder();
    		IData data = coder.readFromFile(f);

    		connpool = new JDBCConnPoolConfig();
    		connpool.setPasswordManager(pwMgr);
    		connpool.setFromData(data);
    	}

    	return connpool;
    }

    public static IJDBCDriverConfig getJDBCDriverConfigFromFile(String driverAlias) throws SQLException, IOException
    {
    	String path = "./config/jdbc/driver";
    	path = path.replace('/', File.separatorChar);
    	// The driver file name comes from the alias, matching the directory initJDBCConnConfig
    	// scans for drivers.
    	File f = new File(new File(Server.getHomeDir(), path), driverAlias+".xml");

    	IJDBCDriverConfig driver = null;
    	if (f != null) {
    		IDataXMLCoder coder = new IDataXMLCoder();
    		IData data = coder.readFromFile(f);

    		driver = new JDBCDriverConfig();
    		driver.setFromData(data);
    	}

    	return driver;
    }


   public static void bindToJNDIContext(String alias, JDBCConnDataSource ds) throws NamingException
    {
        // Read from a system property with a default of 60, unlike init, which reads the server
        // Config property with a default of 30. Integer.getInteger also falls back to 60 when the
        // property is not a number.
        int seconds = Integer.getInteger("watt.server.jdbc.loginTimeout", 60);

        try {
        	ds.setLoginTimeout(seconds);
        } catch (SQLException e) {
        	// Callers only handle NamingException, so the SQL failure is wrapped with its message
        	// and its original stack trace.
        	NamingException ne = new NamingException("java.lang.SQLException: " + e.getLocalizedMessage());
        	ne.setStackTrace(e.getStackTrace());
        	throw ne;
        }

        JNDIContextHelper.bindToJNDIContext(alias, ds, "jdbc");
    }

    /**
     * Writes status and, when available, connection counts for a function alias into the pipeline.
     * It probes the pool by borrowing and releasing one connection within waitTime.
     */
    public static void getPoolInfo(String fnAlias, int waitTime, IData pipeline) throws Exception
    {
       Connection conn = null;

       IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

       String[] aliases = admin.getAllFunctionAliases();

       boolean found = false;

       ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");

       for (String alias : aliases)
       {
          // The match ignores case; the configured spelling replaces the caller's so the pool
          // lookup below uses the exact registered alias.
          if (fnAlias.equalsIgnoreCase(alias))
          {
             fnAlias = alias;
             found = true;

             break;
          }
       }

       IDataCursor ic = pipeline.getCursor();

       // An unconfigured alias yields "Inactive" and a message, with no counts and no exception.
       if (!found)
       {
           // fnAlias not configured
           ic.insertAfter("status", "Inactive");

           String msg = BundleUtil.getString(bundle, "96.6");
           ic.insertAfter("message", msg);
           ic.destroy();

           return;
       }

       IJDBCConnPool pool = JDBCConnectionManager.getConnPool(fnAlias);

       // A configured alias without a live pool, for example one that failed during init, also
       // yields "Inactive" with a different message.
       if (pool == null)
       {
          ic.insertAfter("status", "Inactive");

          String msg = BundleUtil.getString(bundle, "96.7");
          ic.insertAfter("message", msg);
          ic.destroy();

          return;
       }

       try
       {
          // get pool connection
          conn = pool.getConnection(waitTime);

          ic.insertAfter("status", "Active");
       }
       catch (Exception e)
       {
          // On a failed probe the counts are still written and the cursor released before the
          // exception is rethrown, so the caller sees both the data and the error.
          ic.insertAfter("status", "Inactive");
          ic.insertAfter("minConnections",       String.valueOf(pool.getMinConnections()));
          ic.insertAfter("maxConnections",       String.valueOf(pool.getMaxConnections()));
          ic.insertAfter("totalConnections",     String.valueOf(pool.size()));
          ic.insertAfter("availableConnections", String.valueOf(pool.avail()));
          ic.destroy();

          throw e;
       }
       finally
       {
          // Runs on both paths; the probe connection is always handed back to the pool.
          if (conn != null)
          {
             // release pool connection
             pool.releaseConnection(conn);
          }
       }

       // Recorded after the probe connection has been released, so the counts reflect the pool
       // without the probe held.
       ic.insertAfter("minConnections",       String.valueOf(pool.getMinConnections()));
       ic.insertAfter("maxConnections",       String.valueOf(pool.getMaxConnections()));
       ic.insertAfter("totalConnections",     String.valueOf(pool.size()));
       ic.insertAfter("availableConnections", String.valueOf(pool.avail()));
       ic.destroy();
    }
    
    public static Context getJNDIContext(){
    	return JNDIContextHelper.getJNDIContext();
    }
}
