package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.diagnostic.DiagUtil;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduleDB {
    public static final int VERSION = 0;
    private static long gTimeout = 30000; // timeout for acquiring a connection from the pool
    public static final boolean AUTOCOMMIT = true;
    public static final boolean NOAUTOCOMMIT = false;

    /** 
     * database vendor type of the ISInternal pool
     */
    private static int gDBType = 0;

    /**
     * Contains current tasks running for the server
     */
    private static Set<String> runningTasks = new CopyOnWriteArraySet();

    public static final String LIKE_ESCAPE_CHARACTER = "$";

    //This counter keeps track of scheduler threads running
    private static AtomicInteger schedulerThreadCount = new AtomicInteger();

    //Reference to the quiesce handler
    private static SchedulerQuiesceHandler schedulerQuiesceHandler = ScheduleManager.getSchedulerQuiesceHandler();

    //Pool used to read task rows with a timeout
    private static ExecutorService executorFixedPool = Executors.newFixedThreadPool(5);

    // name of the task table
    public static final String tasks = "IS_USER_TASKS";

    public static String formatMessage(int code, Object[] args) {

    	// format the message from the scheduler bundle
    	String msg = BundleUtil.getString(BundleUtil.getBundle(SchedBundle.class.getName()), SchedBundle.getBundleCodeAsString(code), args);
    	return msg;
    }

    public static String formatMessage(int code) {

    	// format the message from the scheduler bundle
    	String msg = BundleUtil.getString(BundleUtil.getBundle(SchedBundle.class.getName()), SchedBundle.getBundleCodeAsString(code));
    	return msg;
    }

    public static void setDBType(int dbType) {
    	// Only vendor codes 0 through 8 are accepted. Any other code throws without changing
    	// gDBType.
    	if(dbType == 0 ||
    	   dbType == 1 ||
    	   dbType == 2 ||
    	   dbType == 3 ||
    	   dbType == 4 ||
    	   dbType == 5 ||
    	   dbType == 6 ||
    	   dbType == 7 ||
    	   dbType == 8) {
    		gDBType = dbType;
    	} else {
    		// If the DB Type is not a supported vendor type, throw an IllegalArgumentException.
    		throw new IllegalArgumentException(formatMessage(SchedBundle.SCHED_DB_INVALID_DB_VENDOR_TYPE, new Object[]{dbType}));
    	}
    }

    public static String selectMinIntervalString() {
        return SQLStatements.selectMinIntervalString();
    }

    public static String selectInvalidTasksString() {
        return SQLStatements.selectInvalidTasksString();
    }

    public static void initializeSQLStrings() {
        SQLStatements.initializeSQLStrings(gDBType);
    }

    public static final String insertString() {
        return SQLStatements.insertString();
    }

    public static final String updateString() {
        return SQLStatements.updateString();
    }

    public static final String deleteTaskString() {
        return SQLStatements.deleteTaskString();
    }

    public static final String CountNoOfChildTasksString() {
        return SQLStatements.CountNoOfChildTasksString();
    }

    public static final String deletesubtasksString() {
        return SQLStatements.deletesubtasksString();
    }

    public static final String updatestatusString() {
        return SQLStatements.updatestatusString();
    }

    public static final String dumpString() {
        return SQLStatements.dumpString();
    }

    public static final String deleteDeletedString() {
        return SQLStatements.deleteDeletedString();
    }

    public static final String taskidsString(boolean running) {
        return SQLStatements.taskidsString(running);
    }

    public static final String alltasksString() {
        return SQLStatements.alltasksString();
    }

    public static final String alltasksThisISString() {
        return SQLStatements.alltasksThisISString();
    }

    public static final String selecttaskString() {
        return SQLStatements.selecttaskString();
    }

    public static final String selectminnextrunString() {
        return SQLStatements.selectminnextrunString();
    }

    public static final String selectforupdateString() {
        return SQLStatements.selectforupdateString();
    }

    public static final String updateRunningTasksOnShutdownString() {
        return SQLStatements.updateRunningTasksOnShutdownString();
    }

    public static final String selectChildState() {
        return SQLStatements.selectChildState();
    }

    public static final String unPinString() {
        return SQLStatements.unPinString();
    }

    public static final String updatePinnableNodesString() {
        return SQLStatements.updatePinnableNodesString();
    }
    
    public static final String deleteChildTask() {
        return SQLStatements.deleteChildTask();
    }

    public static final String selectminnextrunQuiesceString() {
    	return SQLStatements.selectminnextrunQuiesceString();
    }

    public static final String selectforupdateQuiesceString() {
    	return SQLStatements.selectforupdateQuiesceString();
    }


    /*
    Begin Table Definition.  This is an internal structure 
    that specifies what the table looks like. It is used to
    build the query/update strings.
    */

    /**
     * Column specification for the table.
     */
    public static final String[] columns = {
	"UUID",		      // String, primary key
	"DESCRIPTION", 	      // String
    "SERVICE", 	      // String
	"TARGET", 	      // String
	"RUNASUSER", 	      // String
	"RUNFROMEND",         // Integer 0/1 (no/yes)
	"TASKTYPE", 	      // Integer 0/1/2 (one-time/simple/mask)
	"STARTTIME", 	      // Timestamp, written as null
	"ENDTIME", 	      // Timestamp, written as null
	"TIMEINTERVAL",       // Long, used for Simple  
	"MONTHMASK", 	      // Integer, used for Mask
	"DAYOFWEEKMASK",      // Integer, used for Mask
	"DAYOFMONTHMASK",     // Integer, used for Mask
	"HOURMASK",	      // Integer, used for Mask
	"MINUTEMASK",	      // Long, set/clear bits 0-59
	"STATE", 	      // Integer, 0(ACTIVE)/1(RUNNING)/2(SUSPENDED)/3(DELETED)
	"RUNNINGON", 	      // String
	"UUIDREF", 	      // String, UUID of the parent task.
	"NEXTRUN", 	      // Timestamp, written as null
	"LATENESS",	      // long, milliseconds
	"LATENESSACTION", // Integer, 0(SKIP)/1(NEXTRUN)/2(SUSPEND)
    "LASTERROR",      // String, error message from last run
    "LASTSTACKTRACE", // String, stacktrace from last run
    "INPUTS",         // Blob (bytes), input parameters
    "INCLUDECLUSTERNODES",  // String, string of nodes the task can be pinned to
    "INTERNALTASK",  // String(Y N), indicates an internal service
    "START_AT",		  // Long, start time
    "END_AT",		  // Long, end time
    "RUN_AT",		  // Long, next run time
    "LAST_UPDATED"    // Long, last time this scheduled task was updated

    };

    /**
     * Integer positions for the various columns.
     */
    public static final int COL_STRING_UUID	   =  1;
    public static final int COL_STRING_DESC	   =  2;
    public static final int COL_STRING_SVC	   =  3;
    public static final int COL_STRING_TARGET	   =  4;
    public static final int COL_STRING_USER	   =  5;
    public static final int COL_INTEGER_RFE	   =  6;
    public static final int COL_INT_TYPE	   =  7;

    public static final int COL_TIMESTAMP_START	   =  8;
    public static final int COL_TIMESTAMP_END	   =  9;
    public static final int COL_LONG_INTERVAL	   = 10;
    public static final int COL_INT_MONTHMASK	   = 11;
    public static final int COL_INT_DOWMASK	   = 12;
    public static final int COL_INT_DOMMASK	   = 13;
    public static final int COL_INT_HOURMASK	   = 14;
    public static final int COL_LONG_MINMASK	   = 15;

    public static final int COL_INT_STATE	   = 16;
    public static final int COL_STRING_ON	   = 17;
    public static final int COL_STRING_UUIDREF	   = 18;
    public static final int COL_TIMESTAMP_NEXTRUN  = 19;

    public static final int COL_LONG_LATENESS	   = 20;
    public static final int COL_INT_ACTION	   = 21;
    public static final int COL_STRING_LASTERROR   = 22;
    public static final int COL_STRING_LASTSTACKTRACE=23;
    public static final int COL_BIN_INPUTS         = 24;

    public static final int COL_INCLUDE_CLUSTER_NODES = 25;
    public static final int COL_INTERNAL_TASK      = 26;    
    public static final int COL_START_AT      = 27;
    public static final int COL_END_AT      = 28;
    public static final int COL_RUN_AT      = 29;
    public static final int COL_LAST_UPDATED      = 30;

    /** 
     * Returns the list of columns to be inserted or updated
     */
    public static final String enumerateColumns() {
	StringBuffer sb = new StringBuffer();
	sb.append(columns[0]);
	for (int i = 1; i < columns.length; i++) {
	    sb.append(", ").append(columns[i]);
	}
	return sb.toString();
    }

    /** 
     * Returns the list of "values" to be inserted.
     * Useful for simplifying sql insert string creation.
     */
    public static final String enumerateValues() {
	StringBuffer sb = new StringBuffer();
	sb.append('?');
	for (int i = 1; i < columns.length; i++) {
	    sb.append(", ").append('?');
	}
	return sb.toString();
    }

    //End Table Definition.



    /**
     * Reference to the JDBCConnPool for the ISInternal alias
     */
    private static IJDBCConnPool gPool = null;

    /**
     * The logical node name of this server
     */
    private static String logicalHostName = null;
    private static boolean schedulerInitialized = false; 

    public static boolean isSchedulerInitialized(){
    	return schedulerInitialized;
    }

    /**
     * Initialize the DBScheduler
     */
    public static boolean init()
	throws SQLException, IOException, ServiceException {
	// Set the DriverManager login timeout, unless it has
	// been set by someone else.
	
        if ( DriverManager.getLoginTimeout() == 0 ) {
            int timeout = 10; // default to 10 second wait
            try {
                String sTimeout =
                    Config.getProperty("watt.server.jdbc.loginTimeout");
                if ( sTimeout != null && sTimeout.length() > 0 ) {
                    timeout = Integer.parseInt(sTimeout);
                }
            } catch (NumberFormatException e) {
            }

            DriverManager.setLoginTimeout(timeout);
        }


	// get our ISInternal JDBC connection pool
	try {
	    gPool = JDBCConnectionManager.getConnPool("ISInternal");
	} catch ( Exception e ) {
            // this should never happen - use a warning
	    JournalLogger.logWarning(SchedBundle.SCHED_DB_W_NOPOOL, 137);
            Server.logError(e); // see what that exception was
	}
	// Without the ISInternal pool the scheduler cannot work, so init fails hard here rather than
	// returning false.
	if ( gPool == null ) {
	    throw new IllegalStateException(formatMessage(SchedBundle.SCHED_DB_NO_ISINTERNAL_POOL));
	}

	// statement used to test pool connections
	gPool.setTestConnStatement("SELECT COUNT(*) FROM IS_OAUTH_SCOPE");

	// get our DB type
	gDBType = gPool.getDBVendor();

	// - get the logical hostname for the cluster
	// - initialize SQL statement strings
	// - add the local copies of $all tasks if we're clustered

	Connection c = null;
	// Order matters: the node name must be known before the SQL strings are built and the $all
	// children are rebuilt. The children are rebuilt in one transaction and committed together.
	try {
	    logicalHostName = ScheduleManager.getNodeName();
	    initializeSQLStrings();
	    if(ClusterManager.isClusterAware()){
	    	c = getConnection(false);
	        updateAllTargetTask(c,true);
	        c.commit();
	    }
	    // update MaxWait
	    updateMaxWait();

	} catch (Exception e) {
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_C_INITFAIL,
		137, e.getMessage());
            Server.logError(e); // see what that exception was
	    // Any failure here discards the connection, with a rollback, and reports init as failed.
	    return false;
	} finally {
	    if (c != null){
		releaseConnection(c);
	    }
	}

	    String prodVersion = Build.getVersion().replaceFirst("\\.0\\.0$", "");
	    JournalLogger.logInfo(SchedBundle.DEBUG, 137,
		"IS " + prodVersion + ", scheduler version: " + VERSION);

	    if(ScheduleManager.debugEnabled()){
            ScheduleManager.debug("starting time migration ...");
	}

        // Time columns are migrated before any task is read through the new START_AT, END_AT and
        // RUN_AT columns. A migration failure fails init.
        try {
            TimeMigrator tm = new TimeMigrator(gDBType);
            JournalLogger.logInfo(SchedBundle.DEBUG, 137, "checking DB level");
            tm.checkDBLevel();

            if(ScheduleManager.debugEnabled()){
            	ScheduleManager.debug("time migrator: " + tm);
            }

            boolean isTesting = false;

            tm.migrateTimes(isTesting); // upgrade time columns
        } catch (Exception ex) {
            Server.logError(ex);
            return false;
        } // end of upgrade time columns

	// check table for rows marked as running for this host
	// and recover rows of it
	if ( ScheduleManager.debugEnabled() ) {
	    ScheduleManager.debug("init(): Checking Invalid Tasks ");
	}
    // Rows left running on this node by a previous run are recovered only after migration. Only
    // then is the scheduler marked initialized.
    checkInvalidTasks();

	if ( ScheduleManager.debugEnabled() ) {
	    ScheduleManager.debug("Invalid tasks check completed ");
	}

	schedulerInitialized = true;
	return true;
    }

    /**
     * This opens an embedded Derby connection directly, outside the pool. The caller must close
     * it, because releaseConnection assumes a pooled connection.
     */
    static Connection getDerbyConnection(boolean autocommit) throws SQLException {
        Connection c = null;
        java.util.Properties props = new Properties();

        try {
	        c = DriverManager.getConnection("jdbc:derby:embedded", props);
            if ( c == null && ScheduleManager.debugEnabled() ) {
                ScheduleManager.debug("ScheduleDB.getConnection() Couldn't get connection to Derby");
            }
            if ( c != null) {
                c.setAutoCommit(autocommit);
            }
        } catch (SQLException e) {
            if ( ScheduleManager.debugEnabled() ) {
                ScheduleManager.debug("ScheduleDB.getConnection() Exception: " + e.getMessage());
            }
            Server.logError(e);
            throw e;
        }
        if ( c == null ) {
                throw new SQLException(formatMessage(SchedBundle.SCHED_DB_NO_CONNECTION));
        }
	    return c;
    }
    /**
     * Get a connection to the database
     */
    static Connection getConnection() throws SQLException {
        return getConnection(AUTOCOMMIT); 
    }

    /**
     * Get a connection to the database
     */
    static Connection getConnection(boolean autocommit) throws SQLException {
	Connection c = null;
	if ( gPool == null ) {
	    throw new SQLException(formatMessage(SchedBundle.SCHED_DB_NO_ISINTERNAL_POOL));
	}
	try {
	    // The wait is bounded by gTimeout, which is 30000 ms.
	    c = gPool.getConnection((int)gTimeout);
            // Autocommit is set only when it differs from what was asked for. releaseConnection
            // restores true before a connection is returned to the pool.
            if (c != null && autocommit != c.getAutoCommit()) {
                c.setAutoCommit(autocommit);
            }
	} catch (SQLException e) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.getConnection() Exception: " + e.getMessage());
	    }
            Server.logError(e);
	    // A connection obtained before the failure is discarded, not returned to the pool.
	    removeConnection(c);    
	    throw e;
	}
	if ( c == null ) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.getConnection() Couldn't get connection from Pool");
	    }
	    throw new SQLException(formatMessage(SchedBundle.SCHED_DB_NO_CONNECTION, new Object[]{gPool.getPoolName()}));
	}
	return c;
    }

    /**
     * Release a connection back to the database
     */
    static void releaseConnection(Connection c) {
	try {
        //explicitly reset the autocommit flag to true, so that no
        //connection handed out later keeps autocommit=false.
        if(gDBType != 0){
            if(!c.isClosed()){
                c.setAutoCommit(true);
            }
        }else{
            if(!c.isClosed() && !((JDBCConnection)c).isDirty()){
                c.setAutoCommit(true);
            }
        }
	    gPool.releaseConnection(c);
	    if ( ScheduleManager.debugEnabled() ) {
		    ScheduleManager.debug("ScheduleDB.releaseConnection() done");
	    }
	} catch (SQLException e) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.releaseConnection() Exception: " + e.getMessage());
	    }
            Server.logError(e);
	    // If the reset or the release fails, the connection is discarded instead.
	    removeConnection(c);
	}
    } 

    /**
     * Remove a connection from the database and don't put it back
     */
    static void removeConnection(Connection c) {
        // A null connection is ignored, so callers may pass whatever they hold after a failed
        // getConnection.
        if ( c == null ) return;
        // Make sure there's no partially committed transaction in the connection
        try {
            // Uncommitted work on a non-autocommit connection is rolled back before the connection
            // is dropped. Rollback errors are only logged.
            if ( !c.isClosed() && !c.getAutoCommit() ) {
                c.rollback();
            }
        } catch (SQLException e) {
            if ( ScheduleManager.debugEnabled() ) {
                ScheduleManager.debug("ScheduleDB.removeConnection() Rollback Exception: " + e.getMessage());
            }
            Server.logError(e);
        }
	try {
	    gPool.removeConnection(c);
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.removeConnection() done");
	    }
	} catch (SQLException e) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.removeConnection() Close Exception: " + e.getMessage());
	    }
            Server.logError(e);
	}
    } 


    /**
     * Add tasks for '$all'.  Called only from init().
     */
    private static void updateAllTargetTask(Connection c, boolean init) 
	throws SQLException, IOException, ServiceException {

	// update external tasks
    	if ( ScheduleManager.debugEnabled() ) {
    		ScheduleManager.debug("ScheduleDB.updateAllTargetTasks(): updating external tasks ...");
    	}
	// External and internal tasks are read separately, because the query binds "N" or "Y" for the
	// internal flag. Only $all tasks, matched ignoring case, are rebuilt for this node.
	ScheduledTask[] tasks = getTasks(c, false, false);
	updateAllTargetTask(c,init, tasks);

	// update internal tasks
    	if ( ScheduleManager.debugEnabled() ) {
    		ScheduleManager.debug("ScheduleDB.updateAllTargetTasks(): updating internal tasks ...");
    	}
	tasks = getTasks(c, true, false);
	updateAllTargetTask(c, init, tasks);
    }

    // helper for the above
    private static void updateAllTargetTask(Connection c, boolean init, ScheduledTask[] tasks) 
	throws SQLException, IOException, ServiceException {
	if ( ScheduleManager.debugEnabled() ) {
	    ScheduleManager.debug("ScheduleDB.updateAllTargetTasks(): updating tasks ...");
	}

	for (int i = 0;i<tasks.length;i++) {
	    if (tasks[i].getTarget().equalsIgnoreCase("$all")) {
		addTheTaskInTheDB(tasks[i],c);
	    }
	}
    }

    /**
     * Dump the scheduler db to the debug log.
     */
    public static void dumpDatabase() {
	Connection c = null;
	Statement s = null;
	try {
	    c = getConnection();
	    s = c.createStatement();
	    ResultSet rs = s.executeQuery(dumpString());
	    int r=0;
	    while(rs.next()){
		for(int i=1;i<=columns.length;i++){
		    Object o = rs.getObject(i);
		    ScheduleManager.debug("Row["+r+"]['"+columns[i-1]+"']="+o);
		}
		r++;
	    }
	    if(rs!=null)
		rs.close();
	} catch (Exception e) {
	    ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + e.getMessage());
            Server.logError(e);
	} finally {
	    if(c!=null){
		releaseConnection(c);
		try{
		    // The statement is closed only when a connection was obtained.
		    s.close();
		}
		catch (SQLException e) {
		    ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + e.getMessage());
	    Server.logError(e);
		}
	    }
	}
    }

    /**
     * Called during graceful shutdown of IS.  
     * Updates the tasks that are running on this node.
    */
    static void performShutdownTasks() throws Exception {

	// update entries for tasks that are running when the server was shutdown
	updateRunningTasksOnShutdown();
    }

    /**
     * Update the tasks marked as running on this node.
     */
    static void updateRunningTasksOnShutdown() throws Exception {

	Connection c = null;
	PreparedStatement s = null;
	try {
	    // All rows marked running on this node, matched by its upper-case name, are updated in one
	    // statement at shutdown.
	    c = getConnection(AUTOCOMMIT); 
	    String localhost = ScheduleManager.getNodeName().toUpperCase();
	    String query = updateRunningTasksOnShutdownString();
	    s = c.prepareStatement(query);
	    s.setString(1,localhost);

	    int count = s.executeUpdate();
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("updateRunningTasksOnShutdown: Updated the Task: "+count);
	    }
	} catch (Exception e) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("updateRunningTasksOnShutdown: Exception updating the Task: "
		    + e.getMessage());
	    }
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_STATUS,
		137, e.getMessage());
            Server.logError(e);

	    throw e;
	} finally {
	    if (c != null) {	
		releaseConnection(c);
	    }
	}
    }


    /**
     * Delete the child tasks targeted at this node.
     */
    static void deleteAllTaskFromDb() throws SQLException {
	Connection c = null;
	try {
	    c = getConnection();

        ScheduledTask[] tasks = getTasks(c,false);
        for(ScheduledTask task : tasks){
        	try {
        		// Only child rows (non-null UUIDREF) targeted at this exact node name are deleted.
        		// A lookup failure for one task is logged and the loop goes on.
        		if( task.getUUIDRef() != null && ScheduleManager.getNodeName().equals(task.getTarget()) ){
        			deleteTaskFromDb(task, c);
        		}
        	} catch (CMException e) {
                Server.logError(e);
			} catch (UnknownHostException e) {
                Server.logError(e);
			} 
        }
    }  catch (SQLException e) {
	    removeConnection(c); 
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_STATUS,
		137, e.getMessage());
        Server.logError(e);
	    throw e;
	} finally {
	    if (c != null)
		releaseConnection(c);
	} 
    } 
    /**
     * Remove the tasks marked as deleted.
     */
    public static void deleteDeleted() {
	Connection c = null;
	Statement s = null;
	try {
	    c = getConnection();
	    s = c.createStatement();
	    // Rows marked deleted are purged in one statement. A failure is logged, not thrown.
	    s.execute(deleteDeletedString());
	    JournalLogger.logInfo(SchedBundle.SCHED_DB_I_DELETE,
				137);
	}catch (Exception e) {
	    JournalLogger.logInfo(SchedBundle.SCHED_DB_E_DELETE,
				137,e.getMessage());
            Server.logError(e);
        removeConnection(c);
	    c = null;
	} finally {
	    if (c != null){
		releaseConnection(c);
		try{
		    s.close();
		}
		catch (SQLException e) {

		    if ( ScheduleManager.debugEnabled() ) {
			ScheduleManager.debug("ScheduleDB.dumpDatabase: exception: " + e.getMessage());
		    }
                    Server.logError(e);
		}
	    }
	} 
    }

    /**
     * Run the next task in the database, if we can get it.
     * @return the number of ms until the next run
     */
    public static long runNextTask() {
	Connection c = null;
	PreparedStatement s = null;
	boolean svcAdded = false;
	ResultSet rs = null;
	long maxWait = ScheduleManager.getMaxWait();

	try {
	    c = getConnection(AUTOCOMMIT);
	    long now = System.currentTimeMillis();
	    String selectmin;
	    // For DB type 0, the earliest next run is fetched first and then used as the first
	    // parameter of the select-for-update. Other types select due tasks directly with one
	    // query.
	    if(gDBType == 0 ){ //look up the earliest next run first
		// In quiesce mode, only tasks enabled by the quiesce handler may run. If none are enabled,
		// the method returns maxWait without querying.
		if(QuiesceModeManager.getInstance().isQuiesceMode()){
		    Set<String> output = ScheduleManager.getSchedulerQuiesceHandler().getAllEnabledTask();
		    if(output==null || output.size() == 0){
			if ( ScheduleManager.debugEnabled() ) {
			    ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
		    }
		    return maxWait;
	    }
			selectmin = selectminnextrunQuiesceString();
	} else {
			selectmin = selectminnextrunString();
		}
		if(ScheduleManager.debugEnabled()){
			ScheduleManager.debug("ScheduleDB.runNextTask() : Min Query ::"+selectmin);
		}
		s = c.prepareStatement(selectmin);
		s.setString(1, logicalHostName.toUpperCase(Locale.getDefault()));
        s.setLong(2,System.currentTimeMillis());
        // The LIKE pattern matches this node's name inside the INCLUDECLUSTERNODES string,
        // delimited by ';'. Underscores and percent signs in the name are escaped so they match
        // only themselves. For example, "node_1" becomes "%;node$_1;%".
        s.setString(3, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");
		rs = s.executeQuery();
		Long nextrun = null;
		try {
		    if (rs.next()) {
			nextrun = rs.getLong(1);
		    } else {
			if ( ScheduleManager.debugEnabled() ) {
			    ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
			}
			return maxWait;
		    }
		} finally {
		    if(rs != null){rs.close();}
		    if(s != null){s.close();}
		}
	    // A missing or non-positive minimum run time is not a valid time, so the method waits
	    // maxWait.
	    if (nextrun==null || nextrun.longValue()<=0){
			return maxWait;//we don't have valid time. return maxwait.
		}else{
			String su = selectforupdateString();
			if(ScheduleManager.debugEnabled()){
				ScheduleManager.debug("ScheduleDB.runNextTask() : Query ::"+su);
			}
		    s = c.prepareStatement(su,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		    s.setLong(1,nextrun.longValue());
		    s.setString(2, logicalHostName.toUpperCase(Locale.getDefault())); 
		    s.setLong(3,System.currentTimeMillis());
		    s.setString(4, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");
		}
	    } else {
			String su = null;
			if(QuiesceModeManager.getInstance().isQuiesceMode()){
				Set<String> output = ScheduleManager.getSchedulerQuiesceHandler().getAllEnabledTask();
				if(output==null || output.size() == 0){
					if ( ScheduleManager.debugEnabled() ) {
						ScheduleManager.debug("ScheduleDB.runNextTask(): no tasks scheduled");
		    }
		    return maxWait;
	    }
				su = selectforupdateQuiesceString();
			} else {
				su = selectforupdateString();
			}

			if ( ScheduleManager.debugEnabled() ) {
				ScheduleManager.debug("ScheduleDB.runNextTask(): Selecting Task(s) Node " + logicalHostName + 
					" @ " + new Timestamp(now));
				ScheduleManager.debug("ScheduleDB.runNextTask() : Query ::"+su);
			}
		
		// The host, time and pin pattern are bound twice. The select-for-update statement expects
		// each set of values in two places.
		s = c.prepareStatement(su);
		s.setString(1, logicalHostName.toUpperCase(Locale.getDefault())); 
		s.setLong(2, now);
			s.setString(3, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");
		s.setString(4, logicalHostName.toUpperCase(Locale.getDefault()));
		s.setLong(5, now);
			s.setString(6, "%;" + ScheduleDB.escape(logicalHostName, LIKE_ESCAPE_CHARACTER) + ";%");
	    }

	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.runNextTask(): Selecting Task(s) Node " + logicalHostName + 
		    " @ " + new Timestamp(now));
	    }
	    rs = s.executeQuery();
	    if (!rs.next()) {
		if ( ScheduleManager.debugEnabled() ) {
		    ScheduleManager.debug("ScheduleDB.runNextTask():No tasks scheduled");
		}
		return maxWait;
	    }
		int numTasks = 0;
		List<ScheduledTask> selectedTasks = new ArrayList();
	    do{
	    	ScheduledTask task = getTaskFromResultSet(rs);
	    	if ( ScheduleManager.debugEnabled() ) {
			    ScheduleManager.debug("ScheduleDB.runNextTask(): Task from DB: " + task);
			}
			selectedTasks.add(task);
	    }while (rs.next());
		rs.close();
		s.close();
		if (ScheduleManager.debugEnabled()) {
			ScheduleManager.debug("ScheduledDB.runNextTask(): Number of Tasks Selected:" + selectedTasks.size());
		}
		for(ScheduledTask task : selectedTasks){
			// expired and not running: suspend
			if (task.isExpired() && task.getState() != 1 ) {
				if ( ScheduleManager.debugEnabled() ) {
					ScheduleManager.debug("ScheduleDB.runNextTask():Expired Task " + task.getUUID() + 
						" endTime: " + new Date(task.getEnd()));
				}
				task.setState(2);
				updateTheTaskInTheDB(task);
				schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
				continue;
			}
			//If the service no longer exists or has unresolved references, suspend the task
			boolean ignoreReferenceValidationErrors = Config.getBooleanProperty(false, "watt.server.scheduler.ignoreReferenceValidationErrors");
			if(!ignoreReferenceValidationErrors){
				String topLevelService = task.getService();
				if(!Namespace.current().nodeExists(NSName.create(topLevelService))){
					task.setState(2);
					String message = formatMessage(SchedBundle.SCHED_DB_UNKNOWN_SERVICE, new Object[]{new String(topLevelService)});
					String hostPort = logicalHostName + ":" + Config.getProperty("watt.server.port");
					message = "(" + hostPort + ")" + message;
					task.setState(2);
					task.setError(message, "");
					updateTheTaskInTheDB(task);
					schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
					JournalLogger.logError(SchedBundle.SCHED_DB_NO_SUCH_SVC_LOADED, 137, topLevelService);
					// A missing top-level service returns 0 right away, skipping the remaining
					// selected tasks, so the caller polls again immediately.
					return 0;
				}
				try{
					List<String> unresolvedRefs = new ArrayList<String>();
					NSUtil.checkDependency(topLevelService,unresolvedRefs);
					if(unresolvedRefs.isEmpty() == false){
						StringBuilder tmp = new StringBuilder();
						for(int i=0;i < unresolvedRefs.size();i++){
							tmp.append(unresolvedRefs.get(i));
							if(i+1 != unresolvedRefs.size()){
								tmp.append(",");
							}
						}
						task.setState(2);
						String message = formatMessage(SchedBundle.SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES, new Object[]{new String(tmp.toString())});
						// The message is cut to 256 characters before it is stored as LASTERROR.
						message = ScheduleUtil.truncate(message, 256);
						task.setState(2);
						task.setError(message, "");
						updateTheTaskInTheDB(task);
						schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
						JournalLogger.logError(SchedBundle.SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES,137,tmp.toString());
						continue;
					}
				}catch(Exception e){
					//skip the task if its dependencies cannot be checked
					Server.logError(e);
					continue;
				}
			}
			// Disable the task if the user is not enabled at the time of execution
			User user = UserManager.getUser(task.getUser());
			long minSleepTime;
					if (user != null) {
			if( !user.isEnabled() ){
					task.setState(2);
					task.setError(formatMessage(SchedBundle.SCHED_DB_DISABLED_USER, new Object[]{task.getUser()}), "");
					updateTheTaskInTheDB(task);
					schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
					continue;
			}else{
					now = System.currentTimeMillis(); // reset
					//Check for last run here
					long delta = task.getNextRun() - now;
				// The sleep is capped by maxWait. The same value is passed to
				// ThreadManager.runTarget when the task is launched. If the task is not yet due,
				// the method returns this value, and the remaining selected tasks wait for the
				// next pass.
				minSleepTime = Math.min(maxWait, delta);
					// A positive delta means the task is not due yet, because the row passed the
					// query but its run time, re-read now, is still in the future.
					if (delta > 0L){
					if ( ScheduleManager.debugEnabled() ) {
							ScheduleManager.debug("ScheduleDB.runNextTask(): sleeping for " + minSleepTime);
					}
					return minSleepTime;
				} // end recheck from DB
					//Check for lateness here
				// -delta is how late the task is; lateness is a duration; just compare its value to zero.
				long lateness = task.getLateness();
				if ( ScheduleManager.debugEnabled() ) {
						ScheduleManager.debug("ScheduleDB.runNextTask() Lateness: "+lateness);
				}
				try{
					long nextRun = 0L;
					// delta is negative once the run time has passed, so -delta is how late the
					// task is. For example, a next run at 10:00:00.000 checked at 10:00:05.000
					// gives a delta of -5000. With a lateness of 3000 the task counts as late. A
					// lateness of 0 or less never triggers a lateness action.
					if ( -delta > lateness && lateness > 0){
						switch(task.getLatenessAction()){
						// Action 0 (SKIP) only logs here, then falls through to run the task as
						// usual.
						case 0:
							if ( ScheduleManager.debugEnabled() ) {
								ScheduleManager.debug("ScheduleDB.runNextTask() task is late; not rescheduled");
							}
							break;
						case 1:
							if ( ScheduleManager.debugEnabled() ) {
								ScheduleManager.debug("ScheduleDB.runNextTask() task is late; rescheduling");
							}
							// Action 1 (NEXTRUN) moves the task to its next run without running it
							// now. A one-time task has no further run, so it is marked deleted
							// (state 3).
							nextRun = task.updateNextRun();
									if(task.getType() == 0){
										task.setState(3);
									}
							updateTheTaskInTheDB(task);
							schedulerQuiesceHandler.removeAsset(task.getUUID(), task.getUUIDRef());
								 continue;
						case 2:
							if ( ScheduleManager.debugEnabled() ) {
								ScheduleManager.debug("ScheduleDB.runNextTask() task is late; suspending it for admin intervention");
							}
							task.setState(2);
							updateTheTaskInTheDB(task);
							schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
								 continue;
						default:
							break;
						}
					}
	
			 //Set Task State running here
			if(task.getRunFromEnd()){
						task.setState(1);
						task.setRunningOn(logicalHostName);
					} else {
			            task.setState(1);
			            task.setRunningOn(logicalHostName);
						task.updateNextRun();
					} 
				} catch (ServiceException se){
					 task.setState(2);
					 task.setError(se.getLocalizedMessage(), null);
					 updateTheTaskInTheDB(task);
					 schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
					 continue;
				}
			} // end of recheck last run etc
			} else {
				task.setState(2);
				task.setError(formatMessage(SchedBundle.SCHED_DB_REMOVED_USER, new Object[]{task.getUser()}), "");
				updateTheTaskInTheDB(task);
				schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
				continue;
			}
	
			int allocable = ThreadManager.getThreadPool().allocatable();
			if (ScheduleManager.debugEnabled()) {
			    ScheduleManager.debug("ScheduleDB.runNextTask(): allocable threads=" + allocable);
			}
			//Scheduler thread throttle check for Not Service starvation
			int svcCount = getRunningTaskThreadCount();
			// One more scheduler thread must stay within the throttle. When the limit is reached,
			// the method returns maxWait and leaves this and all remaining selected tasks
			// unclaimed in the DB until the next pass.
			if((svcCount+1) > ScheduleManager.getThreadThrottle()){
				if (ScheduleManager.debugEnabled()) {
					ScheduleManager.debug("ScheduleDB.runNextTask(): Rolling back due to scheduler thread throttle reached:"+svcCount);
				}
				JournalLogger.logError(SchedBundle.SCHED_DB_E_THREAD,
						137, formatMessage(SchedBundle.SCHED_DB_THREAD_THROTTLE_REACHED,
								new Object[]{Integer.valueOf(svcCount)}));
				return maxWait;
			}
			try{   		
	 			//Update Task Object in DB
				if(updateTheTaskInTheDB(task)){
					if(ScheduleManager.debugEnabled()){
						ScheduleManager.debug("ScheduleDB.runNextTask(): Task end: "+task.getUUID()+"; NextRun: "+(new Timestamp(task.getNextRun())));
					}
					//Add to a local runningTask list
					runningTasks.add(task.getUUID());
					svcAdded = true;					
					try{
						ThreadManager.runTarget(new ScheduledService(task), minSleepTime);
						numTasks++;
					}catch(Exception t){
						completeTask(task, t);
						runningTasks.remove(task.getUUID());
						svcAdded = false;
						if(ScheduleManager.debugEnabled()){
							ScheduleManager.debug("ScheduleDB.runNextTask(): Failed to launch thread for Task:"+task.getUUID()+", Exception:"+t.getMessage());
						}
					}
				}
	 		}catch(SQLException se){
				if(ScheduleManager.debugEnabled()){
					ScheduleManager.debug("ScheduleDB.runNextTask(): Update Failed for Task:"+task.getUUID()+", Exception:"+se.getMessage());
				}
			}  
		}
		if(ScheduleManager.debugEnabled()){
			ScheduleManager.debug("ScheduledDB.runNextTask(): Number of Tasks Updated:"+numTasks);
		}
		// 0 tells the caller to look for more work at once, because tasks were handled in this
		// pass.
		return 0L;

	} catch (Exception e) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.runNextTask():Exception :" + e.getMessage());
	    }
	    try{
		if(rs != null){rs.close();}
		if(s != null){s.close();}
	    }catch(SQLException sqe){}
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_EXCEPTION,
		137, e.getMessage());
            Server.logError(e);

	    return maxWait;  // Default; try at cached interval if we get an exception
	} finally {
	    if (c != null) {
		try {
		    if(rs != null){rs.close();}
		    if(s != null){s.close();}
		    releaseConnection(c);
		} catch (Exception ex) {
    	       if ( ScheduleManager.debugEnabled() ) {
    		       ScheduleManager.debug("ScheduleDB.runNextTask():Exception in finally: " + ex.getMessage());
    	       }
                Server.logError(ex);
    	       removeConnection(c);
		} 
	    }
	} 
    }

    /**
     * Complete a task after running.  This means updating
     * the task state in the Db and removing it from runningTasks
     * @param task the task as we saw it when we started
     * @param e any exception that occurred
     */
    private static void completeTask(ScheduledTask task, Exception e) {
	if ( ScheduleManager.debugEnabled() ) {
	    ScheduleManager.debug("ScheduleDB.completeTask(): task: " + task);
	}

	boolean dbException = false;
	try {
	    // Delete expired tasks, if configured to do so.
	    boolean deleteCompletedTasks = Config.getBooleanProperty(true,"watt.server.scheduler.deleteCompletedTasks");
	    // An expired task is deleted outright when watt.server.scheduler.deleteCompletedTasks is
	    // true, which is the default. Otherwise it is updated like any other.
	    if ( task.isExpired() && deleteCompletedTasks) {
		deleteTaskFromDb(task.getUUID());
	    } else {
		switch(task.getType()){
		case 0:
		    // A finished one-time task is suspended unless it was already marked deleted (state
		    // 3), so it does not run again.
		    if (task.getState() != 3) {
			task.setState(2);
			task.setRunningOn(null);
							schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
		    }
		    break;
		case 1:
		case 2:
		    task.setRunningOn(null);
		    if ( task.isExpired() && task.getState() != 3) {
			    if ( ScheduleManager.debugEnabled() ) {
				    ScheduleManager.debug("ScheduleDB.completeTask(): Suspending expired task");
			    }
							task.setState(2);
							schedulerQuiesceHandler.suspendTaskQuiesceMode(task.getUUID());
			}
		    else if (task.getState() == 1) {
			task.setState(0);
		    }
		    // A run-from-end task computes its next run only now, counting from completion.
		    if(task.getRunFromEnd()){
			task.updateNextRun();
		    }
		    break;
		default:
		    if ( ScheduleManager.debugEnabled() ) {
			ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduleDB.completeTask(): task.getType() returned nonsense: " + task.getType());
		    }
		    break;
		}
		if ( e != null ) {
		    String errorMsg = e.getLocalizedMessage();
		    if( e instanceof UnknownServiceException ){
			String hostPort = logicalHostName + ":" + Config.getProperty("watt.server.port");
			errorMsg = "(" + hostPort + ")" + errorMsg;
		    }
		    // LASTERROR is capped at 256 characters and LASTSTACKTRACE at 4000.
		    errorMsg = ScheduleUtil.truncate(errorMsg, 256);
			// keep the full stack trace for the LASTSTACKTRACE column
			String lastStackTrace = DiagUtil.getStackTrace(e);
			lastStackTrace = ScheduleUtil.truncate(lastStackTrace, 4000);
			task.setError(errorMsg,lastStackTrace);
		}
		else {
		    if ( task.getLastError() != null ) {
			task.setError(null,null); // clear the previous error
		    }
		}


		// pick up a suspension made in the DB while the task was running
		ScheduledTask taskDB = getTaskFromDB(task.getUUID());

		// The row is read again just before the write, so a suspension made in the DB while the
		// task was running is kept, not overwritten by the in-memory state.
		if(2 ==  taskDB.getState()){
		    task.setState(2);
		}
		updateTheTaskInTheDB(task);
		if ( ScheduleManager.debugEnabled() ) {
		    ScheduleManager.debug("ScheduleDB.completeTask(): task before return: " + task);
		}
	    }
	} catch (Exception sqle) {
	    dbException = true;
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.completeTask() Exception: " + sqle.getMessage());
	    }
            Server.logError(sqle);
	} finally {
		// we need to get this off the list whether what we did worked or not.
	    runningTasks.remove(task.getUUID());
	    // After a DB failure the row may still show the task as running on this node.
	    // checkInvalidTasks resets such rows.
	    if(dbException){
                ScheduleManager.debug("ScheduleDB.completeTask(): Check for Tasks with Invalid status");
                checkInvalidTasks();
	    }
	    // The wakeup makes the scheduler look for the next task without waiting out its sleep.
	    ScheduleManager.wakeup();
	}

    }

    /**
     * Put a task into the database
     */
    static void stickTheTaskInTheDB(ScheduledTask task) 
	throws SQLException, IOException, ServiceException {

	Connection c = null;
	try {
	    // get connection, insert task, take down connection
	    c = getConnection(false); 
	    stickTheTaskInTheDB(task,c);
	    c.commit();
	} catch (SQLException e) {
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_INSERT, 
		137, e.getMessage());
            Server.logError(e);
	    throw e;
	} finally {
	    if (c != null) 
		releaseConnection(c);
	}
    }

    /**
     * Put a task into the database, using the supplied connection.
     * For a $all target, a child task is inserted for each cluster node.
     */
    static void stickTheTaskInTheDB(ScheduledTask task, Connection c)
	throws SQLException, IOException, ServiceException {

	String uuid = task.getUUID();
	String desc = task.getDescription();
	String svc = task.getService();
	String target = task.getTarget().trim();
	String user = task.getUser();
	boolean rfe = task.getRunFromEnd();
	int type = task.getType();
	long interval = task.getInterval();
	int monthmask = task.getMonthMask();
	int dowmask = task.getWeekDayMask();
	int dommask = task.getDayMask();
	int hourmask = task.getHourMask();
	long minmask = task.getMinuteMask();
	int state = task.getState();
	String on = task.getRunningOn();
	String uuidref = task.getUUIDRef();
	long lateness = task.getLateness();
	int action = task.getLatenessAction();
	IData inputs = task.getInputs();
	// Only pinnable tasks store a node list. A NULL column is what marks a task as not pinnable
	// when it is read back.
	String includeClusterNodes = task.isPinnable() ? task.getPinnedNodesAsString() : null;
	boolean internalTask = task.isInternalTask();

	long startAt = task.getStart();
	long endAt = task.getEnd();

	long runAt = task.getNextRun();
	long lastUpdated = System.currentTimeMillis();

	// Parameters are bound in the order of columns, from 1 to 30. Adding or moving a column means
	// changing every binder here and getTaskFromResultSet together.
	PreparedStatement s = c.prepareStatement(insertString());
	Map<String,ArrayList<String>> tempParentChildList = null;	
	try {
	    String t, u, r;
	    String[] nodes;
	    // first pass inserts the task itself; for $all, each further pass
	    // inserts a child task for one cluster node, referring to the parent uuid
		if("$all".equals(target)){
			nodes = ClusterManager.getClusterHostNames();
		} else {
			nodes = new String[0];
		}
		//Do Target Name validation
		try{
			if(!validate(target)){
				throw new ServiceException(formatMessage(SchedBundle.SCHED_DB_INVALID_TARGET,new Object[]{new String(target)}));
			}
		}catch(Exception e){
			throw new ServiceException(e);
		}

	    t = target; u = uuid; r = uuidref;
		tempParentChildList = new HashMap<String, ArrayList<String>>();
	    // Pass j = -1 inserts the task itself with its own uuid, target and UUIDREF. Each later
	    // pass inserts one child row per cluster node, with a fresh uuid and UUIDREF set to the
	    // parent uuid. For a target other than $all, nodes is empty and only the first pass runs.
	    for (int j = -1; j<nodes.length; j++) {
		// if subnode, generate t & u differently
		if (j != -1) {
			t = nodes[j];
		    u = ScheduledTask.getNextUUID();  // instantly remake
		    r = uuid;		   // child's ref must be parent's uuid
		}
		else{	// only in first pass
		    // The parent's child list is created on the first pass, so every child pass can append
		    // to it through get(r), where r is the parent uuid.
		    tempParentChildList.put(uuid, new ArrayList<String>());
		}
		int i;
		i = 1;
		s.clearParameters();
		// common to all forms of schedule
		s.setString(i++, u);  //uuid
		s.setString(i++, desc);
		s.setString(i++, svc);
		s.setString(i++, t); 	//target
		s.setString(i++, user);
		s.setInt(i++, rfe ? 1 : 0);
		s.setInt(i++, type);  // 0,1,2 one-time,simple,mask

		// STARTTIME and ENDTIME are not used
		s.setNull(i++, Types.TIMESTAMP);
		s.setNull(i++, Types.TIMESTAMP);

		// interval, used by simple schedules
		s.setLong(i++, interval);
		// masks, used by mask schedules
		s.setInt(i++, monthmask);
		s.setInt(i++, dowmask);
		s.setInt(i++, dommask);
		s.setInt(i++, hourmask);
				s.setLong(i++, minmask);

		// common to all forms of schedule
		s.setInt(i++, state);
		s.setString(i++, on);
		s.setString(i++, r); //UUIDREF
		s.setNull(i++, Types.TIMESTAMP);  // NEXTRUN is not used
		s.setLong(i++, lateness); //LATENESS: Long, milliseconds
		s.setInt(i++, action);	  //LATENESSACTION Integer, 0(SKIP)/1(NEXTRUN)/2(SUSPEND)
		s.setNull(i++, Types.VARCHAR); //LASTERROR
		s.setNull(i++, Types.VARCHAR); //LASTSTACKTRACE
		//inputs blobify here..
		InputStream bais = blobify(inputs);
        if(bais == null){
            s.setNull(i++,Types.BLOB);
        } else if ((gDBType != 0) && (gDBType != 5)   && (gDBType != 6) && (gDBType != 8) && (gDBType != 7)){
            s.setObject(i++,bais,java.sql.Types.BLOB);
        } else {
        	// available() on a ByteArrayInputStream is the full byte count, so the whole encoded
        	// input is sent.
        	s.setBinaryStream(i++,bais,bais.available());
        }
        if(includeClusterNodes != null){
            s.setString(i++,includeClusterNodes);
        }else{
            s.setNull(i++,Types.VARCHAR);
        }
        if(internalTask){ // 'Y' denotes the internal task.
        	s.setString(i++,"Y");
        }else{
        	s.setString(i++,"N"); 
        }

        s.setLong(i++, startAt); // startAt
        s.setLong(i++, endAt); // endAt
        s.setLong(i++, runAt); // runAt
        s.setLong(i++, lastUpdated); // lastUpdated 

	    int count = s.executeUpdate();  //insert one row
	    if (count<1 && ScheduleManager.debugEnabled()){
		    ScheduleManager.debug("ScheduleDB.stickTheTaskInTheDB() after insert, count is zero");
	    }
		if (j!=-1){//record the child task under its parent
			tempParentChildList.get(r).add(u);
		}
	    } // end of forloop
	} finally {
	    if (s!=null) 
		s.close();
	}

	//add child task to the list of scheduled tasks.
	if(tempParentChildList !=null){
		addChildTask(tempParentChildList, task,true);
	}
	}

    public static boolean validate(String target) throws UnknownHostException, CMException{
    	// $all and $any are always valid targets.
    	if("$all".equals(target) || "$any".equals(target)){
    		return true;
    	}
    	String logicalHostName = ScheduleManager.getNodeName();
    	//Check with the logicalhostname
    	if(logicalHostName.equals(target)){
    		return true;
    	}
    	//Check by IP address
    	try{
    		if(target.equals(InetAddress.getByName(target).getHostAddress())){
    			//a target given as an IP address is not accepted
    			return false;
    		}
    		if(target.equals(InetAddress.getByName(target).getCanonicalHostName())){
    			return true;
    		}
    	}catch (UnknownHostException e) {
    		//ignore
		}
    	//Match with logical HostNames in Cluster
        String[] logicalHostNames = ClusterManager.getClusterHostNames();
        for(int i=0; i< logicalHostNames.length;i++){
        	if(target.equals(logicalHostNames[i])){
        		return true;
        	}
        }
        // Match with canonicalHostNames in a Cluster
        try{
        	target = InetAddress.getByName(target).getCanonicalHostName();
        	for(int i=0; i< logicalHostNames.length;i++){
        		if(target.equals(logicalHostNames[i])){
        			return true;
        		}
        	}
        }catch (UnknownHostException e) {
        	//Ignore
    		}
        return false;
    }
    
    
    /**
     * Update the task in the database
     * @param task contains the task to be updated
     *
     * @return boolean
     */
    static boolean updateTheTaskInTheDB(ScheduledTask task) 
	throws SQLException, IOException, ServiceException {
    	if ( ScheduleManager.debugEnabled() ) {
    		ScheduleManager.debug("ScheduleDB.updateTask(): updating task ...");
    	}

		Connection c = null;
		boolean isUpdated = false;
		try {
			// The update, the child deletion and the child inserts commit together. A lost
			// concurrency check is rolled back inside the call.
			c = getConnection(false); // put the task inside a transaction
			isUpdated = updateTheTaskInTheDB(task, c);
			c.commit();
		} catch (SQLException sqe) {
			removeConnection(c);
			c = null;
            Server.logError(sqe);
			throw sqe;
		} catch (ServiceException se){
            Server.logError(se);
			throw se;
		} finally {
			if (c != null) {
				releaseConnection(c);
			}
		}
		return isUpdated;
    }

	/**
	 * Update (without validation) the task in the database
	 * @param task contains the task to be updated
	 */
	static void updateTheTaskInTheDBNoValidate(ScheduledTask task)
	throws SQLException, IOException, ServiceException {
		if ( ScheduleManager.debugEnabled() ) {
			ScheduleManager.debug("ScheduleDB.updateTask(): updating task without validation ...");
		}

		Connection c = null;
		try {
			c = getConnection(false); // put the task inside a transaction
			// This skips target validation and the init behaviour. Otherwise it works like
			// updateTheTaskInTheDB.
			updateTheTaskInTheDB(task, c, false, false);
			c.commit();
		} catch (SQLException sqe) {
			removeConnection(c);
			c = null;
            Server.logError(sqe);
			throw sqe;
		} catch (ServiceException se){
            Server.logError(se);
			throw se;
		} finally {
			if (c != null) {
				releaseConnection(c);
			}
		}
	}
    /**
     * Update the task in the database using the supplied connection
     */
    static boolean updateTheTaskInTheDB(ScheduledTask task, Connection c)
	throws SQLException, IOException, ServiceException {
		return updateTheTaskInTheDB(task, c, false, true);
    }


	 /**
     * Replace this node's child task of the given task, using the supplied connection
     */
    static boolean addTheTaskInTheDB(ScheduledTask task, Connection c)
	throws SQLException, IOException, ServiceException {
    	String uuid = task.getUUID();
    	String desc = task.getDescription();
    	String svc = task.getService();
    	String user = task.getUser();
    	boolean rfe = task.getRunFromEnd();
    	int type = task.getType();
    	long interval = task.getInterval();
    	int monthmask = task.getMonthMask();
    	int dowmask = task.getWeekDayMask();
    	int dommask = task.getDayMask();
    	int hourmask = task.getHourMask();
    	long minmask = task.getMinuteMask();
    	int state = task.getState();
    	String on = task.getRunningOn();
    	long lateness = task.getLateness();
    	int action = task.getLatenessAction();
    	long startAt = task.getStart();
    	long endAt = task.getEnd();
    	long runAt = task.getNextRun();
    	PreparedStatement s = null;

        try {
        	// Any existing child of this task for this node is deleted first. Repeated startups
        	// therefore leave exactly one child row per node.
        	String t = ScheduleManager.getNodeName();
            //Delete this node's existing child task

        	s = c.prepareStatement(deleteChildTask());
        	s.setString(1, uuid);
            s.setString(2, t);
            s.executeUpdate();
            s.close();
        	s = c.prepareStatement(insertString());
            String u;
            int i;

			u = ScheduledTask.getNextUUID();  
			i = 1;
			s.clearParameters();
			// common to all forms of schedule
			s.setString(i++, u);  //uuid
			s.setString(i++, desc);
			s.setString(i++, svc);
			s.setString(i++, t); 	//target
	    s.setString(i++, user);
			s.setInt(i++, rfe ? 1 : 0);
            s.setInt(i++, type);  // 0,1,2 one-time,simple,mask

			// STARTTIME and ENDTIME are not used
			s.setNull(i++, Types.TIMESTAMP);
			s.setNull(i++, Types.TIMESTAMP);

	    // interval, used by simple schedules
	    s.setLong(i++, interval);
	    // masks, used by mask schedules
	    s.setInt(i++, monthmask);
	    s.setInt(i++, dowmask);
            s.setInt(i++, dommask);
            s.setInt(i++, hourmask);
			s.setLong(i++, minmask);

	    // common to all forms of schedule
			s.setInt(i++, state);
	    s.setString(i++, on);
            s.setString(i++, uuid); //UUIDREF
	    s.setNull(i++, Types.TIMESTAMP);
			s.setLong(i++, lateness); //LATENESS: Long, milliseconds
			s.setInt(i++, action);	  //LATENESSACTION: Integer, 0(SKIP)/1(NEXTRUN)/2(SUSPEND)
			s.setNull(i++, Types.VARCHAR); //LASTERROR
			s.setNull(i++, Types.VARCHAR); //LASTSTACKTRACE
	    InputStream bais = blobify(task.getInputs());
			if (bais == null) {
				s.setNull(i++, Types.BLOB);
			} else if ((gDBType != 0) && (gDBType != 6) && (gDBType != 5) && (gDBType != 8) && (gDBType != 7)) {
				s.setObject(i++,bais,java.sql.Types.BLOB);
			} else {
				s.setBinaryStream(i++,bais,bais.available());
			}
	    // This node's child gets no pin list and a NULL INTERNALTASK, so reads treat it as not
	    // internal.
	    s.setNull(i++, Types.VARCHAR);
	    s.setNull(i++, Types.CHAR);	// INTERNALTASK
	    s.setLong(i++, startAt); // startAt
            s.setLong(i++, endAt); // endAt
            s.setLong(i++, runAt); // runAt
            s.setLong(i++, System.currentTimeMillis()); //update the lastupdated

            int count = s.executeUpdate();
            if (count<1 && ScheduleManager.debugEnabled()){
			ScheduleManager.debug("ScheduleDB.addTheTaskInTheDB() after insert, count is zero");
		    }
        } catch (SQLException e) {
            JournalLogger.logError(SchedBundle.SCHED_DB_E_INSERT,
                137, e.getMessage());
            Server.logError(e);
            throw e;
        } catch (Exception e) {
            Server.logError(e);
        } finally{
	        if (s!=null)
	        	s.close();  
		}
		return true;
    }

    /**
     * Update the task in the database using the supplied connection
     */
    static boolean updateTheTaskInTheDB(ScheduledTask task, Connection c, boolean init, boolean validate)
	throws SQLException, IOException, ServiceException {

		String uuid = task.getUUID();
		String desc = task.getDescription();
		String svc = task.getService();
		String target = task.getTarget();
		String user = task.getUser();
		boolean rfe = task.getRunFromEnd();
		int type = task.getType();
		long interval = task.getInterval();
		int monthmask = task.getMonthMask();
		int dowmask = task.getWeekDayMask();
		int dommask = task.getDayMask();
		int hourmask = task.getHourMask();
		long minmask = task.getMinuteMask();
		int state = task.getState();
		String on = task.getRunningOn();
        String uuidref = task.getUUIDRef();
		long lateness = task.getLateness();
		int action = task.getLatenessAction();
		String includeClusterNodes = task.isPinnable() ? task.getPinnedNodesAsString() : null;
		long startAt = task.getStart();
		long endAt = task.getEnd();
		long runAt = task.getNextRun();
		long lastUpdated = task.getLastUpdated();
		if( validate ) {
			if ( ScheduleManager.debugEnabled() ) {
				ScheduleManager.debug("ScheduleDB.updateTask(): validating");
			}
			try{
				if(!validate(target)){
					throw new ServiceException(formatMessage(SchedBundle.SCHED_DB_INVALID_TARGET,new Object[]{target}));
				}
			}catch(Exception e){
				if(ScheduleManager.debugEnabled()){
					ScheduleManager.debug("ScheduleDB.updateTask(): error validating");
					ScheduleManager.debug(e);
				}
				throw new ServiceException(e);
			}
		}
		PreparedStatement s = null;
		Map<String,ArrayList<String>> tempParentChildList = null;
		// init is true only from updateAllTargetTask in init(). Every other caller passes false,
		// so a normal update resets the child states to the parent state.
		try {
			// when called with init, remember the state and run time of the existing child tasks
			Map<String, Integer> targetStateMap = new HashMap<String, Integer>();
			if(init){
				s = c.prepareStatement(selectChildState());
				s.setString(1, uuid);
				ResultSet rs = s.executeQuery();
				while(rs.next()){
					String childNode = rs.getString(1);
					Integer childState = new Integer(rs.getInt(2));
					// Each child row overwrites runAt, so the re-created child rows, and the
					// parent row itself, take the run time of the last child read. With no
					// children, the task's own next run is kept.
					runAt = rs.getLong(3);
					targetStateMap.put(childNode, childState);
        }
				s.close();
			}
			// delete the child tasks; they are rebuilt below for $all
			s = c.prepareStatement(deletesubtasksString());
			s.setString(1,uuid);
			s.executeUpdate();
			s.close();
			// time to make our new query.
			s = c.prepareStatement(updateString());
			int i = 1;
		s.setString(i++, desc);
			s.setString(i++, svc);
			s.setString(i++, target);
		s.setString(i++, user);
			s.setInt(i++, rfe ? 1 : 0);
			s.setInt(i++, type);

			// STARTTIME and ENDTIME are not used
			s.setNull(i++, Types.TIMESTAMP);
			s.setNull(i++, Types.TIMESTAMP);
			// interval, used by simple schedules
			s.setLong(i++, interval);
			// masks, used by mask schedules
			s.setInt(i++, monthmask);
			s.setInt(i++, dowmask);
			s.setInt(i++, dommask);
			s.setInt(i++, hourmask);
			s.setLong(i++, minmask);
			s.setInt(i++, state);
			s.setString(i++, on);
			s.setString(i++, uuidref);
			s.setNull(i++, Types.TIMESTAMP);  // nextruntime
			s.setLong(i++, lateness);
			s.setInt(i++, action);

			InputStream bais = blobify(task.getInputs());
			if (bais == null) {
				s.setNull(i++, Types.BLOB);
			} else if ((gDBType != 0) && (gDBType != 5) && (gDBType != 6) && (gDBType != 8) && (gDBType != 7)) {
				s.setObject(i++,bais,java.sql.Types.BLOB);
			} else {
				s.setBinaryStream(i++,bais,bais.available());
			}
			if (includeClusterNodes != null) {
				s.setString(i++, includeClusterNodes);
			} else {
				s.setNull(i++,Types.VARCHAR);
			}
			if(task.isInternalTask()){
				s.setString(i++,"Y") ; // Internal task. 
			}else{
				s.setString(i++,"N") ; // Not an internal task.
			}

			s.setLong(i++, startAt); // startAt
			s.setLong(i++, endAt); // endAt
			s.setLong(i++, runAt); // runAt
			
			//Update the LastError field
			if (!Strings.isEmpty(task.getLastError())) {
				s.setString(i++, task.getLastError());	
			} else {
				s.setNull(i++, Types.VARCHAR);
			}
			long now = System.currentTimeMillis();
			s.setLong(i++, now);
			
			// done building update query, several where statements on the end
			s.setString(i++, uuid); 
			// The row is updated only while its LAST_UPDATED still matches the value read with the
			// task. If another node or thread has rewritten the row since then, no row matches and
			// the update is abandoned below.
			s.setLong(i++, lastUpdated);  // only update if unchanged since it was read
	    	
			if ( ScheduleManager.debugEnabled() ) {
				ScheduleManager.debug("ScheduleDB.updateTheTaskInTheDB(): Updating task " + uuid);
			}
			int count = s.executeUpdate();
			s.close();
		// No row matched: the task was changed elsewhere since it was read. Rolling back also
		// undoes the child-task delete above, so on a NOAUTOCOMMIT connection the children
		// survive. The caller gets false and must treat the task as not claimed.
		if (count<1) {
				if ( ScheduleManager.debugEnabled() ) {
					ScheduleManager.debug("ScheduleDB.updateTheTaskInTheDB() no tasks updated");
				}
				c.rollback();
			return false;
	    } else {
				// The in-memory copy takes the new LAST_UPDATED value. A later update through this
				// same object then still passes the concurrency check. Without it, the next update
				// of this task object would match no row.
				task.setLastUpdated(now);
				tempParentChildList = new HashMap<String, ArrayList<String>>();
				tempParentChildList.put(uuid, new ArrayList<String>()); //adding the parentId to ChildList
				// OK it was updated, insert a child task per node for $all
			if("$all".equals(target)){
					s = c.prepareStatement(insertString());
					String[] hostNames = ClusterManager.getClusterHostNames(); //get the list of names
					for (int j = 0; j<hostNames.length; j++){
						String t = hostNames[j];
						String u = ScheduledTask.getNextUUID();
						i = 1;
						s.clearParameters();
						// common to all forms of schedule
						s.setString(i++, u);  //uuid
						s.setString(i++, desc);
						s.setString(i++, svc);
						s.setString(i++, t); 	//target
						s.setString(i++, user);
						s.setInt(i++, rfe ? 1 : 0);
						s.setInt(i++, type);  // 0,1,2 one-time,simple,mask
						
						// STARTTIME and ENDTIME are not used
						s.setNull(i++, Types.TIMESTAMP);
						s.setNull(i++, Types.TIMESTAMP);
						
						// interval, used by simple schedules
						s.setLong(i++, interval);
						// masks, used by mask schedules
						s.setInt(i++, monthmask);
						s.setInt(i++, dowmask);
						s.setInt(i++, dommask);
						s.setInt(i++, hourmask);
						s.setLong(i++, minmask);
						
						// keep the state of an existing child task
						if(targetStateMap.containsKey(t)){
							s.setInt(i++, targetStateMap.get(t));
						}else{
							s.setInt(i++, state);
						}
						s.setString(i++, on);
						s.setString(i++, uuid); //UUIDREF
						s.setNull(i++, Types.TIMESTAMP);  // NEXTRUN is not used
						s.setLong(i++, lateness); //LATENESS: Long, milliseconds
						s.setInt(i++, action);	  //LATENESSACTION: Integer, 0(SKIP)/1(NEXTRUN)/2(SUSPEND)
						s.setNull(i++, Types.VARCHAR); //LASTERROR
						s.setNull(i++, Types.VARCHAR); //LASTSTACKTRACE
						
					    bais = blobify(task.getInputs());
					    if (bais == null) {
					        s.setNull(i++,Types.BLOB);
					    } else if ((gDBType != 0) && (gDBType != 6) && (gDBType != 5) && (gDBType != 8) && (gDBType != 7)){
				            s.setObject(i++,bais,java.sql.Types.BLOB);
				        } else {
				            s.setBinaryStream(i++,bais,bais.available());			  
				      }
						s.setNull(i++, Types.VARCHAR);
						s.setNull(i++, Types.CHAR);	// INTERNALTASK
						s.setLong(i++, startAt); // startAt
			            s.setLong(i++, endAt); // endAt
			            s.setLong(i++, runAt); // runAt
			            s.setLong(i++, System.currentTimeMillis()); //update the lastupdated
						
						count = s.executeUpdate();
						if (count<1){
							if ( ScheduleManager.debugEnabled() ) {
								ScheduleManager.debug("ScheduleDB.updateTheTaskInTheDB() after insert, count is zero");
							}
						}
					tempParentChildList.get(uuid).add(u);
				}
			}
		}
	} catch (SQLException e) {
			JournalLogger.logError(SchedBundle.SCHED_DB_E_UPDATE,
				137, e.getMessage());
            Server.logError(e);
			// On failure no quiesce mapping is updated, because the child rows may not exist.
			tempParentChildList=null;
			throw e;
	} finally {
		if (s != null) {
		    s.close();
		}
	}

	    if(tempParentChildList != null){
			// In quiesce mode, the handler drops all child entries of the parent and registers the
			// newly inserted children.
			addChildTask(tempParentChildList, task, false); // updates the parent child mapping when quiesced
	    }
	    return true;
	}

    /**
     * Set task state in the database
     * @param uuid the task uuid
     * @param state the state to set it to
     */
    static boolean setTaskStatusInDB(String uuid, int state) throws SQLException {
	Connection c = null;
	try {
	    //get connection
	    c = getConnection(); // autocommit
	    setTaskStatusInDB(c, uuid, state);
	} catch (SQLException e) {
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_STATUS,
		137, e.getMessage());
            Server.logError(e);
	    throw e;
	} finally {
	    if (c != null) {
		releaseConnection(c);
	    }
	}
	return true;
    }

    /**
     * Pin a task to a subset of cluster nodes
     * @param uuid
     * @param nodes
     * @return true if successful.
     * @throws SQLException
     */
    static boolean pinTaskOnNodes(String uuid, String[] nodes) throws SQLException {

    	Connection c = null;
    	int count = 0;
    	PreparedStatement ps = null;
    	try {
    		//get connection
    		c = getConnection(); // autocommit
    		String query = updatePinnableNodesString();
    		ps = c.prepareStatement(query);
    		String nodesStr = ScheduledTask.createPinnedNodesString(nodes);
    		// An empty pin list is stored as ";" rather than NULL. The task therefore still reads
    		// back as pinnable, with no nodes.
    		if(nodesStr == null){
    			nodesStr = ";";
    		}
    		ps.setString(1, nodesStr);
    		ps.setString(2, uuid);
    		count = ps.executeUpdate();
    	} catch (SQLException e) {
    		removeConnection(c);
    		c = null;
    		JournalLogger.logError(SchedBundle.SCHED_DB_E_STATUS,
    				137, e.getMessage());
    			Server.logError(e);
    		throw e;
    	} finally {
    		if (c != null) {
    			releaseConnection(c);
    	}
    		if(ps != null){
    			ps.close();
    	}
    	}
    	return (count > 0) ? true : false ;    	
    }
    /**
     * Unpin a task so it is no longer bound to a subset of nodes
     * @param uuid
     * @return true if successful.
     * @throws SQLException
     */
    public static boolean unpinTask(String uuid) throws SQLException, ServiceException {
       	Connection c = null;
    	int count = 0;
    	PreparedStatement s = null;
    	try {
    		//get connection
    		c = getConnection(); // autocommit
    		ScheduledTask task = getTaskFromDB(uuid);
    		// A task that is not pinnable, or is not found, returns false without touching the
    		// row.
    		if(task != null && task.isPinnable()){
    			String query = unPinString();
	    		s = c.prepareStatement(query);
	    		s.setString(1, uuid);
	    		count = s.executeUpdate();
	    		s.close();
    		}
    	} catch (SQLException e) {
    		removeConnection(c);
    		c = null;
    		JournalLogger.logError(SchedBundle.SCHED_DB_E_STATUS,
    				137, e.getMessage());
    			Server.logError(e);
    		throw e;
    	} finally {
    		if (c != null) {
    			releaseConnection(c);
    	}
    		if(s != null){
    			s.close();
    	}
    	}
    	return (count > 0) ? true : false ;  	
    }
    /**
     * Delete a task from the task table.
     * For a $all task its child tasks are deleted as well; for a child
     * task the parent is deleted once it has no child tasks left.
     * @param task contains the task to be removed
     * @param c connection to use
     * @return true if we deleted the row, false if we didn't.
     */
    static boolean deleteTaskFromDb(ScheduledTask task, Connection c)
	throws SQLException {
		PreparedStatement s = null;
		String uuid = task.getUUID();
		s = c.prepareStatement(deleteTaskString());
		s.setString(1,uuid);
		int count = s.executeUpdate();
		s.close();
		// Deleting a $all parent also deletes every child row.
		if ( task.getTarget().equals("$all") ) {
			s = c.prepareStatement(deletesubtasksString());
			s.setString(1, uuid);
			s.executeUpdate();
			s.close();
		}
		else if ( task.getUUIDRef() != null
			&& !Server.isShuttingDown()) {
			deleteParentTaskFromDb(task.getUUIDRef(),c);
		}
	if (count == 1)
		return true;
	return false;
    }

    /**
     * Delete a parent task from the task table if it has no child tasks left.
     * @param parentUUID contains the parent task's uuid to be removed
     * @param c connection to use
     * @return true if we deleted the row, false if we didn't.
     */
    static boolean deleteParentTaskFromDb(String parentUUID, Connection c)
	throws SQLException {
		PreparedStatement s = null;
		int no_of_childTasks = 0;

		s = c.prepareStatement(CountNoOfChildTasksString());
		s.setString(1, parentUUID);
		ResultSet rs = s.executeQuery();
		if(rs.next()) {
			no_of_childTasks = rs.getInt(1);
			rs.close();
			s.close();
			// The parent is deleted only when its child count is zero.
			if(no_of_childTasks ==0){ 
				s = c.prepareStatement(deleteTaskString());
				s.setString(1,parentUUID);
				int count = s.executeUpdate();
				s.close();
				if (count == 1)
					return true;
			}
		}
	return false;
    }

    /**
     * Delete this task from the task table, unless it is in state 3.
     * It will also clean up $all tasks and remove an orphaned parent task.
     * @param uuid contains the task uuid to be removed
     * @return true if we deleted the row, false if not.
     */
    static boolean deleteTaskFromDb(String uuid) throws SQLException {
	Connection c = null;
	boolean isDeleted;
	try {
	    c = getConnection();
	    ScheduledTask task = getTaskFromDB(uuid, c);

		// A missing task or one marked deleted (state 3) returns false without deleting anything.
		if(task == null || task.getState() == 3 ) {
			return false;
		}
		isDeleted = deleteTaskFromDb(task, c);
	} catch (SQLException sqe) {
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_STATUS,
		137, sqe.getMessage());
            Server.logError(sqe);
	    throw sqe;
	} finally {
	    if (c != null) {
		releaseConnection(c);
	    }
	}
		return isDeleted;    
	}


    /**
     * Set task state in the database, given a connection to use
     */
    private static void setTaskStatusInDB(Connection c, String uuid, int state)
	throws SQLException {
	PreparedStatement s = null;
	int count = 0;
	try {
	    s = c.prepareStatement(updatestatusString());
	    int i=1;
	    s.setInt(i++,state);
	    // The uuid is bound twice because the update statement uses it in two conditions.
	    s.setString(i++,uuid);
	    s.setString(i++,uuid);

	    count = s.executeUpdate();

	    // if not even one row was affected
	    // then the UUID is not valid
	} finally {
	    s.close();
	}
	// A zero row count means the uuid matched nothing, and this is reported as an invalid task id.
	if (count < 1) {
	    if ( ScheduleManager.debugEnabled() ) {
		ScheduleManager.debug("ScheduleDB.setTaskStatusInDB() no updates made");
	    }
	    throw new SQLException(formatMessage(SchedBundle.SCHED_DB_INVALID_TASK_ID, new Object[]{uuid}));
	}
    }

    /**
     * Get a task from the database
     * @param uuid the task id
     * @param c database connection to be used
     */
    static ScheduledTask getTaskFromDB(String uuid, Connection c)
	throws SQLException {

	ScheduledTask task = null;
	PreparedStatement s = null;
	ResultSet rs = null;
	s = c.prepareStatement(selecttaskString());
	s.setString(1,uuid);
	rs = s.executeQuery();
	// An unknown uuid throws instead of returning null. Callers that go on to use the task rely on
	// this.
	if (!rs.next()) {
		String sqlState = null;
		String message = formatMessage(SchedBundle.SCHED_DB_INVALID_TASK_ID, new Object[]{uuid});
		throw new SQLException(message, sqlState, 2147483510);
	}
	task = getTaskFromResultSet(rs);
	rs.close();
	s.close();  // ok, but s.close() exc could be hidden by one from rs close 
	return task;
    }

    /**
     * Get a task from the database
     * @param uuid the task id
     * @return the scheduledtask for that uuid
     */
    static ScheduledTask getTaskFromDB(String uuid) throws SQLException {
	// A null uuid returns null without opening a connection.
	if ( uuid == null ) return null;
	Connection c = null;
	try {
	    c = getConnection();
	    return getTaskFromDB(uuid, c);
	} catch (SQLException e) {
	    removeConnection(c);
	    c = null;
		throw e;
	} finally {
	    if (c != null) {
		releaseConnection(c);
	    }
	}
	    }

    /**
     * Get task uuid's from the database
     * @return String[] a String array consisting of existing uuids, running=false
     * if running=true, just returns current running tasks
     * the list may vary depending on when the call is done
     */
    static String[] getTaskIDs(boolean running, boolean internalTasksOnly)
	throws SQLException {

	Connection c = null;
	PreparedStatement s = null;
	ResultSet rs = null;
	try {
	    c = getConnection();
	    s = c.prepareStatement(taskidsString(running));
		// The same flag is bound to both placeholders, as in getTasks.
		if ( internalTasksOnly ) {
			s.setString(1,"Y");
	    s.setString(2,"Y");
		} else {
			s.setString(1,"N");
			s.setString(2,"N");
		}
	    rs = s.executeQuery();
	    ArrayList<String> al = new ArrayList<String>();
	    while (rs.next())
		al.add(rs.getString(1));
	    String[] ret = new String[al.size()];
	    return al.toArray(ret);
	} catch (SQLException e) {
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_GETIDS,
		137, e.getMessage());
            Server.logError(e);
	    throw e;
	} finally {
	    if (c != null) {
			rs.close();
		s.close();  // ok, but s.close() exc could be hidden by one from rs close       
		releaseConnection(c);
	    }
	}
    }

    /**
     * Get all task information from the database
     * Each parent task is followed by its child tasks.
     * @return ScheduledTask[] an array of ScheduledTask's
     */
    static ScheduledTask[] getTasks( boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
	Connection c = null;
	try {
	    c = getConnection();
	    return getTasks(c, internalTasksOnly, thisISOnly);
	} catch (SQLException e) {
	    removeConnection(c);
	    c = null;
	    JournalLogger.logError(SchedBundle.SCHED_DB_E_GETTASKS,
		137, e.getMessage());
            Server.logError(e);
	    throw e;
	} finally {
	    if (c != null){
		releaseConnection(c);
	    }
	}
    }

    /**
     * Get all task information from the database
     * Each parent task is followed by its child tasks.
     * @return ScheduledTask[] an array of ScheduledTask's
     */
    static ScheduledTask[] getTasks(Connection c, boolean internalTasksOnly) throws SQLException {
    	return getTasks(c, internalTasksOnly, false);
    }
    
    static ScheduledTask[] getTasks(Connection c, boolean internalTasksOnly, boolean thisISOnly) throws SQLException {
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			// A null connection returns an empty array instead of failing.
			if ( c == null ) {  
				return new ScheduledTask[0];
			}

			if (thisISOnly){
				s =  c.prepareStatement(alltasksThisISString());
			}
			else{
				s = c.prepareStatement(alltasksString());
			}

			// Both placeholders take the same flag: "Y" for internal tasks only, "N" for the rest.
			if ( internalTasksOnly ) {
				s.setString(1,"Y");
		    s.setString(2,"Y");
			} else {
				s.setString(1,"N");
				s.setString(2,"N");
			}

			rs = s.executeQuery();
			ArrayList<ScheduledTask> al = getAllTasksFromResultSet(rs);
			ScheduledTask[] ret = new ScheduledTask[al.size()];
			return reArrangeRows(al.toArray(ret),c);
	
		} finally {
			if (rs != null) {
			rs.close();
			}
			if (s != null) {
			s.close();  // ok, but s.close() exc could be hidden by one from rs close
		}
    }
    }


	private static ArrayList<ScheduledTask> getAllTasksFromResultSet(final ResultSet rs) throws SQLException {
    	ArrayList<ScheduledTask> al = new ArrayList<ScheduledTask>();
		while (rs.next()) {
			try {
    			// read each row with a timeout; a failed row is logged and skipped
    			Callable<ScheduledTask>task = () -> getTaskFromResultSet(rs);
				Future<ScheduledTask> futureTask = executorFixedPool.submit(task);
				// A read that passes the timeout is still awaited, so the cursor never moves
				// while a decode is reading the current row.
				try {
					al.add(futureTask.get(5L, TimeUnit.SECONDS));
				} catch (TimeoutException te) {
					al.add(futureTask.get());
				}
			} catch (Exception e) {
				Server.logError(e);
			}
		}
    	return al;
    }

    /**
     * Rows are reordered so each parent is followed by its children, and children whose parent is
     * absent are dropped. The pairing compares every row against every other row.
     */
    private static ScheduledTask[] reArrangeRows(ScheduledTask[] ip,Connection conn) throws SQLException{
    	ScheduledTask task1,task2;
    	List<ScheduledTask> opList = new ArrayList<ScheduledTask>();
	int i,j;
    	String query ="UPDATE IS_USER_TASKS SET STATE=? WHERE UUID=?";
	PreparedStatement pStmt = conn.prepareStatement(query);
	for(i=0;i<ip.length;i++){
	    task1 =ip[i];
	    String uuid = task1.getUUID();
			if(task1.getUUIDRef() == null){
	    	opList.add(task1);
			boolean allSuspended=true;
			boolean allExpired = true;
			boolean hasChild = false;
	    	for(j=0;j<ip.length;j++){
				task2 = ip[j];
	    	    String uuidref = task2.getUUIDRef();
		    	if(uuidref!=null && uuidref.equals(uuid)){
				    hasChild = true;
					opList.add(task2);
			    	// Any active or running child makes the parent active. If every child is
			    	// suspended or expired, with at least one suspended and none expired, the
			    	// parent is suspended. If all children are expired, the parent gets no next
			    	// run.
			    	if(task2.getState() == 1 || task2.getState() == 0){
					allSuspended = false;
					allExpired = false;
			    	} else if(task2.isExpired()){
						allSuspended = false;
					}else if(task2.getState() == 2){
						allExpired = false;
					}
				}
			}
			if(hasChild){
				if(allSuspended){
		        	task1.setState(2);
			    }else if(allExpired){
			    	//all child tasks expired: the parent has no next run
			    	task1.setNextRun(-1);
				} else{
		        	task1.setState(0);
				}
		    	// The recomputed parent state is written back at once through the caller's
		    	// connection.
		    	pStmt.clearParameters();
	    	pStmt.setInt(1, task1.getState());
			    pStmt.setString(2, task1.getUUID());
			    pStmt.executeUpdate();
			}
		}
	}
	if(pStmt!=null)
	    pStmt.close();
	ScheduledTask[] op = new ScheduledTask[opList.size()];
	return (opList.toArray(op));
    }


    /**
     * Get task information from the database
     * Assumes that the resultSet is pointing to the row containing the task information.
     */
    public static ScheduledTask getTaskFromResultSet(ResultSet rs)
	throws SQLException {
	int i = 1;
	String uuid = rs.getString(i++);  //1
	String desc = rs.getString(i++);  //2
	String svc = rs.getString(i++);   //3
	String target = rs.getString(i++);//4
	String user = rs.getString(i++);  //5
        boolean rfe = (rs.getInt(i++) == 1); //6
	int type = rs.getInt(i++);     //7 one-time,simple,mask
        // STARTTIME and ENDTIME are not used
        i++; //8
        i++; //9

        long interval = rs.getLong(i++);  //10
        int monthmask = rs.getInt(i++);   //11
        int dowmask   = rs.getInt(i++);   //12
        int dommask   = rs.getInt(i++);   //13
        int hourmask  = rs.getInt(i++);   //14
        long minmask;
        minmask  = Util.getMinuteMask(rs, i++);
                                          //15
        int state     = rs.getInt(i++);      //16
        String on     = rs.getString(i++);   //17
        String uuidref = rs.getString(i++);  //18
        Timestamp nextrun = rs.getTimestamp(i++);  //19
        // LATENESS is read as an int, so a stored value must fit in 32 bits to read back
        // unchanged.
        long lateness = rs.getInt(i++);    //20
        int action   = rs.getInt(i++);     //21
        String er     = rs.getString(i++);   //22
        String st     = rs.getString(i++);   //23
		byte[] inputBytes = rs.getBytes(i++);     //24
		IData inputs = unblobify(inputBytes);
		String includeClusterNodes = rs.getString(i++);//25
		String internalTask = rs.getString(i++);//26
	
    // read the start, end, run and last updated times from columns 27 to 30
 	long startAt = rs.getLong(i++);// 27
    long endAt   = rs.getLong(i++); // 28
	long runAt = rs.getLong(i++);// 29
	long lastUpdated = rs.getLong(i++);//30
	
	ScheduledTask task = new ScheduledTask(desc,svc,target,user,lateness,action);
	task.setUUID(uuid);
    task.setLastUpdated(lastUpdated);
	if( includeClusterNodes != null) {
		task.setPinnable(true);
			    task.setPinnedNodes(includeClusterNodes);
		}
	// Only "Y", in any case, marks an internal task. NULL or anything else means not internal.
	if ("Y".equalsIgnoreCase(internalTask)){//Check the internal Task column
	    task.setInternalTask(true);
	}else{
	    task.setInternalTask(false);
		}
    task.setRunningOn(on);
	task.setUUIDRef(uuidref);
	task.setInputs(inputs);

	try {
	    // A type other than 0, 1 or 2 sets no schedule.
	    switch(type) {
	    case 0:
			// one-time: start and next run
		task.setTime(new OneTime(startAt,runAt));
		break;
	    case 1:
			// simple: interval with start and end time
			 task.setTime(new Simple(interval,rfe,startAt,endAt));
		break;
	    case 2:
			// mask: masks with start and end time
			 task.setTime(new Mask(minmask,hourmask,dommask,dowmask,monthmask,rfe,startAt,endAt));
		break;
	    }
			// A suspended task whose legacy NEXTRUN timestamp is null or 0 and whose RUN_AT is 0
			// gets a next run of -1, meaning no next run. Every other task takes RUN_AT as its
			// next run.
			task.setNextRun((state == 2 && (nextrun == null || (nextrun.getTime() == 0)) && (runAt == 0) )
				? -1L : runAt);
			task.setState(state);
		task.setError(er,st);
			// A suspension recorded by the quiesce handler overrides the state read from the row.
			if(schedulerQuiesceHandler!=null && schedulerQuiesceHandler.getScheduleTaskStatus(task)!=null && schedulerQuiesceHandler.getScheduleTaskStatus(task).intValue() == 2){
				task.setState(2);
			}
	    } catch (ServiceException ex) {
                JournalLogger.logError(SchedBundle.SCHED_DB_E_GETTASKS,
                    137, ex.getMessage());
                Server.logError(ex);
		task.setState(2);
		task.setError(ex.getMessage(),ex.toString());
	    }
	return task;
    }

    public static boolean tableExists(String tableName, Connection conn)
	throws SQLException {

    	DatabaseMetaData metadata = conn.getMetaData();
        String prod = metadata.getDatabaseProductName();
	if (ScheduleManager.debugEnabled()) {
	    ScheduleManager.debug("Scheduler database is " + prod);
	}

	String[] tableTypes = {"TABLE"};
	ResultSet tables = null;
	boolean ret = false;
	try {
	    tables = metadata.getTables(null,null,tableName,tableTypes);
	    int r=0;
	    while(tables.next()){
		ret = true;
		// Only the first five metadata columns are written to the debug log.
		for(int i=1; i<=5; i++){
		    Object o = tables.getObject(i);
		    ScheduleManager.debug(tasks + "[" + r + "][" + (i-1) + "]=" + o);
		}
		r++;
	    }
        } finally {
	    // tables is assumed non-null. getTables on the metadata is expected to return a result set
	    // or throw.
	    tables.close();
	}
	return ret;
    }

    // escape the SQL LIKE wildcards in input, using "$" as escape
    public static String escape(String input, String escapeChar) {
        if (input == null) return null;

        // "underscore", the single-character wildcard for SQL LIKE
        input = input.replace("_", "$_"); 

        // "percent", the 0-or-more characters wildcard for SQL LIKE
        input = input.replace("%", "$%");

        return input;
    }


	/**
     * ScheduledService runs the service of a scheduled task on a worker thread
     */
    private final static class ScheduledService implements Runnable, LifecycleListener {
        ScheduledTask task = null;
        Session session = null;

    public ScheduledService(ScheduledTask task) {
            this.task = task;
    }

		private void cleanupTask(Exception lastError) {
			StateManager.deleteContext(session.getSessionID());
			completeTask(task, lastError);
		}

		@Override
		public void update(LifecycleEvent e) {
			 // Event type 2 completes the task with the event message as its error. Types 1 and 3
			 // only log.
			 if (e.getEventType() == 1) {
				 JournalLogger.logDebugPlus(5, 142);
				 JournalLogger.logDebugPlus(0, 142);
			 } else if (e.getEventType() == 2) {
				 JournalLogger.logDebugPlus(6, 142);
				 JournalLogger.logDebugPlus(11, 142);
				 cleanupTask(new Exception(e.getMessage()));
			 } else if (e.getEventType() == 3) {
				 JournalLogger.logDebugPlus(17, 142);
				 JournalLogger.logDebugPlus(0, 142);
			}
	}

        @Override
	public void run() {
			// The counter is raised before anything else, so getRunningTaskThreadCount includes
			// this thread from the start.
			schedulerThreadCount.incrementAndGet();
			LifecycleManager.registerLifecycleListener(this);
            String currentThreadName = Thread.currentThread().getName();
            // The thread name carries the task uuid and description while the task runs, and is
            // restored in the finally block.
            if (!Strings.isEmpty(task.getDescription())) {
                Thread.currentThread().setName(currentThreadName + " - Scheduler - " +  task.getUUID() + " - " + task.getDescription());
            } else {
                Thread.currentThread().setName(currentThreadName + " - Scheduler - " +  task.getUUID());
            }
			// the session is kept in a field for cleanupTask
			boolean runCompletedTask = true;
			User user = UserManager.getUser(task.getUser());
			// The session timeout is Long.MAX_VALUE, but the session is removed when the task
			// completes.
			session  = StateManager.createContext(2147483647L, "system", user);
			Exception lastError = null;
			NSName svcName = NSName.create(task.getService());
			InvokeState.setCurrentUser(user);
			InvokeState.setCurrentSession(session);
			// A session created without a user gets the task's run-as user, so the invoked service
			// sees an identity.
			if ( session != null ) {
				// make sure the session has a user
				User sessionUser = session.getUser();
				if ( sessionUser == null ) {
					session.setUser(user);
				}
			}
			try{
				// don't start the service if the scheduler is no longer running
				if ( ScheduleManager.isRunning()) {
					InvokeManager invokeManager = InvokeManager.getDefault();
		    String label = task.getUUID() + "/" + task.getDescription();

		    if ( ScheduleManager.debugEnabled() ) {
						ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduledService("+ label + "): Invoking " + svcName);
		    }
					// The service gets a deep copy, so changes it makes to the pipeline do not
					// alter the stored task inputs.
					IData inputs = IDataUtil.deepClone(task.getInputs());
				invokeManager.invoke(svcName,inputs,false);
		    if ( ScheduleManager.debugEnabled()  ) {
						ScheduleManager.debug(Thread.currentThread().hashCode() + "-ScheduledService("+ label + "): Invoked "   + svcName);
		    }
		}
			}catch(Exception e){
				JournalLogger.logError(SchedBundle.SCHED_DB_E_INVOKE,137,task.getService(), e.getMessage());
                if(e instanceof UnknownServiceException){
                    Server.logError(e);
				}
				lastError = e;
			}finally{
				// If the lifecycle handler reports the thread as killed, the task is not completed
				// here. A type 2 lifecycle event completes it through cleanupTask instead. The
				// same path applies when the scheduler is stopping, and the thread name and
				// listener are then left as they are.
				runCompletedTask = !LifecycleManager.getLifecycleHandler().isKilled();
				if ( ScheduleManager.isRunning() && runCompletedTask) {
					StateManager.deleteContext(session.getSessionID());
					completeTask(task, lastError);
					LifecycleManager.unregisterLifecycleListener(this);
					Thread.currentThread().setName(currentThreadName);
			}
				// The thread counter is decremented on every exit path, so the throttle in
				// runNextTask stays accurate.
				schedulerThreadCount.decrementAndGet();
		}
	}  // end run()
    } // end class ScheduledService

    /**
     * This returns null when data is null or cannot be encoded. Callers store NULL in that case.
     */
    private static InputStream blobify(IData data) {
        InputStream is = null;

        if (data != null) {
            try {
		IDataBinCoder theCoder = new IDataBinCoder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		if ( ScheduleManager.debugEnabled() ) {
		    ScheduleManager.debug("ScheduleDB.blobify() Inputs: " + data.toString());
                }
                theCoder.encode(baos, data);
		byte[] bytes = baos.toByteArray();

                is = new ByteArrayInputStream(bytes);

            } catch (Exception e) {
                if ( ScheduleManager.debugEnabled() ) {
                    ScheduleManager.debug("ScheduleDB.blobify() Exception: " + e.getMessage());
                }
                Server.logError(e);
	    }
	}
        return is;
    }

     /**
      * This returns null for NULL bytes or a decode failure, so the task then has no inputs.
      */
     private static IData unblobify(byte[] bytes) {
        IData data = null;

        if (bytes != null) {
            try {
		IDataBinCoder theCoder = new IDataBinCoder();
		if ( ScheduleManager.debugEnabled() ) {
		    ScheduleManager.debug("ScheduleDB.unblobify() Inputs: " + new String(bytes));
		}

                data = theCoder.decode(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                if ( ScheduleManager.debugEnabled() ) {
                    ScheduleManager.debug("ScheduleDB.unblobify() Exception: " + e.getMessage());
                }
            Server.logError(e);
		}
	    }
        return data;
    }

    /**
     * The count includes only threads currently inside ScheduledService.run.
     */
    public static int getRunningTaskThreadCount() {
	return schedulerThreadCount.get();
    }

    private static void addChildTask(Map<String,ArrayList<String>> tempParentChildList, ScheduledTask task,boolean isCreate){
		// The quiesce handler mapping is maintained only while the server is in quiesce mode.
		// Otherwise the method does nothing.
		if (schedulerQuiesceHandler != null && QuiesceModeManager.getInstance().isQuiesceMode()) {
			if (isCreate) {
				schedulerQuiesceHandler.createAssetQuiesceMode(task.getUUID(), task.getState());
		    } else {
			    //on update, remove all child entries of the parent and create them again
				schedulerQuiesceHandler.removeAllChildTask(task.getUUID());
		    }
		    // we want to add the child Task id as well.
		    ArrayList<String> listChild= tempParentChildList.get(task.getUUID());
		    if(listChild!=null){
			    for (Iterator<String> iterator = listChild.iterator(); iterator.hasNext();){
				    String childTask = iterator.next();
				    schedulerQuiesceHandler.createAssetQuiesceMode(childTask, task.getState());
				    schedulerQuiesceHandler.addParentChildScheduledTask(childTask,task.getUUID());
		            }
            }
	    }
    }
    
	public static void updateMaxWait() {
		String query = selectMinIntervalString();
		Connection c = null;
		Statement stm = null;
		ResultSet rs = null;
		try {
			c = getConnection(AUTOCOMMIT);
			stm = c.createStatement();
			rs = stm.executeQuery(query);
			if (rs.next()) {
				int minInterval = rs.getInt(1);
                // The longest poll wait is half the smallest task interval. For example, a
                // smallest interval of 60000 ms gives 30000 ms. With no row, the default is 60000
                // ms.
                ScheduleManager.maxWait =  minInterval/2;
				if (ScheduleManager.debugEnabled()) {
                    ScheduleManager.debug("ScheduleDB.updateMaxWait(): " + ScheduleManager.maxWait);
				}
			} else {
                ScheduleManager.maxWait = 60000L;
			}
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException sqe) {
			}
			removeConnection(c);
			c = null;
			if (ScheduleManager.debugEnabled()) {
				ScheduleManager.debug("ScheduleDB.updateMaxWait(): Exception " + e.getMessage());
			}
            Server.logError(e);
            return;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException sqe) {
			}
			if (c != null) {
				releaseConnection(c);
			}
		}
    }

    public static void checkInvalidTasks(){
		String query = selectInvalidTasksString();
		Connection c = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			c = getConnection(AUTOCOMMIT);
			stm = c.prepareStatement(query);
			// The copy of runningTasks is taken before the query runs. Tasks this node is still
			// running are excluded, and only rows marked running here with no live thread are
			// treated as orphaned.
			stm.setString(1, logicalHostName.toUpperCase());
			Set<String> runningTasksCopy = new HashSet<String>(runningTasks);
			rs = stm.executeQuery();
			while (rs.next()) {
				String uuid = rs.getString(1);
				if(ScheduleManager.debugEnabled()){
					ScheduleManager.debug("ScheduleDB.checkInvalidTasks(): Found Running Task:"+uuid);
				}
				if(!runningTasksCopy.contains(uuid)){
					ScheduledTask task = ScheduleDB.getTaskFromDB(uuid);
                    if(ScheduleManager.debugEnabled()){
                        ScheduleManager.debug("ScheduleDB.checkInvalidTasks(): Couldn't find in running task list:"+task);
                    }
                    task.setError(formatMessage(SchedBundle.SCHED_DB_COULD_NOT_COMPLETE_LAST_RUN, new Object[]{logicalHostName}), "");
                    // make sure it does not run immediately, which may result in a dead loop
                    // without admin notice. if task is a one-time task, suspend it after bumping the
                    // nextRun time;if task is a simple/mask task and has no end date or if end date is
                    // beyond now, here we simply bump the nextRun time and keep it in 'active' status,
                    // if end date is set and is before now, suspend it.
                    task.setRunningOn(null);
                    // The next run is bumped before the state is decided, so a recovered task does
                    // not start again immediately in a loop.
                    task.updateNextRun();
                    // A one-time task is suspended. A repeating task stays active unless its end
                    // time has already passed. An end time of 0 or less means no end.
                    if (task.getType() == 0) {
                        task.setState(2);
                    }
                    else {
                        Long endAt = task.getEnd();
                        if (endAt != null && endAt > 0L) {
                            if (endAt > System.currentTimeMillis()) {
                                task.setState(0);
                            }
                            else {
                                task.setState(2);
                            }
                        }
                        else {
                            task.setState(0);
                        }
                    }
                    if( updateTheTaskInTheDB(task) ) {
                        if(ScheduleManager.debugEnabled()){
                            ScheduleManager.debug("ScheduleDB.checkInvalidTasks(): Updated Invalid Task:"+task.getUUID());
                        }
				}
			}
			}
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException sqe) {
			}
			removeConnection(c);
			c = null;
			if (ScheduleManager.debugEnabled()) {
				ScheduleManager.debug("ScheduleDB.checkInvalidTasks(): Exception " + e.getMessage());
			}
            Server.logError(e);
            return;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException sqe) {
			}
			if (c != null) {
				releaseConnection(c);
			}
		}
	}
}
