package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConfig;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.cmd.CmdLineProcessor;
import com.wm.app.b2b.server.migrate.cmd.CmdLineToolMigrationDriver;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.dom.DOMUtil;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This migrator replaces the old hostname with the new hostname
 * in the IS internal, core audit and process audit tables of the destination database.
 * The old hostname comes from the command line or, if not given there,
 * from the server-id value in the source AuditConfig.xml.
 * The new hostname comes from the command line or, if not given there, from the local host.
 * The port of each server id is read from the server.cnf file of the respective installation.
 * Nothing is updated if the old and new hostname are the same.
 */
public class ServerIdMigrator extends MigrationBase
{
	/**
	 * Shared by all instances and filled once in the static block. It maps each table name to the
	 * columns to rewrite.
	 */
	private static HashMap<String, ArrayList<String>> columnsOfTable = new HashMap<String, ArrayList<String>>();
	
	private static final String TBL_IS_USER_TASKS = "IS_USER_TASKS";
	
	// Key tables being scanned
	private static final String TBL_WMDOCUMENT = "WMDOCUMENT";
	private static final String TBL_WMSERVICE = "WMSERVICE";
	private static final String TBL_WMSERVICE4X = "WMSERVICE4X";
	private static final String TBL_WMSERVICEACTIVITYLOG = "WMSERVICEACTIVITYLOG";
	private static final String TBL_WMSERVICEASSOC = "WMSERVICEASSOC";
	private static final String TBL_WMSERVICECUSTOMFLDS = "WMSERVICECUSTOMFLDS";
	private static final String TBL_WMRULEDIST = "WMRULEDIST";
	private static final String TBL_PRA_PROCESS_STEP = "PRA_PROCESS_STEP";
	private static final String TBL_PRTTIMERENTRY = "PRTTIMERENTRY";
	
	// Hostname column of the user tasks table
	private static final String COL_TARGET = "TARGET";
	// Server id column of the audit tables
	private static final String COL_SERVERID = "SERVERID";
	
	/**
	 * One list instance is shared by every table that uses it, so changing it affects all of those
	 * tables.
	 */
	private static final ArrayList<String> colHostnameList = new ArrayList<String>(Arrays.asList(new String[] {COL_TARGET }));
	private static final ArrayList<String> colServerIdList = new ArrayList<String>(Arrays.asList(new String[]{COL_SERVERID}));
	
	private static final String XML_EXT = ".xml";
	private static final String AUDIT_CONFIG_FILE_NAME = "AuditConfig.xml";
	private static final String SERVER_CNF = "server.cnf";
	private static final String EMBEDDED_POOL_ALIAS = "Embedded Database Pool";
	private static final String IS_INTERNAL_ALIAS = "ISInternal";
	private static final String IS_CORE_AUDIT_ALIAS = "ISCoreAudit";
	private static final String PROCESS_AUDIT_ALIAS = "ProcessAudit";
	/**
	 * Public so that other code can refer to this key by name.
	 */
	public static final String CONFIRM_SERVERID_MIGRATE = "isSelected";
	private static final String KEY_SERVER_PORT = "watt.server.port";

	private InstallationData installationData = null;
	private String oldServerId = null;
	private String oldHostname = null;
	private String newServerId = null;	
	private String newHostname = null;
	
	// IS tables to scan and update
	private static final String[] isInternalTables = new String[]{TBL_IS_USER_TASKS};
	private static final String[] coreAuditTables = new String[]{TBL_WMDOCUMENT, TBL_WMSERVICE, TBL_WMSERVICE4X, TBL_WMSERVICEACTIVITYLOG, TBL_WMSERVICEASSOC, TBL_WMSERVICECUSTOMFLDS};
	private static final String[] processAuditTables = new String[] {TBL_WMRULEDIST, TBL_PRA_PROCESS_STEP, TBL_PRTTIMERENTRY};
	
	/**
	 * Every name in isInternalTables, coreAuditTables and processAuditTables needs an entry here,
	 * or updateComponent fails for that table.
	 */
	static
	{	
		//Populate the hash map with key as [tablename] and value as corresponding column name
		columnsOfTable.put(TBL_IS_USER_TASKS, colHostnameList);
		
		columnsOfTable.put(TBL_WMDOCUMENT, colServerIdList);
		columnsOfTable.put(TBL_WMSERVICE, colServerIdList);
		columnsOfTable.put(TBL_WMSERVICE4X, colServerIdList);
		columnsOfTable.put(TBL_WMSERVICEACTIVITYLOG, colServerIdList);
		columnsOfTable.put(TBL_WMSERVICEASSOC, colServerIdList);
		columnsOfTable.put(TBL_WMSERVICECUSTOMFLDS, colServerIdList);
		
		columnsOfTable.put(TBL_WMRULEDIST, colServerIdList);
		columnsOfTable.put(TBL_PRA_PROCESS_STEP, colServerIdList);
		columnsOfTable.put(TBL_PRTTIMERENTRY, colServerIdList);
	}
	/**
	 * Gathers the old and new server information and, if the hostname changed,
	 * updates the hostname in the tables of each database.
	 * @param inputData input arguments
	 */
	public void migrate(IData inputData) throws MigrationException 
	{
		// Must be set before the gather and update methods run, because they all read the source
		// and destination directories from it.
		installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		boolean succesful = false;

		try
		{
			// Runs first so that hostnames given on the command line take precedence. The gather
			// methods only fill in values that are still empty.
			checkCmdLineArgs();
			// Short-circuit order matters. If the old server info cannot be gathered, the new
			// server info is never read and no table is touched.
			if(gatherOldServerInfo() && gatherNewServerInfo()){
				// nothing to update if new hostname and old hostname are the same
				if(!newHostname.equals(oldHostname)) {
					// Initialize JDBC connections
					initializeJDBC();

					// Perform the update for each database
					updateIsInternalTables();
					// Each component runs with its own connection and commit. A core audit update
					// that has already committed stays in place even if a later component throws.
					updateIsCoreAuditTables();
					updateProcessAuditTables();
				}
			}else{
				MigrationUtil.recordMessage("serverIdMigratorFailed");
				return;	
			}

			// Also reached when the old and new hostnames are equal, so an unchanged hostname
			// still counts as a successful migration.
			succesful = true;
		}
		catch(Exception e)
		{
			MigrationException me = new MigrationException(e.getLocalizedMessage());
			StackTraceElement[] ste = e.getStackTrace();
			me.setStackTrace(ste);
			
			throw me;
		}
		
		MigrationEvent event = null;
		
		if(succesful)
		{
			MigrationUtil.recordMessage("serverIdMigratorSuccessfulMsg");
	
			event = new MigrationEvent(migratorBean.getName(), "Server ID/Hostname update is successful", "serverIdMigratorEndSuccessMsg");
        	MigrationApp.addMigrationEvent(event);
		}
		else
		{
            MigrationUtil.recordMessage("serverIdMigratorFailedMsg");
	            
	        event = new MigrationEvent(migratorBean.getName(), "Server ID/Hostname update failed", "serverIdMigratorEndSuccessMsg");
        	MigrationApp.addMigrationEvent(event);
		}
	}
	
	private boolean gatherOldServerInfo()
	{
		try {
			if(Strings.isEmpty(oldHostname)){//no source hostname in cmd line, read the server id from AuditConfig.xml
				File sourceIsDir = new File(installationData.getSrcDir());
				File fileAuditConfig = new File(new File(DirectoryProvider.getConfigDir(sourceIsDir),"auditing"),AUDIT_CONFIG_FILE_NAME);
				if(!fileAuditConfig.exists()) {
					MigrationUtil.recordError("serverIdMigratorAuditConfigNotFound", new Object[] {AUDIT_CONFIG_FILE_NAME});
					return false;
				}
				Document doc = DOMUtil.getDocumentFromFile(fileAuditConfig);
				Element root = doc.getDocumentElement();
				NodeList caches = root.getElementsByTagName("server-id");
				int count = caches.getLength();
				if(count > 1){// found more than one server id, log it and use the last one
					MigrationUtil.recordDebugMessage("serverIdMigratorOldServerIdNotFound", new Object[] {AUDIT_CONFIG_FILE_NAME});
				}
				// If several server-id elements exist, each iteration overwrites the last, so the
				// final element in document order wins.
				for (int i = 0; i < count; i++)
				{
					Element cache = (Element)caches.item(i);
					oldServerId = cache.getTextContent();
				}
				if(Strings.isEmpty(oldServerId)){//found no Old server id in AuditConfig.xml
					MigrationUtil.recordMessage("serverIdMigratorOldServerIdNotFound", new Object[] {AUDIT_CONFIG_FILE_NAME});
					return false;
				}
				// Keeps only the text before the first colon. For example, "host1:5555" gives the
				// old hostname "host1". A value with no colon is used whole as the hostname.
				String[] oldServerInfo = oldServerId.split(":");
				oldHostname = oldServerInfo[0];
			}
			else{// hostname comes from cmd line, port from the source server.cnf
				File sourceIsDir = new File(installationData.getSrcDir());
				File serverCnf = new File(DirectoryProvider.getConfigDir(sourceIsDir),SERVER_CNF);
				if(serverCnf.exists())
				{
					Properties props = new Properties();
					props.load(new FileInputStream(serverCnf));
					String port = props.getProperty(KEY_SERVER_PORT);
					// The port comes from the source installation. If the property is absent,
					// getProperty returns null and concat throws a NullPointerException, which
					// this method does not catch.
					oldServerId = oldHostname.concat(":").concat(port);
				}else{//ERROR case, source server.cnf must exists.
					MigrationUtil.recordMessage("serverIdMigratorSrcServerCnfNotFound", new Object[] {SERVER_CNF});
					return false;
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			MigrationUtil.recordError("serverIdMigratorExceptionLog", new Object[] {e.getLocalizedMessage()});
			//the error is logged and the migration goes on
			return true;
		}
		return true;
	}
	
	private boolean gatherNewServerInfo()
	{
		try {
			// Only the hostname falls back to the local host. The port is always taken from the
			// destination server.cnf.
			if(Strings.isEmpty(newHostname))//not coming from cmd line, use the local host
				newHostname = Config.getLocalHost().getHostName();
			File destIsDir = new File(installationData.getDestDir());
			File serverCnf = new File(DirectoryProvider.getConfigDir(destIsDir),SERVER_CNF);
			if(serverCnf.exists())
			{
				Properties props = new Properties();
				props.load(new FileInputStream(serverCnf));
				String port = props.getProperty(KEY_SERVER_PORT);
				newServerId = newHostname.concat(":").concat(port);
			}else{//ERROR case, destination server.cnf must exists.
				MigrationUtil.recordMessage("serverIdMigratorDestServerCnfNotFound", new Object[] {SERVER_CNF});
				return false;
			}
		} catch (IOException e) {
			MigrationUtil.recordError("serverIdMigratorExceptionLog", new Object[] {e.getLocalizedMessage()});
			//the error is logged and the migration goes on
		}
		return true;
	}
	
	private void updateIsInternalTables() throws MigrationException
	{
		Connection _conn = null;

		try
		{
			String connPoolAlias = getConnectionPoolAlias(IS_INTERNAL_ALIAS);
			//check if the connection Pool is embedded
			if(Strings.isEmpty(connPoolAlias)||EMBEDDED_POOL_ALIAS.equalsIgnoreCase(connPoolAlias)){
				MigrationUtil.recordMessage("serverIdMigratorNoJdbcAliasFound", new Object[] {IS_INTERNAL_ALIAS});
				return;
			}

			JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(IS_INTERNAL_ALIAS,getMigrationTargetCustomJarPaths());

			// For ISInternal a missing connection manager or connection is fatal and aborts the
			// migration. The core audit and process audit updates only log the same condition and
			// return.
			if(connMgr == null)
			{
				MigrationUtil.recordError("serverIdMigratorNoConnectionManagerFound", new Object[] {IS_INTERNAL_ALIAS});
				throw new MigrationException(MigrationUtil.formatMessage("serverIdMigratorNoConnectionManagerFound", new Object[] {IS_INTERNAL_ALIAS}));
			}

			_conn = connMgr.getConnection();

			if(_conn == null)
			{
				MigrationUtil.recordError("serverIdMigratorNoConnectionFound", new Object[] {IS_INTERNAL_ALIAS});
				throw new MigrationException(MigrationUtil.formatMessage("serverIdMigratorNoConnectionFound", new Object[] {IS_INTERNAL_ALIAS}));
			}

			updateComponent(_conn, IS_INTERNAL_ALIAS, isInternalTables);

			// All tables of this component are committed together, once, after every update has
			// run.
			_conn.commit();
		}
		catch(Exception e)
		{
			MigrationEvent event = new MigrationEvent(migratorBean.getName(), IS_INTERNAL_ALIAS, MigrationUtil.formatMessage("serverIdMigratorUpdateTblFailed", new Object[] 
					{IS_INTERNAL_ALIAS, e.getLocalizedMessage()}), false, e.getLocalizedMessage(), e);
	        MigrationApp.addMigrationEvent(event);
		    
			if(e instanceof MigrationException){
				throw (MigrationException) e;
			}
			
			MigrationException me = new MigrationException(e.getLocalizedMessage());
			StackTraceElement[] ste = e.getStackTrace();
			me.setStackTrace(ste);
			
			//For sql exceptions display all the error messages
			if(e instanceof SQLException)
			{
				String errorMessage = null;
				SQLException sqlex = (SQLException)e;

				// Walks the whole chain of SQLExceptions so that each driver message is logged,
				// not only the first.
				do
				{
					errorMessage = sqlex.getLocalizedMessage();
					MigrationUtil.recordError("serverIdMigratorExceptionLog", new Object[] {errorMessage});
					sqlex = sqlex.getNextException();
				}
				while(sqlex != null);
			}

			throw me;
		}
		finally
		{
			try
			{
				if(_conn != null)
					_conn.close();
			}
			catch(SQLException e)
			{
			}
		}
	}
	
	private void updateIsCoreAuditTables() throws MigrationException
	{
		Connection _conn = null;

		try
		{
			String connPoolAlias = getConnectionPoolAlias(IS_CORE_AUDIT_ALIAS);
			//check if the connection Pool is embedded
			if(Strings.isEmpty(connPoolAlias)||EMBEDDED_POOL_ALIAS.equalsIgnoreCase(connPoolAlias)){
				MigrationUtil.recordMessage("serverIdMigratorNoJdbcAliasFound", new Object[] {IS_CORE_AUDIT_ALIAS});
				return;
			}

			JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(IS_CORE_AUDIT_ALIAS,getMigrationTargetCustomJarPaths());

			if(connMgr == null)
			{
            	MigrationUtil.recordMessage("serverIdMigratorNoConnectionManagerFound", new Object[] {IS_CORE_AUDIT_ALIAS});
				return;
			}

			_conn = connMgr.getConnection();

			if(_conn == null)
			{
            	MigrationUtil.recordMessage("serverIdMigratorNoConnectionFound", new Object[] {IS_CORE_AUDIT_ALIAS});
				return;
			}

           	updateComponent(_conn, IS_CORE_AUDIT_ALIAS, coreAuditTables);

			_conn.commit();
		}
		catch(SQLException e)
		{
			MigrationUtil.recordWarning("serverIdMigratorExceptionLog", new Object[] {e.getLocalizedMessage()});
		}
		catch(Exception e)
		{
			throw constructMigrationException(IS_CORE_AUDIT_ALIAS, e);
		}
		finally
		{
			try
			{
				if(_conn != null)
					_conn.close();
			}
			catch(SQLException e)
			{
			}
		}
	}
	
	private void updateProcessAuditTables() throws MigrationException
	{
		Connection _conn = null;

		try
		{
			String connPoolAlias = getConnectionPoolAlias(PROCESS_AUDIT_ALIAS);
			//check if the connection Pool is embedded
			if(Strings.isEmpty(connPoolAlias)||EMBEDDED_POOL_ALIAS.equalsIgnoreCase(connPoolAlias)){
				MigrationUtil.recordMessage("serverIdMigratorNoJdbcAliasFound", new Object[] {PROCESS_AUDIT_ALIAS});
				return;
			}

			JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(PROCESS_AUDIT_ALIAS,getMigrationTargetCustomJarPaths());

			if(connMgr == null)
			{
            	MigrationUtil.recordMessage("serverIdMigratorNoConnectionManagerFound", new Object[] {PROCESS_AUDIT_ALIAS});
				return;
			}

			_conn = connMgr.getConnection();

			if(_conn == null)
			{
            	MigrationUtil.recordMessage("serverIdMigratorNoConnectionFound", new Object[] {PROCESS_AUDIT_ALIAS});
				return;
			}

           	updateComponent(_conn, PROCESS_AUDIT_ALIAS, processAuditTables);

			_conn.commit();
		}
		catch(SQLException e)
		{
			MigrationUtil.recordWarning("serverIdMigratorExceptionLog", new Object[] {e.getLocalizedMessage()});
		}
		catch(Exception e)
		{
			throw constructMigrationException(PROCESS_AUDIT_ALIAS, e);
		}
		finally
		{
			try
			{
				if(_conn != null)
					_conn.close();
			}
			catch(SQLException e)
			{
			}
		}
	}
	
	/**
	 * Updates specified "hostname" column value with new hostname, if it matched with specified hostname
	 * 
	 * @param _conn - Database connection
	 * @param isComponentAlias - component Name
	 * @param isComponentTables - tables to update
	 * @throws SQLException 
	 */
	private void updateComponent(Connection _conn, String isComponentAlias, String[] isComponentTables) throws SQLException
	{
   		PreparedStatement _stmt = null;
  		String query = null;
  		
		for(int tblIdx = 0; tblIdx < isComponentTables.length; tblIdx++)
		{
			// Every table passed in must have an entry in columnsOfTable. An unmapped table yields
			// null here and fails on size().
			ArrayList<String> columns = columnsOfTable.get(isComponentTables[tblIdx]);
			for(int colIdx = 0; colIdx < columns.size();colIdx++)
			{
				// Table and column names come only from the fixed arrays and map above. The
				// hostnames, or the server ids for the server id column, are bound as parameters.
				// Only rows whose column equals the old value exactly are changed. For example, a TARGET of "oldhost" becomes
				// "newhost", while "oldhost:5555" is not equal to it and is left alone.
				query = "UPDATE " + isComponentTables[tblIdx] + " SET " + columns.get(colIdx) + "=? WHERE " + columns.get(colIdx) + "=?";
				MigrationUtil.recordDebugMessage("serverIdMigratorExceptionLog", new Object[] {query});
				_stmt = _conn.prepareStatement(query);
				boolean isServerIdCol = COL_SERVERID.equals(columns.get(colIdx));
				_stmt.setString(1, isServerIdCol ? newServerId : newHostname);
				_stmt.setString(2, isServerIdCol ? oldServerId : oldHostname);
			    int count = _stmt.executeUpdate();
			    
			    // A count of zero is not an error. It only means no row held the old hostname.
			    if(count > 0)
			    {
                   	MigrationUtil.recordMessage("serverIdMigratorHostnameUpdated", new Object[] {isComponentTables[tblIdx], isComponentAlias});
                   	
           	        MigrationEvent event = new MigrationEvent(migratorBean.getName(), isComponentTables[tblIdx], MigrationUtil.formatMessage("serverIdMigratorUpdateTblSuccess", isComponentTables[tblIdx]));
                	MigrationApp.addMigrationEvent(event);
			    }
			    else
				{
                	MigrationUtil.recordMessage("serverIdMigratorNoUpdateTbl", new Object[] {isComponentTables[tblIdx], newHostname});
				}
			}
		}
	}

	/**
	 * Records a failed-update event for the component and returns an exception carrying the
	 * original stack trace. The caller decides whether to throw it.
	 */
	private MigrationException constructMigrationException(String componentAlias, Exception e)
	{
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), componentAlias, MigrationUtil.formatMessage("serverIdMigratorUpdateTblFailed", new Object[] 
				{componentAlias, e.getLocalizedMessage()}), false, e.getLocalizedMessage(), e);
        MigrationApp.addMigrationEvent(event);

		MigrationException me = new MigrationException(e.getLocalizedMessage());
		StackTraceElement[] ste = e.getStackTrace();
		me.setStackTrace(ste);
		
		return me;
	}
	
    /**
     * Method initializes destination directory JDBC manager
     */
	private void initializeJDBC() throws MigrationException
	{
		try
		{
		// Set source to destination so we can run update statements in destination db
			JDBCOfflineConnectionMgr.init(installationData.getDestDir(), false, MigrationUtil.getBufferedReader(),getMigrationTargetCustomJarPaths());
		}
		catch(Exception ex)
		{
			MigrationUtil.recordError("cleanupMigratorInitJDBCMsg", new Object[] {ex.getLocalizedMessage()}, ex);
			throw new MigrationException(ex);
		}
	}
	
    /**
     * Gets the connection pool alias associated with the specified function alias.
     * @param alias The JDBC function alias.
     * @return The connection pool alias.
     * @throws IOException An I/O error occurred.
     */
    private String getConnectionPoolAlias(String alias) throws IOException
    {
    	// Reads the function config from the destination installation. A missing file yields null,
    	// which callers treat the same as an embedded pool.
    	File file = DirectoryProvider.getJDBCFunctionDir(new File(installationData.getDestDir()));
        file = new File(file, alias + XML_EXT);

        if(!file.exists())
            return null;

        IJDBCFunctionConfig config = JDBCOfflineConfig.loadFnConfig(file);
        MigrationUtil.recordDebugMessage("serverIdMigratorConnPoolLog", new Object[]{alias, config.getConnPoolAlias()});
        return config.getConnPoolAlias();
    }
    private void checkCmdLineArgs()
    {
    	UserFeedbackProvider feedbackProvider = MigrationApp.getUserFeedbackProvider();
 
		// Only the command-line driver supplies hostnames. With any other provider both stay null
		// and the defaults apply: the source AuditConfig.xml for the old hostname and the local
		// host for the new one.
		if(feedbackProvider instanceof CmdLineToolMigrationDriver)
		{
			CmdLineToolMigrationDriver migrationDriver = ((CmdLineToolMigrationDriver) feedbackProvider);
			CmdLineProcessor cmdLineProcessor = migrationDriver.getCmdLineProcessor();
			
			// Either key may be absent, which leaves that hostname null so the fallback lookup is
			// used.
			oldHostname = (String) cmdLineProcessor.getArgsKeyValue().get("-oldHostName");
			newHostname = (String) cmdLineProcessor.getArgsKeyValue().get("-newHostName");
		}
	}
}
