/*
 * Sets up and upgrades the server's embedded Derby database. createEmbeddedPool reuses or
 * registers a JDBC pool backed by the Derby embedded driver, saves its configuration as XML and
 * binds a functional alias to it when that alias has no pool yet. initializeEmbeddedDatabase and
 * handleIntegrationWithCDC set the CDBS.home.path system property and then pass the ISInternal and
 * CrossReference components to the DCC client to create or migrate. upgradeDerbyDatabase borrows a
 * connection through the ISInternal function and runs schema checks that add missing tables and
 * columns.
 */
package com.wm.app.b2b.server.jdbc;

import com.zallador.dcc.app.Client;
import com.zallador.dcc.app.Environment;
import com.zallador.dcc.comp.ActionType;
import com.zallador.dcc.comp.InstalledComponent;
import com.zallador.dcc.db.Credentials;
import com.zallador.dcc.db.DBMS;
import com.zallador.dcc.db.Derby;
import com.zallador.dcc.sql.ScriptSubstitutions;
import com.zallador.dcc.version.DCCVersion;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EmbeddedDBCreator
{
    public static final String DERBY_URL = "jdbc:derby:embedded;create=true";
    public static final String DERBY_POOL = "Embedded Database Pool";
    public static final String DERBY_DRV_NM = "Embedded Database Driver";
    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String DERBY_DATABASE_TYPE = "Derby";
    public static final String DERBY_USERNAME="APP";
    public static final String DERBY_PASSWORD="APP";
    private static final String JDBC_FN_NAME = "ISInternal";
    /**
     * Read and set only by initLogger.
     */
    private static boolean loggerInitialized = false;

    static {
        initLogger();
    }
    
    /**
     * The first call sets loggerInitialized to true, and later calls return at once; the method
     * does no other work.
     */
    public static void initLogger()
    {
    	if(loggerInitialized)
    	{
    		return;
    	}
    	loggerInitialized = true;
    }
    
    /**
     * Throws IllegalArgumentException when funcAlias has no function config, before any pool is
     * touched. The first configured pool whose driver class is the Derby embedded driver is
     * reused. Otherwise a new pool is created with the Derby URL, APP credentials, 0 to 10
     * connections and a 60000 idle timeout, and it is bound to the DERBY_DRV_NM driver.
     */
    public static final void createEmbeddedPool(String funcAlias)
        throws SQLException, IOException
    {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        File rootDir = new File(Server.getHomeDir(), "config");
        rootDir = new File(rootDir, "jdbc");
        IJDBCFunctionConfig funcCfg = admin.getFunctionConfig(funcAlias);
        if( funcCfg==null )
        {
            throw new IllegalArgumentException("Invalid functional alias: "+funcAlias);
        }
        
        boolean needNewDerbyPool = true;
        IJDBCConnPoolConfig[] poolCfgs = admin.getAllConnPoolConfig();
        IJDBCDriverConfig drvCfg = null;
        IJDBCConnPoolConfig poolCfg = null;
        // if there is a pool already using one of the derby drivers that we can use then use it
        for (IJDBCConnPoolConfig poolconfig: poolCfgs)
        {
            String drvAlias = poolconfig.getDriverAlias();
            // pools without a driver alias are skipped
            if (drvAlias == null || drvAlias.trim().length() == 0)
            {
                continue;
            }
            drvCfg = admin.getDriverConfig(drvAlias);
            if (drvCfg == null)
            {
                throw new IllegalStateException("Driver "+drvAlias+" in pool "+
                                                poolconfig.getName()+" has no configuration.");
            }
            // if the driver is a derby driver then we can use this pool
            if (DERBY_DRIVER.equals(drvCfg.getDriverClass())) 
            {
                needNewDerbyPool = false;
                poolCfg = poolconfig;
                break;
            }
        }
        
        // drvCfg is reloaded here because a loop that finds no match leaves it holding the last
        // pool's driver, which is not Derby.
        if( needNewDerbyPool )
        {
            // there is no embedded pool already so will create one. We will use the embedded driver
            poolCfg = admin.createConnPoolConfig();
            poolCfg.setName(DERBY_POOL);
            poolCfg.setURL(DERBY_URL);
            poolCfg.setIdleTimeout(60000);
            poolCfg.setMinConn(0);
            poolCfg.setMaxConn(10);
            poolCfg.setUserid(DERBY_USERNAME);
            poolCfg.setPassword(DERBY_PASSWORD);

            drvCfg = admin.getDriverConfig(DERBY_DRV_NM);
            if( drvCfg==null )
            {
                throw new IllegalStateException(
                    "Driver config is missing: "+DERBY_DRV_NM);
            }
        
            // The pool is added, associated with its driver and committed before its XML is
            // written. A failure in saveXML therefore leaves the committed pool without a file.
            admin.addConnPoolConfig(poolCfg);
            admin.associateConnPool(poolCfg, drvCfg);
            admin.commit();
            saveXML(new File(rootDir, "pool"), poolCfg.getName(), 
                    poolCfg.getAsData());
        }
        
        // Only a function whose pool alias is null or empty is bound. A function that already
        // points at any pool is left as it is, even when a Derby pool was just created.
        if( funcCfg.getConnPoolAlias()==null || 
            funcCfg.getConnPoolAlias().length()==0 )
        {
            admin.updateFunctionConfig(funcCfg);
            admin.associateFunction(funcCfg, poolCfg);
            saveXML(new File(rootDir, "function"), funcCfg.getName(), 
                    funcCfg.getAsData());
            admin.commit();
            
            // create the connection pool for the function
            JDBCConnectionManager.createConnPool(drvCfg, poolCfg, funcCfg);

        }
    }
    
    /**
     * Writes data to <rootDir>/<name>.xml. For example, a pool named "Embedded Database Pool"
     * under config/jdbc/pool gives config/jdbc/pool/Embedded Database Pool.xml.
     */
    private static void saveXML(File rootDir, String name, IData data)
        throws IOException
    {
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.writeToFile(new File(rootDir, name+".xml"), data);
    }

    /**
     * A value that is already set is kept. Otherwise the server's common DB directory is stored as
     * an absolute path. processComponent reads this property as the DCC install directory.
     */
    private static void setCDCHomeDirectory()
    {
        if( System.getProperty("CDBS.home.path")==null )
        {
            File f = Server.getResources().getCommonDbDir();
           	System.setProperty("CDBS.home.path",f.getAbsolutePath());
        }
    }

    /**
     * initialize the embedded database. This will setup all the DCC scripts etc.
     */
    public static final void initializeEmbeddedDatabase(String serverDir) throws Exception
    {
        // Must run before performMigration, because processComponent builds its Environment from
        // CDBS.home.path.
        setCDCHomeDirectory();
        
        try
        {
            performMigration(false);
        }
        catch (Exception e)
        {
            // Migration failures are logged and swallowed here, so the caller never sees them;
            // handleIntegrationWithCDC lets the same failures propagate.
            JournalLogger.logError(4, 96, e.getLocalizedMessage());
        }
    }

    public static void handleIntegrationWithCDC() throws Exception
    {
        setCDCHomeDirectory();
        performMigration(true);
    }

    /**
     * Creates the component when it is not installed, and migrates it when an update is possible.
     * When it is installed and cannot be updated, nothing is done. Errors from process are logged
     * and rethrown.
     */
    public static void processComponent(String componentName) throws Exception
    {
        Client client = new Client();
        // Each call builds a fresh client and a Derby DBMS with the same URL and APP credentials
        // as the embedded pool. If CDBS.home.path is unset, the Environment receives a null
        // directory.
        DBMS db = new Derby("jdbc:derby:embedded;create=true", new Credentials("APP", "APP"), null);
        String installDir = System.getProperty("CDBS.home.path");
        Environment environment = new Environment(installDir);

        InstalledComponent ic = client.getInstalledComponent(environment, db, componentName);

        ActionType actionType = null;

        if (ic == null)
        {
            actionType = ActionType.CREATE;
        }
        else
        {
            boolean canUpdate = client.canUpdate(environment,db, ic);

            if (canUpdate)
            {
                actionType = ActionType.MIGRATE;
            }
        }

        if (actionType != null)
        {
            try{
            client.process(environment, db, componentName, DCCVersion.LATEST, actionType, new ScriptSubstitutions());
            }catch(Exception ex)
			{
				// Logged here and then rethrown, so performMigration stops before processing the
				// next component.
				JournalLogger.logError(4, 96, ex.getLocalizedMessage());
				throw ex;
			}
        }
    }

    /**
     * ISInternal is processed before CrossReference. An exception from the first means the second
     * is never processed.
     */
    private static void performMigration(boolean inOffline) throws Exception
    {
		processComponent("ISInternal");
		processComponent("CrossReference");
    }

	/**
	 * Failures are logged, not thrown. Because a single try covers every step, the first failing
	 * step skips all later ones. The finally block releases resources in reverse order of
	 * acquisition, and each helper accepts null, so an early return still releases whatever was
	 * acquired.
	 */
	public static void upgradeDerbyDatabase()
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			IJDBCConnPool pool = com.wm.app.b2b.server.JDBCConnectionManager.getConnPool("ISInternal");
			// only the embedded (Derby) database is upgraded here
			if( pool.getDBVendor()!=0 )
				return;
			JournalLogger.logDebugPlus(2, 9999, 96, "Checking embedded database for objects that may need to be created.");
			// Borrowed through the ISInternal function alias; a null connection ends the upgrade
			// without logging.
			conn = getConnection();
			if( conn==null )
				return;
			stmt = conn.createStatement();
			// The helpers share one Statement, and each new execute closes the previous result set
			// under JDBC rules. Helpers receive rs by value, so the local rs here stays null and
			// each helper closes its own result set.
			addUserTasksLastUpdated(stmt, rs);
			addAccountLockingDetails(stmt, rs);
			addOAuthClientsAllowedGrants(stmt, rs);
			addOAuthClientsRequirePKCE(stmt, rs);
			addOAuthScopeDescription(stmt, rs);
			addNamespaceLockManager(stmt, rs);
			addOAuthScopeURLTemplates(stmt, rs);
			// Unlike the add steps, this runs on every upgrade without first checking the current
			// column type.
			modifyOAuthScopeValue(stmt);
		}
		catch (Exception ex)
		{
			JournalLogger.logError(4, 96, ex.getLocalizedMessage());
		}
		finally
		{
			closeResultSet(rs);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	private static void addUserTasksLastUpdated(Statement stmt, ResultSet rs) throws SQLException
	{
		// The join on TABLEID=REFERENCEID returns a row only if IS_USER_TASKS has a LAST_UPDATED
		// column. No row means the column is added as BIGINT.
		stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_USER_TASKS'"
				+ " AND COLUMNNAME='LAST_UPDATED' AND TABLEID=REFERENCEID");
		rs = stmt.getResultSet();
		if( rs.next() == false )
		{
			JournalLogger.logInfo(3, 96, "IS_USER_TASKS.LAST_UPDATED");
			stmt.execute("ALTER TABLE IS_USER_TASKS" + " ADD COLUMN LAST_UPDATED BIGINT");
		}
		rs.close();
	}

	private static void addAccountLockingDetails(Statement stmt, ResultSet rs) throws SQLException
	{
		// With no COLUMNNAME filter, any column of IS_ACCOUNT_LOCKING_DETAILS produces a row, so
		// this checks whether the table exists. If it does not, the table is created, keyed by
		// USER_ID.
		stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_ACCOUNT_LOCKING_DETAILS'"
				+ " AND TABLEID=REFERENCEID");
		rs = stmt.getResultSet();
		if( rs.next() == false )
		{
			JournalLogger.logInfo(3, 96, "IS_ACCOUNT_LOCKING_DETAILS");
			stmt.execute("CREATE TABLE IS_ACCOUNT_LOCKING_DETAILS (\r\n"
					+ "  USER_ID        \t\t\t\tVARCHAR(128) NOT NULL,\r\n"
					+ "  FIRST_LOGIN_FAILED_TIME       BIGINT,\r\n"
					+ "  LAST_LOGIN_FAILED_TIME        BIGINT,\r\n"
					+ "  NUMBER_OF_FAILED_ATTEMPTS     INTEGER,\r\n"
					+ "  LOCKING_STATUS                CHAR(1),\r\n"
					+ "  PRIMARY KEY (USER_ID)\r\n"
					+ ")");
		}
		rs.close();
	}

	private static void addOAuthClientsAllowedGrants(Statement stmt, ResultSet rs) throws SQLException
	{
		// Same pattern as the LAST_UPDATED check: a missing ALLOWED_GRANTS column is added as
		// SMALLINT with no NOT NULL constraint.
		stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_OAUTH_CLIENTS'"
				+ " AND COLUMNNAME='ALLOWED_GRANTS' AND TABLEID=REFERENCEID");
		rs = stmt.getResultSet();
		if( rs.next() == false )
		{
			JournalLogger.logInfo(3, 96, "IS_OAUTH_CLIENTS.ALLOWED_GRANTS");
			stmt.execute("ALTER TABLE IS_OAUTH_CLIENTS" + " ADD COLUMN ALLOWED_GRANTS SMALLINT");
		}
		rs.close();
	}

	private static void addOAuthClientsRequirePKCE(Statement stmt, ResultSet rs) throws SQLException
	{
		stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_OAUTH_CLIENTS'"
				+ " AND COLUMNNAME='REQUIRE_PKCE' AND TABLEID=REFERENCEID");
		rs = stmt.getResultSet();
		if( rs.next() == false )
		{
			JournalLogger.logInfo(3, 96, "IS_OAUTH_CLIENTS.REQUIRE_PKCE");
			stmt.execute("ALTER TABLE IS_OAUTH_CLIENTS" + " ADD COLUMN REQUIRE_PKCE SMALLINT");
		}
		rs.close();
	}

	private static void addOAuthScopeDescription(Statement stmt, ResultSet rs) throws SQLException
	{
		stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_OAUTH_SCOPE'"
				+ " AND COLUMNNAME='SCOPE_DESCRIPTION' AND TABLEID=REFERENCEID");
		rs = stmt.getResultSet();
		if( rs.next()==false )
		{
			JournalLogger.logInfo(3, 96, "IS_OAUTH_SCOPE.SCOPE_DESCRIPTION");
			stmt.execute("ALTER TABLE IS_OAUTH_SCOPE"
					+ " ADD SCOPE_DESCRIPTION VARCHAR(2048)");
		}
		rs.close();
	}

	private static void addOAuthScopeURLTemplates(Statement stmt, ResultSet rs) throws SQLException
	{
		// An SQL failure is reported through Server.logError before being rethrown.
		// upgradeDerbyDatabase then logs it a second time and skips modifyOAuthScopeValue.
		try
		{
			stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_OAUTH_SCOPE'"
		               + " AND COLUMNNAME='SCOPE_URL_TEMPLATES' AND TABLEID=REFERENCEID");
			rs = stmt.getResultSet();
			if( rs.next()==false )
			{
				JournalLogger.logInfo(3, 96, "IS_OAUTH_SCOPE.SCOPE_URL_TEMPLATES");
				stmt.execute("ALTER TABLE IS_OAUTH_SCOPE"
						+ " ADD SCOPE_URL_TEMPLATES BLOB");
			}
			rs.close();
		}
		catch (SQLException sqle)
		{
			Server.logError(sqle);
			throw sqle;
		}
	}

	private static void modifyOAuthScopeValue(Statement stmt) throws SQLException
	{
		// Logged before the ALTER runs, so the entry appears even when the change fails.
		JournalLogger.logInfo(3, 96, "IS_OAUTH_SCOPE.SCOPE_VALUE");
		try
		{
			stmt.execute("ALTER TABLE IS_OAUTH_SCOPE"
					+ " ALTER COLUMN SCOPE_VALUE SET DATA TYPE BLOB");
		}
		catch (SQLException sqle)
		{
			Server.logError(sqle);
			throw sqle;
		}
	}


	private static void addNamespaceLockManager(Statement stmt, ResultSet rs) throws SQLException
	{
		// With no REFERENCEID join or column filter, the query returns rows whenever a table named
		// IS_KV_STORE exists, one for each catalog column. An empty result means the table is
		// absent, and it is created with a composite primary key.
		stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns WHERE TABLENAME='IS_KV_STORE'");
		rs = stmt.getResultSet();
		if( rs.next()==false )
		{
			JournalLogger.logInfo(3, 96, "IS_KV_STORE");
			stmt.execute("CREATE TABLE IS_KV_STORE(\r\n"
					   + "LOGICALSERVERNAME  VARCHAR(512),\r\n"
					   + "ENTRYNAME          VARCHAR(512),\r\n"
					   + "VALUESOBJECT       BLOB,\r\n"
					   + "CONSTRAINT IS_KVSTORE_PK PRIMARY KEY (LOGICALSERVERNAME, ENTRYNAME)\r\n"
					   + ")");
		}
		rs.close();
	}

	private static Connection getConnection() throws SQLException
	{
		return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
	}

	/**
	 * Accepts null. Release failures are logged rather than thrown, so they cannot replace an
	 * error already handled in upgradeDerbyDatabase.
	 */
	private static void releaseConnection(Connection conn)
	{
		try
		{
			if (conn != null)
				JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
		}
		catch (SQLException e)
		{
			JournalLogger.logError(4, 96, e.getLocalizedMessage());
		}
	}
	
	private static void closeResultSet(ResultSet rs)
	{
		if (rs == null)
		{
			return;
		}
		try
		{
			rs.close();
		}
		catch (SQLException sqle)
		{
			Server.logError(sqle);
		}
	}
	
	/**
	 * Skips a statement that is already closed. Close failures are dropped without logging, unlike
	 * in closeResultSet.
	 */
	private static void closeStatement(Statement stmt)
	{
		if (stmt == null)
			return;
		
		try
		{
			if (!stmt.isClosed())
			{
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			//Ignore
		}
	}

}
