package com.wm.app.jdbc;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolChangeListener;
import com.wm.util.BasisSQLException;
import com.wm.util.JournalLogger;
import com.wm.util.io.Files;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A pool of JDBC connections.
 */
public class JDBCConnectionPool implements IJDBCConnPool, Serializable {
	private JDBCConnPoolMgr _poolMgr=null;
	private JDBCDriverConfig _driverCfg=null;
	private JDBCConnPoolConfig _poolCfg=null;
	private JDBCFunctionConfig _funcCfg=null;
	private CopyOnWriteArrayList<JDBCConnection> _connections= new CopyOnWriteArrayList<JDBCConnection>();
	private ConcurrentLinkedQueue<JDBCConnection> _availableConnections= new ConcurrentLinkedQueue<JDBCConnection>();
	
	private CopyOnWriteArrayList<JDBCConnection> _expiredConnections= new CopyOnWriteArrayList<JDBCConnection>();
	
	private LatchedSemaphore _latch= new LatchedSemaphore();
	private LatchedSemaphore _state= new LatchedSemaphore();
	private int _dbVendor=-1;
	private String _testConnStatement;
	private boolean _connThresholdExceeded= false;
	private long _waitingThreadTimer= 0;
	private long _duration = (1000 * 5 * 60); // Log Waiting Threads Error every 5 mins...
	private int _waiters= 0;
	
	private FailFastModeMonitor _failFastMonitor=null; // Monitor to return to normal mode
	private boolean _isInFailFastMode=false; // If true, pool is in fail-fast mode
	private String failFastDbExceptionMsg=null; // Database exception that forced pool into fail-fast mode
	private boolean getConnforPoolInit = true;
	private static final long serialVersionUID = 1L;
	private static IJDBCConnPoolChangeListener _changeListener = null;
	
	private static final String DIAG_REMOVE = "jdbc_conn_remove: ";
	private static final String DIAG_RELEASE_DIRTY = "jdbc_conn_release_dirty: ";
	private static final String DIAG_RELEASE_SHRINK = "jdbc_conn_release_shrink: ";
	
    public JDBCConnectionPool(JDBCDriverConfig driverCfg,
			JDBCConnPoolConfig poolCfg,
			JDBCFunctionConfig funcCfg,
			JDBCConnPoolMgr poolMgr) throws SQLException{
		_poolMgr=poolMgr;
		_driverCfg=driverCfg;
		_poolCfg=poolCfg;
		_funcCfg=funcCfg;
		_driverCfg.loadDriver();
		JDBCConnection conn=null;
		
		// A CentralUsers pool never reports the availability threshold and never pre-opens its
		// minimum connections here.
		if("CentralUsers".equals(funcCfg.getName()) && poolCfg.getPoolThreshold() > 0) {
			poolCfg.setPoolThreshold(0);
		}
		if(!"CentralUsers".equals(funcCfg.getName()) && poolCfg.getMinConn() > 0) {
			for(int i=0; i<_poolCfg.getMinConn(); i++) {
				
				// Intialize JDBC Connection...
				  try {
						conn = new JDBCConnection(this);
				  } catch (SQLException e) {
					    Object[] args= {funcCfg.getName()};
						JournalLogger.logWarning(20, 96, args);
						// Since the connection failed to initialize, stop creating connections.
						break;
				  } 
				  _connections.add(conn);
				  Object[] args= {_funcCfg.getName(), _poolCfg.getName(), _connections.size()};
				  JournalLogger.logDebugPlus(24, 96, args);
				
				  _availableConnections.add(conn);
				  args= new Object[]{new Integer(_connections.size()), new Integer(_availableConnections.size()), _funcCfg.getName(), _poolCfg.getName(), getMaxConnections()};
				   JournalLogger.logDebugPlus(23, 96, args);
			}
		}
		// The pool is built stopped: callers of getConnection and releaseConnection block in
		// checkState until start() posts the state latch.
		stop();
	}
	
	private void checkState() {
		try {
			// Waits without a timeout until start() has posted the latch, and returns at once
			// while it stays posted; stop() makes later callers block again.
			_state.semWait();
		}
		catch (Exception e) {
			// should never happen.
		}
	}
	
	public void start() {
		_state.semPost();
	}
	
	public void stop() {
		_state.semReset();
	}
    /****************************************************************************
	 * Get the pool name from the poolCfg object.
	 * 
	 * @return The pool name.
	 */
	public String getPoolName() {
		return this._poolCfg.getName();
	}
	
		public String getUserid() {
			return _poolCfg.getUserid();
		}

	public String getFunctionName() {
		return _funcCfg.getName();
	}

	public boolean isAutoCommit() {
		return _funcCfg.isAutoCommit();
	}

	public boolean isStmtCacheEnabled(){
		return _funcCfg.isStmtCacheEnabled();
	}

	public int getIsolationLevel(){
		return _funcCfg.getIsolationLevel();
	}

	public boolean isIsolationLevelSet(){
		return _funcCfg.getIsolationLevel() != -1;
	}

	public String getPassword(){
		return _poolCfg.getPassword();
	}

	public int getMaxConnections(){
		return _poolCfg.getMaxConn();
	}
	
	public void setMaxConnections(int m) {
		_poolCfg.setMaxConn(m);
	}
	
	public void setMinConnections(int m){
		_poolCfg.setMinConn(m);
	}

	public int getMinConnections(){
		return _poolCfg.getMinConn();
	}

	public int getIdleTimeout(){
		return _poolCfg.getIdleTimeout();
	}
	
	public int getPoolThreshold(){
		return _poolCfg.getPoolThreshold();
	}
	
	public int getWaitingThread(){
		return _poolCfg.getWaitingThread();
	}
	

	public String getDriverClass(){
		return _driverCfg.getDriverClass();
	}
	
	/****************************************************************************
	 * Return the pool config object...
	 */
	public JDBCConnPoolConfig getPoolConfig(){
		return _poolCfg;
	}
	
	public String getUrlWithParms(){
		checkSpySnoopLogFiles();
		return _poolCfg.getURLWithParms();
	
	}
	
	public String getUrl(){
		checkSpySnoopLogFiles();
		return _poolCfg.getURLWithParms();
	
	}
	public String getReauthenticationUser(){
		return _poolCfg.getReAuthenticationUser();
	
	}	
	
	private void checkSpySnoopLogFiles() {
		if(_poolCfg.isSpyEnabled()) {
			// Runs on every getUrl/getUrlWithParms call so the spy and snoop log directories exist
			// before the driver opens its trace file.
			checkLogFileExists(_poolCfg.getSpyParms(), "log=(file)");
		}
		if(_poolCfg.isSnoopEnabled()) {
			checkLogFileExists(_poolCfg.getSnoopParms(), "ProtocolTraceLocation=");
		}
	}
	
	// Creates the directory of the log file named after the pattern in the parameters, if missing.
	private void checkLogFileExists(String parms, String pattern) {
		// Takes the text after the pattern up to the next ';' and creates everything before its
		// last '/'. For "log=(file)logs/jdbc/spy.log;x" it creates "logs/jdbc"; a name with no '/'
		// creates nothing.
		int i = parms.indexOf(pattern);
		String dir = null;
		if (i > -1) {
			parms = parms.substring(i+pattern.length());
			int j = parms.indexOf(";");
			if (j < 0) j = parms.length();
			parms = parms.substring(0, j);
			j = parms.lastIndexOf("/");
			if (j > -1){
			    dir = parms.substring(0,j);
			  File	f = new File(dir);			
				if (!f.exists()){
					f.mkdirs();	 
				}
			}
		}
	}
	
	/****************************************************************************
	 * @return The number of connections in the pool.
	 */
	public int size(){
		return _connections.size();
	}
	
	/****************************************************************************
	 * @return
	 * The number of available connections in the pool.
	 */
	public int avail(){
		return _availableConnections.size();
	}

	/****************************************************************************
	 * @param t
	 * 
	 * set the idle timeout for this pool.
	 */
	public void setIdleTimeout(int t){
		_poolCfg.setIdleTimeout(t);
	}
	
	public Connection getConnection() throws SQLException {
		return getConnection(0);
	}
	
	public Connection getConnection(int time) throws SQLException {
		return getConnection(time, (Boolean)null);
	}

	/****************************************************************************
	 * Retrieve a connection from the pool.
	 * @param t
	 * How long to wait for a connection, in milliseconds.
	 * @return
	 * Null if didn't get any connection.
	 */
	public Connection getConnection(int t, Boolean autoCommit) throws SQLException {
		Connection conn= null;
		int time=t;
		int waitedTime=t;
		
		checkAndReportFailFastMode();
		_poolMgr.checkTimeoutMgr();
		_poolMgr.checkExpiredConnectionCloseMgr();
		
		checkState();		
		try {
			do {
				time=waitedTime;
				
				//try blocking call for connection getter
				try {
					conn=getAvailOpenConnection(autoCommit);
				}
				catch (SQLException sqle) {
					// Database problem occurred...  Able to use fail-fast mode?
					Object[] args2= {_funcCfg.getName(), _poolCfg.getName(), sqle.getLocalizedMessage()};
					JournalLogger.logDebugPlus(25, 96, args2);
					
					// Only the first failure while fail-fast is enabled records the message and
					// starts the monitor; later failures just rethrow until the monitor clears the
					// mode.
					if (!isInFailFastMode() && _funcCfg.isFailFastModeEnabled()) {
						failFastDbExceptionMsg = sqle.getLocalizedMessage();
						args2= new Object[] {_funcCfg.getName(), _poolCfg.getName(), failFastDbExceptionMsg };
						JournalLogger.logWarning(26, 96, args2);
						setInFailFastMode(true);
						checkFailFastMonitor();
					}
					
					throw sqle;
				}
				
				//if null is returned, then sleep and retry with updated time
				if (conn == null) {
					try {
						// A negative time means this call has already waited once, so it gives up
						// and returns null instead of waiting again.
						if (time<0) {
							break;
						}
						long start=System.currentTimeMillis();
						// _waiters is a plain int changed without a lock; it only feeds the
						// waiting-thread warning, so a miscounted value misreports only that log.
						_waiters++;
						// Blocks until a release, removal or dropped closed connection posts the
						// latch, or until time ms pass.
						_latch.semWait(time);
						// waitedTime becomes the next pass's time. After a timed wait it is -1, so
						// the next pass, if it finds nothing, breaks out and returns null.
						waitedTime=(int)(System.currentTimeMillis()-start);
						if (time > 0) {
							waitedTime=-1;
						}
					}
					catch (InterruptedException ie) {
						throw new BasisSQLException(ie);
					}
					finally {
						_waiters--;
					}
				}
			} while (conn == null);
		} catch (Exception e) {
			// Every failure, including the fail-fast exception and the rethrown database error,
			// reaches the caller wrapped in a BasisSQLException.
			throw new BasisSQLException(e);
		}
		
		if(JournalLogger.isLogEnabled(9999, 96, 8)) {
			JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_get: %s", createCallerLocation()));
		}
		// The very first connection handed out skips vendor detection; later calls detect once
		// while _dbVendor is still -1. The inspected connection stays with the caller.
		if(conn != null && getDBVendor() == -1 && !getConnforPoolInit) {
			try {
				setDBVendor(conn, false);
			} catch (SQLException e) {
				releaseConnection(conn);
				throw e;
			}
		}
		
		if(getConnforPoolInit) {
			getConnforPoolInit  = false;
		}
		return conn;
	}
	
	/****************************************************************************
	 * Release a connection. The connection is returned back to the available
	 * connection list.
	 * 
	 * @param conn
	 * JDBCConnection to be released back to the pool.  If the JDBCConnection
	 * has been marked as dirty, it will be closed and removed from the pool.
	 */
	public void releaseConnection(Connection conn) {
		checkState();
		
		// If connection has been marked dirty, it needs to be removed from the connection pool.
		if (((JDBCConnection) conn).isDirty()==true) {
			removeConnection(conn, DIAG_RELEASE_DIRTY);
			return;
		}
					
		// Shrink the pool if the number of connections exceeds the pool max
		if (_connections.size() > getMaxConnections()) {
			removeConnection(conn, DIAG_RELEASE_SHRINK);
			return;
		}
		
		// normal case...
		if (_connections.contains(conn)) {
			// A second release of the same connection is only logged, so it is never queued twice
			// in the available list.
			if(((JDBCConnection)conn).isAvail()) {
				if(JournalLogger.isLogEnabled(9999, 96, 8)) {
					JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_release_already: %s", createCallerLocation()));
				}
				return;
			}
			((JDBCConnection)conn).setAvail();
			if(JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_release_norm: %s", createCallerLocation()));
			}
			// The connection is queued before its warnings are cleared; if clearing fails it is
			// removed again and the latch is still posted so waiters retry.
			_availableConnections.add((JDBCConnection) conn);
			try {
				conn.clearWarnings();
			} catch (SQLException e) {
				Object[] args2= {_funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
				JournalLogger.logDebugPlus(25, 96, args2);
				removeConnection(conn);
				_latch.semPost();
				return;
			}
		 	_latch.semPost();
		 	Object[] args1= {_funcCfg.getName(), _poolCfg.getName(), new Integer(_connections.size()),new Integer( _availableConnections.size())};
		 	JournalLogger.logDebugPlus(30, 96, args1);
		 }
	}
	
    /****************************************************************************
	 * Remove the connection from the connection pool.
	 */
	public void removeConnection(Connection conn) {
		removeConnection(conn, DIAG_REMOVE);
	}
	
	public void removeConnection(Connection conn, String diag) {
		// Before we close the connection for good, check to make sure that we can really do it.
		// If the connection has become invalid somehow, we will re init the pool and try to get
		// a new connection.
		boolean connOK=true;
		try {
			// A failing test means the database itself may be gone, so the whole pool is
			// reinitialized instead of dropping just this one connection.
			connOK=testConnection(conn);
		} catch (Throwable t) {
			connOK=false;
			Object[] args2= {_funcCfg.getName(), _poolCfg.getName(), t.getLocalizedMessage()};
			JournalLogger.logDebugPlus(25, 96, args2);
		}
		
		if (!connOK) {
			if(JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, String.format("(reinitPool) %s : %s", diag, createCallerLocation()));
			}
			try {
				reinitPool();
			} catch (Throwable t) {
				Object[] args2= {_funcCfg.getName(), _poolCfg.getName(), t.getLocalizedMessage()};
				JournalLogger.logDebugPlus(25, 96, args2);
			}
			// Posted on both paths so a waiter wakes up and can open a replacement now that there
			// is room.
			_latch.semPost();
			return;
		} 
	
		// if orphan then we don't have to update the pool list since we have already done that...
		if (_connections.contains(conn)) {
			_availableConnections.remove(conn);
			_connections.remove(conn);
			if(JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, String.format("%s: %s", diag, createCallerLocation()));
			}
		} else {
			if(JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, String.format("(orphaned) %s: %s", diag, createCallerLocation()));
			}
		}
		Object[] args1= {_funcCfg.getName(), _poolCfg.getName(), new Integer(_connections.size()), new Integer(_availableConnections.size())};
		JournalLogger.logDebugPlus(29, 96, args1);
		_latch.semPost();
		
		try {
			// Closed only after the lists are updated and waiters are woken, so a slow or failing
			// close never holds back the pool.
			conn.close();
		} catch (Throwable t) {
			Object[] args2= {_funcCfg.getName(), _poolCfg.getName(), t.getLocalizedMessage()};
			JournalLogger.logDebugPlus(25, 96, args2);
		}
	}
	
	/****************************************************************************
	 * Attempt to test the connection by performing an operation on it. This method
	 * is currently used when removeConnection is called for the given connection. This
	 * helps to determine if a connection is still in a valid state.
	 * 
	 * @param conn
	 * @return false if the test statement failed or the connection is null
	 */
	public boolean testConnection ( Connection conn ) {
		// With no test statement every connection counts as good, even a null one.
		if (this.getTestConnStatement() == null)
			return true;
		
		Statement stmt=null;
		try {
			if ( conn != null ) {
				stmt=conn.createStatement();
				stmt.executeQuery(this.getTestConnStatement());
			} else {
				return false;
			} 
		} catch (SQLException e) {
			Object[] args= {_funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
			JournalLogger.logDebugPlus(25, 96, args);
			return false;
		} finally {
			try {
				if (stmt!=null)
					stmt.close();
			} catch ( SQLException e ) {
				Object[] args= {_funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
				JournalLogger.logDebugPlus(25, 96, args);
			}
		}
		return true;
	}
	
	// Skips over and drops connections that are already closed.
	private Connection getAvailOpenConnection(Boolean autoCommit) throws SQLException {
		Connection conn=null;
		boolean closed=false;
		do {
			conn=getAvailConnection(autoCommit);
			if (conn == null) break;
			closed=conn.isClosed();
			if (closed) {
				// A closed connection is already off the available queue; dropping it from the
				// pool list frees a slot, and the post lets a waiter open a new one.
				if (_connections.contains(conn)) {
					_connections.remove(conn);
				}
				_latch.semPost();
			}
		} while (closed);
		return conn;
	}
	
	private Connection getAvailConnection(Boolean autoCommit) throws SQLException {
		JDBCConnection entry= null;
		JDBCConnection candidateEntry=null;
		synchronized (_connections) {
			checkConnPoolThreshold();
			checkWaitingThreadThreshold();
		}
		// Resetting the latch before returning null makes the caller's timed wait block until a
		// later post, not pass straight through a stale one.
		if (_availableConnections.size()==0 && _connections.size() >= getMaxConnections()) {
			_latch.semReset();
			return null;
		}
		
		checkAndReportFailFastMode();
		if (_availableConnections.size() == 0) {
			// We must create a new connection...
			// First, check to see if we can...
			synchronized (_connections) {
				// The size is checked again under the lock because another thread may have added a
				// connection since the unlocked check.
				if (_connections.size()>= getMaxConnections()) {
					_latch.semReset();
					return null;
				}
				
				checkAndReportFailFastMode();
				// A failure to open throws out of here; getConnection treats it as a database
				// problem and may switch to fail-fast mode.
				entry= new JDBCConnection(this);
				_connections.add(entry);
				Object[] args= {_funcCfg.getName(), _poolCfg.getName(), new Integer(_connections.size())};
				JournalLogger.logDebugPlus(24, 96, args);
				entry.setInUse();
				return entry;
			}		
		}

		// At this point, the assumption is that there are some available connections
		// find a match if specified
		if (autoCommit != null) {
			synchronized (_connections) {
				for (int i=0; i<_connections.size(); i++) {
					entry=_connections.get(i);
					if (entry.isAvail()) {
						// Save the candidate for use in case we don't find an exact match...
						candidateEntry=entry;
						// An available entry is taken if its autoCommit matches or it is the last
						// one in the list; if neither holds for any entry, the last available one
						// seen is used below.
						if (autoCommit == null || entry.getAutoCommit() == autoCommit.booleanValue() || i>= _connections.size()-1) {
							entry.setInUse();
							_availableConnections.remove(entry);
							Object[] args= {new Integer(_connections.size()), new Integer( _availableConnections.size()), _funcCfg.getName(), _poolCfg.getName(), getMaxConnections()};
							JournalLogger.logDebugPlus(23, 96, args);
							return entry;
						}
					}
				}
				// If we got to here, and we have a candidateEntry, it is an available connection
				// but it's autoCommit setting is the opposite of what the caller asked for...   
				if (candidateEntry != null) {
					candidateEntry.setInUse();
					_availableConnections.remove(candidateEntry);
					Object[] args= {new Integer(_connections.size()), new Integer( _availableConnections.size()), _funcCfg.getName(), _poolCfg.getName(), getMaxConnections()};
					JournalLogger.logDebugPlus(23, 96, args);
					return candidateEntry;					
				}
			}
			// if we made it to this far, then we couldn't find an available AND active connection, so return null
			_latch.semReset();
			return null;
		} else {
			if (_availableConnections.size() > 0) {
				try {
					// remove() throws NoSuchElementException if another thread emptied the queue
					// after the size check; that case falls back to opening a new connection.
					entry= _availableConnections.remove();
					Object[] args= {new Integer(_connections.size()), new Integer( _availableConnections.size()), _funcCfg.getName(), _poolCfg.getName(), getMaxConnections()};
					JournalLogger.logDebugPlus(23, 96, args);
					
				} catch (NoSuchElementException noe) {
					// Another thread could have taken the connection, check if we can create a new one		
					checkAndReportFailFastMode();
					synchronized (_connections) {
						if (_connections.size() >= getMaxConnections()) {
							_latch.semReset();
							return null;
						}
						checkAndReportFailFastMode();
						entry= new JDBCConnection(this);
						_connections.add(entry);
						Object[] args1= {_funcCfg.getName(), _poolCfg.getName(), new Integer(_connections.size())};
						JournalLogger.logDebugPlus(24, 96, args1);
						entry.setInUse();
						return entry;
					}
				}
				entry.setInUse();
				return entry;
			} else {
				// We must create a new connection...
				// First, check to see if we can...
				checkAndReportFailFastMode();
				synchronized (_connections) {
					if (_connections.size() >= getMaxConnections()) {
						_latch.semReset();
						return null;
					}
					
					checkAndReportFailFastMode();
					entry= new JDBCConnection(this);
					_connections.add(entry);
					Object[] args= {_funcCfg.getName(), _poolCfg.getName(), new Integer(_connections.size())};
					JournalLogger.logDebugPlus(24, 96, args);
					entry.setInUse();
					return entry;
				}
			}		
		}
	}
	
    /****************************************************************************
	 * Close the connection pool and remove it from the pool manager.
	 * @throws SQLException 
	 */
	public void close() throws SQLException {
		close(false, false);
	}
	
    /****************************************************************************
	 * Default is that we are not testing the reinit process. This method closes the pool.   
	 */
	public void close(boolean reinit) throws SQLException {
		close(reinit, false);
	}

	private void checkConnPoolThreshold() {
		if(_poolCfg.getPoolThreshold() == 0) {
			return;
		}
		// For example, 20% of a maximum of 10 gives 2, so one info line is logged once two or
		// fewer connections are free and one more when it rises above that. The threshold is never
		// below 1.
		double pct = _poolCfg.getPoolThreshold() / 100.0;
		int threshold = (int)(_poolCfg.getMaxConn() * pct);
		if (threshold < 1) threshold = 1;
		if(_availableConnections.size() <= threshold) {
			if(_connThresholdExceeded) {
				return;
			} else {
				_connThresholdExceeded = true;
				Object[] args= {"exceeded", new Integer(_availableConnections.size()), this._funcCfg.getName(), this._poolCfg.getName()};
				JournalLogger.logInfo(8, 96, args);
			}
		} else {
			if(_connThresholdExceeded) {
				Object[] args= {"cleared", new Integer(_availableConnections.size()), this._funcCfg.getName(), this._poolCfg.getName()};
				JournalLogger.logInfo(8, 96, args);
				_connThresholdExceeded = false;
			}
		}
		
	}
	
	private void checkWaitingThreadThreshold() {
		if(_poolCfg.getWaitingThread() == 0) {
			return;
		}
		
		// While waiters stay at or above the limit the warning is repeated at most once per
		// _duration, five minutes; a cleared line is logged once they drop below.
		if(_waiters >= getWaitingThread()) {
			if(_waitingThreadTimer == 0) {
				Object[] args= {"exceeded", new Integer(_waiters), this._funcCfg.getName(), this._poolCfg.getName()};
				JournalLogger.logInfo(9, 96, args);
				_waitingThreadTimer = System.currentTimeMillis();
			} else {
				if ((System.currentTimeMillis()-_waitingThreadTimer) >= _duration) {
					Object[] args= {"exceeded", new Integer(_waiters), this._funcCfg.getName(), this._poolCfg.getName()};
					JournalLogger.logInfo(9, 96, args);
					_waitingThreadTimer = System.currentTimeMillis();
				}
			}
		} else if(_waitingThreadTimer != 0) {
			Object[] args= {"cleared", new Integer(_waiters), this._funcCfg.getName(), this._poolCfg.getName()};
			JournalLogger.logInfo(9, 96, args);
			_waitingThreadTimer = 0;
		}
	}
	/****************************************************************************
	 * Close all connections of the pool. Unless testing, the pool is started
	 * again afterwards and, if not reinitializing, removed from the pool manager.
	 * @throws SQLException 
	 */
	public synchronized void close(boolean reinit, boolean test) throws SQLException {
		// doing the following will cause threads that are blocked waiting for a connection to exit
		// -- they will see the conn as null and get out gracefully.
		stop();

		// The snapshot lets the closer thread work on the connections while the live lists are
		// cleared right away.
		List<JDBCConnection> conns = getConnections();
		
		//close the connections..(sqls) using a thread to release the lock on the original _connections object...
		ConnectionCloser closer= new ConnectionCloser(conns);
		closer.start();
		_connections.clear();
		_availableConnections.clear();
		
		if(!test){
			if (reinit == false) {
				// we release the pool from the Connection pool manager.
				_poolMgr.removeConnPool(_funcCfg.getName());
			}
			// reopen the pool for callers
			start();
		}
	}
	
	class ConnectionCloser extends Thread{
		List<JDBCConnection> connections;
		ConnectionCloser(List<JDBCConnection> connections){
			this.connections=connections;
		}
		
		@Override
		public void run() {
			for(JDBCConnection conn : this.connections){
				// Idle connections are closed now; connections still in use are only marked dirty,
				// so they are closed and removed when their holder releases them.
				if(conn.isAvail()) {
					try {
						conn.close();
					} catch (SQLException e) {
						Object[] args= {_funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
						JournalLogger.logDebugPlus(25, 96, args);
						e.printStackTrace();
					}
				} else {
					conn.setDirtyConnection();
				}
			}
		}	
	};
	
	
	public synchronized void addCacheStatement(String handle, Connection conn, Statement stmt) throws SQLException {
		((JDBCConnection) conn).addCacheStatement(handle, stmt);
	}
	
	public synchronized void removeCacheStatement(String handle, Connection conn) throws SQLException {
		((JDBCConnection) conn).removeCacheStatement(handle);
	}
	
	public synchronized Statement getCacheStatement(String handle, Connection conn) throws SQLException {
		return ((JDBCConnection) conn).getCacheStatement(handle);
	}
	
    /****************************************************************************
	 * Go through all the connections and move the ones that have been idle longer
	 * than the timeout to the expired list, then refill the pool to its minimum size.
	 */
	public void checkExpiredConnection(){
		// count and i are stepped back together on each removal so the loop does not skip the
		// entry that slides into the freed index.
		int count=_connections.size();
		for(int i=0; i<count; i++){
			JDBCConnection entry=(JDBCConnection)_connections.get(i);
			if(entry.isExpired(getIdleTimeout())){			
				_connections.remove(i);
				i--;
				count--;
				_availableConnections.remove(entry);
				// Expired connections are not closed here; closeExpiredConnection closes them
				// later.
				_expiredConnections.add(entry);
			}
		}
		
		//Reinitialize the pool.
		int minimumConnCount = getMinConnections();
		JDBCConnection conn =null;
		try{
			// Refills to the minimum with idle connections; the first failure stops the refill and
			// is only logged.
			while ( _connections.size() < minimumConnCount ){
				conn= new JDBCConnection(this);		
				_connections.add(conn);
				_availableConnections.add(conn);
			}
		}catch(SQLException e){
			JournalLogger.logInfo(20, 96, e.getLocalizedMessage());
		}
	}
	
	
    /****************************************************************************
	 * Go through all the expired connections and close them
	 */
	public void closeExpiredConnection(){
		int count= _expiredConnections.size();
		for(int i=0; i<count; i++){
			JDBCConnection entry= _expiredConnections.get(i);
			try{
				entry.close();
			}catch(SQLException e){
				Object[] args= {_funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
				JournalLogger.logDebugPlus(25, 96, args);
			}
			// Removing by index after close keeps the same entry's slot; stepping i and count back
			// keeps the walk in line with the shrinking list.
			_expiredConnections.remove(i);
			i--;
			count--;
		}
	}
	
    /****************************************************************************
	 * Called if connection is dead... re-init the pool.
	 */
	public void reinitPool() throws SQLException{
		Object[] args= {_funcCfg.getName(), _poolCfg.getName()};
		JournalLogger.logDebugPlus(28, 96, args);
		
		// Closing with reinit true clears all connections but leaves the pool registered and
		// started, so later requests open new ones.
		close(true);		
	}

    public int getDBVendor() {
    	
        return _dbVendor;
    }
    
    public String getDBVendorString() {
        int db = getDBVendor();
        if(db==0)
        	return "derby";
        else if(db==1)
        	return "oracle";
        else if(db==2)
        	return "sqlserver";
        else if(db==3)
        	return "db2";
        else if(db==4)
        	return "sybase";
        else if(db==5||db==6)
            	return "mysql";
        else if(db==7)
        	return "postgresql";
        else if(db==8)
        	return "tibero";
        else
        	return "unknown";
    }

    /***************************************************************************
	 * Determine the database vendor from the connection's metadata and
	 * release the connection back to the pool.
	 */
    void setDBVendor(Connection conn) throws SQLException {
    	setDBVendor(conn, true);
    }

    private void setDBVendor(Connection conn, boolean release) throws SQLException {
    	
    	String dbName="";
    	try {
    		if(conn!=null) {
    			dbName=conn.getMetaData().getDatabaseProductName().toUpperCase();
    			if (dbName.indexOf("ORACLE") >= 0) {
    				_dbVendor=1;
    			} else if (dbName.indexOf("MICROSOFT SQL SERVER") >= 0 || dbName.equalsIgnoreCase("MICROSOFT AZURE SQL DATABASE")) {
    				_dbVendor=2;
    			} else if (dbName.indexOf("SQL SERVER") >= 0 || dbName.indexOf("ADAPTIVE SERVER") >= 0) {
    				_dbVendor=4;
    			} else if (dbName.indexOf("DB2") >= 0) {
    				_dbVendor=3;
    			} else if (dbName.indexOf("DERBY") >= 0) {
    				_dbVendor=0;
    			} else if (dbName.indexOf("POSTGRESQL") >= 0) {
    				_dbVendor=7;
    			} else if (dbName.indexOf("MYSQL") >= 0 || dbName.indexOf("MARIADB") >= 0) {
    				// Any MySQL product is 6 unless the driver reports the exact name "MySQL
    				// Connector Java", which gives 5; both map to "mysql".
    				_dbVendor=6;
    				String driverName=conn.getMetaData().getDriverName();
    				
    				if("MySQL Connector Java".equals(driverName)) {
    					_dbVendor=5;
    					
    				}
    				
    				
    			} else if (dbName.indexOf("TIBERO") >= 0) {
    				_dbVendor=8;
    			}

    		}
		}finally {
			// When release is requested, the connection is handed back even if reading
			// its metadata fails.
			if(conn!=null && release)
				releaseConnection(conn);
		}
	}

    void setDBVendor() throws SQLException {
    	setDBVendor(getConnection());
    }
    
    public String getTestConnStatement() {
        return _testConnStatement;
    }
    
    public void setTestConnStatement(String _testConnStatement) {
        this._testConnStatement = _testConnStatement;
    }

	public static void log(String msg) {
		StringBuilder sb=new StringBuilder();
		sb.append("JDBCPool> ");
		sb.append(new Timestamp(System.currentTimeMillis()).toString());
		sb.append(" (tid=");
		sb.append(Thread.currentThread().hashCode());
		sb.append(") : ");
		sb.append(msg);
		System.out.println(sb.toString());
	}

	public void checkFailFastMonitor()
	{
		// A new monitor is started only if none exists, the last one has ended, or it was told to
		// shut down.
		if ((_failFastMonitor == null) || (!_failFastMonitor.isAlive()) || (!_failFastMonitor._state))
		{
			initFailFastMonitor();
		}
	}
	
	private synchronized void initFailFastMonitor()
	{
		_failFastMonitor = new FailFastModeMonitor(this);
		_failFastMonitor.setDaemon(true);
		_failFastMonitor.start();
	}
	
    /****************************************************************************
	 * return copy of the connections in the pool.
	 * so if one thread has this copied list and iterating over it and
	 * another thread using the real list to 'add' a new item or 'remove' an item.
	 * Hence, iterating thread will take a snapshot of the current list values at 
	 * the time of copy and continue with it
	 * @return connections in the pool.
	 */
	CopyOnWriteArrayList<JDBCConnection> getConnections() {
		CopyOnWriteArrayList<JDBCConnection> list= new CopyOnWriteArrayList<JDBCConnection>(_connections);
		return list;
	}
	
	/*********************************************************************
	 *  Thread that retries the database while the pool is in fail-fast mode
	 *  and returns the pool to normal mode once a connection can be opened.
	 */
	class FailFastModeMonitor extends Thread {
		private static final int DEFAULT_SWEEPER_INTERVAL = 1000 ;	
		private boolean _state=true;
		JDBCConnectionPool _pool = null;
		int _iterationCount = 0;
		
		public FailFastModeMonitor(JDBCConnectionPool pool) {
			_pool = pool;
			_iterationCount = 0;
			_state=true;
		}
		
		public void shutdown() {
			_state=false; // shutdown
		}
		
		public void run() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");			
			// The retry interval in ms and the thread-dump counts come from system properties;
			// both dump counts default to 0, so no dumps are written unless they are set.
			int sweepInterval = Integer.getInteger("watt.server.jdbc.failFast.sweeperInterval", DEFAULT_SWEEPER_INTERVAL).intValue();
			int maxEnterFFDumps = Integer.getInteger("watt.server.jdbc.failFast.enterDumpCount", 0).intValue();
			int maxExitFFDumps = Integer.getInteger("watt.server.jdbc.failFast.exitDumpCount", 0).intValue();
			for(int i = 0; i < maxEnterFFDumps; i++) {
				try {
					String threadDump = getThreadDump();	            	
		        	String fileNm = "JDBC_FailFastThreadDump_" + sdf.format(new Date(System.currentTimeMillis())) + "-" + i   + ".log";
	        	
					Files.write(new File(fileNm), threadDump.getBytes("UTF-8"));
					Thread.sleep(500);
				} catch (InterruptedException ie2) {
					break;
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
			
			while(_state ) {
				try {
					if (!_pool.isInFailFastMode()) {
						// _pool is no longer in fail-fast mode - stop monitor if running
						Object[] args= {_funcCfg.getName(), _poolCfg.getName()};
						JournalLogger.logWarning(27, 96, args);
						_state=false;
					}
					else {
						// check the db status with interval 
						synchronized (this) {
							try {
								Thread.sleep(sweepInterval);
							} catch (InterruptedException ie) {
								_state=false;
								break;
							}
						}
						_iterationCount++;
						// try to open a new connection to the database.
						Connection c = new JDBCConnection(_pool);
						// The pool is cleared first, then the probe connection is added back, so
						// it is the only listed connection when normal mode returns.
						_pool.reinitPool();
						_connections.add((JDBCConnection)c);
						_pool.setInFailFastMode(false);
						Object[] args= {_funcCfg.getName(), _poolCfg.getName()};
						JournalLogger.logWarning(27, 96, args);
						_state=false;
					}	
				} catch (Throwable t) {
					failFastDbExceptionMsg = t.getLocalizedMessage();
				}
			}
			
			for(int i = 0; i < maxExitFFDumps; i++) {
				try {
					String threadDump = getThreadDump();	            	
		        	String fileNm = "JDBC_PostFailFastThreadDump_" + sdf.format(new Date(System.currentTimeMillis())) + "-" + i  + ".log";
	        	
					Files.write(new File(fileNm), threadDump.getBytes("UTF-8"));
					Thread.sleep(100);
				} catch (InterruptedException ie2) {
					break;
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
		}
		
		public String getThreadDump() {
			StringBuffer output = new StringBuffer();
			ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
			ThreadDumper dumper = new ThreadDumper();

			dumper.init(mxBean);
			output.append(dumper.getDumpHeader());
			long[] tIds = mxBean.getAllThreadIds();
			for (ThreadInfo tInfo : dumper.getThreadInfo(tIds)) {
				if (tInfo != null) {
					output.append(dumper.getThreadHeader(tInfo));
					output.append(dumper.getStackTrace(tInfo));
				}
			}
			return output.toString();
		}		
	}
	
	class ThreadDumper {
		protected ThreadMXBean mxBean;

		public void init(ThreadMXBean mxBean) {
			this.mxBean = mxBean;
		}

		public String getDumpHeader() {
			StringBuffer buffer = new StringBuffer();
			getDumpHeader(buffer);
			return buffer.toString();
		}

		public String getStackTrace(ThreadInfo tInfo) {
			StringBuffer buffer = new StringBuffer();
			for (StackTraceElement frame : tInfo.getStackTrace()) {
				buffer.append("\tat ").append(frame.toString()).append('\n');
			}
			return buffer.toString();
		}

		public ThreadInfo[] getThreadInfo(long[] tIds) {
			// Integer.MAX_VALUE asks for every stack frame of each thread; threads that ended
			// meanwhile come back null and are skipped.
			return mxBean.getThreadInfo(tIds, Integer.MAX_VALUE);
		}

		public void getDumpHeader(StringBuffer buffer) {
			Properties props = System.getProperties();  
			String jvmName = props.getProperty("java.vm.name");  
			String jvmBuildVersion = props.getProperty("java.vm.version");  
			String javaBuildInfo = props.getProperty("java.vm.info"); 

			buffer.append("\nIntegration Server thread dump ").append(jvmName).append(" (" 
	    		       + jvmBuildVersion + ' ' ).append(javaBuildInfo).append("):\n");
			buffer.append(new Date()).append('\n');
		}

		public String getThreadHeader(ThreadInfo tInfo) {
			StringBuffer buffer = new StringBuffer();
		
			buffer.append("\n\"").append(tInfo.getThreadName()).append("\"");
			buffer.append(" Id=").append(tInfo.getThreadId());
			buffer.append(" in ").append(tInfo.getThreadState());
			if (tInfo.isSuspended()) {
				buffer.append(" (suspended)");
			}
			if (tInfo.isInNative()) {
				buffer.append(" (running in native)");
			}
			buffer.append("\n");
			return buffer.toString();
		}
	}
		
	/****************************************************************************
	 *	Returns boolean value indicating if the ConnectionPool is in Fail-Fast mode.
	 */
	public boolean isInFailFastMode()
	{
	    return _isInFailFastMode;
	}
	
	/****************************************************************************
	 *	Sets the fail-fast state for the ConnectionPool.
	 */	
	public void setInFailFastMode(boolean state)
	{
	    _isInFailFastMode = state;
	    if (_changeListener != null) {
	    	// inform IS
	    	_changeListener.setFailFast(_funcCfg.getName(), state);
	    }
	}
	
	/****************************************************************************
	 *	register a listener to pass the connection pool changes to the backing server. 
	 */	
	public static void registerJDBCConnPoolChangeListener(IJDBCConnPoolChangeListener changeListener) {
		_changeListener = changeListener;
	}
	
	/****************************************************************************
	 *	Updates the function's fail-fast setting and leaves fail-fast mode
	 *	if it has been disabled.
	 */	
	public void refreshFunctionFailFastMode(boolean state)
	{
	    if (_funcCfg != null) {
	       _funcCfg.setFailFastMode(state);
	       // Turning the setting off also leaves fail-fast mode at once; turning it on does
	       // nothing until a later failure.
	       if (!state && isInFailFastMode()) {
	    	   setInFailFastMode(state);
	       }
	    }
	}
	
	
	/*******************************************************************************************
	 * Checks if connection pool is in fail-fast mode.  If yes, throws JDBCFailFastException.
	 * 
	 * @throws JDBCFailFastException  when the Caller is attempting to use pool that is in fail-fast mode
	 *
	 * Use of this method to prevent overrun of pools in fail-fast mode.  Some of the calls leading up to
	 * actual attempts to get connection are done before actual call to getConnection() and this method
	 * was created to avoid attempting any of the pool's other methods when it is in fail-fast mode.
	 */
	public void checkAndReportFailFastMode() throws SQLException {
		if ( isInFailFastMode() ) {
			Object[] args= {_funcCfg.getName(), _poolCfg.getName(), failFastDbExceptionMsg};
			// The message carries the database error that put the pool into fail-fast mode, so
			// callers see the original cause.
			String message = BundleUtil.getString(getBundle(), "96.31", args);
			throw new JDBCFailFastException(message);
		}
	}

	private static ResourceBundle getBundle() {
		return BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle",InvokeState.getCurrentLocale());
	}
	
	
	/****************************************************************************
	 * Returns the class name of the first caller outside the server's JDBC and
	 * utility packages, or "?" if none is found. Used for debug logging.
	 */
	private String createCallerLocation() {
		String caller=null;
		try {
			RuntimeException re=new RuntimeException();
			String here=re.getStackTrace()[0].getClassName();
			int len=re.getStackTrace().length;
			for (int idx=1; idx<len; idx++) {
				caller=re.getStackTrace()[idx].getClassName();
				// Frames from the server, this package, utility and JDK packages are skipped; if
				// all are skipped, the last frame's class name is returned.
				if (caller.startsWith("com.wm.app.b2b.server.")||
						caller.startsWith("com.wm.app.jdbc.")||
						caller.startsWith("com.wm.util.")||
						caller.startsWith("sun.")||
						caller.startsWith("java.")||
						caller.equals(here)) continue;
				break;
			}
		} catch( Exception ignored ) { }
		// A failure to read the stack leaves the caller null, which is shown as "?".
		if (caller == null) caller="?";
		return caller;
	}
	
	
}
